package com.renraro.cookerguard.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.adapter.SensorDataAdapter;
import com.renraro.cookerguard.sensor.AlignmentState;
import com.renraro.cookerguard.sensor.SensorSetting;
import com.renraro.cookerguard.sensor.comm.CommUtil;
import com.renraro.cookerguard.sensor.comm.CookerGuardBleService;
import com.renraro.cookerguard.sensor.comm.CookerGuardBleServiceCallback;
import com.renraro.cookerguard.sensor.comm.Definitions.TransmitCommand;
import com.renraro.cookerguard.sensor.comm.job.StickyJobResult;
import com.renraro.cookerguard.util.InterpolationUtil;
import com.renraro.cookerguard.util.UserLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Shows live sensor measurements, rotated and interpolated from 8x8 to 36x36, and lets the user
 * accept or reject the alignment state stored on the sensor. The BLE service is bound only between
 * onStart and onStop.
 */
public class AlignmentActivity extends Activity
{
	//activity configuration
	/** Use progress dialog during request? */
	private static final boolean useProgressDialog = true;
	/** Should the activity close automatically if the alignment was successfully accepted? */
	private static final boolean autoFinishOnSuccessfulAccept = true;
	/** Should the activity close automatically if the alignment was successfully rejected? */
	private static final boolean autoFinishOnSuccessfulReject = true;
	/** Should the user be prompted to confirm the request to reject alignment? */
	public static final boolean confirmReject = true;
	
	/** Classname to use for logging. */
	private static final String TAG = AlignmentActivity.class.getSimpleName();
	
	//alignment data/state
	private static final String AWAITING_GET_TIMESTAMP = "awaiting_get_timestamp";
	private static final String AWAITING_SET_TIMESTAMP = "awaiting_set_timestamp";
	private static final String STATE = "state";
	private static final String STATE_BEING_SET = "state_being_saved";
	private static final String HAS_CHECKED_RETRIEVED_SETTINGS = "has_checked_retrieved_settings";
	private static final String ENABLE_ALIGNMENT = "enable_alignment";
	/** Does initial request to get alignment state to be saved from/to sensor need to be done? */
	private boolean pendingGetRequest = false;
	/** The timestamp with SystemClock.elapsedRealtime() when a request was last made
	 * to <b>get</b> current alignment state. Will be 0 if no get request is in
	 * progress. */
	private long awaitingGetTimestampElapsedRealtime = 0;
	/** The timestamp with SystemClock.elapsedRealtime() when a request was last made
	 * to <b>set</b> current alignment state. Will be 0 if no set request is in
	 * progress. */
	private long awaitingSetTimestampElapsedRealtime = 0;
	/** 
	 * The current alignment state stored at the sensor. If null, the value
	 * needs to be retrieved from the connected sensor. 
	 */
	AlignmentState currentState = null;
	/**
	 * The state that is currently pending confirmation of being set to the
	 * sensor. Will be null when no such request pending. 
	 */
	AlignmentState stateBeingSet = null;
	
	/** Progress dialog shown to the user while a set request is pending. */
	private ProgressDialog progressDialog;
	
	/**
	 * The latest check on whether alignment is enabled in the sensor settings.
	 * Defaults to disabled.
	 */
	private boolean enableAlignment;
	private boolean hasCheckedRetrievedSettings = false;
	
	
	//overview/header data
	private TextView currentStateHeaderTextView;
	
	
	//interpolation values
	/** The number of points added between each pair of neighbouring known data points */
	private static final int INTERPOLATION_POINTS = 4;
	private static final int ORG_DATA_DIMENSIONS = 8; //8x8 matrix from sensor
	/**
	 * 8 + (8 - 1) * 4 = 36 per side, so 1296 values in all. Any list shown in the grid must have
	 * this size.
	 */
	private static final int INTERPOLATED_DATA_DIMENSIONS = ORG_DATA_DIMENSIONS + ((ORG_DATA_DIMENSIONS - 1) * INTERPOLATION_POINTS); //36x36 matrix after interpolation
	
	//sensor data display
	public static final String SENSOR_DATA = "sensor_data";
	public static final String SENSOR_DATA_UPDATE_TIMESTAMP = "sensor_data_update_timestamp";
	private List<Integer> sensorData;
	private SensorDataAdapter sensorDataAdapter;
	private long sensorDataUpdateTimestamp = 0;
	
	// handler values for helping keep track of stale data
	private static final int SENSOR_DATA_MAX_AGE_MS = 5000; //5 sec.
	/**
	 * Message code for the stale-data check. arg1 equal to HANDLER_MSG_ARG1_SKIP_RESTART_TRANSMIT
	 * suppresses the transmit restart.
	 */
	private static final int HANDLER_MSG_WHAT_HANDLE_STALE_CHECK = 1;
	private static final int HANDLER_MSG_ARG1_SKIP_RESTART_TRANSMIT = 1;
	/**
	 * Callback responsible for restarting sensor transmit start request when 
	 * the sensor data becomes stale.
	 * @see #dataStaleHandler
	 */
	private Handler.Callback dataStaleHandlerCallback = new Handler.Callback () 
	{ @Override public boolean handleMessage (Message msg) 
		{
			boolean doReceiveTooLongCheckAgain = false;
			
			// Other message codes return false and fall through to the handler's default handling.
			if (msg.what == HANDLER_MSG_WHAT_HANDLE_STALE_CHECK)
			{
				boolean skipRestartTransmit = msg.arg1 == HANDLER_MSG_ARG1_SKIP_RESTART_TRANSMIT;
				long timeToDataStale = getTimeToDataStale ();
				if (timeToDataStale > 0)
				{
					//no data has been updated since this was scheduled, reschedule if another hasn't been scheduled already
					if (! dataStaleHandler.hasMessages (msg.what))
					{
						Log.d (TAG, "Data stale handler - data was NOT stale." +
								" No other check scheduled, so rescheduling this check to when data does go stale." +
								" Time to data goes stale: " + timeToDataStale);
						// The looper recycles msg once this callback returns, so a copy is queued
						// instead. The copy keeps what and arg1, so a skip-restart check stays a
						// skip-restart check.
						Message scheduledMsg = Message.obtain (msg);
						dataStaleHandler.sendMessageDelayed (scheduledMsg, timeToDataStale);
					}
					else Log.d (TAG, "Data stale handler - data was NOT stale." +
							" Another check is already scheduled, so no rescheduling of this check will be done." +
							" Time to data goes stale: " + timeToDataStale);
						
				} else if (timeToDataStale == 0)
				{
					//data has gone stale
					if (skipRestartTransmit)
						Log.d (TAG, "Sensor data" +
								" - Data has gone stale, clearing. NO re-request of start of transmission of temp. data.");
					else Log.d (TAG, "Sensor data" +
							" - Data has gone stale, clearing and re-requesting start of transmission of temp. data.");
					// clearData resets the timestamp to 0, so no further checks are scheduled
					// until updateData receives new data.
					clearData ();
					if (! skipRestartTransmit)
						requestSetSensorToTransmitTempMeasAsync ();
				}
				else Log.d (TAG, "Data stale handler - data CANNOT go stale. getTimeToDataStale returned negative value: " + 
						timeToDataStale);
				
				doReceiveTooLongCheckAgain = true;
			}
			return doReceiveTooLongCheckAgain;
		}
	};
	/** Handler responsible for restarting sensor transmit start request when 
	 * the sensor data becomes stale.
	 */
	private Handler dataStaleHandler;
	
	//service binding/communication
	private CookerGuardBleService commService;
	private CookerGuardBleServiceCallback commServiceCallback = new CookerGuardBleServiceCallback ()
	{
		@Override
		public void onConnectionStateChange (int newState) {
			// Any state other than connected closes the activity.
			if (newState != BluetoothProfile.STATE_CONNECTED)
				postConnectionLost ();
		}
		
		@Override
		public void onGetSettingsAsyncResultReceived (boolean success, List<SensorSetting> result)
		{
			//only care about one setting and that's whether we can use sensor alignment or not
			if (success)
			{
				// Set only on success, so a failed settings fetch is requested again on the next
				// bind.
				hasCheckedRetrievedSettings = true;
				for (SensorSetting setting : result)
				{
					//alignment requirement setting: enable alignment
					if (setting.getId () == TransmitCommand.GET_ALIGNMENT_REQUIREMENT)
					{
						// The setting value must be a Boolean; any other type throws
						// ClassCastException here.
						enableAlignment = (Boolean) setting.getValue ();
						// The back button is offered only when alignment is disabled. Otherwise
						// the user leaves by accepting or rejecting.
						displayBackButton (! enableAlignment);
						if (! enableAlignment)
							displayDisabledAlignmetnMessage ();
					}
				}
			}
			// A state request left pending for the settings is sent now that they are in.
			runOnUiThread (() -> {
				if (pendingGetRequest)
					requestGetAlignmentStateFromSensorAsync ();
			});
		}
		
		@Override
		public void onSensorTempMeasurementReceived (List<Integer> data)
		{
			try
			{
				final List<Integer> rotated = rotateData (data);
				Log.d (TAG, "Sensor data - new data received: " + CommUtil.toDecString (rotated));
				final List<Integer> interpolated = interpolate (rotated);
				// Rotation and interpolation run on the callback's thread. Only the swap of
				// displayed data is posted to the UI thread.
				runOnUiThread (
						() -> updateData (interpolated)
						);
			} catch (IllegalArgumentException e)
			{
				Log.e (TAG, "onSensorTempMeasurementReceived - Caught exception: " + e.getMessage (), e);
			}
		}
		
		@Override
		public void onSetSensorToTransmitTempMeasAsyncResultReceived (boolean success)
		{
			if (success)
				Log.d (TAG, "Sensor data - Transmit start request successful.");
			else Log.d (TAG, "Sensor data - Transmit start request failed.");
		}
		
		@Override
		public void onConcludeTransmitTempMeasAsyncResultReceived (boolean success)
		{
			if (success)
				Log.d (TAG, "Sensor data - Transmit stop request successful.");
			else Log.d (TAG, "Sensor data - Transmit stop request failed.");
		}
		
		@Override
		public void onGetAlignmentStateAsyncResultReceived (boolean success, AlignmentState state)
		{
			postOnGetAlignmentStateAsyncResultReceived (success, state);
		}
		
		@Override
		public void onSetAlignmentStateAsyncResultReceived (boolean success)
		{
			postOnSetAlignmentStateAsyncResultReceived (success);
		}
	};
	private final ServiceConnection serviceConnection = new ServiceConnection ()
	{
		@Override
		public void onServiceConnected (ComponentName className, IBinder service)
		{
			CookerGuardBleService.LocalBinder binder = (CookerGuardBleService.LocalBinder) service;
			commService = binder.getService ();
			
			commService.addCallback (commServiceCallback);
			
			// Without a connection that has basic info, the activity closes.
			if (! commService.isConnectedWithBasicInfo ())
				postConnectionLost ();
			else
			{
				// onStart asked for the alignment state before the service was bound. Settings are
				// fetched first when they have not yet been received.
				if (pendingGetRequest)
				{
					if (! hasCheckedRetrievedSettings)
						commService.getSettingsAsync (UserLevel.GetCurrent (), 
								commService.getConnectionSoftwareVersion ());
					else if (! requestGetAlignmentStateFromSensorAsync ())
					{
						final Context context = getApplicationContext ();
						Toast.makeText (context, 
								context.getString (R.string.err_msg_failed_to_request_alignment_state_from_sensor), 
								Toast.LENGTH_SHORT).show ();
					}
				} 
				else
				{
					//check for received values that might have occurred while service was unbound
					long awaitingTimestamp = getAwaitingGetTimestamp ();
					
					if (! hasCheckedRetrievedSettings)
					{
						if (awaitingTimestamp > 0)
						{
							StickyJobResult<List<SensorSetting>> result = commService.getStickyResultGetSettings ();
							if (result != null && result.getTimestampElapsedRealtime () > awaitingTimestamp)
								commServiceCallback.onGetSettingsAsyncResultReceived (result.getSuccess (), result.getData ());
						}
					} else
					{
						if (awaitingTimestamp > 0)
						{
							StickyJobResult<AlignmentState> result = commService.getStickyResultGetAlignmentState ();
							if (result != null && result.getTimestampElapsedRealtime () > awaitingTimestamp)
								commServiceCallback.onGetAlignmentStateAsyncResultReceived (result.getSuccess (), result.getData ());							
						}
						else if (getAwaitingSetTimestamp () > 0)
						{
							StickyJobResult<Void> result = commService.getStickyResultSetAlignmentState ();
							if (result != null && result.getTimestampElapsedRealtime () > getAwaitingSetTimestamp ())
								commServiceCallback.onSetAlignmentStateAsyncResultReceived (result.getSuccess ());							
						}
					}
				}
				if (! requestSetSensorToTransmitTempMeasAsync ())
				{
					final Context context = getApplicationContext ();
					Toast.makeText (context, 
							context.getString (R.string.err_msg_failed_to_request_transmit_temp_measurements_start), 
							Toast.LENGTH_SHORT).show ();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected (ComponentName className)
		{                
			commService = null;
		}
	};
	
	

	//########################
	//##### State/State ######
	//########################
	
	
	private long getAwaitingGetTimestamp ()
	{
		return awaitingGetTimestampElapsedRealtime;
	}
	
	private void setAwaitingGet ()
	{
		awaitingGetTimestampElapsedRealtime = SystemClock.elapsedRealtime ();
	}
	
	private void clearAwaitingGet ()
	{
		awaitingGetTimestampElapsedRealtime = 0;
	}
	
	private boolean isAwaitingGet ()
	{
		return awaitingGetTimestampElapsedRealtime > 0;
	}
	
	
	private long getAwaitingSetTimestamp ()
	{
		return awaitingSetTimestampElapsedRealtime;
	}
	
	private void setAwaitingSet ()
	{
		awaitingSetTimestampElapsedRealtime = SystemClock.elapsedRealtime ();
	}
	
	private void clearAwaitingSet ()
	{
		awaitingSetTimestampElapsedRealtime = 0;
	}
	
	private boolean isAwaitingSet ()
	{
		return awaitingSetTimestampElapsedRealtime > 0;
	}
	
	private void setNewAlignmentState (final AlignmentState newState)
	{
		Log.d (TAG, "setNewAlignmentState - state: " + newState);
		currentState = newState;
		updateCurrentStateHeaderFromData ();
	}
	
	private void updateCurrentStateHeaderFromData ()
	{
		if (currentStateHeaderTextView != null)
		{
			String text;
			if (currentState == null)
				text = getResources ().getString (R.string.alignment_state_retrieving_state);
			else if (currentState.isAlignmentAccepted ())
				text = getResources ().getString (R.string.alignment_state_accepted);
			else text = getResources ().getString (R.string.alignment_state_not_accepted);
			text = getResources ().getString (R.string.alignment_activity_alignment_state_header_template, text);
			currentStateHeaderTextView.setText (text);
		}
	}
	
	
	
	private void displayDisabledAlignmetnMessage ()
	{
		runOnUiThread (
				() -> Toast.makeText (this, R.string.alignment_requirement_is_disabled, Toast.LENGTH_SHORT).show ()
				);
	}
	
	/**
	 * Posted to the UI thread because this can be called from a service callback thread.
	 */
	private void displayBackButton (final boolean show)
	{
		runOnUiThread (
				() -> {
					ActionBar actionBar = getActionBar ();
					if (actionBar != null)
						actionBar.setDisplayHomeAsUpEnabled (show);
				});
	}
	
	private void unbindFromService ()
	{
		if (commService != null)
		{
			if (commService.isConnected ())
			{
				boolean requestedStatusOk = commService.concludeTransmitTempMeasAsync ();
				if (! requestedStatusOk)
					Log.w (TAG, "Sensor data - Failed to request transmit start.");
				else Log.d (TAG, "Sensor data - Transmit stop requested.");
			}
			else Log.d (TAG, "Sensor data - Cannot request transmit stop, no longer connected.");
			// The callback is removed before the reference is dropped, so no more results reach a
			// stopped activity. unbindService is always called, pairing with bindService in
			// onStart.
			commService.removeCallback (commServiceCallback);
			commService = null;
		}
		unbindService (serviceConnection);
	}
	
	private boolean requestSetSensorToTransmitTempMeasAsync ()
	{
		if (commService != null)
		{
			boolean requestStatusOk = commService.setSensorToTransmitTempMeasAsync ();
			if (! requestStatusOk)
			{
				Log.w (TAG, "Sensor data - Failed to request transmit start.");
				return false;
			}
			else Log.d (TAG, "Sensor data - Transmit start requested.");
		}
		// Without a bound service nothing is requested and true is returned. Transmit start is
		// requested in onServiceConnected once binding completes.
		return true;
	}
	
	
	private boolean requestGetAlignmentStateFromSensorAsync ()
	{
		if (commService != null)
		{
			// The pending flag is cleared before the attempt, so a failed request is not retried
			// on the next bind.
			pendingGetRequest = false;
			boolean requestedStatusOk = commService.getAlignmentStateAsync ();
			if (! requestedStatusOk)
			{
				Log.w (TAG, "Alignment state - Failed to request get.");
				return false;
			}
			setAwaitingGet ();
			Log.d (TAG, "Alignment state - Get requested.");
			return true;
		}
		else
		{
			//BLE service currently not bound to activity, remember to request when service does bind
			pendingGetRequest = true;
			// True here means the request is deferred, not that it was sent.
			return true;
		}
	}
	
	/**
	 * 
	 * <br>
	 * NOTE: This method is the entrypoint for this activity of the
	 * posting/sending of the run-time values to the UI-thread, which
	 * is the only one allowed to change display values.
	 * @param success
	 * @param result
	 */
	private void postOnGetAlignmentStateAsyncResultReceived (final boolean success, final AlignmentState result)
	{
		runOnUiThread (
				() -> {
					try
					{
						// Clearing the awaiting flag before handling means a result that is
						// delivered twice, live and again as a sticky replay, is acted on only
						// once.
						if (isAwaitingGet ())
						{
							clearAwaitingGet ();
							
							if (success)
								Log.d (TAG, "Alignment state - Received get result. SUCCESSFUL.");
							else Log.d (TAG, "Alignment state - Received get result. FAILED.");
							
							getAlignmentStateAsyncResultReceived (success, result);
						}
						else Log.d (TAG, "Alignment state - Ignoring get result. Isn't currently awaiting a get result.");
					} catch (Exception e)
					{
						Log.e (TAG, "Alignment state - Caught exception in onGetSettingsAsyncResultReceived."
								+ " Message: " + e.getMessage (), e);
					}
				} 
				);
	}
	
	/**
	 * Only called from UI-thread
	 * @param success
	 * @param result
	 */
	private void getAlignmentStateAsyncResultReceived (final boolean success, final AlignmentState result)
	{
		if (success)
		{
			setNewAlignmentState (result);
		}
		else
		{
			final Context context = getApplicationContext ();
			final String text = context.getString (R.string.err_msg_failed_to_get_alignment_state_from_sensor);
			Toast.makeText (context, text, Toast.LENGTH_SHORT).show ();
		}
	}
	
	private boolean requestSetAlignmentStateToSensorAsync (final AlignmentState state)
	{
		try {
			boolean success = false;
			
			if (commService != null)
			{
				// Assigned before the request, because handling of the result reads it. It is
				// reset to null if the request could not be sent.
				stateBeingSet = state;
				boolean requestedStatusOk = commService.setAlignmentStateAsync (state);
				if (requestedStatusOk)
				{
					success = true;
					
					setAwaitingSet ();
					Log.d (TAG, "Alignment state - Set requested.");
					
					// Refreshes the menu so accept and reject are disabled while the set is
					// awaited.
					invalidateOptionsMenu ();
					handleShowingOfProgressDialog ();
				}
				else
				{
					stateBeingSet = null;
					Log.w (TAG, "Alignment state - Failed to request set.");
				}
			}
			else Log.d (TAG, "Alignment state - Couldn't request set. Service binding not available.");
			
			return success;
			
		} catch (Exception e) 
		{
			Log.d (TAG, "Alignment state - Caught exception trying to request set.");
		}
		// Any exception is reported as a failed request, and the caller shows the error toast.
		return false;
	}
	
	
	/**
	 * <br>
	 * NOTE: This method is the entrypoint for this activity of the
	 * posting/sending of the run-time values to the UI-thread, which
	 * is the only one allowed to change display values.
	 * @param success
	 */
	private void postOnSetAlignmentStateAsyncResultReceived (final boolean success)
	{
		runOnUiThread (
				() -> {
					try
					{
						boolean close = false;
						if (isAwaitingSet ())
						{
							clearAwaitingSet ();
							
							if (success)
								Log.d (TAG, "Alignment state - Received set result. SUCCESSFUL.");
							else Log.d (TAG, "Alignment state - Received get result. FAILED.");
							
							close = setAlignmentStateAsyncResultReceived (success);
						}
						else Log.d (TAG, "Alignment state - Ignoring set result. Isn't currently awaiting a set result.");
						// Runs even when the result is ignored, so the dialog disappears once no
						// set is awaited.
						handleShowingOfProgressDialog ();
						
						if (close)
							finish ();
						
					} catch (Exception e)
					{
						Log.e (TAG, "Alignment state - Caught exception in onSetSettingsAsyncResultReceived."
								+ " Message: " + e.getMessage (), e);
					}
				} 
				);
	}
	
	/**
	 * Returns whether the activity should close, which is true only after a successful set.
	 */
	private boolean setAlignmentStateAsyncResultReceived (final boolean success)
	{
		boolean close = true;
		// stateBeingSet must be non-null whenever a set is awaited. Both are assigned together
		// when a set is requested, and both are saved and restored across recreation.
		final boolean accept = stateBeingSet.isAlignmentAccepted ();
		
		if (success)
		{
			setNewAlignmentState (stateBeingSet);
			stateBeingSet = null;
			
			//announce sucess to user
			final Context context = getApplicationContext ();
			final String text = 
					context.getString (
							accept ? R.string.msg_alignment_accepted : R.string.msg_alignment_rejected);
			Toast.makeText (context, text, Toast.LENGTH_SHORT).show ();
		}
		else
		{
			//only allow accept/reject when successful (b/c need to ensure correct current state)
			close = false;
			final int textResId;
			if (accept)
				textResId = 
						R.string.err_msg_failed_to_set_alignment_state_to_sensor_accept;
			else textResId = 
					R.string.err_msg_failed_to_set_alignment_state_to_sensor_reject;
			final Context context = getApplicationContext ();
			final String errMsgText = context.getString (textResId);
			Toast.makeText (context, errMsgText, Toast.LENGTH_SHORT).show ();
		}
		invalidateOptionsMenu ();
		
		return close;
	}
	
	
	//########################
	//###### ACTIVITY LC #####
	//########################
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		setContentView (R.layout.alignment_activity);
		
		displayBackButton (false);
		
		GridView sensorDataDispGV = findViewById (R.id.gridViewSensorData);
		
		currentStateHeaderTextView = findViewById (R.id.currentStateHeader);
		
		if (savedInstanceState != null)
		{
			// getIntegerArrayList returns a mutable ArrayList, which updateData and clearData need
			// for clear and addAll.
			sensorData = savedInstanceState.getIntegerArrayList (SENSOR_DATA);
			sensorDataUpdateTimestamp = savedInstanceState.getLong (SENSOR_DATA_UPDATE_TIMESTAMP);
			awaitingGetTimestampElapsedRealtime = savedInstanceState.getLong (AWAITING_GET_TIMESTAMP, 0);
			awaitingSetTimestampElapsedRealtime = savedInstanceState.getLong (AWAITING_SET_TIMESTAMP, 0);
			currentState = savedInstanceState.getParcelable (STATE);
			stateBeingSet = savedInstanceState.getParcelable (STATE_BEING_SET);
			hasCheckedRetrievedSettings = savedInstanceState.getBoolean (HAS_CHECKED_RETRIEVED_SETTINGS);
			enableAlignment = savedInstanceState.getBoolean (ENABLE_ALIGNMENT);
			if (hasCheckedRetrievedSettings)
				displayBackButton (! enableAlignment);
		}
		else
		{
			// The list is copied into an ArrayList because the adapter's list is later cleared and
			// refilled. The test gradient is shown until the first measurement arrives.
			sensorData = new ArrayList<Integer> (getInitialDummyDataWithInterpolation ());
			sensorDataUpdateTimestamp = 0;
			awaitingGetTimestampElapsedRealtime = 0;
			awaitingSetTimestampElapsedRealtime = 0;
			currentState = null;
			stateBeingSet = null;
		}
		sensorDataAdapter = new SensorDataAdapter (this, android.R.layout.simple_gallery_item, sensorData);
		sensorDataDispGV.setAdapter (sensorDataAdapter);
		
		// A handler created here runs its stale checks on the UI thread, the same thread
		// updateData runs on.
		dataStaleHandler = new Handler (dataStaleHandlerCallback);
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		
		// putIntegerArrayList requires an ArrayList, hence the copy.
		outState.putIntegerArrayList (SENSOR_DATA, new ArrayList<Integer> (sensorData));
		outState.putLong (SENSOR_DATA_UPDATE_TIMESTAMP, sensorDataUpdateTimestamp);
		outState.putLong (AWAITING_GET_TIMESTAMP, awaitingGetTimestampElapsedRealtime);
		outState.putLong (AWAITING_SET_TIMESTAMP, awaitingSetTimestampElapsedRealtime);
		outState.putParcelable (STATE, currentState);
		outState.putParcelable (STATE_BEING_SET, stateBeingSet);
		outState.putBoolean (HAS_CHECKED_RETRIEVED_SETTINGS, hasCheckedRetrievedSettings);
		outState.putBoolean (ENABLE_ALIGNMENT, enableAlignment);
	}
	
	@Override
	protected void onRestart ()
	{
		super.onRestart ();
		//if data has gone stale while off screen, restart periodic check of whether data has once again gone stale
		long timeToDataStale = getTimeToDataStale ();
		// getTimeToDataStale never returns a negative value, so a check is always scheduled.
		// onStop removed the pending checks, so this restores them. The skip flag is used because
		// binding in onStart already requests transmit start in onServiceConnected.
		if (timeToDataStale >= 0)
		{
			Message msg = Message.obtain ();
			msg.what = HANDLER_MSG_WHAT_HANDLE_STALE_CHECK;
			msg.arg1 = HANDLER_MSG_ARG1_SKIP_RESTART_TRANSMIT;
			dataStaleHandler.sendMessageDelayed (msg, timeToDataStale);
		}
	}
	
	@Override
	protected void onStart () 
	{
		super.onStart ();
		
		//Request state from sensor when not already in possession
		if (currentState == null && ! isAwaitingGet ())
		{
			if (! requestGetAlignmentStateFromSensorAsync ())
			{
				final Context context = getApplicationContext ();
				final String text = context.getString (R.string.err_msg_failed_to_request_alignment_state_from_sensor);
				Toast.makeText (context, text, Toast.LENGTH_SHORT).show ();
			}
		}
		
		bindService (
				new Intent (this, CookerGuardBleService.class), serviceConnection, 
				Context.BIND_AUTO_CREATE);
		invalidateOptionsMenu ();
	}
	
	@Override
	protected void onStop ()
	{
		unbindFromService ();
		// The dialog is dismissed while stopped. onResume shows it again if the set is still
		// awaited.
		dismissProgressDialog ();
		
		// Stale checks do not run while stopped; onRestart reschedules them.
		dataStaleHandler.removeMessages (HANDLER_MSG_WHAT_HANDLE_STALE_CHECK);
		super.onStop ();
	}
	
	
	@Override
	protected void onResume ()
	{
		super.onResume ();
		
		updateCurrentStateHeaderFromData ();
		// After recreation this re-shows the progress dialog for a set restored from saved state.
		handleShowingOfProgressDialog ();
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater ().inflate (R.menu.alignment_activity_actions, menu);
		return super.onCreateOptionsMenu (menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) 
	{
		MenuItem accept = menu.findItem (R.id.action_accept_alignment);
		MenuItem reject = menu.findItem (R.id.action_reject_alignment);
		MenuItem progress = menu.findItem (R.id.action_progress);
		
		// enableAlignment defaults to false, so these items are hidden until the settings report
		// alignment as enabled.
		if (! enableAlignment)
		{
			accept.setVisible (false);
			reject.setVisible (false);
			progress.setVisible (false);
		}
		
		boolean dataStale = isDataStale ();
		boolean awaitingSet = isAwaitingSet ();
		// Accepting needs fresh sensor data. Rejecting only needs no set to be pending.
		boolean acceptEnabled = ! dataStale && ! awaitingSet;
		boolean rejectEnabled = ! awaitingSet;
		accept.setEnabled (acceptEnabled);
		reject.setEnabled (rejectEnabled);
		
		// The action bar spinner shows while sensor data is missing or stale.
		if (dataStale)
			progress.setActionView (R.layout.actionbar_indeterminate_progress);
		else progress.setActionView (null);
		
		return super.onPrepareOptionsMenu (menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId ())
		{
			case R.id.action_reject_alignment:
				// Reject alignment
				handleRejectAlignment (confirmReject);
				return true;
			case R.id.action_accept_alignment:
				handleAcceptAlignment ();
				return true;
		}
		return super.onOptionsItemSelected (item);
	}
	
	
	private void handleAcceptAlignment ()
	{
		boolean ok = requestSetAlignmentStateToSensorAsync (AlignmentState.Create (true, this));
		if (! ok)
		{
			final Context context = getApplicationContext ();
			final String errMsgText = context.getString (R.string.err_msg_failed_to_set_alignment_state_to_sensor_accept);
			Toast.makeText (context, errMsgText, Toast.LENGTH_SHORT).show ();
		}
	}
	
	/**
	 * @param askConfirmation if true, the user is asked to confirm before the reject is requested
	 */
	private void handleRejectAlignment (final boolean askConfirmation)
	{
		if (askConfirmation)
			handleRejectAlignmentConfirmation ();
		else
		{
			boolean ok = requestSetAlignmentStateToSensorAsync (AlignmentState.Create (false, this));
			if (! ok)
			{
				final Context context = getApplicationContext ();
				final String errMsgText = context.getString (R.string.err_msg_failed_to_set_alignment_state_to_sensor_reject);
				Toast.makeText (context, errMsgText, Toast.LENGTH_SHORT).show ();
			}
		}
	}
	
	private void handleRejectAlignmentConfirmation ()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setMessage (R.string.dialog_msg_confirm_reject_alignment);
		builder.setPositiveButton (android.R.string.yes, 
				(d, w) -> handleRejectAlignment (false));
		builder.setNegativeButton (android.R.string.no, (d, w) -> {});
		builder.create ().show ();
	}
	
	
	
	//############################
	//###Management of displayed D#
	//############################
	
	
	/**
	 * Must be called on UI-thread only. Also handles removal/scheduling 
	 * of handler messages (ok or not ok status check), which is <b>also</b> why it
	 * <b>must</b> be called from the UI-thread (because if interrupted, handler messages
	 * might get scheduled (again) when they previously weren't scheduled, and/or vice versa. 
	 */
	private void updateData (final Collection<Integer> data)
	{
		// Removing before rescheduling leaves exactly one pending check, due 5000 ms after the
		// latest data.
		dataStaleHandler.removeMessages (HANDLER_MSG_WHAT_HANDLE_STALE_CHECK);
		
		sensorDataUpdateTimestamp = SystemClock.elapsedRealtime ();
		sensorData.clear ();
		// sensorData is the list instance held by the adapter, so its contents are replaced in
		// place rather than the reference being swapped.
		sensorData.addAll (data);
		
		sensorDataAdapter.notifyDataSetChanged ();
		
		// This empty message has arg1 = 0, so when live data goes stale the check clears the grid
		// and requests transmit start again.
		dataStaleHandler.sendEmptyMessageDelayed (HANDLER_MSG_WHAT_HANDLE_STALE_CHECK, SENSOR_DATA_MAX_AGE_MS);
		
		invalidateOptionsMenu ();
	}
	
	private void clearData ()
	{
		Log.d (TAG, "Sensor data - clearing data");
		dataStaleHandler.removeMessages (HANDLER_MSG_WHAT_HANDLE_STALE_CHECK);
		
		sensorDataUpdateTimestamp = 0;
		sensorData.clear ();
		// The zero-filled data is 36 * 36 = 1296 values, so the grid keeps its size while empty.
		sensorData.addAll (getEmptyDataWithInterpolation ());
		
		sensorDataAdapter.notifyDataSetChanged ();
		
		invalidateOptionsMenu ();
	}
	
	/**
	 * Must only be a called from one, specific thread. Does not interfer with any other thread, and up-to-date
	 * results cannot be guaranteed (unless called from the same thread as <code>updateData</code> is called from) 
	 * @return true if no data has been received or the latest data is older than the max age
	 */
	private boolean isDataStale ()
	{
		return (sensorDataUpdateTimestamp <= 0) 
				|| (SystemClock.elapsedRealtime () > sensorDataUpdateTimestamp + SENSOR_DATA_MAX_AGE_MS);
	}
	
	/**
	 * Must only be a called from one, specific thread. Does not interfer with any other thread, and up-to-date
	 * results cannot be guaranteed (unless called from the same thread as <code>updateData</code> is called from)
	 * @return 0 when there is no data or the data has gone stale, otherwise the positive number of milliseconds
	 * 		until data goes stale
	 */
	private long getTimeToDataStale ()
	{
		// Result range is 0 to SENSOR_DATA_MAX_AGE_MS. For example, with an update at 10000 ms and
		// now at 12000 ms this gives 3000. It gives 0 when no data has been received (timestamp 0)
		// or the data has already expired.
		return sensorDataUpdateTimestamp > 0 ? Math.max (0, sensorDataUpdateTimestamp + SENSOR_DATA_MAX_AGE_MS - SystemClock.elapsedRealtime ()) : 0;
	}
	
	private List<Integer> getInitialDummyDataWithInterpolation ()
	{
		return getTestDisplayDataWithInterpolation ();
	}
	
	private List<Integer> getEmptyDataWithInterpolation ()
	{
		return getEmptyDataWithSpecificDimensions (INTERPOLATED_DATA_DIMENSIONS);
	}
	
	private List<Integer> getEmptyDataWithSpecificDimensions (int dim)
	{
		List<Integer> ret = new ArrayList<Integer> (dim * dim);
		for (int n = 0; n < dim * dim; n++)
			ret.add (0);
		return ret;
	}
	
	private List<Integer> getTestDisplayData ()
	{
		List<Integer> ret = new ArrayList<Integer> (8 * 8);
		final int maxVal = 1023;
		final int valueCount = 64;
		final int steps = valueCount - 1;
		for (int n = 0; n < valueCount; n++)
			ret.add ((int) (((double) n / steps) * maxVal));
		return ret;
	}
	
	private List<Integer> getTestDisplayDataWithInterpolation ()
	{
		return interpolate (getTestDisplayData ());
	}
	
	/**
	 * Losing the connection always ends the activity after a toast.
	 */
	private void postConnectionLost ()
	{
		runOnUiThread (() -> {
			final Context context = getApplicationContext ();
			final String msgText = context.getString (R.string.msg_connection_lost);
			Toast.makeText (context, msgText, Toast.LENGTH_SHORT).show ();
			finish ();
		});
	}
	
	/**
	 * @param data Data with sensor in upper left corner
	 * @return the data rotated counter-clockwise
	 * @throws IllegalArgumentException When {@code data} is not a square matrix.
	 */
	private List<Integer> rotateData (final List<Integer> data) throws IllegalArgumentException 
	{
		// The square root is truncated, so a size of 63 gives n = 7, and 49 != 63 is rejected. An
		// empty list passes as a 0x0 matrix.
		final int n = (int) Math.sqrt (data.size ());
		if (data.size () != n * n)
			throw new IllegalArgumentException ("data argument is not a square matrix. It's size is: " + data.size ());
		Integer [] rotated = new Integer [data.size ()];
		
		// Rotate counter-clockwise
		for (int r = 0; r < n; r++)
			for (int c = 0; c < n; c++)
				rotated [(n - 1 - c) * n + r] = data.get (r * n + c);
		return Arrays.asList (rotated);
	}
	
	/**
	 * Takes a list of square matrix data an turns it into a quadratic matrix
	 * data structure and performs bilinear interpolation on each square of 
	 * four data points, filling in the points between them.
	 * @param orgData non-interpolated data list
	 * @return interpolated data list
	 * @see InterpolationUtil#getBilinearInterpolation(int, int, int, int, double, double)
	 */
	private List<Integer> interpolate (final List<Integer> orgData)
	{
		long startTime = SystemClock.elapsedRealtime ();
		//convert list to matrix (for simpler code)
		int [][] orgMatrix = toMatrix (orgData);
		
		//do interpolation
		int [][] matrix = new int [INTERPOLATED_DATA_DIMENSIONS] [INTERPOLATED_DATA_DIMENSIONS];
		for (int r0 = 0; r0 < ORG_DATA_DIMENSIONS - 1; r0++)
		{
			final int r1 = r0 + 1;
			for (int l0 = 0; l0 < ORG_DATA_DIMENSIONS - 1; l0++)
			{
				final int l1 = l0 + 1;
				
				//original datapoints
				final int topLeft = orgMatrix [r0] [l0];
				final int topRight = orgMatrix [r0] [l1];
				final int bottomLeft = orgMatrix [r1] [l0];
				final int bottomRight = orgMatrix [r1] [l1];
				
				// Each original cell starts at index r0 * (INTERPOLATION_POINTS + 1), so with 4
				// points r0 = 2 starts at row 10. Each cell fills 6 rows (steps 0 to 5), so
				// neighbouring cells share their edge row and column. The last cell (r0 = 6)
				// starts at 30 and ends at 35, the final index of the 36x36 matrix.
				final int matrixStartRow = r0 + r0 * INTERPOLATION_POINTS;
				final int matrixStartLine = l0 + l0 * INTERPOLATION_POINTS;
				for (int lineStep = 0; lineStep <= INTERPOLATION_POINTS + 1; lineStep++)
				{
					// Ratios are percentages from 0 to 100. With 4 interpolation points the steps
					// are 0, 20, 40, 60, 80 and 100, so steps 0 and 5 land exactly on the original
					// data points.
					final double lineRatio = lineStep / (double) (INTERPOLATION_POINTS + 1) * 100;
					
					for (int rowStep = 0; rowStep <= INTERPOLATION_POINTS + 1; rowStep++)
					{
						//use original datapoints as basis
						final double rowRatio = rowStep / (double) (INTERPOLATION_POINTS + 1) * 100;
						int intpValue = InterpolationUtil.getBilinearInterpolation (
								topLeft, topRight, bottomLeft, bottomRight, lineRatio, rowRatio);
						
						int matrixRow = matrixStartRow + rowStep;
						int matrixLine = matrixStartLine + lineStep;
						matrix [matrixRow] [matrixLine] = intpValue;
					}
				}
			}
		}
		
		//convert to list (Android Adapter wants it this way)
		List<Integer> flatIntpData = flattenMatrix (matrix);
		
		long duration = SystemClock.elapsedRealtime () - startTime;
		Log.i (TAG, "Interpolation (interpolations:" + INTERPOLATION_POINTS + "). Elapsed ms: " + duration);
		return flatIntpData;
	}
	
	private int [][] toMatrix (final List<Integer> orgData)
	{
		// The size is fixed at 8x8 whatever the input, so at least 64 values are required and only
		// the first 64 are read.
		int [][] orgMatrix = new int [8] [8];
		for (int r = 0; r < 8; r++)
		{
			for (int l = 0; l < 8; l++)
			{
				int index = r * 8 + l;
				int intValue = orgData.get (index).intValue ();
				orgMatrix [r] [l] = intValue;
			}
		}
		return orgMatrix;
	}
	
	private List<Integer> flattenMatrix (int [][] matrix)
	{
		// The capacity assumes a square matrix.
		List<Integer> ret = new ArrayList<Integer> (matrix.length * matrix.length);
		for (int [] row : matrix)
			for (int value : row)
				ret.add (value);
		return ret;
	}
	
	//###################
	//### Progress UI ###
	//###################
	
	private void handleShowingOfProgressDialog ()
	{
		if (useProgressDialog)
		{
			String messageText = null;
			// A message is shown only while a set is awaited and its target state is known. In
			// every other case the dialog is dismissed.
			if (isAwaitingSet () && stateBeingSet != null)
			{
				messageText = getString (
						(stateBeingSet.isAlignmentAccepted ()) ? 
								R.string.msg_progress_accepting : R.string.msg_progress_rejecting);
			}
			
			if (messageText != null)
			{
				Log.d (TAG, "Progress dialog - Msg to show: " + messageText);
				if (progressDialog == null)
					progressDialog = new ProgressDialog (this);
				progressDialog.setMessage (messageText);
				progressDialog.setIndeterminate (true);
				// Not cancelable, so the dialog stays until the set result arrives or the activity
				// stops.
				progressDialog.setCancelable (false);
				progressDialog.setOwnerActivity (this);
				progressDialog.show ();
			}
			else 
			{
				Log.d (TAG, "Progress dialog - NO msg to show!");				
				if (progressDialog != null)
				{
					progressDialog.dismiss ();
					progressDialog = null;
				}
			}
		}
	}
	
	private void dismissProgressDialog ()
	{
		if (useProgressDialog)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss ();
				progressDialog = null;
			}
		}
	}
}
