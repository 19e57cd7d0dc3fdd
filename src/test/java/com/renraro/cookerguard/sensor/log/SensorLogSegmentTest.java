package com.renraro.cookerguard.sensor.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SensorLogSegment orders its entries by time, then by event id. */
public class SensorLogSegmentTest {
    @Test
    public void ordersByTimeThenEventId() {
        List<ISensorLogEntry> entries = Arrays.asList(
                SensorLogEntry.Create(1, 500, (byte) 14),
                SensorLogEntry.Create(2, 100, (byte) 10),
                SensorLogEntry.Create(3, 500, (byte) 13),
                SensorLogEntry.Create(4, 100, (byte) 9));
        List<Integer> ids = new ArrayList<>();
        for (ISensorLogEntry entry : SensorLogSegment.Create(entries).getSensorLogList()) {
            ids.add(entry.getLogEventId());
        }
        assertEquals(Arrays.asList(9, 10, 13, 14), ids);
    }
}
