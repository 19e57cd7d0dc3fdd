/*
 * Plain integer constants naming each control panel task; TaskDef finds a task by comparing these
 * ids, and 3 is unassigned.
 */
package com.renraro.cookerguard.controlpanel.task;

/**
 * The ID of a task.
 */
public class TaskId {
    public static final int SETTINGS = 1;
    public static final int HISTORY = 2;
    public static final int ALIGNMENT = 4;
    public static final int SCAN = 5;
    public static final int DISCONNECT = 6;
    public static final int HELP = 7;
    public static final int ABOUT = 8;
    public static final int LOG = 9;
}
