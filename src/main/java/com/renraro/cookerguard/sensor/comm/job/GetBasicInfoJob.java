/*
 * Collects basic sensor information with five read tasks that run in list order: software version,
 * Gazell address, sensor MAC, switch MAC and battery voltage. Once all have results,
 * getResultObject looks each one up by command and combines their data into one BasicInfo for the
 * observers.
 */
package com.renraro.cookerguard.sensor.comm.job;

import com.renraro.cookerguard.sensor.BasicInfo;
import com.renraro.cookerguard.sensor.SensorSoftware;
import com.renraro.cookerguard.sensor.comm.Definitions.TransmitCommand;
import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetBasicInfoJob extends TransmitJob<BasicInfo> {

    protected GetBasicInfoJob(List<TransmitTask> tasks) {
        super(tasks);
    }

    @Override
    protected BasicInfo getResultObject() {
        // Each lookup returns the first result recorded for its command; a missing result would be
        // null and make the getData call below throw.
        TransmitTaskResult swVerRes = getResultForCommand(TransmitCommand.GET_SW_VERSION);
        TransmitTaskResult gaAddrRes = getResultForCommand(TransmitCommand.GET_GAZELL_ADDRESS);
        TransmitTaskResult sensMacRes = getResultForCommand(TransmitCommand.GET_SENSOR_MAC_ADDRESS);
        TransmitTaskResult switchMacRes = getResultForCommand(TransmitCommand.GET_SWITCH_MAC_ADDRESS);
        TransmitTaskResult batVoltageRes = getResultForCommand(TransmitCommand.GET_BATERY_VOTLAGE);

        // The casts assume the task handlers stored a SensorSoftware for the version and Strings
        // for the other four values, battery voltage included.
        SensorSoftware sensorSw = (SensorSoftware)swVerRes.getData();
        String gazellAddress = (String)gaAddrRes.getData();
        String sensorMacAddress = (String)sensMacRes.getData();
        String switchMacAddress = (String)switchMacRes.getData();
        String batteryVoltage = (String)batVoltageRes.getData();

        // Argument order must match the BasicInfo constructor: software, Gazell address, sensor
        // MAC, switch MAC, battery voltage.
        return new BasicInfo(sensorSw, gazellAddress, sensorMacAddress, switchMacAddress, batteryVoltage);
    }

    @Override
    protected void DeliverDataResult(ICookerGuardBleServiceCallback callback, boolean success, BasicInfo data) {
        callback.onGetBasicInfoAsyncResultReceived(success, data);
    }

    public static GetBasicInfoJob create() throws IOException {
        // The list grows beyond its initial capacity when the fifth task is added; this changes no
        // behaviour.
        List<TransmitTask> listTasks = new ArrayList<>(4);

        // Task order sets the transmit order, because the next task is the first one still in the
        // created state.
        listTasks.add(TransmitTask.createGetSoftwareVersionTask());
        listTasks.add(TransmitTask.createGetGazellAddressTask());
        listTasks.add(TransmitTask.createGetSensorMacAddressTask());
        listTasks.add(TransmitTask.createGetSwitchMacAddressTask());
        listTasks.add(TransmitTask.createGetBatteryVoltageTask());

        return new GetBasicInfoJob(listTasks);
    }
}
