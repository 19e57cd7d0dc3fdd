/*
 * Hook a job fires after each completed task and again on abort.
 */
package com.renraro.cookerguard.sensor.comm.job;

public interface IJobProcessorCallback {
    void TaskCompleted();
}
