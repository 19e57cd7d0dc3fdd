package com.renraro.cookerguard.sensor.comm;

import java.util.UUID;

/**
 * Class representing characteristic descriptor UUIDs of interest.
 * <p/>
 */
public class NordicGATTDescriptorUUID {
    /**
     * UUID for the client configuration descriptor.
     */
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
