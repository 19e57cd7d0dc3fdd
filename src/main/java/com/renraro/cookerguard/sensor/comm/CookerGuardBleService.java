package com.renraro.cookerguard.sensor.comm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.renraro.cookerguard.sensor.AlignmentState;
import com.renraro.cookerguard.sensor.BasicInfo;
import com.renraro.cookerguard.sensor.LEDColor;
import com.renraro.cookerguard.sensor.SensorSetting;
import com.renraro.cookerguard.sensor.SensorSettingDef;
import com.renraro.cookerguard.sensor.SensorSoftware;
import com.renraro.cookerguard.sensor.comm.Definitions.PackageType;
import com.renraro.cookerguard.sensor.comm.Definitions.Protocol;
import com.renraro.cookerguard.sensor.comm.Definitions.TransmitCommand;
import com.renraro.cookerguard.sensor.comm.exceptions.InvalidPackageException;
import com.renraro.cookerguard.sensor.comm.exceptions.PackageChecksumException;
import com.renraro.cookerguard.sensor.comm.exceptions.PackageFormatException;
import com.renraro.cookerguard.sensor.comm.job.AbortTransmitJob;
import com.renraro.cookerguard.sensor.comm.job.ClearLogsJob;
import com.renraro.cookerguard.sensor.comm.job.ConcludeTempMeasJob;
import com.renraro.cookerguard.sensor.comm.job.GetAlignmentStateJob;
import com.renraro.cookerguard.sensor.comm.job.GetBasicInfoJob;
import com.renraro.cookerguard.sensor.comm.job.GetLogEntriesJob;
import com.renraro.cookerguard.sensor.comm.job.GetSettingsJob;
import com.renraro.cookerguard.sensor.comm.job.IJobProcessorCallback;
import com.renraro.cookerguard.sensor.comm.job.SetAlignmentStateJob;
import com.renraro.cookerguard.sensor.comm.job.SetSensorToTransmitTempMeasJob;
import com.renraro.cookerguard.sensor.comm.job.SetSettingsJob;
import com.renraro.cookerguard.sensor.comm.job.StickyJobResult;
import com.renraro.cookerguard.sensor.comm.job.TransmitJob;
import com.renraro.cookerguard.sensor.comm.job.TransmitTask;
import com.renraro.cookerguard.sensor.comm.job.TransmitTaskResult.ErrorCode;
import com.renraro.cookerguard.sensor.log.ISensorLogEntry;
import com.renraro.cookerguard.sensor.log.SensorLogEntry;
import com.renraro.cookerguard.sensor.log.SensorLogSegment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class CookerGuardBleService extends Service implements IJobProcessorCallback {
    private final static String TAG = "CookerGuardBleService";
    private final static String TAG_JOB = TAG + "_Job";
    /**
     * Number of notifications handled in log mode before the collected list is published, with
     * LOG_ENTRY_SIZE read as an unsigned byte (0..255). The first notification is counted but not
     * parsed, so at most logEntrySize - 1 entries are collected.
     */
    private static final int logEntrySize = toUnsigned(Definitions.LOG_ENTRY_SIZE);
    /**
     * Counts the notifications handled in the current log fetch, starting at 0;
     * disableFetchingLogs resets it.
     */
    private int logCounter = 0;
    /**
     * When true, processCharacteristic treats every notification as a raw log record and skips
     * package reassembly entirely.
     */
    private boolean isGetLogsInProcess = false;
    Set<ISensorLogEntry> logEntries = new HashSet<>();
    /**
     * Holds the entries of the current log fetch; getLogEntriesAsync clears it and publishLogs
     * wraps it in a SensorLogSegment.
     */
    private List<ISensorLogEntry> sensorLogList;
    /**
     * The basic info of the current connection. It is readable only while the external state is
     * CONNECTED and is set to null when the GATT link drops.
     */
    private BasicInfo connectionBasicInfo;

    /**
     * Connection states exposed to callers and callbacks; internal2ExternalConnectionState derives
     * them from the internal states.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * Internal states. CONNECTED_GATT means the link is up while service discovery and
     * notification setup are still pending, which is why it still counts as external CONNECTING.
     */
    private static final int INTERNAL_STATE_DISCONNECTED = 0;
    private static final int INTERNAL_STATE_CONNECTING = 1;
    private static final int INTERNAL_STATE_CONNECTED_GATT = 2;
    private static final int INTERNAL_STATE_CONNECTED_SERVICE = 3;
    private static final int INTERNAL_STATE_DISCONNECTING = 4;
    private int internalConnectionState = INTERNAL_STATE_DISCONNECTED;

    //Callbacks
    private CopyOnWriteArrayList<ICookerGuardBleServiceCallback> callbackList = new CopyOnWriteArrayList<>();


    /**
     * Stores the new internal state but notifies callbacks only when the mapped external state
     * changes. For example, CONNECTING (1) to CONNECTED_GATT (2) maps to external CONNECTING on
     * both sides and sends no callback, while CONNECTED_GATT to CONNECTED_SERVICE sends
     * STATE_CONNECTED.
     */
    private void setInternalConnectionState(int newState) {

        if (internalConnectionState != newState) {
            int oldState = internalConnectionState;
            internalConnectionState = newState;
            Log.i(TAG, "Internal connection state change. New state: " + internalConnectionStateToString(newState));

            int oldExternalConnectionState = internal2ExternalConnectionState(oldState);
            int newExternalConnectionState = internal2ExternalConnectionState(newState);

            if (oldExternalConnectionState != newExternalConnectionState) {

                Log.i(TAG, "External connection state change. New state: " +
                        externalConnectionStateToString(newExternalConnectionState));

                // Iterates over a snapshot, so a callback may add or remove callbacks while being
                // notified without changing this loop.
                List<ICookerGuardBleServiceCallback> cbList = new ArrayList<>(callbackList);
                if (!cbList.isEmpty()) {
                    for (ICookerGuardBleServiceCallback callback : cbList) {
                        callback.onConnectionStateChange(newExternalConnectionState);
                    }
                }
            }
        }
    }

    //Connection state converters used within this class
    private static String internalConnectionStateToString(int connectionState) {
        String result;
        switch (connectionState) {
            case INTERNAL_STATE_DISCONNECTED:
                result = "DISCONNECTED";
                break;
            case INTERNAL_STATE_CONNECTING:
                result = "CONNECTING";
                break;
            case INTERNAL_STATE_CONNECTED_GATT:
                result = "CONNECTED GATT";
                break;
            case INTERNAL_STATE_CONNECTED_SERVICE:
                result = "CONNECTED SERVICE";
                break;
            case INTERNAL_STATE_DISCONNECTING:
                result = "DISCONNECTING";
                break;
            default:
                result = "UNKNOWN";
        }
        return result + " (" + connectionState + ")";
    }

    private static String externalConnectionStateToString(int connectionState) {
        String result;
        switch (connectionState) {
            case STATE_DISCONNECTED:
                result = "DISCONNECTED";
                break;
            case STATE_CONNECTING:
                result = "CONNECTING";
                break;
            case STATE_CONNECTED:
                result = "CONNECTED";
                break;
            case STATE_DISCONNECTING:
                result = "DISCONNECTING";
                break;
            default:
                result = "UNKNOWN";
        }
        return result + " (" + connectionState + ")";
    }

    //Maps an internal connection state to the connection state exposed outside of this class
    private int internal2ExternalConnectionState(int connectionInternalState) {
        int externalConnectionState;
        switch (connectionInternalState) {
            case INTERNAL_STATE_DISCONNECTED:
                externalConnectionState = STATE_DISCONNECTED;
                break;
            case INTERNAL_STATE_DISCONNECTING:
                externalConnectionState = STATE_DISCONNECTING;
                break;
            case INTERNAL_STATE_CONNECTED_SERVICE:
                externalConnectionState = STATE_CONNECTED;
                break;
            //Any other internal state (including CONNECTED GATT) maps to external CONNECTING
            default:
                externalConnectionState = STATE_CONNECTING;
        }
        return externalConnectionState;
    }

    private int getInternalConnectionState() {
        return internalConnectionState;
    }

    /**
     * External view of the current connection state, derived from the internal state on each call.
     */
    public int getConnectionState() {
        return internal2ExternalConnectionState(getInternalConnectionState());
    }

    /**
     * True only after service discovery and the notification setup have succeeded; a bare GATT
     * link is not enough.
     */
    public boolean isConnected() {
        return getInternalConnectionState() == INTERNAL_STATE_CONNECTED_SERVICE;
    }

    /**
     * True once connected and a basic info result has been stored for this connection.
     */
    public boolean isConnectedWithBasicInfo() {
        return isConnected() && getConnectionBasicInfoSet();
    }

    /**
     * Returns null unless the external state is CONNECTED, even if an earlier value is still held
     * in the field.
     */
    public BasicInfo getConnectionBasicInfo() {
        return getConnectionState() == STATE_CONNECTED ? connectionBasicInfo : null;
    }

    public boolean getConnectionBasicInfoSet() {
        return getConnectionBasicInfo() != null;
    }

    /**
     * Has no effect outside the CONNECTED state, so basic info that arrives while connecting or
     * disconnecting is dropped.
     */
    public void setConnectionBasicInfo(BasicInfo connectionBasicInfo) {

        if (getConnectionState() == STATE_CONNECTED) {
            this.connectionBasicInfo = connectionBasicInfo;
        }
    }

    /**
     * The software version from this connection's basic info, or null while no basic info is
     * available.
     */
    public SensorSoftware getConnectionSoftwareVersion() {
        BasicInfo info = getConnectionBasicInfo();
        return info != null ? info.getSensorSoftware() : null;
    }

    private void clearGetLogEntriesReceptionVariables() {
        logEntries.clear();
    }

    /**
     * Adding a callback that is already registered has no effect, so each callback is notified at
     * most once per event.
     */
    public void addCallback(ICookerGuardBleServiceCallback callback) {

        if (!callbackList.contains(callback)) {
            callbackList.add(callback);
            Log.d(TAG, "Callbacks - add: " + callbackList.size());
        }
    }

    /**
     * Logs only when the callback was actually registered.
     */
    public void removeCallback(ICookerGuardBleServiceCallback callback) {

        if (callbackList.remove(callback)) {
            Log.d(TAG, "Callbacks - remove: " + callbackList.size());
        }
    }

    //JobProcessor
    private BlockingQueue<TransmitTask> tasksAwaitingAsyncSendConfirmationQueue = new LinkedBlockingQueue<>();
    /**
     * At most one job is active at a time. The handler thread sets this field, and
     * clearAsyncSendVariables resets it to null on connect and disconnect.
     */
    private TransmitJob transmitJobInProgress;
    /**
     * An abort job that targets the job in progress. It waits here until that job finishes and
     * then becomes the job in progress itself, ahead of the normal queue.
     */
    private AbortTransmitJob abortTransmitJobAbortInProgress;
    /**
     * Jobs waiting to run, in FIFO order. processTransmitJobAsync adds jobs, and each processing
     * round of the handler takes them off.
     */
    private ConcurrentLinkedQueue<TransmitJob> transmitJobQueue = new ConcurrentLinkedQueue<>();
    /**
     * Abort jobs are drained in full at the start of each processing round, before any normal job
     * is looked at.
     */
    private ConcurrentLinkedQueue<AbortTransmitJob> abortTransmitJobQueue = new ConcurrentLinkedQueue<>();
    private Handler jobProcessorHandler;
    /**
     * A task fails with ERROR_TIMEOUT when no ACK or response arrives within 3000 ms after its
     * write is confirmed. The same delay is used to schedule the processing round that checks
     * this.
     */
    private static final int awaitTransmitTaskAckTimeoutMs = 3000;
    //JobProcessor Results - used for Sticky results
    private StickyJobResult<List<SensorSetting>> stickyResultGetSettings;
    private StickyJobResult<Void> stickyResultSetSettings;
    private StickyJobResult<AlignmentState> stickyResultGetAlignmentState;
    private StickyJobResult<Void> stickyResultSetAlignmentState;
    private StickyJobResult<SensorLogSegment> stickyResultGetLogEntries;
    private StickyJobResult<Void> stickyResultClearLogs;


    /**
     * Acts only if the abort job itself sits in the normal queue. It removes the queued jobs ahead
     * of it that it aborts, then the abort job itself; jobs behind it stay. Example: with queue
     * [A, B, X, C], where X aborts A and C, the queue becomes [B, C].
     */
    private void abortPendingJobs(AbortTransmitJob abortTransmitJob) {

        if (transmitJobQueue.contains(abortTransmitJob)) {

            List<TransmitJob> jobsToBeRemovedAsAbort = new ArrayList<>();

            // The scan stops at the abort job, compared by identity, so only jobs queued before
            // the abort can be removed.
            for (TransmitJob job : transmitJobQueue) {

                if (job == abortTransmitJob) {
                    break;
                }
                if (abortTransmitJob.aborts(job)) {
                    jobsToBeRemovedAsAbort.add(job);
                }
            }

            transmitJobQueue.removeAll(jobsToBeRemovedAsAbort);
            transmitJobQueue.remove(abortTransmitJob);
        }
    }

    /**
     * False when the queue is empty or when its head is an AbortTransmitJob, so a processing round
     * never takes an abort job as a normal job.
     */
    private boolean nextJobIsNonAbortJob() {

        TransmitJob job = transmitJobQueue.peek();

        return job != null && !(job instanceof AbortTransmitJob);
    }

    /**
     * Posts message id 0. handleMessage ignores the message contents, so each post simply runs one
     * more processing round.
     */
    private boolean triggerJobProcessing() {
        int messageId = 0;
        return jobProcessorHandler.sendEmptyMessage(messageId);
    }

    /**
     * Used to wake the handler once the ack timeout can have expired, since nothing else would run
     * a round while a task is only waiting.
     */
    private boolean triggerJobProcessing(int delayMs) {
        int messageId = 0;
        return jobProcessorHandler.sendEmptyMessageDelayed(messageId, delayMs);
    }

    /**
     * Called back by jobs, which get this service as their processor callback in
     * processTransmitJobAsync; each call queues one more processing round.
     */
    @Override
    public void TaskCompleted() {
        triggerJobProcessing();
    }

    /**
     * Bytes still expected for the current package: the payload length plus one checksum byte,
     * minus the payload bytes already stored. Example: LEN 5 with 2 payload bytes stored gives 5 +
     * 1 - 2 = 4. It returns 0 when no package is in progress and also when LEN is 0.
     */
    private int getPendingBytes() {

        if (payloadBytesInPackage != 0) {
            return payloadBytesInPackage + 1 - bytesReceived;
        }

        return 0;
    }

    /**
     * Copies the characteristic and the GATT client into locals, so a disconnect that clears the
     * fields during the checks cannot swap them out halfway. A true result only means the write
     * request was accepted; the real outcome arrives later through onCharacteristicWrite.
     */
    public boolean sendPackageAsync(byte[] data) {
        // Trigger an asynchronous write
        BluetoothGattCharacteristic rxChar = rxCharacteristic;
        BluetoothGatt gattClient = bluetoothGatt;

        String abortReason = "";
        boolean result;

        // The do/while(false) loop works as a breakable block: the first failing step sets the
        // reason and leaves it.
        do {
            if (rxChar == null) {
                result = false;
                abortReason = "characteristic is null (must no longer be connected)";
                break;
            }
            if (gattClient == null) {
                result = false;
                abortReason = "gattClient is null (must no longer be connected)";
                break;
            }

            result = rxChar.setValue(data);
            if (!result) {
                abortReason = "failed to set locally stored characteristic value";
                break;
            }
            result = gattClient.writeCharacteristic(rxChar);
            if (!result) {
                abortReason = "failed to request write of characteristic value to device";
            }
        } while (false);

        if (!result) {
            Log.i(TAG, "sendPackageAsync - Aborting, " + abortReason + ".");
        }
        return result;
    }

    @Override
    public void onCreate() {

        // Registers the sticky collector before any job can run, so every result delivered after
        // creation is recorded.
        super.onCreate();
        Log.i(TAG, "onCreate");

        // Filled on the GATT thread and copied on the timer's thread when the fetch ends.
        sensorLogList = new CopyOnWriteArrayList<>();

        // register callback to collect sticky results from ICookerGuardBleServiceCallback
        addCallback(collectStickyResultsCallback);

        //JobProcessor
        HandlerThread handlerThread = new HandlerThread("JobProcessor", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        jobProcessorHandler = new JobProcessorHandler(handlerThread.getLooper());
    }

    //JobProcessor
    public class JobProcessorHandler extends Handler {

        public JobProcessorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            Log.d(TAG_JOB, "JobProcessorHandler - Processing round START");

            AbortTransmitJob abortTransmitJob;

            // For each abort job: remove the pending jobs it targets. If it targets the job in
            // progress and no other abort is already pending, keep it as the abort in progress.
            // Otherwise it completes at once.
            while ((abortTransmitJob = abortTransmitJobQueue.poll()) != null) {

                abortPendingJobs(abortTransmitJob);

                if (abortTransmitJobAbortInProgress == null) {
                    TransmitJob jobInProgress = transmitJobInProgress;
                    if (jobInProgress != null && abortTransmitJob.aborts(jobInProgress)) {
                        abortTransmitJobAbortInProgress = abortTransmitJob;
                    }
                }

                if (abortTransmitJobAbortInProgress != abortTransmitJob) {
                    // success instantly as abort job will never be executed
                    abortTransmitJob.taskSuccessful(abortTransmitJob.getNextTask());
                    Log.i(TAG_JOB, "JobProcessorHandler - AbortJob completed (" + abortTransmitJob + "). No send. Delivering result...");
                    abortTransmitJob.DeliverResult(callbackList);
                }
            }

            // abort() is called on the job in progress during every round until that job is
            // cleared, because the abort job stays pending while its target remains in progress.
            if (abortTransmitJobAbortInProgress != null) {
                abortTransmitJob = abortTransmitJobAbortInProgress;
                TransmitJob jobInProgress = transmitJobInProgress;
                if (jobInProgress != null && abortTransmitJob.aborts(jobInProgress)) {
                    jobInProgress.abort();
                    Log.i(TAG_JOB, "JobProcessorHandler - Aborted job in progress: " + jobInProgress + " based on abort job: " + abortTransmitJob);
                }
            }

            // Once the aborted job has finished, the abort job becomes the job in progress, ahead
            // of everything in the normal queue.
            if (transmitJobInProgress == null && abortTransmitJobAbortInProgress != null) {
                transmitJobInProgress = abortTransmitJobAbortInProgress;
                abortTransmitJobAbortInProgress = null;
                Log.i(TAG_JOB, "JobProcessorHandler - Got new job from abort job in progress: " + transmitJobInProgress);
            }

            if (transmitJobInProgress == null && nextJobIsNonAbortJob()) {

                transmitJobInProgress = transmitJobQueue.poll();

                TransmitJob nextJob = transmitJobInProgress;
                if (nextJob != null) {
                    Log.i(TAG_JOB, "JobProcessorHandler - Got new job from queue: " + nextJob);
                }
            }

            TransmitJob jobInProgress = transmitJobInProgress;

            if (jobInProgress != null) {

                // Job is ongoing, attempt to proceed with the job

                TransmitTask taskAwaitingAck;

                // While a task waits for its ACK or response, a round only checks the timeout. The
                // task itself is completed on the GATT thread by the ACK, NACK or response
                // handlers.
                if (jobInProgress.isAwaitingAck()) {

                    // Job is awaiting ack from asynchronous send, check if ack has timed out

                    taskAwaitingAck = jobInProgress.getTaskAwaitingAck();

                    if (taskAwaitingAck != null && taskAwaitingAck.isAwaitAckTimeoutExpired(awaitTransmitTaskAckTimeoutMs)) {
                        jobInProgress.taskFailed(taskAwaitingAck, ErrorCode.ERROR_TIMEOUT);
                        Log.i(TAG_JOB, "JobProcessorHandler - Failing task awaiting ack, ack timeout expired. Task: " + taskAwaitingAck);
                    }
                } else if (!jobInProgress.isCompleted()) {

                    // getNextTask may return null; in that case nothing is sent this round.
                    taskAwaitingAck = jobInProgress.getNextTask();

                    if (taskAwaitingAck != null) {
                        Log.i(TAG_JOB, "JobProcessorHandler - Attempting to initiate async send for task: " + taskAwaitingAck);

                        // The task is marked before the write is requested, so an ACK or response
                        // that arrives on the GATT thread right after the write already finds it
                        // as the task awaiting ack.
                        taskAwaitingAck.setStatusAwaitingAck();

                        // When the write cannot be started, the task fails with
                        // ERROR_INITIATE_TRANSMIT and nothing is added to the confirmation queue.
                        // This keeps the queue in step with the writes that were actually
                        // accepted.
                        if (!sendPackageAsync(taskAwaitingAck.getData())) {
                            jobInProgress.taskFailed(taskAwaitingAck, ErrorCode.ERROR_INITIATE_TRANSMIT);
                            Log.i(TAG_JOB, "JobProcessorHandler - Failed to initiate async send for task. Failing task. Task: " + taskAwaitingAck);
                        } else {
                            // This task is waiting for a asynchronous callback confirming a successful or failed send.
                            tasksAwaitingAsyncSendConfirmationQueue.add(taskAwaitingAck);
                            Log.i(TAG_JOB, "JobProcessorHandler - Successfully initiated async send for task: " + taskAwaitingAck);
                        }
                    }
                }

                // Checked after the send step, so a job that the failures above just completed is
                // finished in this same round.
                if (jobInProgress.isCompleted()) {

                    Log.i(TAG_JOB, "JobProcessorHandler - Job completed (" + jobInProgress + "). Delivering result...");

                    // Cleared before the result is delivered, so a callback that queues a new job
                    // sees no job in progress and processTransmitJobAsync starts a round for it.
                    transmitJobInProgress = null;

                    jobInProgress.DeliverResult(callbackList);

                    if (abortTransmitJobAbortInProgress != null || transmitJobQueue.peek() != null) {
                        // more jobs are pending, trigger next round immediately
                        triggerJobProcessing();
                    }
                }
            } else {
                // With no job in progress, the round only reschedules itself if an abort job or a
                // queued job is waiting.
                Log.d(TAG_JOB, "JobProcessorHandler - NO job in progress");

                if (abortTransmitJobAbortInProgress != null || transmitJobQueue.peek() != null) {
                    // more jobs are pending, trigger next round immediately
                    triggerJobProcessing();
                }
            }
            Log.d(TAG_JOB, "JobProcessorHandler - Processing round END");
        }
    }

    /**
     * Drops every queued, running and aborting job without delivering any result to callbacks;
     * callers waiting on those jobs get no answer.
     */
    private void clearAsyncSendVariables() {

        transmitJobQueue.clear();
        transmitJobInProgress = null;
        tasksAwaitingAsyncSendConfirmationQueue.clear();
        abortTransmitJobQueue.clear();
        abortTransmitJobAbortInProgress = null;

        Log.i(TAG_JOB, "Cleared async send variables (including job queue and job in progress)");
    }

    /**
     * Always returns true. It registers this service so that TaskCompleted can wake the handler,
     * and it starts a round only when no job is running; otherwise the round that completes the
     * current job picks this one up.
     */
    private boolean processTransmitJobAsync(TransmitJob transmitJob) {

        transmitJob.setProcessorCallback(this);
        transmitJobQueue.add(transmitJob);

        Log.i(TAG_JOB, "Added job to queue: " + transmitJob);

        if (transmitJobInProgress == null) {
            triggerJobProcessing();
        }

        return true;
    }


    /**
     * Returns false, and queues nothing, only when building the job throws IOException; otherwise
     * the result arrives later through the callbacks.
     */
    public boolean getBasicInfoAsync() {

        GetBasicInfoJob job;
        try {
            job = GetBasicInfoJob.create();

        } catch (IOException e) {
            Log.w(TAG, "getBasicInfoAsync - Caught IOException trying to create job. Exception message: " + e.getMessage(), e);
            return false;
        }
        //Queue job
        return processTransmitJobAsync(job);
    }

    /**
     * The user level and the software version are passed to GetSettingsJob.Create as they are.
     */
    public boolean getSettingsAsync(byte userLevel, SensorSoftware sensorSoftware) {
        //Queue job
        return processTransmitJobAsync(GetSettingsJob.Create(userLevel, sensorSoftware));
    }

    /**
     * Queues a job built by ClearLogsJob.creatClearLogsJob; the device's reply is handled by
     * processClearLogsResponse.
     */
    public boolean sendClearLogsAsync() {
        return processTransmitJobAsync(ClearLogsJob.creatClearLogsJob());
    }

    /**
     * Returns false and queues nothing when building the job from the settings throws IOException.
     */
    public boolean setSettingsAsync(List<SensorSetting> settings) {
        SetSettingsJob job;
        try {
            job = SetSettingsJob.create(settings);

        } catch (IOException e) {
            Log.e(TAG, "setSettingsAsync - Caught IOException trying to create job, returning false. Exception message: " + e.getMessage(), e);
            return false;
        }
        //Queue job
        return processTransmitJobAsync(job);
    }

    /**
     * Measurement packets that follow this command are broadcast through
     * onSensorTempMeasurementReceived; they do not complete the job's task.
     */
    public boolean setSensorToTransmitTempMeasAsync() {

        SetSensorToTransmitTempMeasJob job = SetSensorToTransmitTempMeasJob.create();
        //Queue job
        return processTransmitJobAsync(job);
    }

    public boolean concludeTransmitTempMeasAsync() {

        ConcludeTempMeasJob job = ConcludeTempMeasJob.create();
        //Queue job
        return processTransmitJobAsync(job);
    }

    /**
     * The decoded AlignmentState is passed to the job as the response value.
     */
    public boolean getAlignmentStateAsync() {

        GetAlignmentStateJob job = GetAlignmentStateJob.create();
        //Queue job
        return processTransmitJobAsync(job);
    }

    /**
     * Returns false when the state cannot be encoded into a job.
     */
    public boolean setAlignmentStateAsync(AlignmentState state) {

        SetAlignmentStateJob job;
        try {
            job = SetAlignmentStateJob.create(state);

        } catch (IOException e) {
            Log.e(TAG, "setAlignmentStateAsync - Caught IOException trying to create job, returning false. Exception message: " + e.getMessage(), e);
            return false;
        }
        //Queue job
        return processTransmitJobAsync(job);
    }

    /**
     * Clears the list, enters log mode and starts the 2 s timer before the job is queued, so the
     * first notification after the request is already read as log data. If Create throws, false is
     * returned, but the timer has already started and still ends log mode 2 s later.
     */
    public boolean getLogEntriesAsync() {
        sensorLogList.clear();
        GetLogEntriesJob job;
        try {
            isGetLogsInProcess = true;
            scheduleTimer();
            job = GetLogEntriesJob.Create();

        } catch (IOException e) {
            Log.e(TAG, "getLogEntriesAsync - Caught IOException trying to create job, returning false. Exception message: " + e.getMessage(), e);
            return false;
        }
        //Queue job
        return processTransmitJobAsync(job);
    }

    /**
     * Null means no log fetch is running. rescheduleTimer depends on this, so a notification
     * handled after the fetch has ended does not restart it.
     */
    private volatile Timer timeoutTimer;

    /**
     * Runs on the Timer's thread after 2 s without a new log notification. It publishes whatever
     * was collected, reported as a success, and then leaves log mode.
     */
    private class CancelLogFetchTimer extends TimerTask {

        @Override
        public void run() {
            publishLogs();
            disableFetchingLogs();
        }
    }

    /**
     * Each call creates a new Timer, with its own thread. rescheduleTimer cancels the previous one
     * first, so only one timer is live at a time.
     */
    private synchronized void scheduleTimer() {
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new CancelLogFetchTimer(), 2000L);

    }

    /**
     * Does nothing once the fetch has ended, as the timer's own thread may end it while a
     * notification is handled.
     */
    private synchronized void rescheduleTimer() {
        if (timeoutTimer == null)
            return;
        // Cancelling and then starting a new timer restarts the 2 s window on every log
        // notification. Example: notifications at 0 s, 1.5 s and 3.0 s end the fetch at 5.0 s,
        // unless the count limit is reached first.
        timeoutTimer.cancel();
        timeoutTimer.purge();
        timeoutTimer = null;
        scheduleTimer();
    }

    //Sticky results
    ICookerGuardBleServiceCallback collectStickyResultsCallback = new CookerGuardBleServiceCallback() {

        @Override
        public void onGetBasicInfoAsyncResultReceived(boolean success, BasicInfo info) {
            // Only the first successful basic info of a connection is kept; later results are
            // ignored until the disconnect sets the field back to null.
            if (success && !getConnectionBasicInfoSet()) {
                setConnectionBasicInfo(info);
            }
        }

        @Override
        public void onGetSettingsAsyncResultReceived(boolean success, List<SensorSetting> settingList) {
            // A failed result replaces an earlier successful one, so the sticky value always
            // reflects the most recent attempt.
            stickyResultGetSettings = new StickyJobResult<>(success, settingList);
        }

        @Override
        public void onSetSettingsAsyncResultReceived(boolean success) {
            stickyResultSetSettings = new StickyJobResult<>(success, null);
        }

        @Override
        public void onGetAlignmentStateAsyncResultReceived(boolean success, AlignmentState state) {
            stickyResultGetAlignmentState = new StickyJobResult<>(success, state);
        }

        @Override
        public void onSetAlignmentStateAsyncResultReceived(boolean success) {
            stickyResultSetAlignmentState = new StickyJobResult<>(success, null);
        }

        @Override
        public void onGetLogEntriesAsyncResultReceived(boolean success, SensorLogSegment logSegment) {
            stickyResultGetLogEntries = new StickyJobResult<>(success, logSegment);
        }

        @Override
        public void onClearLogResultReceived(boolean success) {
            stickyResultClearLogs = new StickyJobResult<>(success, null);
        }

    };

    /**
     * Each getter returns null until a result of its kind has been delivered since the last
     * connect or disconnect.
     */
    public StickyJobResult<List<SensorSetting>> getStickyResultGetSettings() {
        return stickyResultGetSettings;
    }

    public StickyJobResult<Void> getStickyResultSetSettings() {
        return stickyResultSetSettings;
    }

    public StickyJobResult<AlignmentState> getStickyResultGetAlignmentState() {
        return stickyResultGetAlignmentState;
    }

    public StickyJobResult<Void> getStickyResultSetAlignmentState() {
        return stickyResultSetAlignmentState;
    }

    public StickyJobResult<SensorLogSegment> getStickyResultGetLogEntries() {
        return stickyResultGetLogEntries;
    }

    public StickyJobResult<Void> getStickyResultClearLogs() {
        return stickyResultClearLogs;
    }

    /**
     * Called through resetSendReceive when the GATT link comes up and when it drops, so results
     * never carry over from one connection to the next.
     */
    private void clearStickyResults() {
        stickyResultGetSettings = null;
        stickyResultSetSettings = null;
        stickyResultGetAlignmentState = null;
        stickyResultSetAlignmentState = null;
        stickyResultGetLogEntries = null;
        stickyResultClearLogs = null;
    }

    /**
     * In package mode, rebuilds one package from one or more notifications: a type byte, LEN, CMD,
     * then LEN payload bytes and a checksum byte. Partial state lives in the package* fields
     * between calls. In log mode, each notification is a raw log record instead.
     */
    private void processCharacteristic(BluetoothGattCharacteristic characteristic) throws InvalidPackageException, IOException {

        byte[] data = characteristic.getValue();
        Log.d("RAW_DATA", "data: " + CommUtil.toHexString(data));

        if (!isGetLogsInProcess) {

            if (data == null || data.length <= 0) {

                Log.w(TAG, "processCharacteristic - Ignoring " + (data == null ? "null" : "empty") + " data!");
                return;
            }

            boolean isPackageComplete = false;

            // Continuation of a package. Example: LEN 5, and the first notification [type, 5, cmd,
            // p0, p1, p2] stores 3 payload bytes, leaving 5 + 1 - 3 = 3 pending. The next
            // notification [p3, p4, cs] is the last segment: 2 payload bytes plus the checksum.
            if (getPendingBytes() > 0) {
                // Pending bytes to be received, process as continuation of package

                int requiredBytesPending = getPendingBytes();
                int foundBytesAvailable = data.length;

                if (data.length > getPendingBytes()) {
                    // Received more pending bytes than expected, something is corrupt and communication must be re-attempted
                    Log.e(TAG, "processCharacteristic (continued package) - aborting connection, received more bytes than required for pending receive. " +
                            "(required: " + requiredBytesPending + ", found: " + foundBytesAvailable + "). " +
                            "\nPayload+CheckSum bytes in package: " + (payloadBytesInPackage + 1) + ", bytes received: " + bytesReceived + ", bytes in this segment: " + data.length +
                            "\nData: " + CommUtil.toHexString(data) +
                            "\nSTX: " + CommUtil.toHexString(packageType) +
                            "\nLEN: " + CommUtil.toHexString((byte) payloadBytesInPackage) +
                            "\nCMD: " + CommUtil.toHexString(packageCmd) +
                            "\nBuffer: " + (packagePayloadBuffer == null ? "Empty" : CommUtil.toHexString(packagePayloadBuffer, bytesReceived)));

                    // The partial package is not cleared here; resetSendReceive clears it when the
                    // disconnect callback arrives.
                    disconnect();
                } else {

                    // The check above has already ruled out more bytes than pending, so this is
                    // true only when the notification holds exactly the remaining bytes.
                    boolean isLastSegment = getPendingBytes() <= data.length;
                    // The final byte of the last segment is the checksum, not payload.
                    int payloadBytesFound = isLastSegment ? data.length - 1 : data.length;

                    if (payloadBytesFound > 0) {
                        for (int i = 0; i < payloadBytesFound; i++) {
                            // ...assemble segments
                            packagePayloadBuffer[bytesReceived] = data[i];
                            bytesReceived++;
                        }
                    }
                    if (isLastSegment) {
                        // last segment of package has been received, assemble checksum
                        packageCheckSum = data[data.length - 1];
                        isPackageComplete = true;
                    }
                }
            } else if (data.length < 4) {
                // no pending bytes to be received and not enough bytes to include headers, nothing to process
                return;
            } else {
                // no pending bytes to be received and more than 3 bytes received, assemble header
                packageType = data[0];
                // LEN is read as unsigned, so a package can carry up to 255 payload bytes.
                packageLength = toUnsigned(data[1]);
                packageCmd = data[2];

                // A package with an unknown type is dropped, together with the rest of its bytes
                // if they arrive in later notifications.
                if (!isValidPackageType(packageType)) {
                    // package has invalid type, nothing more to process
                    return;
                }

                // valid package type, assemble and process the package
                payloadBytesInPackage = packageLength;
                bytesReceived = 0;

                // Example: LEN 2 sent in a 7-byte notification leaves 4 bytes after the header,
                // which is more than 2 + 1 = 3, so the connection is dropped.
                if ((data.length - 3) > payloadBytesInPackage + 1) {
                    // The notification holds more bytes than its package (payload and checksum), something is corrupt and communication must be re-attempted
                    Log.e(TAG, "processCharacteristic (new package) - aborting connection, received more bytes than required for pending receive. " +
                            "(required: " + getPendingBytes() + ", found: " + (data.length - 3) + "). \r\n" +
                            "Payload+CheckSum bytes in package: " + (payloadBytesInPackage + 1) + "\r\n" +
                            "Data: " + CommUtil.toHexString(data));
                    disconnect();
                } else {

                    // True when the bytes after the header reach the full payload plus checksum.
                    // Example: LEN 2 in a 6-byte notification gives 3 <= 3, so the package is
                    // complete with 2 payload bytes. With LEN 0, only a 4-byte notification gets
                    // past the size check, and its last byte is the checksum.
                    boolean isLastByteInPackage = getPendingBytes() <= data.length - 3;
                    int payloadBytesFound = isLastByteInPackage ? data.length - 4 : data.length - 3;

                    if (payloadBytesFound > 0) {
                        // ...assemble segments
                        this.packagePayloadBuffer = new byte[payloadBytesInPackage];
                        for (int i = 0; i < payloadBytesFound; i++) {
                            packagePayloadBuffer[bytesReceived] = data[i + 3];
                            bytesReceived++;
                        }
                    } else {
                        // An empty array rather than null, so processNormalPackage still handles a
                        // package without payload, such as a response that carries no data.
                        this.packagePayloadBuffer = new byte[0];
                    }

                    if (isLastByteInPackage) {
                        // last segment of package has been received, assemble checksum
                        packageCheckSum = data[data.length - 1];
                        isPackageComplete = true;
                    }
                }
            }

            // After successful processing, the reception state is cleared so the next notification
            // starts a new package. When processing throws, the method disconnects and returns
            // without clearing.
            if (isPackageComplete) {
                Log.d("RAW_DATA", "--------Package complete----");
                try {
                    processPackage(packageType, packageLength, packageCmd, packagePayloadBuffer, packageCheckSum);
                } catch (IOException e) {
                    Log.i(TAG, "Caught IOException trying to process received package. Disconnecting. Message: " + e.getMessage());
                    disconnect();
                    return;
                } catch (InvalidPackageException e) {
                    Log.i(TAG, "Caught InvalidPackageException trying to process received package. Disconnecting. Message: " + e.getMessage());
                    disconnect();
                    return;
                }
                clearReceptionVariables();
            }
        } else {
            // In log mode, the first notification (count 0) is neither parsed nor reported. Each
            // later one becomes an entry and triggers onValueIncrement with the current count, and
            // every notification restarts the 2 s timer.
            if (logCounter < logEntrySize) {
                if (logCounter != 0)
                    sensorLogList.add(processData(data));
                if (logCounter != 0) {
                    for (ICookerGuardBleServiceCallback callback : callbackList) {
                        callback.onValueIncrement(logCounter);
                    }
                }
                logCounter++;
                rescheduleTimer();

            } else {
                publishLogs();
                disableFetchingLogs();
            }
        }
    }

    /**
     * Always reports success, even with an empty list. It can run on the GATT callback thread or
     * on the timer thread, and the sticky collector records the segment too.
     */
    private void publishLogs() {
        SensorLogSegment sensorLogSegment = SensorLogSegment.Create(sensorLogList);
        for (ICookerGuardBleServiceCallback callback : callbackList) {
            callback.onGetLogEntriesAsyncResultReceived(true, sensorLogSegment);
        }
    }

    /**
     * The checksum is verified before anything else, so a corrupt package never reaches a handler.
     * Types other than NORMAL pass the checksum check and are then ignored.
     */
    private void processPackage(byte packageType, int packageLength, byte cmd, byte[] payload, byte checkSum) throws IOException, InvalidPackageException {
        verifyPackageCheckSum(packageLength, cmd, payload, checkSum);

        if (packageType == PackageType.NORMAL) {
            processNormalPackage(cmd, payload);
        }
    }

    /**
     * Dispatches on CMD. Each handler checks that the payload has exactly the expected length, so
     * extra or missing bytes throw PackageFormatException, which leads to a disconnect.
     */
    private void processNormalPackage(byte cmd, byte[] payload) throws IOException, InvalidPackageException {

        if (payload == null) {
            Log.w(TAG, "processNormalPackage - Ignoring package with no payload");
            return;
        }
        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(payload))) {

            switch (cmd) {
                case TransmitCommand.ACK_NACK:
                    processAckNack(stream);
                    break;
                case TransmitCommand.GET_SW_VERSION:
                    processGetSoftwareVersionResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_GAZELL_ADDRESS:
                    processGetGazellAddressResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_STOVE_USE_TIME:
                    processGetStoveUseTimeResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_STOVE_HOLD_TIME:
                    processGetStoveHoldTimeResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_EXTEND_TIME:
                    processGetExtendTimeResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_TIMEOUT_ALARM:
                    processGetTimeoutAlarmResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_SECURITY_ALARM:
                    processGetSecurityAlarmModuleResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_LED_IDLE_TIME_ON:
                    processGetLEDIdleTimeOnResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_LED_IDLE_TIME_OFF:
                    processGetLEDIdleTimeOffResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_LED_ACTIVE_TIME_ON:
                    processGetLEDActiveTimeOnResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_LED_ACTIVE_TIME_OFF:
                    processGetLEDActiveTimeOffResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_LED_IDLE_COLOR:
                    processGetLEDIdleColorResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_LED_ACTIVE_COLOR:
                    processGetLEDActiveColorResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_TEMP_FOR_OVERHEAT_WARNING:
                    processGetTempForOverheatWarningResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_TEMP_FOR_OVERHEAT_ALARM:
                    processGetTempForOverheatAlarmResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_CURRENT_ON_TIME:
                    processGetCurrentOnTimeResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_CURRENT_OFF_TIME:
                    processGetCurrentOffTimeResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_LED_OVERHEAT_WARNING_COLOR:
                    processGetLEDOverheatWarningColorResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_LED_OVERHEAT_ALARM_COLOR:
                    processGetLEDOverheatAlarmColorResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_PING_INTERVAL_IDLE:
                    processGetPingIntervalIdleResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_PING_INTERVAL_ACTIVE:
                    processGetPingIntervalActiveResponse(stream, cmd);
                    break;
                // A response to this command carries measurement data that is broadcast to
                // callbacks. The task for this command is completed by a plain ACK instead, as
                // listed in isAckedWithAck.
                case TransmitCommand.SET_SENSOR_TRANSMIT_TEMP_MEAS:
                    processSensorTempMeasurement(stream);
                    break;
                case TransmitCommand.GET_SENSOR_HEIGHT_OVER_STOVE:
                    processGetSensorHeightOverStoveResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_FORCED_STOVE_ON_TIME:
                    processGetForcedStoveOnTimeResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_SENSOR_MAC_ADDRESS:
                    processGetSensorMACAddress(stream, cmd);
                    break;
                case TransmitCommand.GET_SWITCH_MAC_ADDRESS:
                    processGetSwitchMACAddress(stream, cmd);
                    break;
                case TransmitCommand.GET_ALLOW_LOW_BAT_SWITCH_WITHOUT_REALIGN:
                    processGetAllowLowBatSwitchWithoutRealignResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_ALIGNMENT_STATE:
                    processGetAlignmentStateResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_ALARM_CONFIGURATION:
                    processGetAlarmConfigurationResponse(stream, cmd);
                    break;
                case TransmitCommand.GET_ALIGNMENT_REQUIREMENT:
                    processGetAlignmentRequirementResponse(stream, cmd);
                    break;
                // Completes the task awaiting ack with a null value; any payload is not read.
                case TransmitCommand.ABORT_TRANSMIT_LOG_ENTRIES:
                    processAbortGetLogEntriesResponse(cmd);
                    break;
                case TransmitCommand.GET_PIR_SENSOR_TIMEOUT:
                    processGetPirSensorTimeout(stream, cmd);
                    break;
                case TransmitCommand.GET_BATERY_VOTLAGE:
                    processGetBatteryVoltage(stream, cmd);
                    break;
                // Completes the task awaiting ack with true, whatever the payload holds.
                case TransmitCommand.CLEAR_LOG:
                    processClearLogsResponse(cmd);
                    break;
                default:
                    Log.w(TAG, "processNormalPackage - Ignoring package with unhandled command: " + CommUtil.toHexString(cmd));
                    // Unhandled command, ignore
                    break;
            }
        }
    }

    /**
     * The payload must be exactly one byte. Any value other than ACK, NACK or NACK_NOT_SUPPORTED
     * throws, which leads to a disconnect.
     */
    private void processAckNack(DataInputStream stream) throws IOException, InvalidPackageException {

        verifyDataLength(1, stream, "Ack/Nack");

        byte ackNackValue = stream.readByte();

        switch (ackNackValue) {
            case Protocol.ACK:
                onAckReceived();
                break;
            case Protocol.NACK:
                onNackReceived();
                break;
            case Protocol.NACK_NOT_SUPPORTED:
                onNackCommandNotSupportedReceived();
                break;
            default:
                throw new PackageFormatException("Malformed Ack/Nack package. Value: " + ackNackValue + " is not supported, must be either 0: ACK, 1: NACK or 2: NACK - CMD not supported");
        }
    }

    /**
     * Three bytes: the type as an unsigned byte, then the version as an unsigned big-endian short.
     * Example: 01 02 0A gives type 1 and version 0x020A = 522.
     */
    private void processGetSoftwareVersionResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        verifyDataLength(3, stream, "GetSoftwareVersionResponse");

        int type = stream.readUnsignedByte();
        int version = stream.readUnsignedShort();

        onResponseReceived(cmd, new SensorSoftware(type, version));
    }

    private void processGetGazellAddressResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        // Example: the bytes 0A 1B 2C 3D become "0A:1B:2C:3D".
        int[] address = readUByteArrayResponse(stream, "GetGazellAddressResponse", 4);

        onResponseReceived(cmd, formatUByteArrayResponse(address, "%02X", ":"));
    }

    private void processGetBatteryVoltage(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        // Each of the three bytes is appended as one character. Example: 0x33 0x2E 0x30 becomes
        // "3.0".
        int[] batteryVoltage = readUByteArrayResponse(stream, "GetBatteryVoltageResponse", 3);

        StringBuilder batteryVoltageString = new StringBuilder();

        for (int i : batteryVoltage) {
            batteryVoltageString.append((char) i);
        }

        onResponseReceived(cmd, batteryVoltageString.toString());
    }

    private void processClearLogsResponse(byte cmd) {
        // Successfully cleared logs
        onResponseReceived(cmd, true);
    }

    private void processGetSensorMACAddress(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        // Eight bytes, formatted as colon-separated two-digit uppercase hex.
        int[] result = readUByteArrayResponse(stream, "GetSensorMACAddress", 8);

        onResponseReceived(cmd, formatUByteArrayResponse(result, "%02X", ":"));
    }

    private void processGetSwitchMACAddress(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int[] result = readUByteArrayResponse(stream, "GetSwitchMACAddress", 8);

        onResponseReceived(cmd, formatUByteArrayResponse(result, "%02X", ":"));
    }

    private void processGetAlignmentStateResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        // AlignmentState reads the stream itself, so no length check is done here.
        AlignmentState state = AlignmentState.readFromStream(stream);

        onResponseReceived(cmd, state);
    }

    private void processGetStoveUseTimeResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        // Read as a big-endian unsigned 16-bit value from 0 to 65535. Example: 01 2C gives 300.
        // The same form is used by the other single-value time and temperature responses below.
        int time = readUShortResponse(stream, "GetStoveUseTimeResponse");

        onResponseReceived(cmd, time);
    }


    private void processGetStoveHoldTimeResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int time = readUShortResponse(stream, "GetStoveHoldTimeResponse");

        onResponseReceived(cmd, time);
    }


    private void processGetExtendTimeResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int time = readUShortResponse(stream, "GetExtendTimeResponse");

        onResponseReceived(cmd, time);
    }


    private void processGetTimeoutAlarmResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int time = readUShortResponse(stream, "GetTimeoutAlarmResponse");

        onResponseReceived(cmd, time);
    }

    private void processGetSecurityAlarmModuleResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int time = readUShortResponse(stream, "GetSecurityAlarmModuleResponse");

        onResponseReceived(cmd, time);
    }


    private void processGetLEDIdleTimeOnResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int time = readUShortResponse(stream, "GetLEDIdleTimeOnResponse");

        onResponseReceived(cmd, time);
    }

    private void processGetLEDIdleTimeOffResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int time = readUShortResponse(stream, "GetLEDIdleTimeOffResponse");

        onResponseReceived(cmd, time);
    }


    private void processGetLEDActiveTimeOnResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int time = readUShortResponse(stream, "GetLEDActiveTimeOnResponse");

        onResponseReceived(cmd, time);
    }


    private void processGetLEDActiveTimeOffResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int time = readUShortResponse(stream, "GetLEDActiveTimeOffResponse");

        onResponseReceived(cmd, time);
    }


    private void processGetLEDIdleColorResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        // The color byte must pass LEDColor.isValidValue, otherwise PackageFormatException is
        // thrown.
        byte color = readLEDColorResponse(stream, "GetLEDIdleColorResponse");

        onResponseReceived(cmd, color);
    }

    private void processGetLEDActiveColorResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        byte color = readLEDColorResponse(stream, "GetLEDActiveColorResponse");

        onResponseReceived(cmd, color);
    }

    private void processGetTempForOverheatWarningResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int temp = readUShortResponse(stream, "GetTempForOverheatWarningResponse");

        onResponseReceived(cmd, temp);
    }


    private void processGetTempForOverheatAlarmResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int temp = readUShortResponse(stream, "GetTempForOverheatAlarmResponse");

        onResponseReceived(cmd, temp);
    }


    private void processGetCurrentOnTimeResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int minCurrentON = readUShortResponse(stream, "GetCurrentOnTimeResponse");

        onResponseReceived(cmd, minCurrentON);
    }


    private void processGetCurrentOffTimeResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int maxCurrentOFF = readUShortResponse(stream, "GetCurrentOffTimeResponse");

        onResponseReceived(cmd, maxCurrentOFF);
    }


    private void processGetLEDOverheatWarningColorResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        byte color = readLEDColorResponse(stream, "GetLEDOverheatWarningColorResponse");

        onResponseReceived(cmd, color);
    }


    private void processGetLEDOverheatAlarmColorResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        byte color = readLEDColorResponse(stream, "GetLEDOverheatAlarmColorResponse");

        onResponseReceived(cmd, color);
    }


    private void processGetPingIntervalIdleResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int time = readUShortResponse(stream, "GetPingIntervalIdleResponse");

        onResponseReceived(cmd, time);
    }


    private void processGetPingIntervalActiveResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int time = readUShortResponse(stream, "GetPingIntervalActiveResponse");

        onResponseReceived(cmd, time);
    }

    private void processGetSensorHeightOverStoveResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        // A single unsigned byte from 0 to 255.
        int height = readUByteResponse(stream, "GetSensorHeightOverStoveResponse");

        onResponseReceived(cmd, height);
    }

    private void processGetForcedStoveOnTimeResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int minutes = readUShortResponse(stream, "GetForcedStoveOnTimeResponse");

        onResponseReceived(cmd, minutes);
    }

    private void processGetPirSensorTimeout(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int seconds = readUShortResponse(stream, "GetPirSensorTimeout");

        onResponseReceived(cmd, seconds);
    }

    private void processGetAllowLowBatSwitchWithoutRealignResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        // readBoolean turns any nonzero byte into true.
        boolean value = readBoolResponse(stream, "GetAllowLowBatSwitchWithoutRealignResponse");

        onResponseReceived(cmd, value);
    }


    private void processGetAlarmConfigurationResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        int value = readUByteResponse(stream, "GetAlarmConfigurationResponse");

        onResponseReceived(cmd, value);
    }


    private void processGetAlignmentRequirementResponse(DataInputStream stream, byte cmd) throws IOException, InvalidPackageException {

        boolean value = readBoolResponse(stream, "GetAlignmentRequirementResponse");

        onResponseReceived(cmd, value);
    }


    private void processSensorTempMeasurement(DataInputStream stream) throws IOException, InvalidPackageException {

        // Exactly 64 unsigned shorts, so the payload must be 128 bytes.
        int[] uShortArray = readUShortArrayResponse(stream, "SensorTempMeasurement", 64);

        List<Integer> list = new ArrayList<>(64);
        for (int value : uShortArray) {
            list.add(value);
        }

        onSensorTempMeasurementReceived(list);
    }

    /**
     * A log record, read big-endian as DataInputStream does: 2-byte unsigned ID, 4-byte signed
     * time, 1 signed event byte. Bytes after the seventh are ignored.
     */
    private ISensorLogEntry processData(byte[] data) throws IOException {

        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data))) {
            // Combines two bytes into an unsigned big-endian ID. Example: 01 02 gives 258. A
            // record shorter than seven bytes makes DataInputStream throw EOFException, which is
            // an IOException.
            int logId = toUnsigned(stream.readByte()) * 256 + toUnsigned(stream.readByte());
            int time = stream.readInt();
            byte event = stream.readByte();

            return SensorLogEntry.Create(logId, time, event);
        }
    }

    private void processAbortGetLogEntriesResponse(byte cmd) throws IOException, InvalidPackageException {

        onResponseReceived(cmd, null);
    }

    /**
     * The shared read helpers below first require the stream to hold exactly the bytes they read,
     * then read them big-endian.
     */
    private int readUByteResponse(DataInputStream stream, String packageName) throws IOException, InvalidPackageException {

        verifyDataLength(1, stream, packageName);
        return stream.readUnsignedByte();
    }

    private int[] readUByteArrayResponse(DataInputStream stream, String packageName, int length) throws IOException, InvalidPackageException {

        verifyDataLength(length, stream, packageName);

        int[] array = new int[length];

        for (int i = 0; i < array.length; i++) {
            array[i] = stream.readUnsignedByte();
        }

        return array;
    }

    private int readUShortResponse(DataInputStream stream, String packageName) throws IOException, InvalidPackageException {

        verifyDataLength(2, stream, packageName);
        return stream.readUnsignedShort();
    }

    private int[] readUShortArrayResponse(DataInputStream stream, String packageName, int length) throws IOException, InvalidPackageException {

        // The length counts values, so the byte count checked is twice that number.
        verifyDataLength(length * 2, stream, packageName);

        int[] array = new int[length];

        for (int i = 0; i < array.length; i++) {
            array[i] = stream.readUnsignedShort();
        }

        return array;
    }

    private boolean readBoolResponse(DataInputStream stream, String packageName) throws IOException, InvalidPackageException {

        verifyDataLength(1, stream, packageName);

        return stream.readBoolean();
    }

    private byte readLEDColorResponse(DataInputStream stream, String packageName) throws IOException, InvalidPackageException {

        verifyDataLength(1, stream, packageName);

        byte color = stream.readByte();

        verifyValidValueLEDColor(color, packageName);

        return color;
    }

    /**
     * A null or empty package name is shown as "[UNKNOWN]" in the message.
     */
    private void verifyValidValueLEDColor(byte color, String packageName) throws PackageFormatException {
        // Ensure that color value of package is supported
        if (!LEDColor.isValidValue(color)) {
            if (packageName == null || packageName.isEmpty()) {
                packageName = "[UNKNOWN]";
            }
            throw new PackageFormatException("Malformed " + packageName + " package. The value (" + color + ") is not a valid " + SensorSettingDef.ValueType.getToStringValue(SensorSettingDef.ValueType.LED_COLOR) + " value.");
        }
    }

    private void verifyDataLength(int requiredBytes, DataInputStream dataInputStream, String packageName) throws IOException, InvalidPackageException {

        // On a ByteArrayInputStream, available() is the number of unread bytes. Each handler gets
        // a fresh stream, so this equals the payload length.
        int available = dataInputStream.available();

        verifyDataLength(requiredBytes, available, packageName);
    }

    private void verifyDataLength(int requiredBytes, int available, String packageName) throws InvalidPackageException {

        // The length must match exactly; both too few and too many bytes throw. Example: 3 bytes
        // for a 2-byte response fails.
        if (available != requiredBytes) {
            if (packageName == null || packageName.isEmpty()) {
                packageName = "[UNKNOWN]";
            }
            throw new PackageFormatException("Malformed " + packageName + " package. Available bytes (" + available + ") does not match required bytes (" + requiredBytes + ").");
        }
    }

    /**
     * Only whether delimiter and entryFormat are empty matters. When they are not empty, ":" and
     * two-digit uppercase hex are used; when empty, no separator or decimal values are used.
     */
    private String formatUByteArrayResponse(final int[] array, final String entryFormat, final String delimiter) {

        StringBuilder formattedSring = new StringBuilder();

        boolean first = true;
        for (int entry : array) {
            if (first) {
                first = false;
            } else {
                if (!TextUtils.isEmpty(delimiter)) {
                    formattedSring.append(":");
                }
            }

            if (!TextUtils.isEmpty(entryFormat)) {
                // use format for entry
                formattedSring.append(String.format("%02X", entry));
            } else {
                // use raw entry
                formattedSring.append(entry);
            }
        }

        return formattedSring.toString();
    }

    /**
     * XOR of LEN, CMD and each payload byte; the type byte is not included. Example: LEN 0x02, CMD
     * 0x10 and payload 01 03 give 0x12, then 0x13, then 0x10, so the checksum must be 0x10.
     */
    private void verifyPackageCheckSum(int packageLength, byte cmd, byte[] payload, byte packageCheckSum) throws PackageChecksumException {

        byte calculatedCheckSum = (byte) packageLength;

        calculatedCheckSum ^= cmd;

        if (payload != null && payload.length > 0) {
            // The loop runs to packageLength, which matches the buffer size because the buffer is
            // allocated from LEN.
            for (int i = 0; i < packageLength; i++) {
                calculatedCheckSum ^= payload[i];
            }
        }

        if (calculatedCheckSum != packageCheckSum) {
            throw new PackageChecksumException("Checksum error. Specified: " + packageCheckSum + ", calculated: " + calculatedCheckSum);
        }
    }

    /**
     * Pairs each write confirmation with the oldest write that was accepted, in FIFO order. On a
     * failed status, the task currently awaiting ack fails, not necessarily the one just taken
     * from the queue.
     */
    private void onAsyncSendResult(int status) {

        try {
            TransmitTask task = tasksAwaitingAsyncSendConfirmationQueue.take();

            if (status != BluetoothGatt.GATT_SUCCESS) {
                onAsyncSendFailed();
            } else {
                onAsyncSendSuccess(task);
            }
        } catch (InterruptedException e) {

            // An interrupt while connected drops the connection; when already disconnected it is
            // only logged.
            if (isConnected()) {
                Log.i(TAG, "onCharacteristicWrite - Caught interrupted exception while connected. Disconnecting.");
                disconnect();
            } else {
                Log.i(TAG, "onCharacteristicWrite - Caught interrupted exception while NOT connected. Ignoring.");
            }
        }
    }

    /**
     * Fails the job's task awaiting ack with ERROR_TRANSMIT.
     */
    private void onAsyncSendFailed() {

        TransmitJob transmitJob = transmitJobInProgress;

        if (transmitJob != null) {
            TransmitTask task = transmitJob.getTaskAwaitingAck();

            if (task != null) {
                transmitJob.taskFailed(task, ErrorCode.ERROR_TRANSMIT);
                Log.i(TAG_JOB, "onAsyncSendFailed - Failing task awaiting ack:" + task);
            } else {
                Log.w(TAG_JOB, "onAsyncSendFailed - No task awaiting ack. Ignoring.");
            }
        } else {
            Log.w(TAG_JOB, "onAsyncSendFailed - No job in progress. Ignoring.");
        }
    }

    /**
     * The ack timeout starts only if the confirmed task is still the one awaiting ack. A
     * processing round is then scheduled 3000 ms later to check for expiry; an ACK that arrives
     * earlier completes the task first.
     */
    private void onAsyncSendSuccess(TransmitTask task) {

        TransmitJob transmitJob = transmitJobInProgress;

        if (transmitJob != null) {
            TransmitTask taskAwaitingAck = transmitJob.getTaskAwaitingAck();
            if (taskAwaitingAck != null) {
                if (taskAwaitingAck == task) {
                    //The task awaiting ack is the task that has received the send success
                    taskAwaitingAck.setAwaitAckTimeoutStartTimestamp();
                    triggerJobProcessing(awaitTransmitTaskAckTimeoutMs);
                    Log.i(TAG_JOB, "onAsyncSendSuccess - Received send confirmation for task awaiting ack, ack timeout started. Task: " + taskAwaitingAck);
                } else {
                    // The sent task was already completed through ack/nack or response - no ack timeout should be started
                    Log.i(TAG_JOB, "onAsyncSendSuccess - Task awaiting ack is not the same task that was awaiting send confirmation. Task that the send confirmation belongs to must already have been ack'ed by ack/response.");
                }
            } else {
                Log.w(TAG_JOB, "onAsyncSendSuccess - No task awaiting ack. Ignoring");
            }
        } else {
            Log.w(TAG_JOB, "onAsyncSendSuccess - No job in progress. Ignoring");
        }
    }

    /**
     * A plain ACK completes the awaiting task successfully only for the commands in
     * isAckedWithAck. For any other command, the task fails with ERROR_ACK_INSTEAD_OF_DATA because
     * a response carrying data was expected.
     */
    private void onAckReceived() {

        TransmitJob jobAwaitingAck = transmitJobInProgress;

        if (jobAwaitingAck != null) {
            TransmitTask taskAwaitingAck = jobAwaitingAck.getTaskAwaitingAck();

            if (taskAwaitingAck != null) {

                if (isAckedWithAck(taskAwaitingAck)) {
                    //Success the task can be set as successful
                    Log.i(TAG_JOB, "onAckReceived - Task awaiting ack can be ack'ed with simple ack. Completing task awaiting ack as SUCCESSFUL. Task: " + taskAwaitingAck);
                    jobAwaitingAck.taskSuccessful(taskAwaitingAck);
                } else {
                    //Failed the task expects a response
                    Log.w(TAG_JOB, "onAckReceived - Task awaiting ack CANNOT be ack'ed with simple ack. Requires response for it's command: " + CommUtil.toHexString(taskAwaitingAck.getCmd()) + ". Completing task awaiting ack as FAILED! Task: " + taskAwaitingAck);
                    jobAwaitingAck.taskFailed(taskAwaitingAck, ErrorCode.ERROR_ACK_INSTEAD_OF_DATA);
                }
            } else {
                Log.w(TAG_JOB, "onAckReceived - Received ACK, but no task is awaiting ack. Ignoring.");
            }
        } else {
            Log.w(TAG_JOB, "onAckReceived - Received ACK, but no job is awaiting ack. Ignoring.");
        }
    }

    /**
     * A NACK always fails the task awaiting ack with ERROR_NACK, whatever its command.
     */
    private void onNackReceived() {

        TransmitJob jobAwaitingAck = transmitJobInProgress;

        if (jobAwaitingAck != null) {
            TransmitTask taskAwaitingAck = jobAwaitingAck.getTaskAwaitingAck();

            if (taskAwaitingAck != null) {

                Log.i(TAG_JOB, "onNackReceived - Task awaiting ack has command: " + CommUtil.toHexString(taskAwaitingAck.getCmd()) + ". Completing task awaiting ack as FAILED! Task: " + taskAwaitingAck);
                jobAwaitingAck.taskFailed(taskAwaitingAck, ErrorCode.ERROR_NACK);
            } else {
                Log.w(TAG_JOB, "onNackReceived - Received NACK, but no task is awaiting ack. Ignoring.");
            }
        } else {
            Log.w(TAG_JOB, "onNackReceived - Received NACK, but no job is awaiting ack. Ignoring.");
        }
    }

    /**
     * Fails the task awaiting ack with ERROR_NACK_CMD_NOT_SUPPORTED; with no task awaiting ack it
     * is only logged.
     */
    private void onNackCommandNotSupportedReceived() {

        TransmitJob jobAwaitingAck = transmitJobInProgress;

        if (jobAwaitingAck != null) {
            TransmitTask taskAwaitingAck = jobAwaitingAck.getTaskAwaitingAck();

            if (taskAwaitingAck != null) {

                Log.i(TAG_JOB, "onNackCommandNotSupportedReceived - Task awaiting ack has command: " + CommUtil.toHexString(taskAwaitingAck.getCmd()) + ". Completing task awaiting ack as FAILED! Task: " + taskAwaitingAck);
                jobAwaitingAck.taskFailed(taskAwaitingAck, ErrorCode.ERROR_NACK_CMD_NOT_SUPPORTED);
            } else {
                Log.w(TAG_JOB, "onNackCommandNotSupportedReceived - Received NACK command not supported, but no task is awaiting ack. Ignoring.");
            }
        } else {
            Log.w(TAG_JOB, "onNackCommandNotSupportedReceived - Received NACK command not supported, but no job is awaiting ack. Ignoring.");
        }
    }

    /**
     * Commands listed here are completed by a plain ACK; every other command needs a response
     * package with the same CMD byte.
     */
    public boolean isAckedWithAck(TransmitTask task) {

        // Compares the task's CMD byte against the listed SET, SAVE and measurement commands.
        switch (task.getCmd()) {
            case TransmitCommand.SET_STOVE_USE_TIME:
            case TransmitCommand.SET_STOVE_HOLD_TIME:
            case TransmitCommand.SET_EXTEND_TIME:
            case TransmitCommand.SET_TIMEOUT_ALARM:
            case TransmitCommand.SET_SECURITY_ALARM:
            case TransmitCommand.SET_TEMP_FOR_OVERHEAT_WARNING:
            case TransmitCommand.SET_TEMP_FOR_OVERHEAT_ALARM:
            case TransmitCommand.SET_CURRENT_ON_TIME:
            case TransmitCommand.SET_CURRENT_OFF_TIME:
            case TransmitCommand.SET_PING_INTERVAL_IDLE:
            case TransmitCommand.SET_PING_INTERVAL_ACTIVE:
            case TransmitCommand.SET_SENSOR_HEIGHT_OVER_STOVE:
            case TransmitCommand.SET_FORCED_STOVE_ON_TIME:
            case TransmitCommand.SET_ALLOW_LOW_BAT_SWITCH_WITHOUT_REALIGN:
            case TransmitCommand.SET_ALIGNMENT_STATE:
            case TransmitCommand.SET_ALARM_CONFIGURATION:
            case TransmitCommand.SET_PIR_SENSOR_TIMEOUT:
            case TransmitCommand.SET_ALIGNMENT_REQUIREMENT:
            case TransmitCommand.SAVE_SETTINGS:
            case TransmitCommand.SET_SENSOR_TRANSMIT_TEMP_MEAS:
            case TransmitCommand.TEMP_MEAS_CONCLUDED:
                return true;
            default:
                // Remaining commands must be ack'ed with a response
                return false;
        }
    }

    /**
     * A response whose CMD matches the task awaiting ack completes it with the decoded value. A
     * response for any other CMD fails that task with ERROR_WRONG_TYPE_OF_DATA instead of being
     * skipped.
     */
    private <T> void onResponseReceived(byte cmd, T value) {

        TransmitJob jobAwaitingAck = transmitJobInProgress;

        if (jobAwaitingAck != null) {
            TransmitTask taskAwaitingAck = jobAwaitingAck.getTaskAwaitingAck();

            if (taskAwaitingAck != null) {

                if (taskAwaitingAck.getCmd() == cmd) {
                    Log.i(TAG_JOB, "onResponseReceived - Received response for command: " + CommUtil.toHexString(cmd) + " matching task awaiting ack. Completing task awaiting ack as SUCCESSFUL (value: " + value + "). Task: " + taskAwaitingAck);
                    jobAwaitingAck.taskSuccessful(taskAwaitingAck, value);
                } else {
                    Log.w(TAG_JOB, "onResponseReceived - Received response for command: " + CommUtil.toHexString(cmd) + " but task awaiting ack has command: " + CommUtil.toHexString(taskAwaitingAck.getCmd()) + ". Completing task awaiting ack as FAILED! Task: " + taskAwaitingAck);
                    jobAwaitingAck.taskFailed(taskAwaitingAck, ErrorCode.ERROR_WRONG_TYPE_OF_DATA);
                }
            } else {
                Log.w(TAG_JOB, "onResponseReceived - Received response for command: " + CommUtil.toHexString(cmd) + " but no task is awaiting ack. Ignoring.");
            }
        } else {
            Log.w(TAG_JOB, "onResponseReceived - Received response for command: " + CommUtil.toHexString(cmd) + " but no job is in progress. Ignoring.");
        }
    }

    /**
     * Measurements are broadcast to all callbacks and are not tied to any task or job.
     */
    private void onSensorTempMeasurementReceived(List<Integer> tempMeasurement) {

        List<ICookerGuardBleServiceCallback> cbList = new ArrayList<>(callbackList);
        if (!cbList.isEmpty()) {
            for (ICookerGuardBleServiceCallback callback : cbList) {
                callback.onSensorTempMeasurementReceived(tempMeasurement);
            }
        }

        Log.i(TAG, "onSensorTempMeasurementReceived - Received temp measurement data: " + CommUtil.toDecString(tempMeasurement));
    }

    /**
     * For binding inside the same process: the returned binder hands out this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public CookerGuardBleService getService() {
            return CookerGuardBleService.this;
        }
    }

    /**
     * Closes the GATT client without changing the connection state, then quits the job thread
     * after the messages that are already due have run.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        closeGatt();
        jobProcessorHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState is acted on; the status argument is ignored.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    // The external state stays CONNECTING until the service and its
                    // characteristics are set up.
                    setInternalConnectionState(INTERNAL_STATE_CONNECTED_GATT);

                    // Clear any variables relating to BLE sending/receiving
                    resetSendReceive();

                    Log.i(TAG, "Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    boolean success = bluetoothGatt.discoverServices();
                    if (!success) {
                        Log.w(TAG, "Failed to request service discovery. Disconnecting...");
                        disconnect();
                    } else {
                        Log.i(TAG, "Service discovery requested.");
                        //Start service management
                        Intent serviceIntent = new Intent(getApplicationContext(), CookerGuardBleService.class);
                        getApplicationContext().startService(serviceIntent);
                    }
                    break;
                }
                case BluetoothProfile.STATE_DISCONNECTED: {

                    Log.i(TAG, "Disconnected from GATT server.");

                    // The state change comes first, so callbacks are told about the disconnect
                    // before the characteristics and the client are cleared.
                    setInternalConnectionState(INTERNAL_STATE_DISCONNECTED);

                    // Clear reference to characteristics/service on disconnect
                    clearServiceAndCharacteristics();

                    closeGatt();

                    resetSendReceive();

                    connectionBasicInfo = null;

                    // Ends the started state set up on connect.
                    stopSelf();
                    break;
                }
                default: {
                    Log.i(TAG, "Ignoring unhandled GATT server onConnectionStateChange change. newState: " + newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // The state becomes CONNECTED_SERVICE once the descriptor write has been requested;
            // its completion is only logged in onDescriptorWrite.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Successful service discovery
                Log.i(TAG, "onServicesDiscovered - Service discovery successful (received status: " + status + "). Proceeding with connect to service and characteristics...");
                if (connectServiceAndCharacteristics()) {
                    Log.i(TAG, "onServicesDiscovered - Successfully connected to service and characteristics.");
                    setInternalConnectionState(INTERNAL_STATE_CONNECTED_SERVICE);
                } else {
                    Log.i(TAG, "onServicesDiscovered - FAILED to connect to service and characteristics. Disconnecting...");
                    disconnect();
                }
            } else {
                Log.w(TAG, "onServicesDiscovered - FAILED to discover services (received status: " + status + "). Disconnecting...");
                disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite - status: " + status);
            // Every write confirmation, whatever the characteristic, goes through the FIFO
            // pairing.
            onAsyncSendResult(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite - status: " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Package errors disconnect. IOException, which log mode can throw from processData,
            // is only logged and the connection stays up.
            try {
                processCharacteristic(characteristic);
            } catch (InvalidPackageException e) {
                Log.i(TAG, "Caught InvalidPackageException trying to process received characteristic. Disconnecting. Message: " + e.getMessage());
                disconnect();
            } catch (IOException e) {
                Log.e(TAG, "Problems processing log data: " + e.getMessage());
            }
        }
    };

    /**
     * Looks up the RX service, the TX characteristic for notifications and the RX characteristic
     * for writes, then turns on TX notifications locally and on the device. When rxService is
     * already set, the lookup is skipped and true is returned.
     */
    private boolean connectServiceAndCharacteristics() {

        if (rxService == null) {
            // connect to characteristics
            rxService = bluetoothGatt.getService(NordicGATTServiceUUID.RX);

            String errorDetail = "";

            if (rxService == null) {
                errorDetail = "GATT server does not provide RX service!";
            } else {
                // TX is used for notifications, RX is used for writes
                txCharacteristic = rxService.getCharacteristic(NordicGATTCharacteristicID.TX);
                rxCharacteristic = rxService.getCharacteristic(NordicGATTCharacteristicID.RX);

                if (rxCharacteristic == null) {
                    errorDetail = "GATT service does not provide RX characteristic!";
                } else if (txCharacteristic == null) {
                    errorDetail = "GATT service does not provide TX characteristic!";
                } else {
                    // Write type is no response
                    txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    // enable notification on txCharacteristic
                    if (!bluetoothGatt.setCharacteristicNotification(txCharacteristic, true)) {
                        errorDetail = "Failed to enable notification for TX characteristic!";
                    } else {
                        // Enable notification for TX char
                        BluetoothGattDescriptor txCharUpdateNotificationDescriptor =
                                txCharacteristic.getDescriptor(NordicGATTDescriptorUUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR);

                        if (txCharUpdateNotificationDescriptor == null) {
                            errorDetail = "Found no notification descriptor for TX characteristic!";
                        } else if (!txCharUpdateNotificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            errorDetail = "Failed set enable notification descriptor for TX characteristic!";
                        } else {
                            // True only means the descriptor write was queued.
                            if (bluetoothGatt.writeDescriptor(txCharUpdateNotificationDescriptor)) {
                                // Full config connected to service and characteristics done, continue init
                                return true;
                            } else {
                                errorDetail = "Failed write enable notification descriptor for TX characteristic!";
                            }
                        }
                    }
                }
            }
            Log.d(TAG, errorDetail);
            return false;
        }

        // service and characteristics are already connected
        return true;
    }

    /**
     * Set by connectServiceAndCharacteristics and cleared on disconnect; sendPackageAsync reads
     * rxCharacteristic to send.
     */
    private BluetoothGattService rxService;
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGattCharacteristic txCharacteristic;

    private void clearServiceAndCharacteristics() {
        rxCharacteristic = null;
        txCharacteristic = null;
        rxService = null;
    }

    /**
     * The GATT client. connect creates it, and closeGatt closes it and sets it to null.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Releases the client so that a later connect starts from a new one.
     */
    private void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {

        // Get a reference to BluetoothAdapter through BluetoothManager
        if (bluetoothManager == null) {

            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on every call, while the manager is looked up only once.
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private final IBinder binder = new LocalBinder();

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param device The device to connect.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(BluetoothDevice device) {

        // initialize must have succeeded first, otherwise connect returns false.
        if (bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized.");
            return false;
        }

        if (device == null) {
            Log.w(TAG, "Device not specified.  Unable to connect.");
            return false;
        }

        // Close any existing connection before creating a new one
        closeGatt();
        Log.i(TAG, "Trying to create a new connection.");

        // The state is set before connectGatt, so callbacks see CONNECTING before any GATT event
        // arrives.
        setInternalConnectionState(INTERNAL_STATE_CONNECTING);
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {

        // Without a GATT client there is nothing to disconnect, and the state is left as it is.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        Log.i(TAG, "Requesting disconnect...");
        // update state to disconnecting so that getConnectionState() returns STATE_DISCONNECTING
        setInternalConnectionState(INTERNAL_STATE_DISCONNECTING);
        bluetoothGatt.disconnect();
        Log.i(TAG, "Disconnect requested.");
    }

    /**
     * Runs when the GATT link comes up and when it drops. It drops queued jobs without results,
     * any partial package, the log set and the sticky results.
     */
    private void resetSendReceive() {

        clearAsyncSendVariables();
        clearReceptionVariables();
        clearGetLogEntriesReceptionVariables();
        clearStickyResults();
    }

    /**
     * Zeroing payloadBytesInPackage makes getPendingBytes return 0, so the next notification is
     * read as a new package header.
     */
    private void clearReceptionVariables() {

        packageType = 0;
        packageLength = 0;
        packageCmd = 0;
        packagePayloadBuffer = null;
        packageCheckSum = 0;
        payloadBytesInPackage = 0;
        bytesReceived = 0;
    }

    /**
     * Reception state for the package being put together; it survives between notifications until
     * the package is complete or the connection resets.
     */
    private byte packageType;
    private int packageLength;
    private byte packageCmd;
    private byte[] packagePayloadBuffer;
    private byte packageCheckSum;
    private int payloadBytesInPackage = 0;
    /**
     * Counts payload bytes only; the checksum byte is stored separately.
     */
    private int bytesReceived = 0;

    /**
     * Maps a signed byte to 0..255. Example: -1 becomes 255 and -128 becomes 128.
     */
    private static int toUnsigned(byte data) {
        return data < 0 ? data + 256 : data;
    }

    /**
     * Leaves log mode so that later notifications are parsed as packages again. It can run on the
     * timer thread inside its own task, which cancelling the timer there allows.
     */
    public synchronized void disableFetchingLogs() {
        logCounter = 0;
        isGetLogsInProcess = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        Log.i(TAG, "Disabled Log retrieving.");
    }

    private boolean isValidPackageType(byte packageType) {

        // Only NORMAL packages are accepted; every other type byte is dropped when the header is
        // read.
        return packageType == PackageType.NORMAL;
    }
}
