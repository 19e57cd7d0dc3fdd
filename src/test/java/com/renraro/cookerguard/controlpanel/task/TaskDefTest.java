package com.renraro.cookerguard.controlpanel.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The control panel's task-list rules: connection state and user level. */
public class TaskDefTest {
    private static List<Integer> ids(byte userLevel, boolean connected) {
        List<Integer> ids = new ArrayList<>();
        for (TaskDef def : TaskDef.getControlPanelTaskDefs(userLevel, connected, null)) {
            ids.add(def.getId());
        }
        return ids;
    }

    @Test
    public void connectionStateChoosesTheTasks() {
        assertEquals(Arrays.asList(TaskId.SCAN, TaskId.HELP, TaskId.ABOUT), ids((byte) 30, false));
        assertEquals(Arrays.asList(TaskId.SETTINGS, TaskId.LOG, TaskId.ALIGNMENT, TaskId.DISCONNECT, TaskId.HELP, TaskId.ABOUT),
                ids((byte) 30, true));
    }

    @Test
    public void userLevelHidesTasksAboveIt() {
        assertEquals(Arrays.asList(TaskId.SETTINGS, TaskId.LOG, TaskId.DISCONNECT, TaskId.HELP, TaskId.ABOUT), ids((byte) 10, true));
        assertEquals(Arrays.asList(), ids((byte) 9, false));
    }

    @Test
    public void historyIsNoListedTask() {
        assertNull(TaskDef.getControlPanelTaskDefForId(TaskId.HISTORY));
    }
}
