/*
 * Keeps one Google Play services client for a game built on UnityPlayer and reports every outcome
 * back by sending a message to the "Services" game object rather than by return values.
 * CreateGoogleApiClient builds the client with Plus and Games and optionally Drive and AppState;
 * the other calls then use that static client. Achievement updates use the immediate APIs with a
 * shared callback factory. Snapshot loads and saves block on await() inside AsyncTasks, and a save
 * raises saveIsInProgress, which the disconnect task scheduled by onStop waits on. onStart, onStop
 * and OnActivityResult share the connection flags to undo or repeat disconnects and sign-in
 * resolutions.
 */
package com.velsavio.googleplayservices;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GooglePlayServicesManager implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	// Request codes for the UIs that we show with startActivityForResult:
	public static final int REQUEST_RESOLVE_ERROR = 9001;
	
	// Achievements UI
	public static final int REQUEST_ACHIEVEMENTS = 9002;
	
	// This is the Singleton object. There's a static method called GetInstance()
	// which will always return the same object;
	private static GooglePlayServicesManager instance = null;
	
	/**
	 * Gates only ConsoleLog; the Log.i calls in GetInstance and in the bindings always log.
	 */
	private boolean LOGS_ARE_ENABLED = false;
	
	/**
	 * Set by CreateGoogleApiClient; used as the builder's context and as the host activity for
	 * resolution dialogs and the achievements screen.
	 */
	private Activity activity = null;
	
	/**
	 * Null until CreateGoogleApiClient runs; the achievement and snapshot calls use it without a
	 * null check, so the client must be created first.
	 */
	private static GoogleApiClient googleApiClient = null;
	/**
	 * Fixed at creation time: besides choosing which APIs the builder adds, these flags make load
	 * and save calls fail at once when their API was not added.
	 */
	private boolean appstateApiIsEnabled = false;
	private boolean snapshotsApiIsEnabled = false;
	/**
	 * Volatile because the save task writes it on one background thread while onStop's task reads
	 * it in a loop on another.
	 */
	private volatile boolean saveIsInProgress = false;
	
	/**
	 * Set after onStop's task has disconnected and cleared by ConnectToGoogleApi, so onStart
	 * reconnects at most once per such disconnect.
	 */
	private boolean wasDisconnectedOnStop = false;
	/**
	 * Set by onStart and cleared by onStop; onStop's task reads it after its wait to tell whether
	 * the activity came back in the meantime.
	 */
	private boolean onStartWasCalled = false;
	
	private boolean autoSignInFlowIsInProgress = false;

	/**
	 * While true, further connection failures are ignored so only one resolution activity is
	 * started; OnActivityResult_SignIn clears it.
	 */
	private boolean isResolvingConnectionFailure = false;
	
	// ============= UNITY CALLBACKS =============
	private static final String UNITY_CALLBACKS_GO = "Services";
	/**
	 * Receives "1" on each successful connect and "0" when a failure has no resolution to try.
	 */
	private static final String UNITY_CALLBACK_LOGIN_RESULT = "OnGooglePlayLoginResult";
	private static final String UNITY_CALLBACK_INCREMENT_ACHIEVEMENT = "OnGooglePlayIncrementAchievementDone";
	private static final String UNITY_CALLBACK_SNAPSHOT_SAVE_RESULT = "OnGooglePlaySnapshotSaveResult";
	private static final String UNITY_CALLBACK_SNAPSHOT_LOAD_FAIL = "OnGooglePlaySnapshotLoadFailed";
	private static final String UNITY_CALLBACK_SNAPSHOT_LOAD_SUCCESS = "OnGooglePlaySnapshotLoadedSuccessfully";
	private static final String UNITY_CALLBACK_CLOUDSAVE_LOAD_FAIL = "OnGooglePlayCloudsaveLoadFailed";
	private static final String UNITY_CALLBACK_CLOUDSAVE_LOAD_SUCCESS = "OnGooglePlayCloudsaveLoadedSuccessfully";
	private static final String UNITY_CALLBACK_SETSTEPS_ACHIEVEMENT = "OnGooglePlaySetstepsAchievementDone";
	private static final String UNITY_CALLBACK_REVEAL_ACHIEVEMENT = "OnGooglePlayRevealAchievementDone";
	private static final String UNITY_CALLBACK_UNLOCK_ACHIEVEMENT = "OnGooglePlayUnlockAchievementDone";
	
	
	// Private constructor, so that the only way to get the Singleton is through
	// GetInstance()
	private GooglePlayServicesManager()
	{
		
	}
	
	/**
	 * @return an instance of GooglePlayServicesManager
	 */
	public static GooglePlayServicesManager GetInstance()
	{
		if(instance == null)
		{
			// creating the instance of this singleton object
			Log.i("### xxx ###", "### ======> GooglePlayServicesManager.GetInstance() - creating new Instance (googleApiClient is now static) <=======");
			instance = new GooglePlayServicesManager();
		}
		
		return instance;
	}
	
	// =========== LOGIC/ BUSINESS CLASSES ===========
	
	private ResultCallback<Achievements.UpdateAchievementResult> createAchievementResultCallback(final String callbackMethod) {
		
		// Shared by all four achievement calls; only the Unity method differs. The message is the
		// id, a bar, and 1 or 0, so a failed update of "abc" sends "abc|0".
		return new ResultCallback<Achievements.UpdateAchievementResult>() {
			public void onResult(Achievements.UpdateAchievementResult result) {

				String achievementId = result.getAchievementId();
				String achievementUpdated = "0";
				
				if(result.getStatus().isSuccess())
					achievementUpdated = "1";
				else
					ConsoleLog("Error while updating Achievement. - Id: " + achievementId + " - Error: " + result.getStatus() + " - calling back to Unity: " + callbackMethod);
				
				String message = achievementId + "|" + achievementUpdated;
				UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, callbackMethod, message);
			}
		};
	}
	
	private ResultCallback<AppStateManager.StateResult> createAppstateLoadResultCallback() {
		return new ResultCallback<AppStateManager.StateResult>() {
			@Override
			public void onResult(AppStateManager.StateResult result) {
				
				ConsoleLog("Appstate Load Result Callback - status: " + result.getStatus().isSuccess());
				
				if (result.getStatus().isSuccess()) {
					// The stored bytes are turned into a String with the platform default charset
					// before being sent.
					UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, UNITY_CALLBACK_CLOUDSAVE_LOAD_SUCCESS, new String(result.getLoadedResult().getLocalData()));	
				} else {
					UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, UNITY_CALLBACK_CLOUDSAVE_LOAD_FAIL, "");
				}
			}
		};
	}
	
	public void ConnectToGoogleApi() {
		ConsoleLog("ConnectToGoogleApi");
		
		// Skipping when connected or connecting avoids a second connect on the same client;
		// clearing wasDisconnectedOnStop here stops onStart from reconnecting again later.
		if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
			wasDisconnectedOnStop = false;
			googleApiClient.connect();
		}
	}
	
	
	/**
	 * Package-private rather than private, and used from the anonymous callbacks and tasks as well
	 * as from this class.
	 */
	void ConsoleLog(String message) {
		if (LOGS_ARE_ENABLED)
			Log.i("### xxx ###", "### Google Play Services Manager - " + message);
	}
	
	public void CreateGoogleApiClient(Activity activity, boolean appstateApiEnabled, boolean snapshotsApiEnabled)
	{
		
		ConsoleLog("CreateGoogleApiClient - activity is null? " + (activity == null));
		this.activity = activity;
		this.appstateApiIsEnabled = appstateApiEnabled;
		this.snapshotsApiIsEnabled = snapshotsApiEnabled;
		ConsoleLog("CreateGoogleApiClient - instantiate");
		
		// Registers this object for both connection callbacks, so onConnected, onConnectionFailed
		// and onConnectionSuspended drive the sign-in flow.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
		.addApi(Games.API).addScope(Games.SCOPE_GAMES);
		
		if (snapshotsApiIsEnabled)
			builder.addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER); // Snapshots
		
		if (appstateApiIsEnabled)
			builder.addApi(AppStateManager.API).addScope(AppStateManager.SCOPE_APP_STATE); // Old cloud save
		
		// Each call builds a new client and replaces the static reference; nothing here connects
		// it, so Connect must follow.
		googleApiClient = builder.build();
	}
	
	public void DisconnectFromGoogleApi() {
		ConsoleLog("DisconnectFromGoogleApi");
		
		if (googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}
	
	/**
	 * Returns null until CreateGoogleApiClient has run.
	 */
	public Context GetContext() {
		return activity;
	}
	
	public GoogleApiClient GetGoogleApiClient() {
		return googleApiClient;
	}
	
	public void IncrementAchievement(String id, int amount) {
		Games.Achievements.incrementImmediate(googleApiClient, id, amount).setResultCallback(
				createAchievementResultCallback(UNITY_CALLBACK_INCREMENT_ACHIEVEMENT));
	}
	
	public boolean IsConnected()
	{
		boolean isConnected = false;
		
		if (googleApiClient != null)
			isConnected = googleApiClient.isConnected();
		
		return isConnected;
	}
	
	private void LoadAchievmentsMetadata()
	{

	}
	
	public void LoadFromOldCloudSave(int key) {
		ConsoleLog("LoadFromOldCloudSave - slot: "+key);
		
		// With the AppState API off, the failure message goes out synchronously on the caller's
		// thread, with an empty payload.
		if (!appstateApiIsEnabled) {
			ConsoleLog("LoadFromOldCloudSave - appstate API is not enabled");
			UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, UNITY_CALLBACK_CLOUDSAVE_LOAD_FAIL, "");
		}
		
		else {
			// The int key selects the saved-state slot to load.
			AppStateManager.load(googleApiClient, key)
			.setResultCallback(createAppstateLoadResultCallback());
		}
	}
	
	public void LoadSnapshotData(final String filename) {
		ConsoleLog("LoadSnapshotData");
		
		if (!snapshotsApiIsEnabled) {
			ConsoleLog("LoadSnapshotData - snapshots API is not enabled");
			UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, UNITY_CALLBACK_SNAPSHOT_LOAD_FAIL, "");
		}
		
		else {
			/**
			 * Async Task to open a snapshot
			 */
			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
				
				// await() blocks until the open finishes, which is why the open and read run in
				// doInBackground instead of on the calling thread.
				@Override
				protected Integer doInBackground(Void... arg0) {
					
					ConsoleLog("LoadSnapshotData - Async task - doInBackground");

					// Open the snapshot, creating if necessary
					boolean success = true;
					Snapshot snapshot = null;
					byte[] savedBytes = null;
					
					// Passing true creates the snapshot when no file of that name exists;
					// conflicts are resolved by keeping the most recently modified version.
					Snapshots.OpenSnapshotResult open = Games.Snapshots.open(googleApiClient,
							filename, true, Snapshots.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).await();
					
					
					
					if(open.getStatus().isSuccess()) {
						snapshot = open.getSnapshot();
						try {
							savedBytes = snapshot.getSnapshotContents().readFully();
						} catch (IOException e) {
							ConsoleLog("Error while reading Snapshot. - error: " + e);
							success = false;
						}
						// A load changes nothing, so the snapshot is discarded rather than
						// committed; this also runs when reading failed, so the open snapshot is
						// still closed.
						Games.Snapshots.discardAndClose(googleApiClient, snapshot);
					} else {
						ConsoleLog("Opening error while loading: " + open.getStatus().getStatusCode());
						success = false;
					}
					
					// The bytes are decoded with the platform default charset; the message is sent
					// from the background thread.
					if (success)
						UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, UNITY_CALLBACK_SNAPSHOT_LOAD_SUCCESS, new String(savedBytes));
					else
						UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, UNITY_CALLBACK_SNAPSHOT_LOAD_FAIL, "");
					
					return open.getStatus().getStatusCode();
				}
			};
			
			// execute() uses the serial executor, so loads and saves queue and run one after
			// another.
			task.execute();
		}
	}
	
	/**
	 * Called from GooglePlayBindings.onActivityResult
	 */
	public void OnActivityResult(final int requestCode, final int responseCode) {

		// Any code other than RESULT_OK, including a cancelled dialog, counts as a failed sign-in.
		boolean signedIn = (responseCode == Activity.RESULT_OK);
		
		// DO NOT REMOVE THIS LISTENER
		// This gets called by Google Play Services after a reconnect is required.
		if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			// The two checks are independent: a reconnect-required result for a resolution request
			// disconnects and also clears the resolving flag.
			OnActivityResult_ReconnectRequired();
		}
		
		if (requestCode == REQUEST_RESOLVE_ERROR) {
		   OnActivityResult_SignIn(signedIn);
		}
	} 
	
	/**
	 * Disconnecting leaves the client created, so a later Connect can reconnect it.
	 */
	void OnActivityResult_ReconnectRequired() {
		autoSignInFlowIsInProgress = false;
		DisconnectFromGoogleApi();
	}

	void OnActivityResult_SignIn(final boolean signedIn) {
		// Cleared even when sign-in failed so that a later connection failure can start a new
		// resolution.
		isResolvingConnectionFailure = false;
		
		if (signedIn) {
			// Only reconnects on success; a cancelled sign-in sends no login result to Unity from
			// here.
			ConnectToGoogleApi();
		}
	}
	
	public void ProgressAchievement(String id, int steps) {
		// Sets the step count directly, unlike IncrementAchievement, which adds to it.
		Games.Achievements.setStepsImmediate(googleApiClient, id, steps).setResultCallback(
				createAchievementResultCallback(UNITY_CALLBACK_SETSTEPS_ACHIEVEMENT));
	}
	
	public void RevealAchievement(String id) {
		Games.Achievements.revealImmediate(googleApiClient, id)
			.setResultCallback(createAchievementResultCallback(UNITY_CALLBACK_REVEAL_ACHIEVEMENT));
	}
	
	public void SaveSnapshotData_AsyncTask(final String filename, final byte[] data) {
		ConsoleLog("SaveSnapshotData_AsyncTask");
		
		if (!snapshotsApiIsEnabled) {
			ConsoleLog("SaveSnapshotData_AsyncTask - snapshots API is not enabled");
			UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, UNITY_CALLBACK_SNAPSHOT_SAVE_RESULT, "0");
		}
		
		else {
			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... arg0) {
					ConsoleLog("SaveSnapshotData - Async task - doInBackground");
					
					// Open the snapshot, creating if necessary
					boolean success = true;
					Snapshot snapshot = null;
					
					Snapshots.OpenSnapshotResult open = Games.Snapshots.open(googleApiClient,
							filename, true, Snapshots.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).await();
					
					
					if(open.getStatus().isSuccess()) {
						snapshot = open.getSnapshot();
						try {
							ConsoleLog("WriteSnapshot - Before");
							// writeSnapshot commits and closes the snapshot; await() blocks for
							// the commit, and catching Exception turns any write or commit error
							// into a failed save.
							success = writeSnapshot(snapshot, data).await().getStatus().isSuccess();
							ConsoleLog("WriteSnapshot - After");
						} catch (Exception e) {
							ConsoleLog("Error while saving Snapshot. - Error: " + e);
							success = false;
						}
					} else {
						ConsoleLog("Opening error while saving: " + open.getStatus().getStatusCode());
						success = false;
					}
					
					// Cleared on every path before the result is sent, which is what lets onStop's
					// waiting task go on to disconnect.
					saveIsInProgress = false;
					// Unity receives "1" only when both the open and the commit succeeded.
					UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, UNITY_CALLBACK_SNAPSHOT_SAVE_RESULT, success ? "1" : "0");
					
					return open.getStatus().getStatusCode();
				}
			};
			
			// Set when the save is queued and cleared when it ends, so onStop's disconnect also
			// waits for a save that has not started yet.
			saveIsInProgress = true;
			task.execute();
		}
	}
	
	public void SetLogsEnabled(boolean logsEnabled) {
		LOGS_ARE_ENABLED = logsEnabled;
	}
	
	/**
	 * Raises the flag that onStop's disconnect task waits on; in this code only the end of a save
	 * task clears it again.
	 */
	public void SetSaveIsInProgress() {
		saveIsInProgress = true;
	}
	
	boolean ShouldReconnectApiClientAtStart() {
		
		// True only after onStop's task disconnected the client and it has not been reconnected
		// since.
		return (googleApiClient != null && !googleApiClient.isConnected() && wasDisconnectedOnStop);
	}
	
	public void ShowAchievementsUI()
	{
		
		// Does nothing before an activity is set; the screen's result returns with
		// REQUEST_ACHIEVEMENTS, which OnActivityResult checks only for the reconnect-required
		// code.
		if(activity != null)
			activity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient),
					REQUEST_ACHIEVEMENTS);
	}
	
	public void UnlockAchievement(final String id) {
		Games.Achievements.unlockImmediate(googleApiClient, id)
			.setResultCallback(createAchievementResultCallback(UNITY_CALLBACK_UNLOCK_ACHIEVEMENT));
	}
	
	// =========== INTERFACE CALLBACKS ===========
	@Override
	public void onConnected(Bundle arg0) {
		ConsoleLog("onConnected");
		
		LoadAchievmentsMetadata();
		// Sent on every connect, including reconnects after onStart or a suspension, so Unity may
		// receive it more than once.
		UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, UNITY_CALLBACK_LOGIN_RESULT, "1");
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		ConsoleLog("onConnectionFailed");
		
		// Resolve connection errors and retry.
		if (!isResolvingConnectionFailure) {
			// Has an explicit resolution.
		    if (result.hasResolution()) {
		    	// Attempt resolution (show dialog/open app/etc).
		        try {    	
		        	isResolvingConnectionFailure = true;
		        	ConsoleLog("onConnectionFailed - startResolutionForResult");
		        	// The outcome comes back through OnActivityResult with REQUEST_RESOLVE_ERROR,
		        	// which reconnects on success.
		        	result.startResolutionForResult(activity, REQUEST_RESOLVE_ERROR);
		        } catch (IntentSender.SendIntentException e) {
		        	// There was an error with the resolution intent; retry connecting.
		        	ConsoleLog("onConnectionFailed - connecting");
		        	// The flag stays true here, so failures from this retry are ignored until
		        	// OnActivityResult clears it.
		        	ConnectToGoogleApi();
		        }
		    } else {
		    	// No resolution available: report the failed login to Unity.
		    	UnityPlayer.UnitySendMessage(UNITY_CALLBACKS_GO, UNITY_CALLBACK_LOGIN_RESULT, "0");
		    }
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {

		// We simply retry connection;
		ConsoleLog("onConnectionSuspended - cause: "+cause);
		// ConnectToGoogleApi does nothing if the client is already connecting, so a repeated
		// suspension does not start parallel connects.
		ConnectToGoogleApi();
	}
	
	public void onStart() {
		ConsoleLog("on Start");
		
		// Set before the reconnect check so that a disconnect task still waiting from the last
		// onStop sees it and leaves the client connected.
		onStartWasCalled = true;
		if (ShouldReconnectApiClientAtStart()) {
			ConsoleLog("on Start - reconnecting googleApiClient disconnected by onStop");
			ConnectToGoogleApi();
		}
	}
	
	/**
	 * Disconnecting the Google Api Client while a save is taking place could break the save,
	 * so the disconnect waits in a background task until any running save has finished, and
	 * is skipped if onStart was called in the meantime.
	 */
	public void onStop() {
		// doInBackground waits on a pool thread, and onPostExecute then runs on the main thread,
		// where the disconnect and the flag update happen.
		AsyncTask<Void, Void, Integer> disconnectTask = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... arg0) {
				ConsoleLog("onStop - Async task - doInBackground - disconnecting Google API Client - waiting for save progress.");
				
				// Waits until the save task clears the flag at its end. This task runs on the thread
				// pool, beside the serial tasks, so a queued or running save finishes before the
				// disconnect.
				while (saveIsInProgress) {
					// if a save is taking place, wait for it
				}
				ConsoleLog("onStop - Async task - doInBackground - disconnecting Google API Client - finished waiting.");
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// Example: stop during a save, then start before it ends; onStartWasCalled is true
				// when the wait finishes, so the client stays connected.
				if (onStartWasCalled) {
				}
				else {
					ConsoleLog("onStop - Async task - onPostExecute - Disconnecting Google API Client");
					DisconnectFromGoogleApi();
					// Marks the disconnect as caused by onStop, so the next onStart reconnects
					// through ShouldReconnectApiClientAtStart.
					wasDisconnectedOnStop = true;
				}
			}
		};
		
		// Cleared before scheduling so that any onStart arriving while the task waits can be
		// detected.
		onStartWasCalled = false;

		
		// When the client is not connected nothing is scheduled and wasDisconnectedOnStop keeps
		// its previous value.
		if (googleApiClient != null && googleApiClient.isConnected()) {
			ConsoleLog("on Stop - Triggering Async Task for disconnecting Google API Client");
			disconnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Writes the bytes, commits with an empty metadata change and closes the snapshot; the
	 * returned result must be awaited off the main thread, as the save task does.
	 */
	public PendingResult<Snapshots.CommitSnapshotResult> writeSnapshot(Snapshot snapshot, byte[] data) {
        // Set the data payload for the snapshot
        snapshot.getSnapshotContents().writeBytes(data);
 
        // Create the change operation
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();
 
        ConsoleLog("Commit And Close");
        return Games.Snapshots.commitAndClose(
                GooglePlayServicesManager.GetInstance().GetGoogleApiClient(), snapshot, metadataChange);
	}
}
