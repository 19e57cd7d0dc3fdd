/*
 * Payload-free job made of one conclude-temperature-measurement task; observers learn only whether
 * it succeeded.
 */
package com.renraro.cookerguard.sensor.comm.job;

import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;

import java.util.ArrayList;
import java.util.List;

public class ConcludeTempMeasJob extends TransmitJob<Void> {
    protected ConcludeTempMeasJob(List<TransmitTask> tasks) {
        super(tasks);
    }

    @Override
    protected Void getResultObject() { return null; } // there is no payload to be retrieved

    @Override
    protected void DeliverDataResult(ICookerGuardBleServiceCallback callback, boolean success, Void data) {
        // The data argument is ignored, since getResultObject always returns null for this job.
        callback.onConcludeTransmitTempMeasAsyncResultReceived(success);
    }

    public static ConcludeTempMeasJob create() {
        // Capacity one matches the single conclude task added below.
        List<TransmitTask> listTasks = new ArrayList<>(1);
        listTasks.add(TransmitTask.createConcludeTempMeasTask());

        return new ConcludeTempMeasJob(listTasks);
    }
}
