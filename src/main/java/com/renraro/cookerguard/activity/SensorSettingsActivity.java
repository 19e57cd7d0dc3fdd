/*
 * Shows a sensor's settings, lets the user edit them, and sends back only the changed values
 * through a bound Bluetooth LE service. onStart binds the service. onServiceConnected registers a
 * callback, finishes the screen when there is no connection with basic info, and then either
 * issues a get that was queued earlier or replays a sticky job result that is newer than the saved
 * request time. Service results are posted to the UI thread, and the awaiting timestamps decide
 * whether each result is applied or ignored. dataEdit holds the values the views edit, dataOrg the
 * last values read or saved, and dataSaveCache the copy sent with a set, which becomes dataOrg
 * when the set succeeds. All of this state is written to the instance Bundle, and the progress
 * dialog and menu state are rebuilt from it after recreation.
 */
package com.renraro.cookerguard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.about.SensorAboutFragment;
import com.renraro.cookerguard.about.SettingsListFragment;
import com.renraro.cookerguard.radio.RadioModuleFragment;
import com.renraro.cookerguard.sensor.BasicInfo;
import com.renraro.cookerguard.sensor.SensorSetting;
import com.renraro.cookerguard.sensor.comm.CookerGuardBleService;
import com.renraro.cookerguard.sensor.comm.CookerGuardBleServiceCallback;
import com.renraro.cookerguard.sensor.comm.Definitions.TransmitCommand;
import com.renraro.cookerguard.sensor.comm.job.StickyJobResult;
import com.renraro.cookerguard.util.AlarmConfig;
import com.renraro.cookerguard.util.UserLevel;
import com.renraro.cookerguard.widget.IEditablePreferenceView;
import com.renraro.cookerguard.widget.IOnValueChangeListener;
import com.renraro.cookerguard.widget.IPreferenceView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The settings list fragment is placed as the root content, and the about and radio fragments are
 * pushed on top of it. While one of them is on the back stack, leaving the screen skips the
 * discard check.
 */
public class SensorSettingsActivity extends Activity {

    /**
     * Tells the OK handler of the discard dialog which superclass navigation to resume once the
     * user agrees to lose the edits.
     */
    private static class AllowDiscardCheckSource {
        public static final int ON_BACK_PRESSED = 1;
        public static final int ON_NAVIGATE_UP = 2;
    }
    /**
     * Offset applied to the sensor height in both conversion directions. With the value 0, the
     * height is shown and stored exactly as received.
     */
    private static final int SENSOR_CASING_DISTANCE = 0;

    /**
     * Non-null only between onServiceConnected and unbinding or disconnection. Every request
     * method checks it for null before using it.
     */
    private CookerGuardBleService commService;

    private TextView switchSoftwareVersionHeaderTextView;

    /**
     * New instances are made in each onCreate, including recreation. onResume and updateFromData
     * read their view fields directly.
     */
    private SettingsListFragment settingsListFragment;
    private SensorAboutFragment sensorAboutFragment;
    private RadioModuleFragment radioModuleFragment;

    /**
     * Indices 0 to 5 of the checked alarm options. updateFromData rebuilds it from the alarm
     * configuration mask, and OK in the alarm dialog replaces it.
     */
    private List<Integer> selectedItems;

    /**
     * Created lazily and set back to null on dismiss, so the next show builds a new dialog for the
     * current window.
     */
    private ProgressDialog progressDialog;

    private static final String CACHED_BASIC_INFO = "cached_basic_info";

    /**
     * Makes the automatic get in onResume run once per screen, across recreation as well, because
     * the value is saved and restored.
     */
    private boolean autoGetOnStartupHandled = false;
    private static final String AUTO_GET_ON_STARTUP_HANDLED = "auto_get_on_startup_handled";

    /**
     * Set when a get is asked for before the service is bound. onServiceConnected then issues the
     * real request and clears this flag.
     */
    private boolean pendingGetRequest = false;
    private static final String PENDING_GET_REQUEST = "pending_get_request";

    /**
     * SystemClock.elapsedRealtime at the moment the service accepted a get, or 0 when no get is
     * outstanding. This clock counts from boot, so the value can still be compared with a sticky
     * result's timestamp after the screen is recreated.
     */
    private long awaitingGetTimestampElapsedRealtime = 0;
    private long getAwaitingGetTimestamp() {
        return awaitingGetTimestampElapsedRealtime;
    }
    private static final String AWAITING_GET_TIMESTAMP = "awaiting_get_timestamp";

    private void setAwaitingGet() {
        awaitingGetTimestampElapsedRealtime = SystemClock.elapsedRealtime();
    }
    private void clearAwaitingGet() {
        awaitingGetTimestampElapsedRealtime = 0;
    }
    /**
     * elapsedRealtime is positive after boot, so only a cleared value of 0 reads as not awaiting.
     */
    private boolean isAwaitingGet() {
        return awaitingGetTimestampElapsedRealtime > 0;
    }

    /**
     * Same scheme as the get timestamp, but for an outstanding set request.
     */
    private long awaitingSetTimestampElapsedRealtime = 0;
    private long getAwaitingSetTimestamp() {
        return awaitingSetTimestampElapsedRealtime;
    }
    private static final String AWAITING_SET_TIMESTAMP = "awaiting_set_timestamp";

    private void setAwaitingSet() {
        awaitingSetTimestampElapsedRealtime = SystemClock.elapsedRealtime();
    }
    private void clearAwaitingSet() {
        awaitingSetTimestampElapsedRealtime = 0;
    }
    private boolean isAwaitingSet() {
        return awaitingSetTimestampElapsedRealtime > 0;
    }

    /**
     * Never reassigned, only cleared and refilled. The value listeners change the SensorSetting
     * objects inside it in place, and hasChanges compares those objects against dataOrg.
     */
    private List<SensorSetting> dataEdit = new ArrayList<>();
    /**
     * Stays null until the first successful get or a restore. While it is null, hasChanges returns
     * false and changedData returns an empty list, so save stays disabled.
     */
    private List<SensorSetting> dataOrg = null;
    /**
     * The edit copy that was sent with the last set. On success it becomes dataOrg; a refused
     * request resets it to null.
     */
    private List<SensorSetting> dataSaveCache = null;
    /**
     * Filled lazily from the service once and then reused. It is saved in the Bundle, so after
     * recreation it may come from the earlier instance.
     */
    private BasicInfo cachedBasicInfo = null;

    private static final String DATA_EDIT = "data_edit";
    private static final String DATA_ORG = "data_org";
    private static final String DATA_SAVE = "data_save";

    /**
     * When true, a successful save closes the screen after the dialog is updated.
     */
    public static final boolean mAutoFinishOnSuccessfulSave = true;

    /**
     * The service may call these methods off the UI thread, so each one only forwards to a method
     * that posts to the UI thread. Any state other than connected closes the screen.
     */
    private CookerGuardBleServiceCallback commServiceCallback =
            new CookerGuardBleServiceCallback() {
                @Override
                public void onConnectionStateChange(int newState) {
                    if(newState != BluetoothGatt.STATE_CONNECTED) {
                        postConnectionLost();
                    }
                }

                @Override
                public void onGetSettingsAsyncResultReceived(boolean success, List<SensorSetting> data) {
                    postOnGetSettingsAsyncResultReceived(success, data);
                }

                @Override
                public void onSetSettingsAsyncResultReceived(boolean success) {
                    postOnSetSettingsAsyncResultReceived(success);
                }
            };

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the binder is the service's in-process LocalBinder. The callback is
            // added right away so results that arrive from now on are not missed.
            commService = ((CookerGuardBleService.LocalBinder)service).getService();
            commService.addCallback(commServiceCallback);

            // Determine startup case
            if(!commService.isConnectedWithBasicInfo()) {
                // Without a connection that has basic info there is nothing to show, so the screen
                // is closed through the same path as a dropped link.
                postConnectionLost();
                return;
            }

            // Connected with basic info
            updateBasicInfoHeaders(); // Update headers

            // The get was asked for while unbound, typically by the first onResume, because
            // binding completes after it. When the request fails here the user gets a toast and no
            // dialog is left waiting.
            if(pendingGetRequest) {
                // Pending request that was initiated before the service was bound.
                if(!requestSettingsFromSensorAsync()) {
                    Context context = getApplicationContext();
                    CharSequence text = context.getString(R.string.err_msg_failed_to_request_settings_from_sensor);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
                return;
            }

            // There were awaiting requests on a re-created Activity, need to determine if result
            // was saved and can be handled, or not.
            long getRequestTime = getAwaitingGetTimestamp();
            // The comparison is strictly greater, so a sticky result from a job stamped before the
            // request is not taken as its answer. Example: request at 5000 ms and a sticky stamp
            // of 6200 ms, the result is replayed; a stamp of 4800 ms is ignored and the callback
            // is still awaited. Replaying through commServiceCallback keeps the UI-thread posting
            // and the awaiting check.
            if(getRequestTime > 0) {
                // Scenario for re-created Activity. Need to determine if there is a pending
                // request, or it completed. System won't call callback for a request that
                // completed, the result might be stored in the job state. Check if it contains new
                // result.
                StickyJobResult<List<SensorSetting>> stickyResult = commService.getStickyResultGetSettings();
                if(stickyResult != null && stickyResult.getTimestampElapsedRealtime() > getRequestTime) {
                    // Sticky result is from job started after the Activity was re-created.
                    // Make the callback.
                    commServiceCallback.onGetSettingsAsyncResultReceived(stickyResult.getSuccess(), stickyResult.getData());
                }
            }
            else if(getAwaitingSetTimestamp() > 0) {
                StickyJobResult<Void> stickyResult = commService.getStickyResultSetSettings();
                if(stickyResult != null && stickyResult.getTimestampElapsedRealtime() > getAwaitingSetTimestamp()) {
                    // Sticky result is from job started after the Activity was re-created.
                    // Make the callback.
                    commServiceCallback.onSetSettingsAsyncResultReceived(stickyResult.getSuccess());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The callback is not removed here; commService is only cleared so later requests
            // queue instead of calling a gone service.
            commService = null;
        }
    };

    /**
     * Replaces the contents of dataEdit, takes a separate list for dataOrg through
     * SensorSetting.CopyList, pushes the values into the views and re-evaluates the menu. Right
     * afterwards hasChanges compares equal values, so save is disabled until the user edits
     * something.
     */
    private void setNewData(List<SensorSetting> data) {
        Log.d(TAG, "setNewData - data: " + SensorSetting.collectionToString(data));

        dataEdit.clear();
        dataEdit.addAll(data);
        dataOrg = SensorSetting.CopyList(data);
        updateFromData();
        invalidateOptionsMenu();
    }

    /**
     * The dialog follows the request flags only, and is called after every change to them. A get,
     * whether pending or awaited, takes priority over a set for the message; with neither, any
     * shown dialog is dismissed.
     */
    private void handleShowingOfProgressDialog() {
        // Determine desired state
        String msg;
        if(isAwaitingGet() || pendingGetRequest) {
            msg = getString(R.string.retrieve_settings_progress_msg);
        }
        else if(isAwaitingSet()) {
            msg = getString(R.string.save_settings_progress_msg);
        }
        else {
            msg = null;
        }

        if(msg != null) {
            Log.d(TAG, "Progress dialog - Msg to show: " + msg);
            // An existing dialog is reused and only its message is changed, so switching from
            // retrieve to save does not stack dialogs.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }

            progressDialog.setMessage(msg);
            progressDialog.setIndeterminate(true);

            // Set & override cancel behavior
            progressDialog.setCancelable(true);
            // Cancelling a get clears its flags, so a result that still arrives is ignored by
            // postOnGetSettingsAsyncResultReceived. Cancelling during a set changes no state.
            progressDialog.setOnCancelListener(dialog -> {
                if(isAwaitingGet() || pendingGetRequest) {
                    // Not supported. Just ignoring the result.
                    pendingGetRequest = false;
                    clearAwaitingGet();
                    String text = getApplicationContext().getString(R.string.msg_settings_retrieve_aborted);
                    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                    toast.show();
                    Log.d(TAG, "Progress dialog - Aborted get.");
                }
                if(isAwaitingSet()) {
                    // Not supported
                    Log.d(TAG, "Progress dialog - Cannot abort set.");
                }
                // Re-derives the dialog after a cancel. During a set isAwaitingSet is still true,
                // so the dialog is shown again until the set result arrives.
                handleShowingOfProgressDialog();
                invalidateOptionsMenu();
            });

            progressDialog.setOwnerActivity(SensorSettingsActivity.this);
            progressDialog.show();
        }
        else {
            Log.d(TAG, "Progress dialog - NO msg to show!");
            dismissProgressDialog();
        }
    }

    /**
     * Safe to call repeatedly; clearing the reference makes the next handleShowingOfProgressDialog
     * build a new dialog.
     */
    private void dismissProgressDialog() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private static final String TAG = "SensorSettingsActivity";

    /**
     * Runs on the UI thread and applies a get result only while a get is awaited. A result that
     * comes after a cancel, or from a replay that was already handled, is dropped. Exceptions are
     * logged and not rethrown, so a bad result cannot crash the screen.
     */
    private void postOnGetSettingsAsyncResultReceived(final boolean success, final List<SensorSetting> data) {
        runOnUiThread(() -> {
            try {
                if(isAwaitingGet()) {
                    // Cleared before handling, so the following handleShowingOfProgressDialog
                    // finds no request and dismisses the dialog.
                    clearAwaitingGet();
                    if(success) {
                        Log.d(TAG, "Settings data - Received get result. SUCCESSFUL.");
                    }
                    else {
                        Log.d(TAG, "Settings data - Received get result. FAILED.");
                    }
                    getSettingsAsyncResultReceived(success, data);
                    handleShowingOfProgressDialog();
                }
                else {
                    Log.d(TAG, "Settings data - Ignoring get result. Isn't currently awaiting a get result.");
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Settings data - Caught exception in onGetSettingsAsyncResultReceived. Message: " + e.getMessage(), e);
            }
        });
    }
    /**
     * On success the sensor's values replace both the edits and the baseline. On failure the
     * current edits and dataOrg are kept, and only the menu is refreshed so retrieve is enabled
     * again.
     */
    private void getSettingsAsyncResultReceived(boolean success, List<SensorSetting> data) {
        if(success) {
            setNewData(data);
            String text = getApplicationContext().getString(R.string.msg_settings_retrieved_from_sensor);
            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            CharSequence text = getApplicationContext().getString(R.string.err_msg_failed_to_get_settings_from_sensor);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
            invalidateOptionsMenu();
        }
    }

    /**
     * The dialog is re-derived even when the result is ignored. finish runs after that, so the
     * dialog is already dismissed when the screen closes.
     */
    private void postOnSetSettingsAsyncResultReceived(final boolean success) {
        runOnUiThread(() -> {
            try {
                boolean finishActivity = false;
                if(isAwaitingSet()) {
                    clearAwaitingSet();
                    if(success) {
                        Log.d(TAG, "Settings data - Received set result. SUCCESSFUL.");
                    }
                    else {
                        Log.d(TAG, "Settings data - Received get result. FAILED.");
                    }
                    finishActivity = setSettingsAsyncResultReceived(success);
                }
                else {
                    Log.d(TAG, "Settings data - Ignoring set result. Isn't currently awaiting a set result.");
                }

                handleShowingOfProgressDialog();

                if(finishActivity) {
                    finish();
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Settings data - Caught exception in onSetSettingsAsyncResultReceived. Message: " + e.getMessage(), e);
            }
        });
    }
    /**
     * On success the exact copy that was sent becomes the new baseline, so hasChanges is false
     * unless the user edited after tapping save. On failure dataOrg is unchanged and save stays
     * enabled for a retry. Returns whether the caller should close the screen.
     */
    private boolean setSettingsAsyncResultReceived(boolean success) {
        boolean finishActivity = false;
        if(success) {
            finishActivity = mAutoFinishOnSuccessfulSave; // Set finish on activity
            dataOrg = dataSaveCache; // Update content of original cache
            dataSaveCache = null; // Clear save cache

            CharSequence text = getApplicationContext().getString(R.string.msg_settings_saved_to_sensor);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
        }
        else {
            // Failed
            CharSequence text = getApplicationContext().getString(R.string.err_msg_failed_to_save_settings_to_sensor);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
        }
        invalidateOptionsMenu();

        return finishActivity;
    }

    /**
     * The callback is removed before unbinding so the service no longer calls into this screen.
     * unbindService is paired with the bindService in onStart.
     */
    private void unbindFromService()
    {
        if(commService != null) {
            commService.removeCallback(commServiceCallback);
            commService = null;
        }

        unbindService(serviceConnection);
    }

    /**
     * A new settings list replaces the container content on every creation. Saved members are
     * restored before the layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        selectedItems = new ArrayList<>();
      
        settingsListFragment = new SettingsListFragment();
        sensorAboutFragment = new SensorAboutFragment();
        radioModuleFragment = new RadioModuleFragment();

        displaySettings();

        if (savedInstanceState != null) {

            // Restore value of members from saved state
            autoGetOnStartupHandled = savedInstanceState.getBoolean(AUTO_GET_ON_STARTUP_HANDLED, true);
            pendingGetRequest = savedInstanceState.getBoolean(PENDING_GET_REQUEST, false);
            awaitingGetTimestampElapsedRealtime = savedInstanceState.getLong(AWAITING_GET_TIMESTAMP, 0);
            awaitingSetTimestampElapsedRealtime = savedInstanceState.getLong(AWAITING_SET_TIMESTAMP, 0);

            // dataEdit is still empty from its initializer, so appending gives exactly the saved
            // list.
            ArrayList<SensorSetting> dataEditAL = savedInstanceState.getParcelableArrayList(DATA_EDIT);
            if(dataEditAL != null) {
                dataEdit.addAll(dataEditAL);
            }
            // Absent keys come back as null, which matches onSaveInstanceState skipping null
            // lists, so a null baseline or save cache survives recreation as null.
            dataOrg = savedInstanceState.getParcelableArrayList(DATA_ORG);
            dataSaveCache = savedInstanceState.getParcelableArrayList(DATA_SAVE);

            cachedBasicInfo = savedInstanceState.getParcelable(CACHED_BASIC_INFO);
        } else {

            // Initialize members with default values for a new instance
            autoGetOnStartupHandled = false;
            pendingGetRequest = false;
            awaitingGetTimestampElapsedRealtime = 0;
            awaitingSetTimestampElapsedRealtime = 0;

            dataOrg = null;
            cachedBasicInfo = null;
        }

        setContentView(R.layout.sensor_settings_activity);

        // Setup headers
        switchSoftwareVersionHeaderTextView = findViewById(R.id.switchSoftwareVersionHeader);

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current state of members to Bundle
        outState.putBoolean(AUTO_GET_ON_STARTUP_HANDLED, autoGetOnStartupHandled);
        outState.putBoolean(PENDING_GET_REQUEST, pendingGetRequest);
        outState.putLong(AWAITING_GET_TIMESTAMP, awaitingGetTimestampElapsedRealtime);
        outState.putLong(AWAITING_SET_TIMESTAMP, awaitingSetTimestampElapsedRealtime);

        ArrayList<SensorSetting> dataEditAL = new ArrayList<>(dataEdit);
        outState.putParcelableArrayList(DATA_EDIT, dataEditAL);
        if(dataOrg != null) {
            ArrayList<SensorSetting> dataOrgAL = new ArrayList<>(dataOrg);
            outState.putParcelableArrayList(DATA_ORG, dataOrgAL);
        }
        if(dataSaveCache != null) {
            ArrayList<SensorSetting> dataSaveAL = new ArrayList<>(dataSaveCache);
            outState.putParcelableArrayList(DATA_SAVE, dataSaveAL);
        }
        if(cachedBasicInfo != null) {
            outState.putParcelable(CACHED_BASIC_INFO, cachedBasicInfo);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent bindIntent = new Intent(this, CookerGuardBleService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection result arrives
        // later in onServiceConnected.
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {
        // The dialog is dismissed so its window does not outlive the visible screen. onResume or
        // onServiceConnected shows it again from the saved flags.
        unbindFromService();
        dismissProgressDialog();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateFromData();

        // Hookup interested onValueChange listeners
        hookupOnValueChangeListenerInt(settingsListFragment.stoveUseTimePrefView);
        hookupOnValueChangeListenerInt(settingsListFragment.stoveMoreTimePrefView);
        hookupOnValueChangeListenerInt(settingsListFragment.extendTimePrefView);
        hookupOnValueChangeListenerInt(settingsListFragment.timeoutAlarmPrefView);
        hookupOnValueChangeListenerInt(settingsListFragment.tempForOverheatWarningPrefView);
        hookupOnValueChangeListenerInt(settingsListFragment.tempForOverheatAlarmPrefView);

        hookupOnValueChangeListenerInt(settingsListFragment.currentOnTimePrefView);
        hookupOnValueChangeListenerInt(settingsListFragment.currentOffTimePrefView);

        hookupOnValueChangeListenerInt(settingsListFragment.pingIntervalIdlePrefView);
        hookupOnValueChangeListenerInt(settingsListFragment.pingIntervalActivePrefView);

        hookupOnValueChangeListenerInt(settingsListFragment.sensorHeightOverStovePrefView);

        hookupOnValueChangeListenerInt(settingsListFragment.forcedStoveOnTimePrefView);
      
        // The first resume usually runs before the service is bound, so this get becomes pending
        // and onServiceConnected issues it.
        if(!autoGetOnStartupHandled) {
            autoGetOnStartupHandled = true;
            requestSettingsFromSensorAsync();
        }

        // Make sure that dialog reflects the current request state
        handleShowingOfProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sensor_settings_activity_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs again after every invalidateOptionsMenu, so the button states always follow the request
     * flags and hasChanges.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem retrieveButton = menu.findItem(R.id.action_sensor_settings_retrieve);
        MenuItem saveButton = menu.findItem(R.id.action_sensor_settings_save);

        if(retrieveButton != null) {
            retrieveButton.setEnabled(enableRetrieveButton());
        }
        if(saveButton != null) {
            saveButton.setEnabled(enableSaveButton());
        }
        else
            Log.w(TAG, "onPrepareOptionsMenu - Save button menu item not found!");

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button goes through the same discard check as back and then performs a
                // plain back navigation.
                if(handleDiscardChangesCheck(AllowDiscardCheckSource.ON_BACK_PRESSED)) {
                    super.onBackPressed(); // Navigate back
                }
                return true;

            case R.id.action_sensor_settings_retrieve:
                // Returns false only when the service is bound and refuses the request; an unbound
                // service queues the get and counts as success.
                if(!requestSettingsFromSensorAsync()) {
                    CharSequence text = getString(R.string.err_msg_failed_to_request_settings_from_sensor);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                }
                return true;

            case R.id.action_sensor_settings_save:
                // False covers no changes, no service, a refused request or an exception while
                // building the delta.
                if(!requestSaveSettingsToSensorAsync()) {
                    CharSequence text = getString(R.string.err_msg_failed_to_request_save_settings_to_sensor);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(handleDiscardChangesCheck(AllowDiscardCheckSource.ON_BACK_PRESSED)) {
            super.onBackPressed();
        }
    }

    /**
     * Calls the superclass directly, so OK in the discard dialog does not run the check a second
     * time.
     */
    private void onBackPressedDiscardChangesAllowed() {
        super.onBackPressed();
    }

    @Override
    public boolean onNavigateUp() {
        if(handleDiscardChangesCheck(AllowDiscardCheckSource.ON_NAVIGATE_UP)) {
            return super.onNavigateUp();
        }

        return false;
    }
    private boolean onNavigateUpDiscardChangesAllowed() {
        return super.onNavigateUp();
    }

    /**
     * Returns true when navigation may go ahead at once. With a fragment on the back stack, back
     * only pops to the settings list, so edits are not at risk. With unsaved edits it returns
     * false and shows a dialog whose OK resumes the chosen navigation. When dataOrg is null,
     * hasChanges is false and navigation proceeds.
     */
    private boolean handleDiscardChangesCheck(final int source) {
        // There are unsaved changes. Make sure user is aware that they will be
        // discarded if quitting without set.
        final int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
        boolean backPressedAllowed = true;
        if ( backStackEntryCount > 0 ) {
            return backPressedAllowed; //i.e true
        }
        
        if(hasChanges(dataEdit, dataOrg)) {
            backPressedAllowed = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_settings_discard_changes);
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                        switch(source) {
                            case AllowDiscardCheckSource.ON_BACK_PRESSED:
                                onBackPressedDiscardChangesAllowed();
                                break;

                            case AllowDiscardCheckSource.ON_NAVIGATE_UP:
                                onNavigateUpDiscardChangesAllowed();
                                break;

                            default:
                                Log.e(TAG, "handleDiscardChangesCheck - unhandled source type (" + source + "). Cannot resume action!");
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> {
                        // User cancelled the dialog
                        // Do nothing
                        return;
                    });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();

            dialog.show();
        }

        return backPressedAllowed;
    }

    /**
     * Not bound: marks the get pending and returns true. Bound: clears the pending flag and asks
     * the service with the current user level and the connection's software version; only an
     * accepted request stamps the awaiting time. The menu and dialog are updated only when the
     * result is true.
     */
    private boolean requestSettingsFromSensorAsync() {
        boolean requestOk = false;
        if(commService != null) {
            pendingGetRequest = false;
            if(!commService.getSettingsAsync(UserLevel.GetCurrent(), commService.getConnectionSoftwareVersion())) {
                Log.w(TAG, "Settings data - Failed to request get.");
            }
            else {
                requestOk = true;
                setAwaitingGet();
                Log.d(TAG, "Settings data - Get requested.");
            }
        }
        else {
            // Request is issued once the service is bound
            pendingGetRequest = true;
            requestOk = true;
        }
        if(requestOk) {
            invalidateOptionsMenu();
            handleShowingOfProgressDialog();
        }
        return requestOk;
    }

    /**
     * Builds the delta from a copy of dataEdit against dataOrg, so only settings whose value
     * differs are sent. Example: an edited stove use time of 300 against a baseline of 240, with
     * all else equal, sends one setting. dataSaveCache is set before the call so the result
     * handler has it, and is reset if the service refuses.
     */
    private boolean requestSaveSettingsToSensorAsync() {
        boolean requestOk = false;
        try {
            if(commService != null) {
                // Make a copy and provide to service
                List<SensorSetting> dataEditCPY = SensorSetting.CopyList(dataEdit);
                List<SensorSetting> dataDelta = changedData(dataEditCPY, dataOrg);
                if (dataDelta.size() > 0) {
                    // Set the dataSaveCache that is used in SetSettings result processing.
                    dataSaveCache = dataEditCPY;
                    Log.i(TAG, "Attempting to save settings - data: " + SensorSetting.collectionToString(dataDelta));
                    if (commService.setSettingsAsync(dataDelta)) {
                        requestOk = true;
                        setAwaitingSet();
                        Log.d(TAG, "Settings data - Set requested.");
                        invalidateOptionsMenu();
                        handleShowingOfProgressDialog();
                    } else {
                        dataSaveCache = null; // Set failed
                        Log.w(TAG, "Settings data - Failed to request set.");
                    }
                }
                else {
                    Log.w(TAG, "Settings data - Failed to request set. There are no changes to set!");
                }
            }
            else {
                Log.d(TAG, "Settings data - Couldn't request set. Service binding not available.");
            }
        }
        catch(Exception e) {
            Log.d(TAG, "Settings data - Caught exception trying to request set.");
        }
        return requestOk;
    }

    /**
     * Posted to the UI thread because it is also called from service callbacks.
     */
    private void postConnectionLost() {
        runOnUiThread(() -> {
            String text = getApplicationContext().getString(R.string.msg_connection_lost);
            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.show();
            finish();
        });
    }

    // ***************************************************************
    // *                     Value changed                           *
    // *                  Listener methods                           *
    // ***************************************************************

    private void hookupOnValueChangeListenerInt(IEditablePreferenceView<Integer> prefView) {
        if(prefView != null) {
            prefView.setOnValueChangeListener(valueChangeListenerInt);
        }
    }

    /**
     * Maps the view id to a setting id and writes the converted value into that setting in
     * dataEdit. When dataEdit has no such setting nothing changes; unknown view ids are only
     * logged.
     */
    private IOnValueChangeListener<Integer> valueChangeListenerInt = (view, newValue) -> {

        List<SensorSetting> data = dataEdit;

        IEditablePreferenceView<Integer> numberPickerPreferenceView;
        // The cast holds because this listener is only attached through
        // hookupOnValueChangeListenerInt.
        numberPickerPreferenceView = (IEditablePreferenceView<Integer>) view;

        switch (view.getId())
        {
            case R.id.stoveUseTimeSbpv:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_STOVE_USE_TIME);
                break;
            case R.id.stoveMoreTimeSbpv:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_STOVE_HOLD_TIME);
                break;
            case R.id.extendTime:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_EXTEND_TIME);
                break;
            case R.id.timeoutAlarm:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_TIMEOUT_ALARM);
                break;
            case R.id.tempForOverheatWarning:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_TEMP_FOR_OVERHEAT_WARNING);
                break;
            case R.id.tempForOverheatAlarm:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_TEMP_FOR_OVERHEAT_ALARM);
                break;
            case R.id.currentOnTime:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_CURRENT_ON_TIME);
                break;
            case R.id.currentOffTime:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_CURRENT_OFF_TIME);
                break;
            case R.id.pingIntervalIdle:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_PING_INTERVAL_IDLE);
                break;
            case R.id.pingIntervalActive:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_PING_INTERVAL_ACTIVE);
                break;
            case R.id.sensorHeightOverStove:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_SENSOR_HEIGHT_OVER_STOVE);
                break;
            case R.id.alarmConfigurationNppv:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_ALARM_CONFIGURATION);
                break;
            case R.id.forcedStoveOnTime:
                updateDataFromValueViewInt(data, numberPickerPreferenceView, TransmitCommand.GET_FORCED_STOVE_ON_TIME);
                break;

            default:
                Log.d(TAG, "onValueChange<Integer> - Unhandled view, id: " + view.getId());
        }

        // Always update options menu when anything is changed.
        invalidateOptionsMenu();
    };

    /**
     * Null views are skipped, as in the integer version.
     */
    private void hookupOnValueChangeListenerBool(IEditablePreferenceView<Boolean> prefView) {
        if(prefView != null) {
            prefView.setOnValueChangeListener(valueChangeListenerBool);
        }
    }

    /**
     * Only the security alarm view is mapped; any other view id is logged and the data is left
     * untouched.
     */
    private IOnValueChangeListener<Boolean> valueChangeListenerBool = (view, newValue) -> {

        List<SensorSetting> data = dataEdit;

        IEditablePreferenceView<Boolean> booleanPreferenceView;

        switch(view.getId())
        {
            case R.id.securityAlarmCbpv:
                booleanPreferenceView = (IEditablePreferenceView<Boolean>) view;
                updateDataFromValueViewBool(data, booleanPreferenceView, TransmitCommand.GET_SECURITY_ALARM);
                break;

            default:
                Log.d(TAG, "onValueChange<Boolean> - Unhandled view, id: " + view.getId());
        }

        // Always update options menu when anything is changed.
        invalidateOptionsMenu();
    };

    /**
     * Pushes each dataEdit value into its view and hides views whose setting the sensor did not
     * send, so before the first get every integer view is hidden. The Gazell address comes from
     * basic info instead of dataEdit. Called from onResume and setNewData.
     */
    public void updateFromData() {
        List<SensorSetting> data = dataEdit;

        updateValueViewFromDataInt(data, settingsListFragment.stoveUseTimePrefView, TransmitCommand.GET_STOVE_USE_TIME);
        updateValueViewFromDataInt(data, settingsListFragment.stoveMoreTimePrefView, TransmitCommand.GET_STOVE_HOLD_TIME);
        updateValueViewFromDataInt(data, settingsListFragment.extendTimePrefView, TransmitCommand.GET_EXTEND_TIME);
        updateValueViewFromDataInt(data, settingsListFragment.timeoutAlarmPrefView, TransmitCommand.GET_TIMEOUT_ALARM);
        updateValueViewFromDataInt(data, settingsListFragment.tempForOverheatWarningPrefView, TransmitCommand.GET_TEMP_FOR_OVERHEAT_WARNING);
        updateValueViewFromDataInt(data, settingsListFragment.tempForOverheatAlarmPrefView, TransmitCommand.GET_TEMP_FOR_OVERHEAT_ALARM);
        updateValueViewFromDataInt(data, settingsListFragment.currentOnTimePrefView, TransmitCommand.GET_CURRENT_ON_TIME);
        updateValueViewFromDataInt(data, settingsListFragment.currentOffTimePrefView, TransmitCommand.GET_CURRENT_OFF_TIME);
        updateValueViewFromDataInt(data, settingsListFragment.pingIntervalIdlePrefView, TransmitCommand.GET_PING_INTERVAL_IDLE);
        updateValueViewFromDataInt(data, settingsListFragment.pingIntervalActivePrefView, TransmitCommand.GET_PING_INTERVAL_ACTIVE);
        updateValueViewFromDataInt(data, settingsListFragment.sensorHeightOverStovePrefView, TransmitCommand.GET_SENSOR_HEIGHT_OVER_STOVE);
        updateValueViewFromDataInt(data, settingsListFragment.forcedStoveOnTimePrefView, TransmitCommand.GET_FORCED_STOVE_ON_TIME);

        updateValueViewFromBasicInfoString(getConnectionBasicInfo(), settingsListFragment.sensorGazellAddress, TransmitCommand.GET_GAZELL_ADDRESS);

        // Alarm configuration is only shown when the sensor provides it
        SensorSetting alarmConfigSetting = findSetting(data, TransmitCommand.GET_ALARM_CONFIGURATION);
        // The radio module view is made visible when the setting exists; this method does not
        // change it otherwise.
        if (alarmConfigSetting != null) {
            settingsListFragment.radioModule.setVisibility(View.VISIBLE);
            selectedItems = parseAlarmConfigValues((Integer) alarmConfigSetting.getValue());
        }
    }

    /**
     * Converts the alarm configuration bit mask into the indices of the selected dialog options.
     */
    private List<Integer> parseAlarmConfigValues(Integer value) {
        // The index order must match the alarm_configuration_options array and
        // processSelectedValues. Example: a mask holding only the LOW_BATTERY and OVERHEAT flags
        // yields [0, 1]; a mask of 0 yields an empty list.
        List<Integer> selected = new ArrayList<>();
        if ((value & AlarmConfig.LOW_BATTERY.getValue()) != 0) {
            selected.add(0);
        }
        if ((value & AlarmConfig.OVERHEAT.getValue()) != 0) {
            selected.add(1);
        }
        if ((value & AlarmConfig.SENSOR_RELOCATION.getValue()) != 0) {
            selected.add(2);
        }
        if ((value & AlarmConfig.LOST_COMMUNICATION.getValue()) != 0) {
            selected.add(3);
        }
        if ((value & AlarmConfig.PIR_TIMEOUT.getValue()) != 0) {
            selected.add(4);
        }
        if ((value & AlarmConfig.STOVE_USE_TIME_TIMEOUT.getValue()) != 0) {
            selected.add(5);
        }
        return selected;
    }

    private <T extends IPreferenceView<Integer>> void updateValueViewFromDataInt(List<SensorSetting> data,
                                                     T prefView,
                                                     byte id) {

        // The view is enabled only when setting.setAllowed accepts the current user level, and
        // shown either way, so lower levels see the value read-only.
        SensorSetting setting = findSetting(data, id);
        if (setting != null) {
            prefView.setEnabled(setting.setAllowed(UserLevel.GetCurrent()));
            prefView.setVisibility(View.VISIBLE);
            prefView.setValue(convertSettingValueToDisplayValueInt(id, (Integer) setting.getValue()));
        } else {
            prefView.setVisibility(View.GONE);
        }
    }

    private <T extends IPreferenceView<Boolean>> void updateValueViewFromDataBool(List<SensorSetting> data,
                                                      T prefView,
                                                      byte id) {

        // Same rules as the integer version, without any value conversion.
        SensorSetting setting = findSetting(data, id);
        if (setting != null) {
            prefView.setEnabled(setting.setAllowed(UserLevel.GetCurrent()));
            prefView.setVisibility(View.VISIBLE);
            prefView.setValue(((Boolean)setting.getValue()));
        } else {
            prefView.setVisibility(View.GONE);
        }
    }

    private <T extends IPreferenceView<String>> void updateValueViewFromBasicInfoString(BasicInfo basicInfo,
                                                     T prefView,
                                                     byte id) {

        boolean do_update = true;
        String value = null;

        // Only the Gazell address is supported. Any other id, or missing basic info, hides the
        // view. The value shown is read-only.
        if(basicInfo == null) {
            do_update = false;
        }
        else {
            switch(id) {
                case TransmitCommand.GET_GAZELL_ADDRESS:
                    // BasicInfo.isEmptyGazellAddress decides whether a placeholder string from
                    // resources is shown instead of the raw address.
                    value = convertSettingValueToDisplayValueString(id, basicInfo.getGazellAddress());
                    break;
                default:
                    do_update = false;
            }
        }

        if(do_update) {
            prefView.setEnabled(false);
            prefView.setVisibility(View.VISIBLE);
            prefView.setValue(value);
        } else {
            prefView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes straight into the about fragment's views. Null basic info or an id without a case
     * leaves them untouched; battery voltage is passed on without conversion.
     */
    private void updateValueViewFromBasicInfoString(BasicInfo basicInfo, byte id) {
        if(basicInfo != null) {
            switch(id) {
                case TransmitCommand.GET_SENSOR_MAC_ADDRESS:
                    sensorAboutFragment.sensorMacAddress.setValue(
                            convertSettingValueToDisplayValueString(id, basicInfo.getSensorMACAddress()));
                    break;
                case TransmitCommand.GET_SWITCH_MAC_ADDRESS:
                    sensorAboutFragment.switchMacAddress.setValue(
                            convertSettingValueToDisplayValueString(id, basicInfo.getSwitchMACAddress()));
                    break;
                case TransmitCommand.GET_BATERY_VOTLAGE:
                    sensorAboutFragment.batteryVoltage.setValue(basicInfo.getBatteryVoltage());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Changes the SensorSetting object held in dataEdit in place, which hasChanges then sees.
     * Example: a stove use time shown as 5 is stored as 300.
     */
    private void updateDataFromValueViewInt(List<SensorSetting> data, IEditablePreferenceView<Integer> preferenceView, byte id) {
        SensorSetting setting = findSetting(data, id);
        if (setting != null) {
            setting.setValue(convertDisplayValueToSettingValueInt(id, preferenceView.getValue()));
        }
    }

    /**
     * Stores the boolean from the view unchanged; a missing setting means no change.
     */
    private void updateDataFromValueViewBool(List<SensorSetting> data, IEditablePreferenceView<Boolean> preferenceView, byte id) {
        SensorSetting setting = findSetting(data, id);
        if (setting != null) {
            setting.setValue( preferenceView.getValue());
        }
    }

    private int convertSettingValueToDisplayValueInt(byte id, int value) {
        // The stove use, stove hold, extend and forced stove-on times are divided by 60 for
        // display. For example, a stored 300 shows as 5, and a stored 125 shows as 2 because
        // integer division truncates.
        int displayValue = value / getSettingConversionFactor(id);

        // Only the sensor height gets the casing offset, and its conversion factor is 1.
        switch (id) {
            case TransmitCommand.GET_SENSOR_HEIGHT_OVER_STOVE:
                displayValue += SENSOR_CASING_DISTANCE;
                break;
        }

        return displayValue;
    }
    private int convertDisplayValueToSettingValueInt(byte id, int value) {
        int usedValue;

        // The offset is applied before multiplying; for the sensor height the factor is 1, so a
        // display value of 30 is stored as 30 while the offset is 0.
        switch (id) {
            case TransmitCommand.GET_SENSOR_HEIGHT_OVER_STOVE:
                usedValue = value + SENSOR_CASING_DISTANCE;
                break;
            default:
                usedValue = value;
        }

        // This is the reverse of the display conversion. A display value of 5 for the stove use
        // time is stored as 300, so stored values for these ids are always multiples of 60.
        return usedValue * getSettingConversionFactor(id);
    }
    /**
     * Empty Gazell and switch MAC addresses are replaced by readable resource text. Other ids,
     * including the sensor MAC, pass through as given.
     */
    private String convertSettingValueToDisplayValueString(byte id, String value) {
        String displayValue;

        switch(id) {
            case TransmitCommand.GET_GAZELL_ADDRESS:
                if(BasicInfo.isEmptyGazellAddress(value)) {
                    displayValue = getResources().getString(R.string.sensor_setting_sensor_gazell_address_empty_display_value);
                }
                else {
                    displayValue = value;
                }
                break;
            case TransmitCommand.GET_SWITCH_MAC_ADDRESS:
                if (BasicInfo.isEmptyMACAddress(value)) {
                    displayValue = getResources().getString(R.string.sensor_setting_switch_mac_address_empty_display_value);
                } else {
                    displayValue = value;
                }
                break;
            default:
                displayValue = value;
        }

        return displayValue;
    }

    /**
     * The same factor is used to divide for display and to multiply for storage, so both
     * conversions stay paired per id. The four time ids use 60; every other id uses 1.
     */
    private int getSettingConversionFactor(byte id) {
        int conversionFactor = 1;
        switch(id)
        {
            case TransmitCommand.GET_STOVE_USE_TIME:
            case TransmitCommand.GET_STOVE_HOLD_TIME:
            case TransmitCommand.GET_EXTEND_TIME:
            case TransmitCommand.GET_FORCED_STOVE_ON_TIME:
                conversionFactor = 60;
                break;

            default:
                conversionFactor = 1;
        }

        return conversionFactor;
    }

    /**
     * Linear scan that returns the first setting whose id matches, or null. With duplicate ids
     * only the first is ever read or written.
     */
    private SensorSetting findSetting(Collection<SensorSetting> data, byte id) {

        SensorSetting foundSetting = null;
        for (Iterator<SensorSetting> iterator = data.iterator(); iterator.hasNext(); ) {
            SensorSetting settingToCheck = iterator.next();
            byte settingToCheckId = settingToCheck.getId();
            if (settingToCheckId == id) {
                foundSetting = settingToCheck;
                break;
            }
        }

        return foundSetting;
    }

    /**
     * The header gets an empty string when basic info exists and null otherwise. A layout without
     * the header view is tolerated.
     */
    private void updateBasicInfoHeaders() {

        BasicInfo basicInfo = getConnectionBasicInfo();
        String switchSoftwareVersion = null;
        if(basicInfo != null) {
            switchSoftwareVersion = "";
        }
        if (switchSoftwareVersionHeaderTextView != null)
            switchSoftwareVersionHeaderTextView.setText(switchSoftwareVersion);
    }

    /**
     * Asks the service only while nothing is cached and the service is bound; once cached the
     * value is never refreshed. Returns null before the first successful fetch.
     */
    private BasicInfo getConnectionBasicInfo() {
        if(cachedBasicInfo == null && commService != null) {
            cachedBasicInfo = commService.getConnectionBasicInfo();
        }

        return cachedBasicInfo;
    }

    /**
     * Disabled while a get is pending or awaited, or a set is awaited, so only one request is in
     * flight at a time.
     */
    private boolean enableRetrieveButton() {
        return !isAwaitingGet() && !pendingGetRequest && !isAwaitingSet();
    }

    /**
     * Also false during any request. An exception from hasChanges is logged and leaves save
     * disabled instead of breaking menu preparation.
     */
    private boolean enableSaveButton() {
        boolean enable = false;
        // No active requests and data has changes (not equal)
        try {
            if(!isAwaitingGet() && !pendingGetRequest && !isAwaitingSet()) {
                enable = hasChanges(dataEdit, dataOrg);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "enableSaveButton: ", ex);
        }

        return enable;
    }

    /**
     * Returns true at the first edited value that is not equals to its original, for example
     * Integer 300 against 240. Either list null or empty gives false. An edited id absent from the
     * originals throws IndexOutOfBoundsException.
     */
    private boolean hasChanges(List<SensorSetting> dataEdit, List<SensorSetting> dataOrig) throws IndexOutOfBoundsException {

        boolean hasChanges = false;
        if (dataEdit != null && dataOrig != null && !dataEdit.isEmpty() && !dataOrig.isEmpty()) {
            for (Iterator<SensorSetting> iterator = dataEdit.iterator(); iterator.hasNext(); ) {
                SensorSetting sensorSettingEditable = iterator.next();
                byte id = sensorSettingEditable.getId();
                SensorSetting sensorSettingOriginal = findSetting(dataOrig, id);
                if(sensorSettingOriginal != null) {
                    if(!sensorSettingEditable.getValue().equals(sensorSettingOriginal.getValue())) {
                        hasChanges = true;
                        break;
                    }
                }
                else {
                    throw new IndexOutOfBoundsException("Edited setting with id: (" + id + ") not found in orgData specified!");
                }
            }
        }

        return hasChanges;
    }


    /**
     * Pushed on the back stack, so back returns to the settings list.
     */
    public void displayAbout() {
        display(sensorAboutFragment);
    }

    public void displayRadioModuleValues() {
        display(radioModuleFragment);
    }

    /**
     * Fills the security alarm view from dataEdit, hiding it when the sensor sent no such setting,
     * then hooks its listener.
     */
    public void setupRadioValues() {
        updateValueViewFromDataBool(dataEdit,  radioModuleFragment.securityAlarmPrefView,   TransmitCommand.GET_SECURITY_ALARM);
        hookupOnValueChangeListenerBool(radioModuleFragment.securityAlarmPrefView);
    }

    /**
     * Replaces without a back stack entry, so the settings list is the root that back cannot pop.
     */
    public void displaySettings() {
        runOnUiThread(() -> getFragmentManager().beginTransaction()
                .replace(R.id.contentContainer, settingsListFragment)
                .commit());
    }
    /**
     * The back stack entry makes back pop to the settings list, and makes
     * handleDiscardChangesCheck see a count above 0.
     */
    private void display(Fragment fragment) {
        runOnUiThread(() -> getFragmentManager().beginTransaction()
                        .replace(R.id.contentContainer, fragment)
                        .addToBackStack("main_stack")
                        .commit()
        );
    }

    /**
     * Runs on the UI thread and fills the about view from the cached basic info; without it the
     * software version shows as an empty string.
     */
    public void setupAboutValues() {

        runOnUiThread(() -> {
            BasicInfo basicInfo = getConnectionBasicInfo();
            // Get relevant values into the about view
            updateValueViewFromBasicInfoString(basicInfo, TransmitCommand.GET_SENSOR_MAC_ADDRESS);
            updateValueViewFromBasicInfoString(basicInfo, TransmitCommand.GET_SWITCH_MAC_ADDRESS);
            updateValueViewFromBasicInfoString(basicInfo, TransmitCommand.GET_BATERY_VOTLAGE);

            String sensorSoftwareVersion = basicInfo != null ? basicInfo.getSensorSoftware().toString() : "";
            sensorAboutFragment.sensorSoftwareVersionPrefView.setValue(sensorSoftwareVersion);
        });
    }

    /**
     * Method that returns a list of only the values in newData that have changed compared to oldData. If something has changed in the
     * UI, it should be present in newData. If any value has changed compared to the oldData, it is also added to the list of values
     * that should be changed and returned.
     * @param newData
     * @param oldData
     */
    private List<SensorSetting> changedData(final List<SensorSetting> newData, final List<SensorSetting> oldData)
            throws IndexOutOfBoundsException
    {
        // Returns the setting objects from newData themselves, in newData's order. Null or empty
        // input gives an empty list, which the save request treats as nothing to save. An id
        // missing from oldData throws IndexOutOfBoundsException. Example: newData with ids A=300
        // and B=1 against oldData A=240 and B=1 gives [A].
        List<SensorSetting> changedData = new ArrayList<>();
        if (newData != null && oldData != null && !newData.isEmpty() && !oldData.isEmpty()) {
            for (Iterator<SensorSetting> iterator = newData.iterator(); iterator.hasNext(); ) {
                SensorSetting sensorSettingEditable = iterator.next();
                byte id = sensorSettingEditable.getId();
                SensorSetting sensorSettingOriginal = findSetting(oldData, id);
                if(sensorSettingOriginal != null) {
                    if(!sensorSettingEditable.getValue().equals(sensorSettingOriginal.getValue())) {
                        changedData.add(sensorSettingEditable);
                    }
                }
                else {
                    throw new IndexOutOfBoundsException("Edited setting with id: (" + id + ") not found in orgData specified!");
                }
            }
        }

        return changedData;
    }

    public void startAlarmConfigurationDialog() {
        // The dialog edits a copy, so only OK keeps its choices.
        final List<Integer> checkedItems = new ArrayList<>(selectedItems);
        // The builder gets null for the checked array; rows are checked on the list view after
        // show instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alarm_configuration)
                .setMultiChoiceItems(R.array.alarm_configuration_options, null,
                        (dialog, which, isChecked) -> {
                            // Removing by Integer.valueOf takes out the element equal to the row
                            // index, not the element at that position in the list.
                            if (isChecked) {
                                // If the user checked the item, add it to the selected items
                                checkedItems.add(which);
                            } else if (checkedItems.contains(which)) {
                                // Else, if the item is already in the array, remove it
                                checkedItems.remove(Integer.valueOf(which));
                            }
                        });
        // Only OK writes the mask into the alarm configuration setting in dataEdit. Invalidating
        // the menu lets hasChanges enable save.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Enable set button
            selectedItems = checkedItems;
            // When the sensor sent no alarm configuration setting, the selection is kept but the
            // data and menu stay unchanged.
            SensorSetting sensorSetting = findSetting(dataEdit, TransmitCommand.GET_ALARM_CONFIGURATION);
            if (sensorSetting != null) {
                sensorSetting.setValue(processSelectedValues(selectedItems));
                invalidateOptionsMenu();
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            // don't do anything just close the window
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // Checking rows programmatically does not call the multi-choice listener; checkedItems
        // already starts as a copy of these indices, so unchecking a pre-checked row removes it.
        for ( Integer value : selectedItems ) {
            dialog.getListView().setItemChecked(value, true);
        }

    }

    /**
     * Combines the flag of each selected index into one mask; the index order mirrors
     * parseAlarmConfigValues, so a parsed mask and its processed indices describe the same flags.
     * Example: [0, 1] gives the LOW_BATTERY and OVERHEAT flags combined. An empty list gives 0,
     * and an unknown index is logged and skipped.
     */
    private int processSelectedValues(List<Integer> selected) {
        int result = 0;
        for (int i : selected)
            switch(i)
            {
                case 0:
                    result ^= AlarmConfig.LOW_BATTERY.getValue();
                    break;
                case 1:
                    result ^= AlarmConfig.OVERHEAT.getValue();
                    break;
                case 2:
                    result ^= AlarmConfig.SENSOR_RELOCATION.getValue();
                    break;
                case 3:
                    result ^= AlarmConfig.LOST_COMMUNICATION.getValue();
                    break;
                case 4:
                    result ^= AlarmConfig.PIR_TIMEOUT.getValue();
                    break;
                case 5:
                    result ^= AlarmConfig.STOVE_USE_TIME_TIMEOUT.getValue();
                    break;

                default:
                    Log.e(TAG, "processSelectedValues: unkown value is" );
                    break;
            }
        return result;
    }

}
