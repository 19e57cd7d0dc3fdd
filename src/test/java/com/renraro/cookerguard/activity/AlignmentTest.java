package com.renraro.cookerguard.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.TextView;

import com.renraro.cookerguard.Connected;
import com.renraro.cookerguard.R;
import com.renraro.cookerguard.adapter.SensorDataAdapter;
import com.renraro.cookerguard.sensor.UserIdentifierTest;
import com.renraro.cookerguard.stubs.PhoneHost;
import com.renraro.cookerguard.stubs.SimulatedSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;

/** The Alignment job: live thermal image, accept or reject the sensor's alignment. */
@RunWith(RobolectricTestRunner.class)
public class AlignmentTest {
    private final SimulatedSensor sensor = new SimulatedSensor(Connected.NAME, Connected.ADDRESS);
    private PhoneHost phone;

    @Before
    public void phoneNumber() throws Exception {
        UserIdentifierTest.forgetCachedIdentifier();
    }

    private void openAlignment() {
        phone = Connected.phone(sensor);
        TelephonyManager telephony = (TelephonyManager) phone.application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+46 70 123 45 67 89");
        phone.tap("Alignment");
        phone.waitFor(() -> !header().endsWith("…") && phone.menu().findItem(R.id.action_accept_alignment).isEnabled(), 5000);
    }

    private String header() {
        return ((TextView) phone.top().findViewById(R.id.currentStateHeader)).getText().toString();
    }

    private GridView grid() {
        return phone.top().findViewById(R.id.gridViewSensorData);
    }

    private int cellColor(int row, int column) {
        return ((ColorDrawable) grid().getAdapter().getView(row * 36 + column, null, grid()).getBackground()).getColor();
    }

    private int colorOf(int value) {
        SensorDataAdapter adapter = new SensorDataAdapter(phone.top(), 0, Collections.singletonList(value));
        return ((ColorDrawable) adapter.getView(0, null, grid()).getBackground()).getColor();
    }

    /** The sensor's frame reading at row r, column c. */
    private int reading(int r, int c) {
        return ByteBuffer.wrap(sensor.frame()).getShort(2 * (r * 8 + c));
    }

    @Test
    public void opensWithTheStoredStateAndTheLiveImage() {
        openAlignment();
        assertEquals("Alignment: not accepted", header());
        assertEquals(1296, grid().getCount());
        assertEquals(colorOf(reading(3, 4)), cellColor(35 - 4 * 5, 3 * 5));
    }

    @Test
    public void theImageIsTheFrameRotatedCounterClockwiseAndInterpolated() {
        openAlignment();
        assertEquals(colorOf(reading(0, 7)), cellColor(0, 0));
        assertEquals(colorOf(reading(7, 7)), cellColor(0, 35));
        assertEquals(colorOf(reading(0, 0)), cellColor(35, 0));
        assertEquals(colorOf(reading(7, 0)), cellColor(35, 35));
        assertEquals(colorOf((int) (reading(0, 7) * 0.8 + reading(1, 7) * 0.2)), cellColor(0, 1));
    }

    @Test
    public void acceptStoresTheAcceptedStateWithThisPhonesIdentifier() {
        openAlignment();
        phone.tap("Accept");
        phone.waitFor(() -> phone.top() instanceof ControlPanelActivity, 5000);
        assertTrue(ShadowToast.showedToast("Alignment accepted"));
        byte[] expected = ByteBuffer.allocate(16).put(new byte[]{1, 30, 1}).put("+46 70 123 45".getBytes()).array();
        assertArrayEquals(expected, sensor.alignmentState());

        phone.tap("Alignment");
        phone.waitFor(() -> "Alignment: accepted".equals(header()), 5000);
    }

    @Test
    public void rejectAsksFirstThenStoresNotAccepted() {
        openAlignment();
        phone.tap("Reject");
        assertEquals("Reject the sensor's alignment?", shadowOf((android.app.AlertDialog) phone.dialog()).getMessage().toString());
        assertEquals(0, Collections.frequency(sensor.requests(), 0x9D));
        phone.tap("OK");
        phone.waitFor(() -> phone.top() instanceof ControlPanelActivity, 5000);
        assertTrue(ShadowToast.showedToast("Alignment rejected"));
        assertEquals(0, sensor.alignmentState()[0]);
    }

    @Test
    public void afterRecreationAcceptAndRejectAreStillOffered() {
        openAlignment();
        Activity before = phone.top();
        before.recreate();
        phone.waitFor(() -> phone.top() != before && phone.menu().findItem(R.id.action_accept_alignment).isEnabled(), 5000);
        assertTrue(phone.menu().findItem(R.id.action_accept_alignment).isVisible());
        assertTrue(phone.menu().findItem(R.id.action_reject_alignment).isVisible());
    }

    @Test
    public void leavingTheScreenStopsTheFrames() {
        openAlignment();
        assertTrue(sensor.isSendingFrames());
        phone.back();
        phone.waitFor(() -> !sensor.isSendingFrames(), 5000);
    }

    @Test
    public void staleDataClearsTheImageAndAsksForFramesAgain() {
        openAlignment();
        sensor.mute = true;
        phone.settle(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        phone.settle(200);
        for (int i = 0; i < 1296; i++) {
            assertEquals(Color.BLACK, cellColor(i / 36, i % 36));
        }
        assertFalse(phone.menu().findItem(R.id.action_accept_alignment).isEnabled());
        phone.waitFor(() -> Collections.frequency(sensor.requests(), 0x35) == 2, 2000);
    }

    @Test
    public void withTheRequirementOffAlignmentIsDisabled() {
        sensor.setSetting(0x44, 0);
        phone = Connected.phone(sensor);
        phone.tap("Alignment");
        phone.waitFor(() -> ShadowToast.showedToast("Alignment is disabled in the sensor"), 5000);
        assertFalse(phone.menu().findItem(R.id.action_accept_alignment).isVisible());
        assertFalse(phone.menu().findItem(R.id.action_reject_alignment).isVisible());
        assertTrue((phone.top().getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
