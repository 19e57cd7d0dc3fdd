package com.renraro.cookerguard.sensor.comm;

import java.util.UUID;

/**
 * Class representing relevant GATT service UUIDs for the Nordic nRF BLE UART implementation.
 */
public class NordicGATTServiceUUID {

    /**
     * Nordic UART service UUID (used as scan filter).
     */
    public static final UUID RX =
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

}
