/*
 * Gives every ICookerGuardBleServiceCallback method an empty body, so a client subclasses it and
 * overrides only the events it needs; any event left without an override is received and has no
 * effect. Being abstract, it cannot be instantiated directly even though it declares no abstract
 * methods of its own.
 */
package com.renraro.cookerguard.sensor.comm;

import com.renraro.cookerguard.sensor.AlignmentState;
import com.renraro.cookerguard.sensor.BasicInfo;
import com.renraro.cookerguard.sensor.SensorSetting;
import com.renraro.cookerguard.sensor.log.SensorLogSegment;

import java.util.List;

/**
 * Base class helping to prevent that client using CookerGuardBleService needs to implem. unused methods they are not interested in.
 */
public abstract class CookerGuardBleServiceCallback implements ICookerGuardBleServiceCallback {

    @Override
    public void onConnectionStateChange(int status) {

    }

    @Override
    public void onGetBasicInfoAsyncResultReceived(boolean success, BasicInfo basicInfo) {

    }

    @Override
    public void onValueIncrement(int value) {

    }

    @Override
    public void onSetSensorToTransmitTempMeasAsyncResultReceived(boolean success) {

    }

    @Override
    public void onSensorTempMeasurementReceived(List<Integer> tempMeas) {

    }

    @Override
    public void onConcludeTransmitTempMeasAsyncResultReceived(boolean success) {

    }

    @Override
    public void onSetAlignmentStateAsyncResultReceived(boolean success) {

    }

    @Override
    public void onGetAlignmentStateAsyncResultReceived(boolean success, AlignmentState state) {

    }

    /**
     * The parameter is named setting here and settings in the interface; only the parameter types
     * matter for overriding.
     */
    @Override
    public void onGetSettingsAsyncResultReceived(boolean success, List<SensorSetting> setting) {

    }

    @Override
    public void onSetSettingsAsyncResultReceived(boolean success) {

    }

    @Override
    public void onGetLogEntriesAsyncResultReceived(boolean success, SensorLogSegment segment) {

    }

    @Override
    public void onClearLogResultReceived(boolean success) {

    }
}
