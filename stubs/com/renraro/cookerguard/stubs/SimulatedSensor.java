/*
 * Stand-in for the stove-guard sensor, a Bluetooth LE device that can't be had here. It plays the
 * sensor's side of the UART protocol (shared/PROTOCOL.md) on Robolectric's Bluetooth shadows:
 * it advertises, takes the app's GATT connection, and answers each request from its own state,
 * confirming writes and sending replies from a radio thread of its own, as a real radio does.
 */
package com.renraro.cookerguard.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plays the sensor over Robolectric's Bluetooth shadows, not over a radio. `enterRange` puts a
 * scan result into the shadow LE scanner and intercepts `connectGatt`, and `accept` builds the
 * UART service and wraps the app's callback. Each write to RX is logged, then confirmed and
 * answered later on the single `SensorRadio` thread, while the app sees the connection only after
 * a post to the main looper. Unlike a real device, the identity answers (version, addresses,
 * battery voltage) are fixed constants, the settings live in an in-memory table, and the frames
 * are computed from `heatX` and `heatY` rather than measured.
 */
public class SimulatedSensor {
    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Seconds from 1970-01-01 to 2000-01-01, the sensor's time base. */
    private static final long SECONDS_1970_TO_2000 = 946684800L;
    private static final int NOTIFICATION_SIZE = 20;
    private static final int FRAME_PERIOD_MS = 1000;

    // Log events, as the app titles them.
    public static final int EVENT_CONNECTED = 9;
    public static final int EVENT_DISCONNECTED = 10;
    public static final int EVENT_ACCEPTED = 13;
    public static final int EVENT_NOT_ACCEPTED = 14;

    public final String name;
    public final String address;
    private final byte[] gazellAddress = {0x12, 0x34, 0x56, 0x78};
    private final byte[] sensorMac = {0x00, 0x0B, 0x57, 0x11, 0x22, 0x33, 0x44, 0x55};
    private final byte[] switchMac = new byte[8];
    private final String batteryVoltage = "330";

    /** Settings by get command: {width of the answer, value}. */
    private final Map<Integer, int[]> settings = new LinkedHashMap<>();
    private byte[] alignmentState = {0};
    private final List<byte[]> log = new ArrayList<>();
    private int nextLogId = 1;
    /** Where the heat source sits in the 8x8 frame, in cells. */
    public volatile double heatX = 4.5, heatY = 3.0;

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "SensorRadio");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean connected;
    private volatile boolean inRange;
    /** A mute sensor confirms writes but sends nothing: no answers, no frames. */
    public volatile boolean mute;
    private final List<Integer> requests = new ArrayList<>();
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private ScheduledFuture<?> frames;

    public SimulatedSensor(String name, String address) {
        this.name = name;
        this.address = address;
        int[][] table = {
                {0x22, 2, 1200}, {0x43, 2, 60}, {0x23, 2, 300}, {0x24, 2, 3600}, {0x25, 2, 60},
                {0x26, 2, 1}, {0x42, 1, 0x05}, {0x27, 2, 20}, {0x28, 2, 10000}, {0x29, 2, 20},
                {0x2A, 2, 10000}, {0x2B, 1, 2}, {0x2C, 1, 2}, {0x2D, 2, 280}, {0x2E, 2, 300},
                {0x2F, 2, 10}, {0x30, 2, 60}, {0x31, 1, 3}, {0x32, 1, 1}, {0x33, 2, 10},
                {0x34, 2, 10}, {0x38, 1, 60}, {0x39, 2, 600}, {0x3C, 1, 1}, {0x44, 1, 1}};
        for (int[] row : table) {
            settings.put(row[0], new int[]{row[1], row[2]});
        }
    }

    /** A setting's set command: get + 0x60 below 0x40, get + 0x80 above. */
    private static int setCommandOf(int getCommand) {
        return getCommand < 0x40 ? getCommand + 0x60 : getCommand + 0x80;
    }

    public synchronized int setting(int getCommand) {
        return settings.get(getCommand)[1];
    }

    public synchronized void setSetting(int getCommand, int value) {
        settings.get(getCommand)[1] = value;
    }

    public synchronized byte[] alignmentState() {
        return alignmentState.clone();
    }

    /** The commands of the requests received, in order. */
    public synchronized List<Integer> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<byte[]> log() {
        return new ArrayList<>(log);
    }

    public void addLogEntry(int event) {
        addLogEntry(event, System.currentTimeMillis() / 1000 - SECONDS_1970_TO_2000);
    }

    /** Adds an event that happened at the given time, in seconds since 2000-01-01 00:00 UTC. */
    public synchronized void addLogEntry(int event, long secondsSince2000) {
        log.add(ByteBuffer.allocate(7).putShort((short) nextLogId++).putInt((int) secondsSince2000).put((byte) event).array());
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSendingFrames() {
        return frames != null;
    }

    /**
     * Comes into the phone's range: advertises its name and the UART service to the LE scanner and
     * takes the GATT connection that the app opens to it.
     */
    public void enterRange(BluetoothAdapter adapter) {
        inRange = true;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(name, UART_SERVICE));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
    }

    /** Flags, the complete list of 128-bit service UUIDs (little-endian) and the complete name. */
    static byte[] advertisement(String name, UUID service) {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        byte[] nameBytes = name.getBytes();
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** Leaves the phone's range: a link, or a connection on its way, drops. */
    public void leaveRange() {
        inRange = false;
        BluetoothGatt linked = gatt;
        gatt = null;
        if (linked != null && connected) {
            shadowOf(linked).notifyDisconnection(address);
        } else if (linked != null) {
            // The shadow reports no disconnection before a connection: the attempt times out.
            shadowOf(linked).getGattCallback().onConnectionStateChange(linked, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** Sends a notification as it is, as a faulty radio might. */
    public void sendRaw(byte[] notification) {
        radio.execute(() -> notifyApp(notification));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();

        BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);

        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    addLogEntry(EVENT_CONNECTED);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                    connected = false;
                    gatt = null;
                    stopFrames();
                    addLogEntry(EVENT_DISCONNECTED);
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] request = characteristic.getValue().clone();
                synchronized (SimulatedSensor.this) {
                    requests.add(request[2] & 0xFF);
                }
                radio.execute(() -> {
                    if (connected) {
                        app.onCharacteristicWrite(g, characteristic, status);
                        if (!mute) {
                            answer(request);
                        }
                    }
                });
            }
        });
        // The app keeps its BluetoothGatt only once connectGatt has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (inRange) {
                shadow.notifyConnection(address);
            }
        });
    }

    /** Runs on the radio thread. A request is 0x02, LEN, CMD, payload, CHK. */
    private void answer(byte[] request) {
        int command = request[2] & 0xFF;
        byte[] payload = Arrays.copyOfRange(request, 3, request.length - 1);
        switch (command) {
            case 0x20:
                send(0x20, 2, 0, 53);
                break;
            case 0x21:
                send(0x21, gazellAddress);
                break;
            case 0x3A:
                send(0x3A, sensorMac);
                break;
            case 0x3B:
                send(0x3B, switchMac);
                break;
            case 0x45:
                send(0x45, batteryVoltage.getBytes());
                break;
            case 0x35:
                sendAck(0);
                startFrames();
                break;
            case 0x36:
                stopFrames();
                sendAck(0);
                break;
            case 0x3D:
                send(0x3D, alignmentState());
                break;
            case 0x9D:
                synchronized (this) {
                    alignmentState = payload;
                }
                addLogEntry(payload.length > 0 && payload[0] != 0 ? EVENT_ACCEPTED : EVENT_NOT_ACCEPTED);
                sendAck(0);
                break;
            case 0x3E:
                sendLog();
                break;
            case 0x41:
                synchronized (this) {
                    log.clear();
                }
                send(0x41, 0);
                break;
            case 0xFE:
                sendAck(0);
                break;
            default:
                answerSetting(command, payload);
        }
    }

    private void answerSetting(int command, byte[] payload) {
        synchronized (this) {
            int[] getting = settings.get(command);
            if (getting != null) {
                send(command, getting[0] == 2 ? ByteBuffer.allocate(2).putShort((short) getting[1]).array()
                        : new byte[]{(byte) getting[1]});
                return;
            }
            for (Map.Entry<Integer, int[]> setting : settings.entrySet()) {
                if (setCommandOf(setting.getKey()) == command) {
                    int value = 0;
                    for (byte b : payload) {
                        value = (value << 8) | (b & 0xFF);
                    }
                    setting.getValue()[1] = value;
                    sendAck(0);
                    return;
                }
            }
        }
        sendAck(2);
    }

    /** The app skips the first notification of a log transfer, then reads one record each. */
    private void sendLog() {
        List<byte[]> records = log();
        send(0x3E, 0, records.size());
        for (byte[] record : records) {
            notifyApp(record);
        }
    }

    private void startFrames() {
        synchronized (radio) {
            if (frames == null) {
                frames = radio.scheduleAtFixedRate(() -> {
                    if (!mute) {
                        send(0x35, frame());
                    }
                }, FRAME_PERIOD_MS, FRAME_PERIOD_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void stopFrames() {
        synchronized (radio) {
            if (frames != null) {
                frames.cancel(false);
                frames = null;
            }
        }
    }

    /** 8x8 readings, row by row, 0..1023: a warm background with one heat source. */
    public byte[] frame() {
        ByteBuffer buffer = ByteBuffer.allocate(128);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                double distance2 = (x - heatX) * (x - heatX) + (y - heatY) * (y - heatY);
                // Frames are computed, not measured: each cell is 200 plus 800 times exp(-d²/3),
                // where d is the distance in cells to (`heatX`, `heatY`). With the source at (4.5,
                // 3.0), cell (4, 3) has d² = 0.25 and reads round(200 + 800·0.920) = 936, while
                // cell (0, 7) has d² = 36.25 and reads 200.
                buffer.putShort((short) Math.min(1023, Math.round(200 + 800 * Math.exp(-distance2 / 3))));
            }
        }
        return buffer.array();
    }

    private void sendAck(int value) {
        send(0x00, value);
    }

    private void send(int command, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(command, bytes);
    }

    /** Sends 0x02, LEN, CMD, payload, CHK in notifications of at most 20 bytes. */
    private void send(int command, byte[] payload) {
        byte[] pkg = new byte[payload.length + 4];
        pkg[0] = 0x02;
        pkg[1] = (byte) payload.length;
        pkg[2] = (byte) command;
        System.arraycopy(payload, 0, pkg, 3, payload.length);
        byte checksum = (byte) (pkg[1] ^ pkg[2]);
        for (byte b : payload) {
            checksum ^= b;
        }
        pkg[pkg.length - 1] = checksum;
        for (int offset = 0; offset < pkg.length; offset += NOTIFICATION_SIZE) {
            notifyApp(Arrays.copyOfRange(pkg, offset, Math.min(pkg.length, offset + NOTIFICATION_SIZE)));
        }
    }

    private void notifyApp(byte[] notification) {
        BluetoothGatt linked = gatt;
        if (connected && linked != null) {
            tx.setValue(notification);
            app.onCharacteristicChanged(linked, tx);
        }
    }
}
