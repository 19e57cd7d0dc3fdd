package com.renraro.cookerguard.sensor.comm.job;

import com.renraro.cookerguard.sensor.comm.Definitions.TransmitCommand;
import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;
import com.renraro.cookerguard.sensor.log.SensorLogSegment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Observers receive nothing for this job. The log segment can only be read from the result for
 * the send log entries command.
 */
public class GetLogEntriesJob extends TransmitJob<SensorLogSegment> {

    protected GetLogEntriesJob(List<TransmitTask> tasks) {
        super(tasks);
    }

    /**
     * Uses the first result recorded for the send log entries command.
     */
    @Override
    protected SensorLogSegment getResultObject() {
        TransmitTaskResult res = getResultForCommand(TransmitCommand.SET_SENSOR_TRANSMIT_LOG_ENTRIES);
        return (SensorLogSegment)res.getData();
    }

    @Override
    protected void DeliverDataResult(ICookerGuardBleServiceCallback callback, boolean success, SensorLogSegment data) {
        // No callback is notified for log entries.
    }

    public static GetLogEntriesJob Create() throws IOException {
        List<TransmitTask> listTasks = new ArrayList<>();

        listTasks.add(TransmitTask.createSetSensorTransmitLogEntriesTask());

        return new GetLogEntriesJob(listTasks);
    }

}
