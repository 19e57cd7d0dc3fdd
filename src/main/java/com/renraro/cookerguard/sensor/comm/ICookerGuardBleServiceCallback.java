/*
 * Declares the events the CookerGuard BLE service reports back: connection state changes, results
 * of asynchronous get and set requests, and streamed temperature measurements. Most async results
 * pair a success flag with the returned data. Implementers can extend
 * CookerGuardBleServiceCallback instead of writing all twelve methods.
 */
package com.renraro.cookerguard.sensor.comm;

import com.renraro.cookerguard.sensor.AlignmentState;
import com.renraro.cookerguard.sensor.BasicInfo;
import com.renraro.cookerguard.sensor.SensorSetting;
import com.renraro.cookerguard.sensor.log.SensorLogSegment;

import java.util.List;

/**
 * Interface for the callback handling the communication with the CookerGuard BLE service.
 */
public interface ICookerGuardBleServiceCallback {

    public void onConnectionStateChange(int status);

    public void onGetBasicInfoAsyncResultReceived(boolean success, BasicInfo basicInfo);

    public void onValueIncrement(int value);

    public void onSetSensorToTransmitTempMeasAsyncResultReceived(boolean success);

    /**
     * Delivers measurement values as they arrive, separate from the callbacks that report whether
     * starting and concluding the transmission succeeded.
     */
    public void onSensorTempMeasurementReceived(List<Integer> tempMeas);

    public void onConcludeTransmitTempMeasAsyncResultReceived(boolean success);

    public void onSetAlignmentStateAsyncResultReceived(boolean success);

    public void onGetAlignmentStateAsyncResultReceived(boolean success, AlignmentState state);

    public void onGetSettingsAsyncResultReceived(boolean success, List<SensorSetting> settings);

    public void onSetSettingsAsyncResultReceived(boolean success);

    public void onGetLogEntriesAsyncResultReceived(boolean success, SensorLogSegment logSegment);

    public void onClearLogResultReceived(boolean success);
}
