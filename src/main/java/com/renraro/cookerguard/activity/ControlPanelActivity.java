/*
 * Shows the main task list and keeps it in step with the sensor connection held by a bound
 * CookerGuardBleService. The activity binds in onStart and unbinds in onStop. When the service
 * connects, a callback is registered on it, and both connection changes and the bind itself
 * trigger updateUI. updateUI refreshes the software version header and rebuilds the task ids from
 * TaskDef, based on the user level, the connection state and the sensor's basic info. A tapped row
 * is matched by its task id to the activity or action it starts.
 */
package com.renraro.cookerguard.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.controlpanel.task.TaskDef;
import com.renraro.cookerguard.controlpanel.task.TaskId;
import com.renraro.cookerguard.sensor.BasicInfo;
import com.renraro.cookerguard.sensor.comm.CookerGuardBleService;
import com.renraro.cookerguard.sensor.comm.CookerGuardBleServiceCallback;
import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;
import com.renraro.cookerguard.util.UserLevel;

import java.util.ArrayList;
import java.util.List;

public class ControlPanelActivity extends ListActivity {
    private static final String TAG = ControlPanelActivity.class.getSimpleName();

    private TextView softwareVersionHeaderTextView;

    private TaskAdapter taskAdapter;
    /**
     * Holds the ids of the tasks currently shown. It is the same list object that TaskAdapter was
     * given, so it has to be changed in place and never replaced.
     */
    private List<Integer> taskList;
    private ListView listView;
    /**
     * Set only while bound: null before onServiceConnected runs, after onServiceDisconnected, and
     * after unbindFromService.
     */
    private CookerGuardBleService commService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_panel_activity);

        this.softwareVersionHeaderTextView = findViewById(R.id.sensorSoftwareVersionPrefView);

        this.taskList = new ArrayList<>();
        this.taskAdapter = new TaskAdapter(this, R.layout.taskitem, taskList);

        setListAdapter(this.taskAdapter);
        this.listView = getListView();

        listView.setOnItemClickListener((parent, view, position, id) -> {
        // The adapter's items are task ids, so the clicked item is itself the id that the switch
        // matches.
        int taskId = (Integer) listView.getItemAtPosition(position);

                // Task ids as defined by TaskDef.
                switch (taskId) {
            case TaskId.ALIGNMENT:
                startAlignment();
                break;

            case TaskId.HISTORY:
                startHistory();
                break;

            case TaskId.SETTINGS:
                startSettings();
                break;

            case TaskId.SCAN:
                startScan();
                break;

            case TaskId.DISCONNECT:
                disconnect();
                break;

            case TaskId.HELP:
                startHelp();
                break;

            case TaskId.ABOUT:
                startAbout();
                break;
            case TaskId.LOG:
                startLog();
                break;
            default:
                Log.w(TAG, "Unhandled taskId: " + taskId);
                break;
        }
    });
        // Runs before the service has bound, so commService is null here. The first task list is
        // therefore built with isConnected false and a null BasicInfo.
        updateListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes both the header and the list each time the activity comes back to the front,
        // because the connection may have changed while it was hidden.
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent gattServiceIntent = new Intent(this, CookerGuardBleService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later, in
        // serviceConnection.onServiceConnected, not during this call.
        bindService(gattServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // Pairs with the bind made in onStart and runs before super.onStop.
        unbindFromService();
        super.onStop();
    }

    private void startSettings() {
        Intent intent = new Intent(this, SensorSettingsActivity.class);
        startActivity(intent);
    }

    private void startHistory() {
        Intent intent = new Intent(this, SensorLogListActivity.class);
        startActivity(intent);
    }

    private void startLog() {
        Intent intent = new Intent(this, SensorLogListActivity.class);
        startActivity(intent);
    }

    private void startAlignment() {
        Intent intent = new Intent(this, AlignmentActivity.class);
        startActivity(intent);
    }

    private void startScan() {
        Intent intent = new Intent(this, ScanActivity.class);
        startActivity(intent);
    }

    private void disconnect() {
        commService.disconnect();
    }

    private void startHelp() {
        Intent intent = new Intent(this, HelpTopicListActivity.class);
        startActivity(intent);
    }

    private void startAbout() {

        try {
            // Flags of 0 request only basic package info; its versionName is used in the dialog
            // message.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String appName = this.getResources().getString(R.string.app_name);
            // The about_dialog_message string takes the app name and the version name as its two
            // format arguments.
            String dialogMessage = this.getResources().getString(R.string.about_dialog_message, appName, packageInfo.versionName);

            builder.setTitle(R.string.tasklist_item_about);
            builder.setMessage(dialogMessage);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // Noop.
        });
            builder.create().show();
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, only a warning is logged and no dialog is shown.
            Log.w(TAG, "startAbout - Caught PackageManager.NameNotFoundException trying to get package info.");
        }
    }

    private void updateUI() {
        updateBasicInfoHeaders();
        updateListView();
    }

    private void updateListView() {
        boolean isConnected = getIsConnected();
        BasicInfo bi = getConnectionBasicInfo();

        // Recomputed from scratch on every call, so tasks appear or disappear as the connection
        // state, the user level or the basic info change.
        List<TaskDef> currentTaskDefs = TaskDef.getControlPanelTaskDefs(UserLevel.GetCurrent(), isConnected, bi);

        updateTasks(currentTaskDefs);
    }

    private void updateTasks(List<TaskDef> taskDefs) {
        // Cleared and refilled in place because the adapter holds a reference to this same list.
        this.taskList.clear();

        for (TaskDef taskDef : taskDefs) {
            this.taskList.add(taskDef.getId());
        }

        // Needed because the backing list was edited directly; without this call the ListView
        // keeps drawing the old rows.
        this.taskAdapter.notifyDataSetChanged();
    }

    private void updateBasicInfoHeaders() {
        BasicInfo bleBasicInfo = getConnectionBasicInfo();
        // Stays empty when no basic info is available, so an old version header is cleared after a
        // disconnect.
        String softwareVersionHeaderStr = "";
        if (bleBasicInfo != null) {
            softwareVersionHeaderStr = getResources().getString(R.string.control_panel_sensor_software_version_header_template, bleBasicInfo.getSensorSoftware());
        }

        // Guards against a layout that does not contain this view, since findViewById then returns
        // null.
        if (softwareVersionHeaderTextView != null) {
            softwareVersionHeaderTextView.setText(softwareVersionHeaderStr);
        }
    }

    private class TaskAdapter extends ArrayAdapter<Integer> {
        List<Integer> tasks;

        public TaskAdapter(Context context, int resource, List<Integer> objects) {
            super(context, resource, objects);
            this.tasks = objects;
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            // Reuses a recycled row when one is passed in, and inflates a new row only when none
            // is offered.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.taskitem, parent, false);
            }

            ImageView taskItemIcView = rowView.findViewById(R.id.taskitem_ic);
            TextView taskItemTitleView = rowView.findViewById(R.id.taskitem_title);

            int taskId = this.tasks.get(position);
            TaskDef taskDef = TaskDef.getControlPanelTaskDefForId(taskId);

            // An id with no definition gets the not-found icon and an empty title instead of
            // failing the whole list.
            if (taskDef != null) {
                taskItemIcView.setImageResource(taskDef.getIconResourceId());
                taskItemTitleView.setText(taskDef.getTitleResourceId());
            } else {
                Log.w(TAG, "No task definition found for taskId: " + taskId);
                taskItemIcView.setImageResource(TaskDef.getNotFoundIconResourceId());
                taskItemTitleView.setText("");
            }

            return rowView;
        }
    }

    private void unbindFromService() {
        // The callback is removed before the reference is dropped, so the service stops calling
        // into this activity. unbindService still runs when the service never connected, because
        // binding was already requested in onStart.
        if (this.commService != null) {
            this.commService.removeCallback(this.commServiceCallback);
            this.commService = null;
        }
        unbindService(this.serviceConnection);
    }

    private ICookerGuardBleServiceCallback commServiceCallback = new CookerGuardBleServiceCallback() {
        @Override
        public void onConnectionStateChange(int newState) {
            // The DISCONNECTED state is reported as a lost connection. Any other state leads to a
            // plain refresh.
            if (newState == CookerGuardBleService.STATE_DISCONNECTED) {
                // Returns early so the refresh happens only once, inside postConnectionLost,
                // together with the toast.
                postConnectionLost();
                return;
            }
            postUpdateUI();
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast relies on the service returning its LocalBinder, which this in-process bind
            // from onStart receives.
            CookerGuardBleService.LocalBinder binder = (CookerGuardBleService.LocalBinder) service;
            ControlPanelActivity.this.commService = binder.getService();

            commService.addCallback(commServiceCallback);

            // The first refresh that sees the real connection state, replacing the disconnected
            // list built in onCreate.
            ControlPanelActivity.this.postUpdateUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes getIsConnected report false and getConnectionBasicInfo
            // return null on the next refresh.
            ControlPanelActivity.this.commService = null;

            ControlPanelActivity.this.postUpdateUI();
        }
    };

    private void postUpdateUI() {
        // runOnUiThread runs the refresh at once if already on the UI thread and posts it
        // otherwise, so service callbacks touch views only on the UI thread, whatever thread they
        // arrive on.
        runOnUiThread(() -> updateUI());
    }

    private void postConnectionLost() {
        runOnUiThread(() -> {
            // Both the message and the toast use the application context.
            Context appContext = getApplicationContext();

            final String message = appContext.getString(R.string.msg_connection_lost);
            Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
            toast.show();

            updateUI();
    });
    }

    private boolean getIsConnected() {
        // Returns false whenever no service is bound, without asking the service anything.
        return (commService != null && commService.isConnected());
    }

    private BasicInfo getConnectionBasicInfo() {
        // Returns null when unbound, which leaves the version header empty.
        if (commService != null) {
            return commService.getConnectionBasicInfo();
        }
        return null;
    }
}
