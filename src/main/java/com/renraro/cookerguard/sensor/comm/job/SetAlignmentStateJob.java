/*
 * Writes one alignment state to the sensor with a single set task and reports only success to
 * observers.
 */
package com.renraro.cookerguard.sensor.comm.job;

import com.renraro.cookerguard.sensor.AlignmentState;
import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SetAlignmentStateJob extends TransmitJob<Void> {
    protected SetAlignmentStateJob(List<TransmitTask> tasks) {
        super(tasks);
    }

    @Override
    protected Void getResultObject() { return null; } // there is no payload to be retrieved

    @Override
    protected void DeliverDataResult(ICookerGuardBleServiceCallback callback, boolean success, Void data) {
        // Only the success flag is forwarded; no payload is read back.
        callback.onSetAlignmentStateAsyncResultReceived(success);
    }

    public static SetAlignmentStateJob create(AlignmentState state) throws IOException {
        List<TransmitTask> listTasks = new ArrayList<>(1);
        // The state builds its own set task, and a null state throws NullPointerException here.
        listTasks.add(state.toSetTransmitTask());

        return new SetAlignmentStateJob(listTasks);
    }
}
