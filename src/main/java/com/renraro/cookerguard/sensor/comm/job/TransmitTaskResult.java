/*
 * Outcome of one transmit task. A success carries optional response data with code NONE, and a
 * failure carries an ErrorCode value with null data. The constructors are private, so results come
 * only from the three static factories.
 */
package com.renraro.cookerguard.sensor.comm.job;

public class TransmitTaskResult {

	public static class ErrorCode {
		public static final int NONE = 0;
		public static final int ERROR_INITIATE_TRANSMIT = 1;
		public static final int ERROR_TRANSMIT = 2;
		public static final int ERROR_NACK = 3;
		public static final int ERROR_NACK_CMD_NOT_SUPPORTED = 4;
		public static final int ERROR_ACK_INSTEAD_OF_DATA = 5;
		public static final int ERROR_WRONG_TYPE_OF_DATA = 6;
		public static final int ERROR_TIMEOUT = 7;
		public static final int ERROR_JOB_FAILED = 8;
		public static final int ERROR_JOB_ABORTED = 9;
	}

	private TransmitTask task;
	private Object data;
	private int errorCode;

	public TransmitTask getTask() { return task; }
	public Object getData()
	{
		return data;
	}
	public int getErrorCode() {
		return errorCode;
	}
	/**
	 * True for any code other than NONE; a result made by CreateErrorResult with NONE therefore
	 * reads as a success with null data.
	 */
	public boolean getErrorCodeSet() {
		return errorCode != TransmitTaskResult.ErrorCode.NONE;
	}

	private TransmitTaskResult(TransmitTask task, Object data) {
		this.task = task;
		this.data = data;
		this.errorCode = ErrorCode.NONE;
	}
	private TransmitTaskResult(TransmitTask task, int errorCode) {
		this.task = task;
		this.data = null;
		this.errorCode = errorCode;
	}

	public static TransmitTaskResult CreateOkResult(TransmitTask task, Object data) {
		return new TransmitTaskResult(task, data);
	}
	/**
	 * A success without response data, so getData returns null.
	 */
	public static TransmitTaskResult CreateOkResult(TransmitTask task) {
		return new TransmitTaskResult(task, null);
	}
	public static TransmitTaskResult CreateErrorResult(TransmitTask task, int errorCode) {
		return new TransmitTaskResult(task, errorCode);
	}
}
