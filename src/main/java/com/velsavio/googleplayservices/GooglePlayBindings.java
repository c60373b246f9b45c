/*
 * Exposes static entry points that forward each call to the single GooglePlayServicesManager
 * instance, so callers never hold the manager themselves. onCreate must run before
 * CreateGoogleApiClient, because the activity it stores is what the client is built with. Connect
 * only acts once a client exists, and onStart, onStop and onActivityResult relay the host
 * activity's lifecycle and results to the manager.
 */
package com.velsavio.googleplayservices;

import android.app.Activity;
import android.util.Log;

public class GooglePlayBindings {
	
	/**
	 * Set only by onCreate and read only by CreateGoogleApiClient; until onCreate runs it is null,
	 * and that null is what the manager receives.
	 */
	private static Activity activity = null;
	
	public static void CreateGoogleApiClient(boolean enableDeprecatedCloudSave, boolean enableSavedGames){
		Log.i("### xxx ###", "### GooglePlayBindings - CreateGoogleApiClient - enableDeprecatedCloudSave: "+enableDeprecatedCloudSave+" - enableSavedGames: "+enableSavedGames);
		// The two flags are stored by the manager and decide which optional APIs the client gets
		// and whether load and save calls are attempted at all.
		GooglePlayServicesManager.GetInstance().CreateGoogleApiClient(activity, enableDeprecatedCloudSave, enableSavedGames);
	}
	
	public static void Connect() {
		GooglePlayServicesManager.GetInstance().ConnectToGoogleApi();
	}
	
	public static void Disconnect() {
		GooglePlayServicesManager.GetInstance().DisconnectFromGoogleApi();
	}
	
	public static void IncrementAchievement(String id, int amount) {
		GooglePlayServicesManager.GetInstance().IncrementAchievement(id, amount);
	}
	
	public static boolean IsConnected() {
		return GooglePlayServicesManager.GetInstance().IsConnected();
	}
	
	public static void LoadFromOldCloudSave(int key) {
		GooglePlayServicesManager.GetInstance().LoadFromOldCloudSave(key);
	}
	
	public static void LoadSnapshotData(String filename) {
		GooglePlayServicesManager.GetInstance().LoadSnapshotData(filename);
	}
	
	public static void ProgressAchievement(String id, int steps) {
		GooglePlayServicesManager.GetInstance().ProgressAchievement(id, steps);
	}
	
	public static void RevealAchievement(String id) {
		GooglePlayServicesManager.GetInstance().RevealAchievement(id);
	}
	
	public static void SaveSnapshotData(String filename, byte[] data) {
		// Returns at once; the save runs in a background task and its outcome reaches the game
		// only through the snapshot save callback.
		GooglePlayServicesManager.GetInstance().SaveSnapshotData_AsyncTask(filename, data);
	}
	
	public static void SetLogsEnabled(boolean flag) {
		GooglePlayServicesManager.GetInstance().SetLogsEnabled(flag);
	}
	
	public static void ShowAchievementsUI() {
		GooglePlayServicesManager.GetInstance().ShowAchievementsUI();
	}
	
	public static void UnlockAchievement(String id) {
		GooglePlayServicesManager.GetInstance().UnlockAchievement(id);
	}
	
	/**
	 * Only the two codes cross over; any Intent data from the result is not passed on.
	 */
	public static void onActivityResult(int requestCode, int resultCode) {
		GooglePlayServicesManager.GetInstance().OnActivityResult(requestCode, resultCode);
	}
	
	public static void onCreate(Activity activity) {
		GooglePlayBindings.activity = activity;
	}
	
	public static void onStart() {
		GooglePlayServicesManager.GetInstance().onStart();
	}
	
	public static void onStop() {
		GooglePlayServicesManager.GetInstance().onStop();
	}

	
}
