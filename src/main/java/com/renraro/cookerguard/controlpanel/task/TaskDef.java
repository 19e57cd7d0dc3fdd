package com.renraro.cookerguard.controlpanel.task;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.util.UserLevel;
import com.renraro.cookerguard.sensor.BasicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a task that the user can perform in the app.
 */
public class TaskDef {

    /**
     * Any value other than these three makes a task unavailable, because the switch default
     * returns false.
     */
    private static class TaskConnectionStateRequirement {
        public static final int NONE = 0;
        public static final int DISCONNECTED = 1;
        public static final int CONNECTED = 2;
    }

    private int id;

    /**
     * If and how connected to a sensor unit the app must be in for this task to be available.
     */
    private int mConnectionStateRequirement;

    /**
     * Should basic info be acquired from a sensor unit for this task to be available?
     */
    private boolean mIsBasicInfoRequired;
    /**
     * User level required to use this task.
     */
    private byte mUserLevel;

    /**
     * Resource ID of the title of this task.
     */
    private int mTitleResourceId;

    /**
     * Resource ID of the task list icon for this task.
     */
    private int mIconResourceId;

    // region PROPERTIES
    public int getId() {
        return id;
    }
    private int getConnectionStateRequirement() { return mConnectionStateRequirement; }
    private boolean getIsBasicInfoRequired() {
        return mIsBasicInfoRequired;
    }
    public byte getUserLevel() {
        return mUserLevel;
    }
    public int getIconResourceId() {
        return mIconResourceId;
    }
    public int getTitleResourceId() {
        return mTitleResourceId;
    }
    // endregion PROPERTIES

    /**
     * Is the task applicable given the specified context?
     */
    public boolean available(boolean connected, BasicInfo basicInfo) {
        // Is this task available in the current context?
        boolean connectionRequirementMet = connectionStateRequirementMet(connected);
        boolean basicInfoRequirementMet = basicInfoRequirementMet(basicInfo);

        return connectionRequirementMet && basicInfoRequirementMet;
    }

    private boolean connectionStateRequirementMet(boolean connected) {
        switch (getConnectionStateRequirement()) {
            case TaskConnectionStateRequirement.NONE: {
                return true;
            }
            case TaskConnectionStateRequirement.DISCONNECTED: {
                return !connected;
            }
            case TaskConnectionStateRequirement.CONNECTED: {
                return connected;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Only the presence of basic info is checked, not its contents.
     */
    private boolean basicInfoRequirementMet(BasicInfo basicInfo) {
        // Does this task require basic info, and, if so, is basic info available?
        return !getIsBasicInfoRequired() || basicInfo != null;
	}

    /**
     * This is a signed byte comparison. A level-10 user passes every task except alignment, which
     * needs 30.
     */
    public boolean allowed(byte userLevel) {
        return userLevel >= this.getUserLevel();
    }

    /**
     * Instances are built only through create, from the static factory methods below.
     */
    private TaskDef(int id,
                    int connectionStateRequirement,
                    boolean requireBasicInfo,
                    byte userLevel,
                    int titleResourceId,
                    int iconResourceId) {
        this.id = id;
        this.mConnectionStateRequirement = connectionStateRequirement;
        this.mIsBasicInfoRequired = requireBasicInfo;
        this.mUserLevel = userLevel;
        this.mTitleResourceId = titleResourceId;
        this.mIconResourceId = iconResourceId;
    }

    private static TaskDef create(int id,
                                  int stateNeededToExecute,
                                  boolean requireBasicInfo,
                                  byte userLevel,
                                  int titleResourceId,
                                  int iconResourceId) {
        return new TaskDef(id, stateNeededToExecute, requireBasicInfo, userLevel, titleResourceId, iconResourceId);
    }

    /**
     * Hold a list of all task definitions within the system.
     */
    private static final List<TaskDef> allTasksList = initAllTasksList();

    /**
     * @return the list of all task definitions.
     */
    private static List<TaskDef> getAllTaskDefs(){
        return allTasksList;
    }

    /**
     * The order of additions here sets the order in which getControlPanelTaskDefs returns tasks.
     */
    private static List<TaskDef> initAllTasksList() {
        List<TaskDef> allTasksList = new ArrayList<>();

        allTasksList.add(createSettingsTask());
        allTasksList.add(createLogTask());
        allTasksList.add(createAlignmentTask());
        allTasksList.add(createConnectAppTask());
        allTasksList.add(createDisconnectAppTask());
        allTasksList.add(createHelpTask());
        allTasksList.add(createAboutTask());

        return allTasksList;
    }

    /**
     * This is a linear scan. It returns null when no listed task has the given id.
     */
    public static TaskDef getControlPanelTaskDefForId(int taskId) {
        for (TaskDef taskDef : TaskDef.getAllTaskDefs()) {
            if (taskDef.getId() == taskId) {
                return taskDef;
            }
        }
        return null;
    }

    private static TaskDef createSettingsTask(){
        return create(TaskId.SETTINGS,
                TaskConnectionStateRequirement.CONNECTED,
                false,
                UserLevel.CONSUMER,
                R.string.tasklist_item_settings,
                R.drawable.settings_cg);
    }

    private static TaskDef CreateHistoryTask(){
        return create(TaskId.HISTORY,
                TaskConnectionStateRequirement.NONE,
                false,
                UserLevel.CONSUMER,
                R.string.tasklist_item_history,
                R.drawable.history_cg);
    }

    private static TaskDef createLogTask(){
        return create(TaskId.LOG,
                TaskConnectionStateRequirement.CONNECTED,
                false,
                UserLevel.CONSUMER,
                R.string.tasklist_item_log,
                R.drawable.history_cg);
    }

    private static TaskDef createAlignmentTask(){
        return create(TaskId.ALIGNMENT,
                TaskConnectionStateRequirement.CONNECTED,
                false,
                UserLevel.TECHNICIAN,
                R.string.tasklist_item_alignment,
                R.drawable.alignment_cg);
    }

    private static TaskDef createConnectAppTask(){
        return create(TaskId.SCAN,
                TaskConnectionStateRequirement.DISCONNECTED,
                false,
                UserLevel.CONSUMER,
                R.string.tasklist_item_connect,
                R.drawable.connect_cg);
    }

    private static TaskDef createDisconnectAppTask(){
        return create(TaskId.DISCONNECT,
                TaskConnectionStateRequirement.CONNECTED,
                false,
                UserLevel.CONSUMER,
                R.string.tasklist_item_disconnect,
                R.drawable.disconnect_cg);
    }

    private static TaskDef createHelpTask(){
        return create(TaskId.HELP,
                TaskConnectionStateRequirement.NONE,
                false,
                UserLevel.CONSUMER,
                R.string.tasklist_item_help,
                R.drawable.help_cg);
    }

    private static TaskDef createAboutTask() {
        return create(TaskId.ABOUT,
                TaskConnectionStateRequirement.NONE,
                false,
                UserLevel.CONSUMER,
                R.string.tasklist_item_about,
                R.drawable.about);
    }

    /**
     * Example: when connected at level 10 this gives settings, log, disconnect, help and about.
     * When disconnected it gives connect, help and about. No listed task requires basic info, so
     * basicInfo never filters anything out here.
     */
    public static List<TaskDef> getControlPanelTaskDefs(byte userLevel, boolean deviceConnected, BasicInfo basicInfo) {
        List<TaskDef> tasksForCurrentSitutation = new ArrayList<>();

        for(TaskDef task : TaskDef.getAllTaskDefs()){
            if(task.available(deviceConnected, basicInfo) && task.allowed(userLevel)){
                tasksForCurrentSitutation.add(task);
            }
        }

        return tasksForCurrentSitutation;
    }

    /**
     * @return The ID of a task list icon resource that can be used to represent a task when an icon
     * for the task is not found for some reason.
     */
    public static int getNotFoundIconResourceId(){
        return R.drawable.transparent_cg;
    }
}
