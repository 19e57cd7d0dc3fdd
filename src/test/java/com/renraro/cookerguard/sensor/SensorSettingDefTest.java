package com.renraro.cookerguard.sensor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Which definitions SensorSettingDef gives for a user level and a firmware version. */
public class SensorSettingDefTest {
    private static List<Integer> ids(int userLevel, int major, int minor) {
        List<Integer> ids = new ArrayList<>();
        for (SensorSettingDef def : SensorSettingDef.getGetSettingsDefs((byte) userLevel, new SensorSoftware(major, minor))) {
            ids.add((int) def.getId());
        }
        return ids;
    }

    @Test
    public void userLevelLimitsTheSettingsRead() {
        assertEquals(Arrays.asList(34, 67, 35, 38, 66, 56, 60, 68), ids(30, 2, 53));
        assertEquals(Arrays.asList(56, 60), ids(10, 2, 53));
        assertEquals(25, ids(64, 2, 53).size());
    }

    @Test
    public void firmwareVersionLeavesOutLaterSettings() {
        assertEquals(Arrays.asList(34, 35, 38, 56), ids(30, 2, 0));
        assertEquals(Arrays.asList(34, 35, 38), ids(30, 1, 22));
        assertEquals(Arrays.asList(34), ids(30, 1, 4));
    }

    @Test
    public void setIsAllowedFromTheWriteLevel() {
        SensorSettingDef height = SensorSettingDef.getDefinitionForId((byte) 56);
        assertEquals(true, height.getAllowed((byte) 10));
        assertEquals(false, height.setAllowed((byte) 10));
        assertEquals(true, height.setAllowed((byte) 30));
    }
}
