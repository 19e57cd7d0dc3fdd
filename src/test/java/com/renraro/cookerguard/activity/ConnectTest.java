package com.renraro.cookerguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.renraro.cookerguard.Connected;
import com.renraro.cookerguard.R;
import com.renraro.cookerguard.stubs.PhoneHost;
import com.renraro.cookerguard.stubs.SimulatedSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Connect and Disconnect jobs, and a sensor leaving range. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final SimulatedSensor sensor = new SimulatedSensor(Connected.NAME, Connected.ADDRESS);

    private static List<Object> tasks(PhoneHost phone) {
        ListView list = ((ControlPanelActivity) phone.top()).getListView();
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(list.getItemAtPosition(i));
        }
        return ids;
    }

    private static String header(PhoneHost phone) {
        return ((TextView) phone.top().findViewById(R.id.sensorSoftwareVersionPrefView)).getText().toString();
    }

    /** The scan screen, with the sensor in range. */
    private PhoneHost scanScreen(PhoneHost phone) {
        sensor.enterRange(phone.bluetoothAdapter);
        phone.launch();
        phone.tap("Connect");
        return phone;
    }

    @Test
    public void connectListsTheSensorAndReturnsToAConnectedControlPanel() {
        PhoneHost phone = new PhoneHost();
        // An advertiser without the UART service is not listed.
        shadowOf(phone.bluetoothAdapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(
                phone.bluetoothAdapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"),
                android.bluetooth.le.ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -60, 0));
        scanScreen(phone);
        assertTrue(phone.top() instanceof ScanActivity);
        assertEquals(1, ((ScanActivity) phone.top()).getListView().getCount());
        assertTrue(phone.screen().contains("* " + Connected.NAME + " | " + Connected.ADDRESS));

        phone.tap(Connected.NAME);
        phone.waitFor(() -> phone.top() instanceof ControlPanelActivity && phone.service.isConnectedWithBasicInfo(), 5000);
        phone.settle(50);

        List<String> progress = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progress.add(shadowOf((ProgressDialog) dialog).getMessage().toString());
            }
        }
        assertTrue(progress.contains("Reading the sensor's basic info…"));
        assertEquals(Arrays.asList(1, 9, 4, 6, 7, 8), tasks(phone));
        assertEquals("Sensor software 2.53", header(phone));
    }

    @Test
    public void linkLostWhileConnectingIsSaidAndThePanelStaysDisconnected() {
        PhoneHost phone = scanScreen(new PhoneHost());
        ScanActivity scan = (ScanActivity) phone.top();
        ListView list = scan.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        sensor.leaveRange();
        phone.settle(200);
        assertTrue(ShadowToast.showedToast("Connection to the sensor lost"));
        assertFalse(sensor.isConnected());

        phone.back();
        assertEquals(Arrays.asList(5, 7, 8), tasks(phone));
    }

    @Test
    public void disconnectDropsTheLink() {
        PhoneHost phone = Connected.phone(sensor);
        phone.tap("Disconnect");
        assertFalse(sensor.isConnected());
        assertEquals(Arrays.asList(5, 7, 8), tasks(phone));
        assertEquals("", header(phone));
    }

    @Test
    public void sensorLeavingRangeWhileThePanelShowsIsSaid() {
        PhoneHost phone = Connected.phone(sensor);
        sensor.leaveRange();
        phone.settle(100);
        assertEquals(Arrays.asList(5, 7, 8), tasks(phone));
        assertEquals("Connection to the sensor lost", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanNeedsBluetoothLeAndAsksToTurnBluetoothOn() {
        PhoneHost phone = new PhoneHost();
        phone.launch();
        phone.bluetoothAdapter.disable();
        phone.tap("Connect");
        Intent request = shadowOf(phone.top()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        phone.back();
        shadowOf(phone.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        phone.tap("Connect");
        assertEquals("This phone does not support Bluetooth LE", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof ControlPanelActivity);
    }

    @Test
    public void basicInfoThatFailsIsSaidAndDropsTheLink() {
        PhoneHost phone = scanScreen(new PhoneHost());
        sensor.mute = true;
        phone.tap(Connected.NAME);
        phone.waitFor(() -> sensor.requests().contains(0x20), 2000);
        phone.settle(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        phone.waitFor(() -> !sensor.isConnected(), 2000);
        assertEquals("Could not read the sensor's basic info", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.service.isConnected());
    }
}
