package com.renraro.cookerguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import com.renraro.cookerguard.Connected;
import com.renraro.cookerguard.stubs.PhoneHost;
import com.renraro.cookerguard.stubs.SimulatedSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/** The Log job: fetch and clear the sensor's event log. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private final SimulatedSensor sensor = new SimulatedSensor(Connected.NAME, Connected.ADDRESS);
    private final TimeZone zone = TimeZone.getDefault();
    private PhoneHost phone;

    @Before
    public void openLog() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        sensor.addLogEntry(SimulatedSensor.EVENT_NOT_ACCEPTED, 802094400L); // 2025-06-01 12:00:00
        sensor.addLogEntry(SimulatedSensor.EVENT_ACCEPTED, 820540800L); // 2026-01-01 00:00:00
        phone = Connected.phone(sensor); // the connection is the third entry
        phone.tap("Log");
        phone.waitFor(() -> ShadowToast.showedToast("Log read from the sensor"), 5000);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void fetchesTheEntriesNewestFirst() {
        ListView list = ((SensorLogListActivity) phone.top()).getListView();
        assertEquals(3, list.getCount());
        String screen = phone.screen();
        assertTrue(screen, screen.contains("| 9 | Config Menu Entered\n"
                + "  * 2026-01-01 | 00:00:00 | 13 | ACCEPTED\n"
                + "  * 2025-06-01 | 12:00:00 | 14 | NOT ACCEPTED\n"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && "Fetching the sensor's log".contentEquals(shadowOf(dialog).getTitle())) {
                assertEquals("3 of 100 entries", shadowOf((ProgressDialog) dialog).getMessage().toString());
            }
        }
    }

    @Test
    public void clearLogsEmptiesTheSensorsLog() {
        phone.tap("Clear logs");
        phone.waitFor(() -> phone.top() instanceof ControlPanelActivity, 8000);
        assertTrue(ShadowToast.showedToast("The sensor's log is cleared"));
        assertEquals(0, sensor.log().size());

        phone.tap("Log");
        phone.waitFor(() -> ShadowToast.getTextOfLatestToast().equals("Log read from the sensor"), 8000);
        assertEquals(0, ((SensorLogListActivity) phone.top()).getListView().getCount());
    }

    @Test
    public void aClearThatFailsIsSaidAndTheLogStays() {
        sensor.mute = true;
        phone.tap("Clear logs");
        phone.waitFor(() -> ShadowToast.showedToast("Could not clear the sensor's log"), 10000);
        assertFalse(ShadowToast.showedToast("The sensor's log is cleared"));
        assertTrue(phone.top() instanceof SensorLogListActivity);
        assertEquals(3, sensor.log().size());
    }
}
