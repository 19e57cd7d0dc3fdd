package com.renraro.cookerguard.sensor.comm.job;

import android.util.Log;

import com.renraro.cookerguard.sensor.SensorSetting;
import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SetSettingsJob extends TransmitJob<Void> {
    private static final String TAG = SetSettingsJob.class.getSimpleName();

    protected SetSettingsJob(List<TransmitTask> tasks) {
        super(tasks);
    }

    @Override
    protected Void getResultObject() { return null; } // there is no result we can get

    @Override
    protected void DeliverDataResult(ICookerGuardBleServiceCallback callback, boolean success, Void data) {
        callback.onSetSettingsAsyncResultReceived(success);
    }

    /**
     * Set tasks run in the order of the collection. Settings without a set command are skipped, so
     * empty input still gives a job holding only the save task. By default a failed set fails all
     * later tasks, so the save task is never sent and gets error code 8.
     */
    public static SetSettingsJob create(Collection<SensorSetting> settings) throws IOException {
        List<TransmitTask> listTasks = new ArrayList<>();

        for (SensorSetting setting : settings) {
            TransmitTask task = setting.setToTransmitTask();

            if (task != null) {
                listTasks.add(task);
            } else {
                /*
                 * The setting could not be turned into a task because it has no set command,
                 * e.g. a get-only setting. It is skipped.
                 */
                Log.w(TAG, "Create - encountered setting that could not be converted to transmit task (must no have set command). Ignoring. Setting: " + setting);
            }
        }

        // add save settings command as last task
        listTasks.add(TransmitTask.createSaveSettingsTask());

        return new SetSettingsJob(listTasks);
    }

}
