/*
 * Payload-free job made of one clear-log task; observers are told only whether it succeeded.
 */
package com.renraro.cookerguard.sensor.comm.job;

import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;

import java.util.ArrayList;
import java.util.List;

public class ClearLogsJob extends TransmitJob<Void> {

    protected ClearLogsJob(List<TransmitTask> tasks) {
        super(tasks);
    }

    @Override
    protected void DeliverDataResult(ICookerGuardBleServiceCallback callback, boolean success, Void data) {
        // Only the success flag is forwarded; data is always null because getResultObject returns
        // null.
        callback.onClearLogResultReceived(success);
    }

    /**
     * The list holds exactly one task, so the job completes after a single acknowledgement or
     * failure.
     */
    public static ClearLogsJob creatClearLogsJob() {
        List<TransmitTask> tasks = new ArrayList<>();
        tasks.add(TransmitTask.createClearLogTask());

        return new ClearLogsJob(tasks);
    }

    @Override
    protected Void getResultObject() {
        // There is no result!
        return null;
    }
}
