package com.renraro.cookerguard.sensor.comm.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renraro.cookerguard.sensor.SensorSetting;
import com.renraro.cookerguard.sensor.SensorSettingBool;
import com.renraro.cookerguard.sensor.SensorSettingDef;
import com.renraro.cookerguard.sensor.SensorSettingUByte;
import com.renraro.cookerguard.sensor.SensorSettingUShort;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The bytes SetSettingsJob sends: each setting with its set command and width, then save. */
public class SetSettingsJobTest {
    @Test
    public void sendsEachSettingThenTheSaveCommand() throws Exception {
        List<SensorSetting> settings = Arrays.asList(
                new SensorSettingUShort(SensorSettingDef.getDefinitionForId((byte) 0x22), 1500),
                new SensorSettingBool(SensorSettingDef.getDefinitionForId((byte) 0x26), false),
                new SensorSettingUByte(SensorSettingDef.getDefinitionForId((byte) 0x38), 90));
        SetSettingsJob job = SetSettingsJob.create(settings);

        assertEquals(4, job.taskList.size());
        assertArrayEquals(new byte[]{2, 2, (byte) 0x82, 0x05, (byte) 0xDC, (byte) (2 ^ 0x82 ^ 0x05 ^ 0xDC)}, job.taskList.get(0).getData());
        assertArrayEquals(new byte[]{2, 1, (byte) 0x86, 0, (byte) (1 ^ 0x86)}, job.taskList.get(1).getData());
        assertArrayEquals(new byte[]{2, 1, (byte) 0x98, 90, (byte) (1 ^ 0x98 ^ 90)}, job.taskList.get(2).getData());
        assertArrayEquals(new byte[]{2, 0, (byte) 0xFE, (byte) 0xFE}, job.taskList.get(3).getData());
    }
}
