/*
 * Base for payload-free jobs limited to at most one task, each of which reports through aborts
 * whether it abortes a given job.
 */
package com.renraro.cookerguard.sensor.comm.job;

import java.util.List;

public abstract class AbortTransmitJob extends TransmitJob<Void> {

    protected AbortTransmitJob(List<TransmitTask> tasks) {
        super(tasks);
        // An empty list passes this check; only lists of two or more tasks are rejected.
        if (tasks.size() > 1) {
            throw new IllegalArgumentException("Abort job can only have a single task!");
        }
    }

    public abstract boolean aborts(TransmitJob job);
}
