/*
 * Builds outgoing command packets for the sensor link and tracks the send state of each one.
 * Static factories assemble a byte array and wrap it in a task. Some pass a fixed four-byte frame
 * to CommUtil.calculateAndAppendCheckSum, and others build a frame around a payload with
 * CommUtil.generatePackageData. The caller then moves the task from CREATED to AWAITING_ACK,
 * starts the acknowledgement clock, polls isAwaitAckTimeoutExpired and marks the task COMPLETED.
 * No transition is checked here, so keeping that order is up to the caller.
 */
package com.renraro.cookerguard.sensor.comm.job;

import android.os.SystemClock;

import com.renraro.cookerguard.sensor.comm.CommUtil;
import com.renraro.cookerguard.sensor.comm.Definitions.PackageType;
import com.renraro.cookerguard.sensor.comm.Definitions.TransmitCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TransmitTask {
	/**
	 * Plain int constants rather than an enum; status always holds one of these values, since only
	 * the two setters below change it.
	 */
	public static class TaskStatus {
		public static final int CREATED = 0;
		public static final int AWAITING_ACK = 1;
		public static final int COMPLETED = 2;
	}

	/**
	 * Zero means the acknowledgement clock was never started, and isAwaitAckTimeoutExpired treats
	 * that as never expiring.
	 */
	private long awaitAckTimeoutStartTimestamp = 0;
	private int status = TaskStatus.CREATED;
	public int getStatus() {
		return status;
	}

	private byte[] data;

	public TransmitTask(byte[] data)
	{
		this.data = data;
	}

	private long getAwaitAckTimeoutStartTimestamp() {
		return awaitAckTimeoutStartTimestamp;
	}
	/**
	 * Uses the monotonic since-boot clock, so wall-clock changes cannot shorten or stretch the
	 * wait; calling it again restarts the wait from now.
	 */
	public void setAwaitAckTimeoutStartTimestamp() { awaitAckTimeoutStartTimestamp = SystemClock.elapsedRealtime(); }
	/**
	 * Expires only when the task is AWAITING_ACK, the clock was started, and strictly more than
	 * timeoutMillis have passed. For example, started at 10000 with 2000 ms, it is false at 12000
	 * and true at 12001. A started clock is never cleared, so a task set to AWAITING_ACK again
	 * keeps its old start unless the timestamp is set again.
	 */
	public boolean isAwaitAckTimeoutExpired(int timeoutMillis) {
		if(getStatus() == TaskStatus.AWAITING_ACK
			&& getAwaitAckTimeoutStartTimestamp() > 0
			&& SystemClock.elapsedRealtime() > getAwaitAckTimeoutStartTimestamp() + timeoutMillis) {
			return true;
		}
		else
			return false;
	}
	public void setStatusAwaitingAck() { status = TaskStatus.AWAITING_ACK; }

	public void setStatusCompleted() { status = TaskStatus.COMPLETED; }

	protected static TransmitTask createGetSoftwareVersionTask()throws IOException
	{
		final byte[] payload;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The payload is the current wall-clock time as eight big-endian bytes, as
			// DataOutputStream.writeLong writes it.
			dos.writeLong(System.currentTimeMillis());
			dos.flush();
			payload = baos.toByteArray();
		} finally {
			baos.close();
			dos.close();
		}

		byte[] data = CommUtil.generatePackageData(PackageType.NORMAL, TransmitCommand.GET_SW_VERSION, payload);
		return new TransmitTask(data);
	}

	protected static TransmitTask createGetGazellAddressTask()
	{
		// Index 2 holds the command byte that getCmd reads. The array itself is handed to the
		// checksum helper and then becomes the task data, so whatever the helper writes into it is
		// what gets sent; the factories below repeat this with other commands.
		byte[] buffer = {PackageType.NORMAL, 0x00, TransmitCommand.GET_GAZELL_ADDRESS, 0};
		CommUtil.calculateAndAppendCheckSum(buffer);
		return new TransmitTask(buffer);
	}

	protected static TransmitTask createGetSensorMacAddressTask()
	{
		byte[] buffer = {PackageType.NORMAL, 0x00, TransmitCommand.GET_SENSOR_MAC_ADDRESS, 0};
		CommUtil.calculateAndAppendCheckSum(buffer);
		return new TransmitTask(buffer);
	}

	protected static TransmitTask createGetSwitchMacAddressTask()
	{
		byte[] buffer = {PackageType.NORMAL, 0x00, TransmitCommand.GET_SWITCH_MAC_ADDRESS, 0};
		CommUtil.calculateAndAppendCheckSum(buffer);
		return new TransmitTask(buffer);
	}

	protected static TransmitTask createGetBatteryVoltageTask()
	{
		byte[] buffer = {PackageType.NORMAL, 0x00, TransmitCommand.GET_BATERY_VOTLAGE, 0};
		CommUtil.calculateAndAppendCheckSum(buffer);
		return new TransmitTask(buffer);
	}

	protected static TransmitTask createSetSensorTransmitTempMeasEvery5SecsTask()
	{
		byte[] buffer = {PackageType.NORMAL, 0x00, TransmitCommand.SET_SENSOR_TRANSMIT_TEMP_MEAS, 0};
		CommUtil.calculateAndAppendCheckSum(buffer);
		return new TransmitTask(buffer);
	}

	protected static TransmitTask createConcludeTempMeasTask()
	{
		byte[] buffer = {PackageType.NORMAL, 0x00, TransmitCommand.TEMP_MEAS_CONCLUDED, 0};
		CommUtil.calculateAndAppendCheckSum(buffer);
		return new TransmitTask(buffer);
	}

	protected static TransmitTask createSaveSettingsTask()
	{
		byte[] buffer = {PackageType.NORMAL, 0x00, TransmitCommand.SAVE_SETTINGS, 0};
		CommUtil.calculateAndAppendCheckSum(buffer);
		return new TransmitTask(buffer);
	}

	protected static TransmitTask createGetAlignmentStateTask()
	{
		byte[] buffer = {PackageType.NORMAL, 0x00, TransmitCommand.GET_ALIGNMENT_STATE, 0};
		CommUtil.calculateAndAppendCheckSum(buffer);
		return new TransmitTask(buffer);
	}

	protected static TransmitTask createSetSensorTransmitLogEntriesTask()throws IOException
	{
		final byte[] payload;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(0x00);
			dos.writeByte(0x00);
			dos.writeByte(0x64);
			dos.flush();
			payload = baos.toByteArray();
		} finally {
			baos.close();
			dos.close();
		}

		byte[] data = CommUtil.generatePackageData(PackageType.NORMAL, TransmitCommand.SET_SENSOR_TRANSMIT_LOG_ENTRIES, payload);
		// Index 1 of the generated frame is overwritten after generation, so this value replaces
		// whatever generatePackageData placed there.
		data[1] = 0x04;
		return new TransmitTask(data);
	}

	protected static TransmitTask createClearLogTask()
	{
		// A single zero byte is sent as the payload.
		byte[] data = CommUtil.generatePackageData(PackageType.NORMAL, TransmitCommand.CLEAR_LOG, new byte[]{0x00});
		return new TransmitTask(data);
	}

	/**
	 * Returns the internal array itself, so a caller that changes it changes the bytes this task
	 * sends.
	 */
	public byte[] getData() {
		return data;
	}
	/**
	 * The command byte sits at index 2, as in the fixed frames built above; an array shorter than
	 * three bytes would throw ArrayIndexOutOfBoundsException.
	 */
	public byte getCmd() { return data[2]; }

	@Override
	public String toString() {
		return "[cmd: " + CommUtil.toHexString(getCmd()) + "]";
	}
}
