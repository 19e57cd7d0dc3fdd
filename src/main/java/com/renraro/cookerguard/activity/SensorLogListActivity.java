/*
 * Shows the sensor's log entries in a list and lets the user clear the log on the sensor, talking
 * to it through a bound Bluetooth LE service. The activity binds in onStart and unbinds in onStop.
 * A request made while unbound is kept as a pending flag and sent from onServiceConnected. Get
 * results go to the UI thread and are accepted only while an elapsed-realtime timestamp marks a
 * request as outstanding. Flags, timestamps and the last segment are saved in onSaveInstanceState,
 * so a recreated activity can keep waiting or pick up a sticky result from the service.
 */
package com.renraro.cookerguard.activity;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.adapter.SensorLogListAdapter;
import com.renraro.cookerguard.sensor.comm.CookerGuardBleService;
import com.renraro.cookerguard.sensor.comm.CookerGuardBleServiceCallback;
import com.renraro.cookerguard.sensor.comm.Definitions;
import com.renraro.cookerguard.sensor.comm.ICookerGuardBleServiceCallback;
import com.renraro.cookerguard.sensor.comm.job.StickyJobResult;
import com.renraro.cookerguard.sensor.log.ISensorLogEntry;
import com.renraro.cookerguard.sensor.log.SensorLogSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SensorLogListActivity extends ListActivity
	implements ServiceConnection
	{
	private static final String TAG = SensorLogListActivity.class.getSimpleName();
	/**
	 * Bundle key under which the current segment is parceled in the saved state.
	 */
	public static final String DATA = "data";

	private static final String AUTO_GET_ON_STARTUP_HANDLED = "auto_get_on_startup_handled"; // bundle key
	private boolean autoGetOnStartupHandled = false; // If true, auto get on start has been handled. Value is persisted across re-creations via outState.
	private static final String PENDING_GET_REQUEST = "pending_get_request"; // bundle key
	private boolean pendingGetRequest = false; // If true, a get request needs to be sent when the comm service is bound.
	private static final String AWAITING_GET_TIMESTAMP = "awaiting_get_timestamp"; // bundle key
	private long awaitingGetTimestampElapsedRealtime = 0; // Value is used when a request is made (set), a get result is received (cleared), and when re-bound to the comm service (to determine if a sticky result is available) (get).
	private static final String PENDING_ABORT_GET_REQUEST = "pending_abort_get_request"; // bundle key
	private boolean pendingAbortGetRequest = false; // If true, a clear logs request needs to be sent when the comm service is bound.
	private static final String AWAITING_ABORT_GET_TIMESTAMP = "awaiting_abort_get_timestamp"; // bundle key
	private long awaitingAbortGetTimestampElapsedRealtime = 0; // Value is persisted across re-creations via outState.

	/**
	 * Created the first time displayProgressDialog runs and reused after that, so it stays null
	 * until the first request.
	 */
	private ProgressDialog progressDialog;

	private CookerGuardBleService commService;
	private SensorLogSegment sensorLogSegment;
	/**
	 * The adapter is built around this exact instance, so setNewData clears and refills it rather
	 * than replacing it.
	 */
	private ArrayList<ISensorLogEntry> dataEntryList;
	private SensorLogListAdapter sensorLogListAdapter;

	/**
	 * Added to the service in onServiceConnected and removed in unbindFromService, so it gets
	 * events only while the activity is bound.
	 */
	private final ICookerGuardBleServiceCallback commServiceCallback = new CookerGuardBleServiceCallback()
		{
		@Override
		public void onConnectionStateChange(final int newState)
			{
			// Connected and connecting need no action. Disconnected and disconnecting both close the
			// activity.
			switch (newState)
				{
				case BluetoothProfile.STATE_CONNECTED:
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
				case BluetoothProfile.STATE_DISCONNECTING:
					postConnectionLost();
					break;
				case BluetoothProfile.STATE_CONNECTING:
					break;
				}
			}

		@Override
		public void onGetLogEntriesAsyncResultReceived(final boolean success, final SensorLogSegment sensorLogSegment)
			{
			// Handed on so the awaiting check and the UI work run on the UI thread.
			postOnGetLogEntriesAsyncResultReceived(success, sensorLogSegment);
			}

			@Override
		public void onValueIncrement(int valueComplete)
			{
				if (progressDialog != null)
				{
					// The message format gets the count so far and Definitions.LOG_ENTRY_SIZE as
					// its two arguments, the same form set with a count of 0 when the fetch
					// starts.
					if(valueComplete > 1)
						setDialogMessage(String.format(getString(R.string.fetch_log_message), valueComplete, Definitions.LOG_ENTRY_SIZE));
				}
			}
			
		@Override
		public void onClearLogResultReceived(boolean success)
			{
				// Only a successful clear closes the activity; a failed one is said and the log stays.
				dismissProgressDialog();
				
				if (!success)
					{
					Toast.makeText(SensorLogListActivity.this, R.string.err_msg_failed_to_clear_logs_on_sensor, Toast.LENGTH_LONG).show();
					return;
					}
				Toast.makeText(SensorLogListActivity.this, R.string.clear_logs_success, Toast.LENGTH_LONG).show();
				finish();
			}
		};

	/**
	 * Zero means nothing is outstanding; setAwaitingGet stores SystemClock.elapsedRealtime(),
	 * which is positive, so any stamped request counts as awaiting.
	 */
	private boolean isAwaitingGet()
		{
		return awaitingGetTimestampElapsedRealtime > 0;
		}

	private long getAwaitingGetTimestamp()
		{
		return awaitingGetTimestampElapsedRealtime;
		}

	private void setAwaitingGet()
		{
		awaitingGetTimestampElapsedRealtime = SystemClock.elapsedRealtime();
		}

	private void clearAwaitingGet()
		{
		awaitingGetTimestampElapsedRealtime = 0;
		}

	/**
	 * Log fetching is turned off and the callback removed before unbinding, so later service
	 * events don't reach a stopped activity. unbindService runs even when commService is null,
	 * because the bind from onStart may not have connected yet.
	 */
	private void unbindFromService()
		{
		if (commService != null)
			{
			commService.disableFetchingLogs();
			commService.removeCallback(commServiceCallback);
			commService = null;
			}
		unbindService(this);
		}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sensor_log_list_activity);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null)
			{
			actionBar.setDisplayHomeAsUpEnabled(true);
			}

		if (savedInstanceState != null)
			{
			// Defaults to true, so a saved state without the key is treated as handled and a
			// recreation doesn't start a second automatic fetch.
			autoGetOnStartupHandled = savedInstanceState.getBoolean(AUTO_GET_ON_STARTUP_HANDLED, true);

			pendingGetRequest = savedInstanceState.getBoolean(PENDING_GET_REQUEST, false);
			pendingAbortGetRequest = savedInstanceState.getBoolean(PENDING_ABORT_GET_REQUEST, false);
			awaitingGetTimestampElapsedRealtime = savedInstanceState.getLong(AWAITING_GET_TIMESTAMP, 0);

			awaitingAbortGetTimestampElapsedRealtime = savedInstanceState.getLong(AWAITING_ABORT_GET_TIMESTAMP, 0);

			// After recreation the entries come from the parceled segment, so the list shows again
			// without asking the sensor.
			sensorLogSegment = savedInstanceState.getParcelable(DATA);

			dataEntryList = new ArrayList<>();
			if (sensorLogSegment != null)
				{
				dataEntryList.addAll(sensorLogSegment.getSensorLogList());
				}
			}
		else
			{
			autoGetOnStartupHandled = false;

			pendingGetRequest = false;
			awaitingGetTimestampElapsedRealtime = 0;

			awaitingAbortGetTimestampElapsedRealtime = 0;

			sensorLogSegment = null;
			dataEntryList = new ArrayList<>();
			}

		// The adapter is only attached in updateFromData, which onResume calls.
		sensorLogListAdapter = new SensorLogListAdapter(this, R.layout.sensor_log_list_item, dataEntryList);
		}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
		{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sensor_log_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
		}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
		{
		switch (item.getItemId())
			{
			// Clear is the only item handled here; all others go to the superclass.
			case R.id.clearLogsAction:
				clearLogsOnSensor();
				break;
			}
		return super.onOptionsItemSelected(item);
		}

	/**
	 * The dialog is shown first. requestClearLogs dismisses it if the send is refused, and
	 * onClearLogResultReceived dismisses it on a result. While unbound it stays up until
	 * onServiceConnected sends the request.
	 */
	private void clearLogsOnSensor()
		{	
		displayProgressDialog(R.string.clearing_logs_progress);
		
		requestClearLogs();
		}
	
	/**
	 * Returns false only when the service is bound and refuses the send; an unbound call counts as
	 * success and is deferred. Both pending flags are cleared before sending, so a later bind
	 * doesn't resend either request.
	 */
	private boolean requestClearLogs()
		{
		boolean success = true;
		if (commService != null)
			{
			pendingGetRequest = false;
			pendingAbortGetRequest = false;
			if (!commService.sendClearLogsAsync())
				{
				success = false;
				dismissProgressDialog();
				}
			else
				{
				setAwaitingGet();
				Log.d(TAG, "Clear logs request sent.");
				}
			}
		else
			{
			// onServiceConnected answers this flag with a clear logs request.
			pendingAbortGetRequest = true;
			}

		if (success)
			{
			invalidateOptionsMenu();
			}
		return success;
		}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
		{
		super.onSaveInstanceState(outState);

		outState.putBoolean(AUTO_GET_ON_STARTUP_HANDLED, autoGetOnStartupHandled);

		outState.putBoolean(PENDING_GET_REQUEST, pendingGetRequest);
		outState.putBoolean(PENDING_ABORT_GET_REQUEST, pendingAbortGetRequest);
		
		outState.putLong(AWAITING_GET_TIMESTAMP, awaitingGetTimestampElapsedRealtime);
		outState.putLong(AWAITING_ABORT_GET_TIMESTAMP, awaitingAbortGetTimestampElapsedRealtime);

		outState.putParcelable(DATA, sensorLogSegment);
		}

	@Override
	protected void onStart()
		{
		super.onStart();
		final Intent commServiceIntent = new Intent(this, CookerGuardBleService.class);
		// BIND_AUTO_CREATE starts the service if needed; onServiceConnected follows later, not
		// during this call.
		bindService(commServiceIntent, this, Context.BIND_AUTO_CREATE);
		}

	@Override
	protected void onStop()
		{
        Log.d(TAG, "onStop()");

		// Only logged; the activity unbinds the same way whether or not it is finishing.
		final boolean finishing = isFinishing();
		if (finishing)
			{
			Log.d(TAG, "onStop() - isFinishing()");
			}
		unbindFromService();

		super.onStop();
		}

	@Override
	protected void onResume()
		{
		super.onResume();

		// The adapter is reattached on every resume, so restored entries show up.
		updateFromData();

		// The persisted flag limits the automatic fetch to once per activity instead of once per
		// resume. If the service isn't bound yet, the request becomes pending and
		// onServiceConnected sends it.
		if (!autoGetOnStartupHandled)
			{
			autoGetOnStartupHandled = true;
			
			requestGetLogEntriesFromSensorAsync();
			}
		}

	private void setNewData(final SensorLogSegment sensorLogSegment)
		{
		Log.d(TAG, "setNewData");

		this.sensorLogSegment = sensorLogSegment;
		dataEntryList.clear();
		if (this.sensorLogSegment != null)
			{
			final List<ISensorLogEntry> sensorLogList = this.sensorLogSegment.getSensorLogList();
			// Lists of zero or one entry need no sorting.
			if (sensorLogList.size() > 1)
				{
				// Newest entries first.
				Collections.sort(sensorLogList, new Comparator<ISensorLogEntry>()
					{
					public int compare(final ISensorLogEntry entry1, final ISensorLogEntry entry2)
						{
						// The arguments are reversed: entries stamped 100 and 200 compare as 200
						// before 100.
						return entry2.getTimestampUTC().compareTo(entry1.getTimestampUTC());
						}
					});
				}

			dataEntryList.addAll(sensorLogList);
			}

		// The dialog is dismissed before the refresh, for this path and for any later caller of
		// setNewData.
		dismissProgressDialog();

		updateFromData();
		}

	private void updateFromData()
		{
		setListAdapter(sensorLogListAdapter);
		sensorLogListAdapter.notifyDataSetChanged();
		}

	private void postConnectionLost()
		{
		// Runs on the UI thread whichever thread reports the loss, because the toast, the dialog
		// and finish need it.
		runOnUiThread(() -> {
			final String message = getApplicationContext().getString(R.string.msg_connection_lost);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			dismissProgressDialog();
			finish();
		});
		}
	
	/**
	 * Works like requestClearLogs: the dialog starts at a count of 0, false comes back only when a
	 * bound service refuses, and an unbound call becomes pending.
	 */
	private boolean requestGetLogEntriesFromSensorAsync()
		{
		boolean success = true;
		if (commService != null)
			{
			pendingGetRequest = false;
			displayProgressDialog(R.string.fetch_log_title);
			setDialogMessage(String.format(getString(R.string.fetch_log_message), 0, Definitions.LOG_ENTRY_SIZE));
			
			if (!commService.getLogEntriesAsync())
				{
				Log.w(TAG, "Log data - Failed to request get.");
				success = false;
				dismissProgressDialog();
				}
			else
				{
				setAwaitingGet();
				Log.d(TAG, "Log data - Get requested.");
				}
			}
		else
			{
			pendingGetRequest = true;
			}

		if (success)
			{
			invalidateOptionsMenu();
			}
		return success;
		}

	/**
	 * The null check runs on the caller's thread, and only the text update is posted to the UI
	 * thread.
	 */
	private void setDialogMessage(String message)
		{
		if (progressDialog != null)
			{
			runOnUiThread(() -> {
				progressDialog.setMessage(message);
				
			});
			}
		}
	
	private void postOnGetLogEntriesAsyncResultReceived(final boolean success, final SensorLogSegment sensorLogSegment)
		{
		runOnUiThread(() -> {
			try
				{
				// A result that arrives when nothing is outstanding is dropped, for example the
				// same result delivered both live and as a sticky result.
				if (isAwaitingGet())
					{
					// Cleared before handling, so a second delivery of the same result is ignored.
					clearAwaitingGet();
					Log.d(TAG, success ? "Log data - Received get result. SUCCESSFUL." : "Log data - Received get result. FAILED.");
					getLogEntriesAsyncResultReceived(success, sensorLogSegment);
					}
				else
					{
					Log.d(TAG, "Log data - Ignoring get result. Isn't currently awaiting a get result.");
					}
				}
			catch (final Exception e)
				{
				Log.e(TAG, "Log data - Caught exception in onGetSettingsAsyncResultReceived. Message: " + e.getMessage(), e);
				}
			});
		}

	/**
	 * On failure the list keeps its earlier entries and only the menu is rebuilt.
	 */
	private void getLogEntriesAsyncResultReceived(final boolean success, final SensorLogSegment sensorLogSegment)
		{
		if (success)
			{
			setNewData(sensorLogSegment);
			Toast.makeText(this, getString(R.string.msg_log_entries_retrieved_from_sensor), Toast.LENGTH_SHORT).show();
			}
		else
			{
			Toast.makeText(this, getString(R.string.err_msg_failed_to_get_log_entries_from_sensor), Toast.LENGTH_SHORT).show();
			invalidateOptionsMenu();
			}
		}

	@Override
	public void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
		{
		// The cast needs the service's binder to be its LocalBinder.
		commService = ((CookerGuardBleService.LocalBinder) iBinder).getService();
		commService.addCallback(commServiceCallback);

		// Without a connection that has basic info, the activity closes the same way as on a
		// disconnect.
		if (!commService.isConnectedWithBasicInfo())
			{
			postConnectionLost();
			}
		else
			{
			// A pending clear wins over a pending get. requestClearLogs clears both flags, so the
			// get isn't sent afterwards.
			if (pendingAbortGetRequest)
				{
				requestClearLogs();
				}
			else if (pendingGetRequest)
				{
				if (!requestGetLogEntriesFromSensorAsync())
					{
					final Context context = getApplicationContext();
					final String message = context.getString(R.string.err_msg_failed_to_request_log_entries_from_sensor);
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				}
			else
				{
				// Was waiting for a get result when the activity/service was last bound/connected. Check for a sticky result.
				final long timestamp = getAwaitingGetTimestamp();
				if (timestamp > 0)
					{
					final StickyJobResult<SensorLogSegment> stickyGetResult = commService.getStickyResultGetLogEntries();
					if (stickyGetResult != null)
						{
						final long resultTimestamp = stickyGetResult.getTimestampElapsedRealtime();
						// Only a result stamped after the request was sent is used. For a request
						// at 5000 ms, a sticky result at 4000 ms is ignored and one at 6000 ms is
						// passed through the normal callback, which then runs the awaiting check.
						if (resultTimestamp > timestamp)
							{
							commServiceCallback.onGetLogEntriesAsyncResultReceived(stickyGetResult.getSuccess(), stickyGetResult.getData());
							}
						}
					}
				}
			}
		}

	@Override
	public void onServiceDisconnected(final ComponentName componentName)
		{
		// Requests made after this become pending until onServiceConnected runs again.
		commService = null;
		}
	
	/**
	 * The one instance is reused, and its message is reset to empty. It can't be cancelled, so
	 * only the code paths that call dismissProgressDialog close it.
	 */
	private void displayProgressDialog(@StringRes int title)
		{
		if (progressDialog == null)
			{
			progressDialog = new ProgressDialog(this);
			}
		progressDialog.setTitle(getString(title));
		progressDialog.setMessage("");
		progressDialog.setCancelable(false);
		progressDialog.show();
		}
	
	/**
	 * The instance is kept after dismissing so the next displayProgressDialog can reuse it.
	 */
	private void dismissProgressDialog()
		{
		if (progressDialog != null)
			{
			progressDialog.dismiss();
			}		
		}
	}
