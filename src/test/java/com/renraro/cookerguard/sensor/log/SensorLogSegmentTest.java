package com.renraro.cookerguard.sensor.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SensorLogSegment orders its entries by time, then by log id. */
public class SensorLogSegmentTest {
    @Test
    public void ordersByTimeThenLogId() {
        List<ISensorLogEntry> entries = Arrays.asList(
                SensorLogEntry.Create(7, 500, (byte) 13),
                SensorLogEntry.Create(9, 100, (byte) 9),
                SensorLogEntry.Create(3, 500, (byte) 14),
                SensorLogEntry.Create(8, 100, (byte) 10));
        List<Integer> ids = new ArrayList<>();
        for (ISensorLogEntry entry : SensorLogSegment.Create(entries).getSensorLogList()) {
            ids.add(entry.getLogEventId());
        }
        assertEquals(Arrays.asList(8, 9, 3, 7), ids);
    }
}
