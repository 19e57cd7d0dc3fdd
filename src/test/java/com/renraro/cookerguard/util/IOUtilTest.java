package com.renraro.cookerguard.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

/** A stream that has not all its bytes at hand is still read whole. */
public class IOUtilTest {
    @Test
    public void readsPastWhatIsAvailableAtFirst() throws Exception {
        SequenceInputStream stream = new SequenceInputStream(
                new ByteArrayInputStream("Power on ".getBytes("UTF-8")),
                new ByteArrayInputStream("the sensor".getBytes("UTF-8")));
        assertEquals("Power on the sensor", IOUtil.toString(stream, "UTF-8"));
    }
}
