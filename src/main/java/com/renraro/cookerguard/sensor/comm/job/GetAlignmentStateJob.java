/*
 * Runs one task that reads the sensor's alignment state, then hands the AlignmentState stored in
 * that task's result to every observer.
 */
package com.renraro.cookerguard.sensor.comm.job;

import com.renraro.cookerguard.sensor.AlignmentState;
import com.renraro.cookerguard.sensor.comm.Definitions.TransmitCommand;
import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-task job whose payload is the AlignmentState recorded for the get alignment state
 * command.
 */
public class GetAlignmentStateJob extends TransmitJob<AlignmentState> {
    protected GetAlignmentStateJob(List<TransmitTask> tasks) {
        super(tasks);
    }

    @Override
    protected AlignmentState getResultObject() {
        // getResultForCommand returns null when no result was recorded for the command, so this
        // relies on the single task having completed before results are read.
        TransmitTaskResult res = getResultForCommand(TransmitCommand.GET_ALIGNMENT_STATE);
        // The cast assumes whoever completed the task stored an AlignmentState as data; any other
        // type throws ClassCastException.
        return (AlignmentState)res.getData();
    }

    @Override
    protected void DeliverDataResult(ICookerGuardBleServiceCallback callback, boolean success, AlignmentState data) {
     // On failure data is null, so callbacks must not rely on it unless success is true.
     callback.onGetAlignmentStateAsyncResultReceived(success, data);
    }

    public static GetAlignmentStateJob create() {
        List<TransmitTask> listTasks = new ArrayList<>(1);

        listTasks.add(TransmitTask.createGetAlignmentStateTask());

        return new GetAlignmentStateJob(listTasks);
    }
}
