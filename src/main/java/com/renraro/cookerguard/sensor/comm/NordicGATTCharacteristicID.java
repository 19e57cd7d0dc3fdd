package com.renraro.cookerguard.sensor.comm;

import java.util.UUID;

/**
 * Class representing the characteristic UUIDs of the Nordic nRF BLE UART service.
 */
public class NordicGATTCharacteristicID {

    /**
     * RX characteristic: the app writes its packages here.
     */
    public static final UUID RX =
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * TX characteristic: the sensor notifies its packages here.
     */
    public static final UUID TX =
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
}
