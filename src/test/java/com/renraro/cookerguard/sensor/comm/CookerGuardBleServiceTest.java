package com.renraro.cookerguard.sensor.comm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renraro.cookerguard.Connected;
import com.renraro.cookerguard.sensor.BasicInfo;
import com.renraro.cookerguard.sensor.log.ISensorLogEntry;
import com.renraro.cookerguard.sensor.log.SensorLogSegment;
import com.renraro.cookerguard.stubs.PhoneHost;
import com.renraro.cookerguard.stubs.SimulatedSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The service's checks of incoming packages and its job processing, as its GATT callback receives them. */
@RunWith(RobolectricTestRunner.class)
public class CookerGuardBleServiceTest {
    private final SimulatedSensor sensor = new SimulatedSensor(Connected.NAME, Connected.ADDRESS);
    private final AtomicReference<Boolean> basicInfoResult = new AtomicReference<>();
    private final AtomicReference<SensorLogSegment> logResult = new AtomicReference<>();
    private final AtomicReference<List<Integer>> frame = new AtomicReference<>();
    private final AtomicReference<Boolean> clearResult = new AtomicReference<>();
    private PhoneHost phone;

    @Before
    public void connect() {
        phone = Connected.phone(sensor);
        phone.service.addCallback(new CookerGuardBleServiceCallback() {
            @Override
            public void onGetBasicInfoAsyncResultReceived(boolean success, BasicInfo basicInfo) {
                basicInfoResult.set(success);
            }

            @Override
            public void onGetLogEntriesAsyncResultReceived(boolean success, SensorLogSegment logSegment) {
                logResult.set(logSegment);
            }

            @Override
            public void onSensorTempMeasurementReceived(List<Integer> tempMeas) {
                frame.set(tempMeas);
            }

            @Override
            public void onClearLogResultReceived(boolean success) {
                clearResult.set(success);
            }
        });
    }

    /** 0x02, LEN, CMD, payload, XOR of LEN, CMD and payload. */
    static byte[] pkg(int cmd, int... payload) {
        byte[] bytes = new byte[payload.length + 4];
        bytes[0] = 2;
        bytes[1] = (byte) payload.length;
        bytes[2] = (byte) cmd;
        byte checksum = (byte) (payload.length ^ cmd);
        for (int i = 0; i < payload.length; i++) {
            bytes[3 + i] = (byte) payload[i];
            checksum ^= (byte) payload[i];
        }
        bytes[bytes.length - 1] = checksum;
        return bytes;
    }

    private void requestBasicInfoFromMuteSensor() {
        sensor.mute = true;
        int sent = sensor.requests().size();
        phone.service.getBasicInfoAsync();
        phone.waitFor(() -> sensor.requests().size() > sent, 2000);
        phone.settle(100);
    }

    @Test
    public void checksumErrorDropsTheLink() {
        byte[] bad = pkg(0x20, 2, 0, 53);
        bad[bad.length - 1] ^= 0x55;
        sensor.sendRaw(bad);
        phone.waitFor(() -> !phone.service.isConnected(), 2000);
    }

    @Test
    public void wrongLengthDropsTheLink() {
        sensor.sendRaw(pkg(0x20, 2, 0));
        phone.waitFor(() -> !phone.service.isConnected(), 2000);
    }

    @Test
    public void nackFailsTheJob() {
        requestBasicInfoFromMuteSensor();
        sensor.sendRaw(pkg(0x00, 1));
        phone.waitFor(() -> basicInfoResult.get() != null, 2000);
        assertEquals(false, basicInfoResult.get());
    }

    @Test
    public void answerForAnotherCommandFailsTheJob() {
        requestBasicInfoFromMuteSensor();
        sensor.sendRaw(pkg(0x21, 1, 2, 3, 4));
        phone.waitFor(() -> basicInfoResult.get() != null, 2000);
        assertEquals(false, basicInfoResult.get());
    }

    @Test
    public void noAnswerWithinTheTimeoutFailsTheJob() {
        requestBasicInfoFromMuteSensor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        phone.settle(100);
        assertEquals(null, basicInfoResult.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        phone.waitFor(() -> basicInfoResult.get() != null, 2000);
        assertEquals(false, basicInfoResult.get());
    }

    /** A log record: log id u16, time s32, event u8; record n has n as its event. */
    private static byte[] record(int logId) {
        return ByteBuffer.allocate(7).putShort((short) logId).putInt(1000 * logId).put((byte) logId).array();
    }

    private List<Integer> loggedIds() {
        List<Integer> ids = new ArrayList<>();
        for (ISensorLogEntry entry : logResult.get().getSensorLogList()) {
            ids.add(entry.getLogEventId());
        }
        return ids;
    }

    @Test
    public void logModeSkipsTheFirstNotificationAndShortRecordsAndEndsAfterSilence() {
        sensor.mute = true;
        phone.service.getLogEntriesAsync();
        sensor.sendRaw(record(1));
        sensor.sendRaw(record(2));
        sensor.sendRaw(new byte[]{0, 3, 0, 0, 1});
        sensor.sendRaw(record(4));
        phone.settle(1000);
        assertEquals(null, logResult.get());
        phone.waitFor(() -> logResult.get() != null, 3000);
        assertEquals(java.util.Arrays.asList(2, 4), loggedIds());
    }

    @Test
    public void logModeEndsAtTheHundredthNotification() {
        sensor.mute = true;
        phone.service.getLogEntriesAsync();
        for (int i = 0; i <= 101; i++) {
            sensor.sendRaw(record(i));
        }
        phone.waitFor(() -> logResult.get() != null, 1500);
        assertEquals(99, loggedIds().size());
        assertEquals(99, (int) loggedIds().get(98));
    }

    @Test
    public void aPackageSplitOverNotificationsIsJoined() {
        int[] values = new int[128];
        for (int i = 0; i < 64; i++) {
            values[2 * i + 1] = i;
        }
        byte[] frameBytes = pkg(0x35, values);
        for (int offset = 0; offset < frameBytes.length; offset += 20) {
            sensor.sendRaw(java.util.Arrays.copyOfRange(frameBytes, offset, Math.min(frameBytes.length, offset + 20)));
        }
        phone.waitFor(() -> frame.get() != null, 2000);
        assertEquals(64, frame.get().size());
        assertEquals(63, (int) frame.get().get(63));
        assertEquals(true, phone.service.isConnected());
    }

    @Test
    public void anEmptyPackageIsDispatched() {
        sensor.mute = true;
        phone.service.sendClearLogsAsync();
        phone.settle(100);
        sensor.sendRaw(pkg(0x41));
        phone.waitFor(() -> clearResult.get() != null, 2000);
        assertEquals(true, clearResult.get());
    }

    @Test
    public void aNotificationLongerThanItsPackageDropsTheLink() {
        byte[] bytes = java.util.Arrays.copyOf(pkg(0x20, 2, 0, 53), 8);
        sensor.sendRaw(bytes);
        phone.waitFor(() -> !phone.service.isConnected(), 2000);
    }
}
