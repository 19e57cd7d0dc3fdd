package com.renraro.cookerguard.sensor.comm.job;

import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs its tasks strictly in list order. Each task moves from status 0 (not started) to 1
 * (awaiting ACK) to 2 (done).
 */
public abstract class TransmitJob<T> {

    // This list represents the sequence of tasks that
    // need to be executed one after another in order to finish this job
    List<TransmitTask> taskList;

    List<TransmitTaskResult> resultList;

    IJobProcessorCallback processorCallback;

    /**
     * Set callback that is notified each time a task is completed.
     * See {@link #isCompleted()} to ascertain end of job.
     * @param processorCallback The callback instance to use.
     */
    public void setProcessorCallback(IJobProcessorCallback processorCallback) {
        this.processorCallback = processorCallback;
    }

    protected TransmitJob(List<TransmitTask> tasks) {
        this.taskList = tasks;
        // Results are appended in completion order, not task order.
        this.resultList = new ArrayList<>(taskList.size());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Retrieve the next task to be executed (status 0 = not started).
     */
    public TransmitTask getNextTask() {
        // The first not-started task in list order comes next, which keeps the tasks sequential.
        for (TransmitTask task : taskList) {
            if (task.getStatus() == TransmitTask.TaskStatus.CREATED)
                return task;
        }

        // in case we're done with all tasks
        return null;
    }

    /**
     * Retrieve the task currently awaiting an ACK (status 1).
     */
    public TransmitTask getTaskAwaitingAck() {
        for (TransmitTask task : taskList) {
            if (task.getStatus() == TransmitTask.TaskStatus.AWAITING_ACK)
                return task;
        }

        // in case no task is awaiting ack
        return null;
    }

    /**
     * Return true if this job is completed ( = all tasks done with success or failure, status 2).
     */
    public boolean isCompleted() {
        // An empty task list counts as completed.
        for (TransmitTask task : taskList) {
            if (task.getStatus() != TransmitTask.TaskStatus.COMPLETED)
                return false;
        }

        return true;
    }

    /**
     * Return true if the Job is currently awaiting an ACK.
     */
    public boolean isAwaitingAck() {
        return (getTaskAwaitingAck() != null);
    }

    private void onTaskCompleted() {
        // notify result callback if we have one
        IJobProcessorCallback callback = processorCallback;
        if (callback != null)
           callback.TaskCompleted();
    }

    /**
     * Mark the task as failed.
     * @param task
     */
    public void taskFailed(TransmitTask task, int errorCode) {
        taskFailed(task, errorCode, true);
    }

    /**
     * Mark the task as failed
     * @param task
     * @param reportTaskCompleted determines whether the processor completion callback shall be sent immediately.
     */
    private void taskFailed(TransmitTask task, int errorCode, boolean reportTaskCompleted) {
        taskFailed(task, errorCode, reportTaskCompleted, getFailRemainingTasksOnTaskFailure());
    }

    private void taskFailed(TransmitTask task, int errorCode, boolean reportTaskCompleted, boolean failRemainingTasksOnTaskFailure) {
        resultList.add(TransmitTaskResult.CreateErrorResult(task, errorCode));
        task.setStatusCompleted();

        // Later tasks get error code 8 and no callbacks of their own; the single callback below
        // covers them all.
        if (failRemainingTasksOnTaskFailure) {
            failRemainingTasks(TransmitTaskResult.ErrorCode.ERROR_JOB_FAILED);
        }

        // notify last, after the task status has been updated
        if (reportTaskCompleted)
            onTaskCompleted();
    }

    private void failRemainingTasks(int errorCode) {
        // No completion callback is sent for the individual tasks here
        TransmitTask failTask = getNextTask();
        // getNextTask only finds status 0, so a task awaiting ACK is left alone. Each pass marks
        // one task done, so the loop ends.
        while (failTask != null) {
            // Passing false twice stops the cascade from recursing and suppresses per-task
            // callbacks.
            taskFailed(failTask, errorCode, false, false);
            failTask = getNextTask();
        }
    }

    /**
     * Mark the task as successful and set the result data.
     * @param task
     */
    public void taskSuccessful(TransmitTask task, Object data) {
        resultList.add(TransmitTaskResult.CreateOkResult(task, data));
        task.setStatusCompleted();

        // notify last, after the task status has been updated
        onTaskCompleted();
    }

    /**
     * Mark the task as successful without setting a result data value.
     * @param task
     */
    public void taskSuccessful(TransmitTask task) {
        resultList.add(TransmitTaskResult.CreateOkResult(task));
        task.setStatusCompleted();

        // notify last, after the task status has been updated
        onTaskCompleted();
    }

    public void abort() {
        // Not-started tasks get error code 9. A task already awaiting ACK is untouched, so the job
        // may still be incomplete after this.
        failRemainingTasks(TransmitTaskResult.ErrorCode.ERROR_JOB_ABORTED);
        onTaskCompleted();
    }

    /**
     * Returns the first result recorded for the given command.
     * @param cmd The command for which result is looked up.
     * @return Null if no result is recorded for the command, otherwise the result.
     */
    public TransmitTaskResult getResultForCommand(byte cmd) {
        // Returns the earliest completed result for the command; later results for the same
        // command are never returned.
        for (TransmitTaskResult result : resultList) {
            if (result.getTask().getCmd() == cmd) {
                return result;
            }
        }

        return null;
    }

    public List<Integer> getErrorCodes() {
        List<Integer> result = new ArrayList<>();

        for (TransmitTaskResult taskResult : resultList) {
            if (taskResult.getErrorCodeSet()) {
                result.add(taskResult.getErrorCode());
            }
        }

        return result;
    }

    /**
     * Determine whether any of the job's tasks ended in error/faulted state.
     * @return true if there is any faulted task, false if no task is marked to be in error state.
     */
    public boolean hasErrors() {
        // Any error code makes the whole job unsuccessful, including codes set by a cascade or an
        // abort.
        return getErrorCodes().size() > 0;
    }

    public void DeliverResult(CopyOnWriteArrayList<ICookerGuardBleServiceCallback> observers) {
        // immediately return if we have no one to send to..
        List<ICookerGuardBleServiceCallback> callbacks = new ArrayList<>(observers);
        if (callbacks.isEmpty())
            return;

        boolean success = !hasErrors();
        // getResultObject runs only on success and only once per delivery, so every observer gets
        // the same object.
        T resultObject = (success) ? getResultObject() : null;

        for (ICookerGuardBleServiceCallback callback : callbacks) {
            DeliverDataResult(callback, success, resultObject);
        }
    }

    /**
     * Retrieve result payload object. This is only called if the job completed successfully.
     * @return The result
     */
    protected abstract T getResultObject();

    /**
     * Deliver this result to a data result callback interface implementation. This needs to call the
     * appropriate data result callback and supply proper result data.
     * @param callback The callback interface implemented by observers.
     * @param success True if task execution succeeded, otherwise false.
     * @param data The result payload data. If success == false, no data is provided here.
     */
    protected abstract void DeliverDataResult(ICookerGuardBleServiceCallback callback, boolean success, T data);

    /**
     * Determines whether all remaining tasks should also be marked as failed when one fails.
     * Derived jobs may override this.
     */
    protected boolean getFailRemainingTasksOnTaskFailure() {
        // With false, later tasks still run after a failure, yet the job still reports failure
        // because the error is recorded.
        return true;
    }
}
