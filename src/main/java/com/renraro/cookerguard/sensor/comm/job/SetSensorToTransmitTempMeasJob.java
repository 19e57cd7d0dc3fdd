/*
 * Single-task job that tells the sensor to start sending temperature measurements, with only
 * success reported back.
 */
package com.renraro.cookerguard.sensor.comm.job;

import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;

import java.util.ArrayList;
import java.util.List;

public class SetSensorToTransmitTempMeasJob extends TransmitJob<Void> {
    protected SetSensorToTransmitTempMeasJob(List<TransmitTask> tasks) {
        super(tasks);
    }

    @Override
    protected Void getResultObject() { return null; } // there is no payload to be retrieved

    @Override
    protected void DeliverDataResult(ICookerGuardBleServiceCallback callback, boolean success, Void data) {
        // The data argument is ignored, because getResultObject always returns null for this job.
        callback.onSetSensorToTransmitTempMeasAsyncResultReceived(success);
    }

    public static SetSensorToTransmitTempMeasJob create() {
        List<TransmitTask> listTasks = new ArrayList<>(1);

        // Only one task is used, so the job completes after its acknowledgement or failure.
        listTasks.add(TransmitTask.createSetSensorTransmitTempMeasEvery5SecsTask());

        return new SetSensorToTransmitTempMeasJob(listTasks);
    }
}
