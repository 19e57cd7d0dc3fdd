package com.renraro.cookerguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renraro.cookerguard.Connected;
import com.renraro.cookerguard.R;
import com.renraro.cookerguard.dialog.NumberPickerDialog;
import com.renraro.cookerguard.stubs.PhoneHost;
import com.renraro.cookerguard.stubs.SimulatedSensor;
import com.renraro.cookerguard.widget.NumberPickerPreferenceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The Settings job: read, edit and save the sensor's settings, About sensor, radio module. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SimulatedSensor sensor = new SimulatedSensor(Connected.NAME, Connected.ADDRESS);
    private PhoneHost phone;

    @Before
    public void openSettings() {
        sensor.setSetting(0x23, 240); // stove hold time in seconds, shown in minutes
        phone = Connected.phone(sensor);
        phone.tap("Settings");
        phone.waitFor(() -> ShadowToast.showedToast("Settings read from the sensor"), 5000);
    }

    private SensorSettingsActivity settings() {
        return (SensorSettingsActivity) phone.top();
    }

    private View row(int id) {
        return phone.top().findViewById(id);
    }

    private String value(int id) {
        return ((TextView) row(id).findViewById(R.id.seekBarPrefValue)).getText().toString();
    }

    private boolean saveEnabled() {
        return phone.menu().findItem(R.id.action_sensor_settings_save).isEnabled();
    }

    @Test
    public void opensAndShowsTheSettingsThatLevel30MayRead() {
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals("20", value(R.id.stoveUseTimeSbpv));
        assertEquals("4", value(R.id.stoveMoreTimeSbpv));
        assertEquals("60", value(R.id.sensorHeightOverStove));
        for (int hidden : new int[]{R.id.extendTime, R.id.timeoutAlarm, R.id.tempForOverheatWarning, R.id.tempForOverheatAlarm,
                R.id.currentOnTime, R.id.currentOffTime, R.id.pingIntervalIdle, R.id.pingIntervalActive, R.id.forcedStoveOnTime}) {
            assertEquals(View.GONE, row(hidden).getVisibility());
        }
        assertEquals("12:34:56:78", ((TextView) row(R.id.sensorGazellAddress).findViewById(R.id.value)).getText().toString());
        assertFalse(saveEnabled());
    }

    @Test
    public void saveSendsTheEditsAndTheSensorKeepsThem() {
        ((SeekBar) row(R.id.stoveUseTimeSbpv).findViewById(R.id.seekBarPrefSeekBar)).setProgress(20); // 5 + 20 minutes
        assertTrue(saveEnabled());
        phone.tap("Radio module");
        phone.tap("Security alarm module");
        phone.back();
        int sent = sensor.requests().size();
        phone.tap("Save");
        phone.waitFor(() -> !(phone.top() instanceof SensorSettingsActivity), 5000);
        assertEquals(Arrays.asList(0x82, 0x86, 0xFE), sensor.requests().subList(sent, sensor.requests().size()));
        assertTrue(ShadowToast.showedToast("Settings saved to the sensor"));
        assertEquals(1500, sensor.setting(0x22));
        assertEquals(0, sensor.setting(0x26));
        assertEquals(240, sensor.setting(0x23));

        phone.tap("Settings");
        phone.waitFor(() -> "25".equals(value(R.id.stoveUseTimeSbpv)), 5000);
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() {
        ((SeekBar) row(R.id.sensorHeightOverStove).findViewById(R.id.seekBarPrefSeekBar)).setProgress(30);
        phone.back();
        AlertDialog dialog = (AlertDialog) phone.dialog();
        assertEquals("Discard the changes that are not saved?", shadowOf(dialog).getMessage().toString());
        phone.tap("Cancel");
        assertTrue(phone.top() instanceof SensorSettingsActivity);
        phone.back();
        phone.tap("OK");
        assertTrue(phone.top() instanceof ControlPanelActivity);
        assertEquals(60, sensor.setting(0x38));
    }

    @Test
    public void retrieveReadsTheSensorAgain() {
        sensor.setSetting(0x38, 90);
        phone.tap("Retrieve");
        phone.waitFor(() -> "90".equals(value(R.id.sensorHeightOverStove)), 5000);
    }

    @Test
    public void retrieveCancelledFromItsDialogIsSaidAndItsResultDropped() {
        sensor.mute = true;
        int sent = sensor.requests().size();
        phone.tap("Retrieve");
        phone.waitFor(() -> sensor.requests().size() > sent, 2000);
        phone.back();
        assertEquals("Reading the settings was cancelled", ShadowToast.getTextOfLatestToast());
        phone.settle(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the job fails by timeout
        phone.waitFor(() -> !phone.service.getStickyResultGetSettings().getSuccess(), 3000);
        phone.settle(100);
        assertFalse(ShadowToast.showedToast("Could not read the sensor's settings"));
        assertTrue(phone.menu().findItem(R.id.action_sensor_settings_retrieve).isEnabled());
    }

    @Test
    public void aboutSensorShowsItsBasicInfo() {
        phone.tap("About sensor");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Software version\n  2.53\n  Sensor MAC address\n  00:0B:57:11:22:33:44:55\n"
                + "  Switch MAC address\n  None\n  Battery voltage (V)\n  3.30\n"));
    }

    @Test
    public void radioModuleEditsTheAlarmConfigurationMask() {
        phone.tap("Radio module");
        phone.tap("Alarm configuration");
        ListView options = ((AlertDialog) phone.dialog()).getListView();
        assertTrue(options.isItemChecked(0) && !options.isItemChecked(1) && options.isItemChecked(2));
        phone.tap("Overheat");
        phone.tap("OK");
        phone.back();
        phone.tap("Save");
        phone.waitFor(() -> sensor.setting(0x42) == 0x07, 5000);
    }

    @Test
    public void alarmChoicesCancelledInTheDialogAreDropped() {
        phone.tap("Radio module");
        phone.tap("Alarm configuration");
        phone.tap("Overheat");
        phone.tap("Cancel");
        phone.tap("Alarm configuration");
        assertFalse(((AlertDialog) phone.dialog()).getListView().isItemChecked(1));
    }

    @Test
    public void numberPickerRowSetsThePickedValueRoundedToItsInterval() {
        NumberPickerPreferenceView currentOffTime = (NumberPickerPreferenceView) row(R.id.currentOffTime);
        currentOffTime.performClick();
        phone.settle(50);
        NumberPickerDialog dialog = (NumberPickerDialog) phone.dialog();
        assertNotNull(dialog);
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(123);
        phone.tap("OK");
        assertEquals(120, (int) currentOffTime.getValue());
    }
}
