/*
 * Reads a set of sensor settings chosen by user level and sensor software, one get task per
 * setting definition. getResultObject walks the tasks in order, maps each task's command back to
 * its definition, and converts the recorded data according to the definition's value type. Tasks
 * without a definition, tasks with an error code and tasks with an unhandled type are left out and
 * only logged. Observers get the resulting list through the settings callback.
 */
package com.renraro.cookerguard.sensor.comm.job;

import android.util.Log;

import com.renraro.cookerguard.sensor.SensorSetting;
import com.renraro.cookerguard.sensor.SensorSettingBool;
import com.renraro.cookerguard.sensor.SensorSettingDef;
import com.renraro.cookerguard.sensor.SensorSettingLEDColor;
import com.renraro.cookerguard.sensor.SensorSettingUByte;
import com.renraro.cookerguard.sensor.SensorSettingUShort;
import com.renraro.cookerguard.sensor.SensorSoftware;
import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GetSettingsJob extends TransmitJob<List<SensorSetting>> {
    private static final String TAG = GetSettingsJob.class.getSimpleName();

    protected GetSettingsJob(List<TransmitTask> tasks) {
        super(tasks);
    }

    @Override
    protected List<SensorSetting> getResultObject() {
        // The list may end up shorter than the task count because skipped tasks add nothing.
        List<SensorSetting> result = new ArrayList<>(taskList.size()); // guess size (could be less)

        for (TransmitTask task : taskList) {
            // The definition is found again from the task's command byte, so every get command
            // must map to exactly one definition for the value to be typed correctly.
            byte getCmd = task.getCmd();
            SensorSettingDef sensorSettingDef = SensorSettingDef.getDefinitionForGetCmd(getCmd);

            if (sensorSettingDef != null) {
                // Takes the first result for this command, so two tasks sharing a command would
                // both read the same result.
                TransmitTaskResult taskResult = getResultForCommand(getCmd);
                if (!taskResult.getErrorCodeSet()) {
                    switch (sensorSettingDef.getType()) {
                        // Example: Integer 1 becomes true, Integer 0 or 2 becomes false, and a
                        // Boolean is used as it stands; any other type fails the cast.
                        case SensorSettingDef.ValueType.BOOL:
                            // bool values may arrive either as Integer or as Boolean
                            SensorSettingBool settingBool = null;
                            if(taskResult.getData() instanceof Integer)
                                settingBool = new SensorSettingBool(sensorSettingDef, ((Integer) taskResult.getData()) == 1);
                            else
                                settingBool = new SensorSettingBool(sensorSettingDef, (boolean) taskResult.getData());
                            result.add(settingBool);
                            break;

                        case SensorSettingDef.ValueType.UBYTE:
                            // The int cast on an Object needs an Integer here; a Byte or Short
                            // would throw ClassCastException.
                            SensorSettingUByte settingUByte = new SensorSettingUByte(sensorSettingDef, (int)taskResult.getData());
                            result.add(settingUByte);
                            break;

                        case SensorSettingDef.ValueType.USHORT:
                            SensorSettingUShort settingUShort = new SensorSettingUShort(sensorSettingDef, (int)taskResult.getData());
                            result.add(settingUShort);
                            break;

                        case SensorSettingDef.ValueType.LED_COLOR:
                            // The byte cast needs the stored data to be a Byte object.
                            SensorSettingLEDColor settingLEDColor = new SensorSettingLEDColor(sensorSettingDef, (byte) taskResult.getData());
                            result.add(settingLEDColor);
                            break;

                        default:
                            // The setting is dropped from the list rather than failing the whole
                            // result.
                            Log.d(TAG, "getResultObject - Encountered unhandled setting value type (" + sensorSettingDef.getType() + "). Ignoring setting and leaving out of result object.");
                            break;
                    }
                }
            } else {
                // Such tasks are also skipped, so the result holds only settings that have a known
                // definition.
                Log.d(TAG, "getResultObject - Encountered task with no definition for getCmd (" + getCmd + "). Ignoring setting and leaving out of result object.");
            }
        }

        return result;
    }

    @Override
    protected void DeliverDataResult(ICookerGuardBleServiceCallback callback, boolean success, List<SensorSetting> data) {
        callback.onGetSettingsAsyncResultReceived(success, data);
    }

    /**
     * One get task is created per definition, in the collection's iteration order; an empty
     * collection yields a job with no tasks.
     */
    private static GetSettingsJob Create(Collection<SensorSettingDef> settingDefs) {
        List<TransmitTask> listTasks = new ArrayList<>(settingDefs.size());

        for (SensorSettingDef settingDef : settingDefs) {
            listTasks.add(settingDef.toGetTransmitTask());
        }

        return new GetSettingsJob(listTasks);
    }

    /**
     * Which settings are read depends on the user level and the sensor software.
     */
    public static GetSettingsJob Create(byte userLevel, SensorSoftware sensorSoftware) {
        // The selected definitions alone decide which tasks, and so which settings, the job
        // contains.
        return Create(SensorSettingDef.getGetSettingsDefs(userLevel, sensorSoftware));
    }
}
