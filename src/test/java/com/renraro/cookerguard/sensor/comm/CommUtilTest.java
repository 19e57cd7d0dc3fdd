package com.renraro.cookerguard.sensor.comm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.UUID;

/** Advertising data: a 16-bit service UUID is read low byte first, each byte unsigned. */
public class CommUtilTest {
    @Test
    public void sixteenBitUuidWithHighBytesIsReadUnsigned() {
        byte[] advertised = {3, 0x03, (byte) 0x9F, (byte) 0xFE};
        assertEquals(Collections.singletonList(UUID.fromString("0000fe9f-0000-1000-8000-00805f9b34fb")),
                CommUtil.parseUUIDs(advertised));
    }
}
