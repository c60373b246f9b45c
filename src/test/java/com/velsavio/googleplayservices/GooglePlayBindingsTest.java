/*
 * Drives the plug-in the way a game does, through GooglePlayBindings and a GooglePlayActivity
 * built by Robolectric, and judges each result by the messages logged under the tag "Unity",
 * compared in order as whole lists. Before each test, startFromKnownState clears the manager's two
 * static fields and builds a fresh, already started activity, so one test's sign-in cannot carry
 * into the next. Helpers add a Google account, sign in, read the received messages, and wait for
 * background AsyncTask work before running what it posted to the main looper. Saved-game tests
 * read and write the files "snapshot-NAME" and "appstate-KEY" in the activity's files folder.
 */
package com.velsavio.googleplayservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each job of the plug-in, through its activity and GooglePlayBindings as a game calls them,
 * checked on what the game received through UnityPlayer.UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBindingsTest {
	
	/**
	 * The message a successful sign-in sends: object Services, method OnGooglePlayLoginResult,
	 * argument 1; a failed sign-in ends in 0 instead.
	 */
	private static final String LOGIN_OK = "Services OnGooglePlayLoginResult 1";
	
	/**
	 * Kept so that tests can run onStop and onStart again through stop() and restart() after
	 * setup.
	 */
	private ActivityController<GooglePlayActivity> controller;
	private Activity activity;
	
	@Before
	public void startFromKnownState() throws Exception {
		// The manager is a singleton whose state outlives a test in Robolectric's sandbox.
		for (String name : new String[] {"instance", "googleApiClient"}) {
			// getDeclaredField throws NoSuchFieldException if either field is renamed, which fails
			// every test before its body runs.
			Field field = GooglePlayServicesManager.class.getDeclaredField(name);
			field.setAccessible(true);
			// Passing null as the object works only because both fields are static; on an instance
			// field Field.set would throw NullPointerException.
			field.set(null, null);
		}
		// setup() runs create, start and resume, so GooglePlayActivity has already passed onCreate
		// and onStart to GooglePlayBindings before any test body begins.
		controller = Robolectric.buildActivity(GooglePlayActivity.class).setup();
		activity = controller.get();
	}
	
	private void addGoogleAccount() {
		// GoogleApiClient.connect looks for accounts of type "com.google"; with none it fails with
		// an account-choosing resolution, which signInResolutionCancelledThenAccepted relies on.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
	}
	
	/**
	 * The account is added first, so Connect succeeds at once and LOGIN_OK is already logged when
	 * this returns.
	 */
	private void signIn(boolean cloudSave, boolean savedGames) {
		addGoogleAccount();
		GooglePlayBindings.CreateGoogleApiClient(cloudSave, savedGames);
		GooglePlayBindings.Connect();
	}
	
	private static List<String> received() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}
	
	/** Waits, at most five seconds, for the background tasks started so far, then runs what they posted. */
	private static void finishBackgroundTasks() throws InterruptedException {
		// A task queued on SERIAL_EXECUTOR runs only after every task queued there before it, so
		// the latch counts down once earlier saves and loads have finished.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// onStop's disconnect runs on the pool, beside the serial tasks; a task handed to an idle
		// thread shows as active only once that thread runs, so the pool must stay idle a while.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Leaves after five checks in a row, about 50 ms, find no active thread, or after 500
		// tries, about five seconds; any busy check resets the count to zero.
		for (int idleChecks = 0, i = 0; idleChecks < 5 && i < 500; i++) {
			Thread.sleep(10);
			idleChecks = pool.getActiveCount() == 0 ? idleChecks + 1 : 0;
		}
		// Runs whatever the background tasks posted to the main looper, so messages sent from
		// there appear before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private ShadowActivity.IntentForResult startedForResult() {
		// Gives null when no activity was started for a result, which signInWithoutNetworkFails
		// asserts.
		return shadowOf(activity).getNextStartedActivityForResult();
	}
	
	@Test
	public void createdClientSignsIn() {
		GooglePlayBindings.Connect(); // no client yet: nothing happens
		assertTrue(received().isEmpty());
		
		signIn(false, false);
		assertEquals(Collections.singletonList(LOGIN_OK), received());
		assertTrue(GooglePlayBindings.IsConnected());
	}
	
	@Test
	public void signInResolutionCancelledThenAccepted() {
		GooglePlayBindings.CreateGoogleApiClient(false, false);
		GooglePlayBindings.Connect();
		ShadowActivity.IntentForResult resolution = startedForResult();
		assertEquals(GooglePlayServicesManager.REQUEST_RESOLVE_ERROR, resolution.requestCode);
		// receiveResult calls onActivityResult with this request code, which GooglePlayActivity
		// passes on to GooglePlayBindings.
		shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
		assertTrue(received().isEmpty());
		assertFalse(GooglePlayBindings.IsConnected());
		
		// After the cancel, a new try may show the screen again; the player now adds an account.
		GooglePlayBindings.Connect();
		resolution = startedForResult();
		assertEquals(GooglePlayServicesManager.REQUEST_RESOLVE_ERROR, resolution.requestCode);
		// The account is added before the result arrives, so a connect made on RESULT_OK finds it
		// and LOGIN_OK is the only message.
		addGoogleAccount();
		shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
		assertEquals(Collections.singletonList(LOGIN_OK), received());
		assertTrue(GooglePlayBindings.IsConnected());
	}
	
	@Test
	public void signInWithoutNetworkFails() {
		// With no active network, connect fails with a ConnectionResult that has no resolution, so
		// no screen is started and the login result is 0.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		signIn(false, false);
		assertEquals(Collections.singletonList("Services OnGooglePlayLoginResult 0"), received());
		assertNull(startedForResult());
	}
	
	@Test
	public void disconnectSignsOut() {
		signIn(false, false);
		GooglePlayBindings.Disconnect();
		assertFalse(GooglePlayBindings.IsConnected());
	}
	
	@Test
	public void achievementUpdatesAnswerWithTheirId() {
		signIn(false, false);
		GooglePlayBindings.UnlockAchievement("winner");
		GooglePlayBindings.IncrementAchievement("collector", 2);
		GooglePlayBindings.ProgressAchievement("explorer", 5);
		GooglePlayBindings.RevealAchievement("secret");
		GooglePlayBindings.Disconnect();
		// After Disconnect the same unlock gets status 4, which the list below expects as winner|0
		// instead of winner|1.
		GooglePlayBindings.UnlockAchievement("winner");
		
		// Each update answer carries the id and a success flag after the bar; ProgressAchievement
		// answers under the name Setsteps.
		assertEquals(List.of(LOGIN_OK,
				"Services OnGooglePlayUnlockAchievementDone winner|1",
				"Services OnGooglePlayIncrementAchievementDone collector|1",
				"Services OnGooglePlaySetstepsAchievementDone explorer|1",
				"Services OnGooglePlayRevealAchievementDone secret|1",
				"Services OnGooglePlayUnlockAchievementDone winner|0"), received());
	}
	
	@Test
	public void achievementsScreenAskingForReconnectDisconnects() {
		signIn(false, false);
		GooglePlayBindings.ShowAchievementsUI();
		ShadowActivity.IntentForResult screen = startedForResult();
		assertEquals(GooglePlayServicesManager.REQUEST_ACHIEVEMENTS, screen.requestCode);
		
		// Delivered with REQUEST_ACHIEVEMENTS, this result code is expected to leave the client
		// disconnected.
		shadowOf(activity).receiveResult(screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertFalse(GooglePlayBindings.IsConnected());
	}
	
	@Test
	public void savedGameLoadsAsSaved() throws InterruptedException {
		signIn(false, true);
		GooglePlayBindings.SaveSnapshotData("slot1", "level=3".getBytes());
		GooglePlayBindings.LoadSnapshotData("slot1");
		finishBackgroundTasks();
		// The load answers with the saved bytes as text, level=3, so the save's commit must have
		// written snapshot-slot1 before the load opened it.
		assertEquals(List.of(LOGIN_OK, "Services OnGooglePlaySnapshotSaveResult 1",
				"Services OnGooglePlaySnapshotLoadedSuccessfully level=3"), received());
	}
	
	@Test
	public void savedGamesFailWhenNotEnabledOrSignedOut() throws InterruptedException {
		signIn(false, false);
		GooglePlayBindings.SaveSnapshotData("slot1", "level=3".getBytes());
		GooglePlayBindings.LoadSnapshotData("slot1");
		// With saved games not enabled both answers arrive without any wait; a failed load sends
		// an empty text after the method name.
		assertEquals(List.of(LOGIN_OK, "Services OnGooglePlaySnapshotSaveResult 0",
				"Services OnGooglePlaySnapshotLoadFailed "), received());
		
		// The saved game cannot be written: a folder stands where its file goes.
		GooglePlayBindings.CreateGoogleApiClient(false, true);
		// A directory at snapshot-slot2 makes Files.write in commitAndClose throw IOException, so
		// the commit gets status 13 and the game sees save result 0.
		assertTrue(new File(activity.getFilesDir(), "snapshot-slot2").mkdir());
		GooglePlayBindings.Connect();
		GooglePlayBindings.SaveSnapshotData("slot2", "level=3".getBytes());
		finishBackgroundTasks();
		// subList(3, 5) skips the three messages of the first part; LOGIN_OK at index 3 shows the
		// new client signed in.
		assertEquals(List.of(LOGIN_OK, "Services OnGooglePlaySnapshotSaveResult 0"), received().subList(3, 5));
		
		// The new client is never connected, so the save and load below get status 4 and answer as
		// failures.
		GooglePlayBindings.CreateGoogleApiClient(false, true); // enabled, but not signed in
		GooglePlayBindings.SaveSnapshotData("slot1", "level=3".getBytes());
		GooglePlayBindings.LoadSnapshotData("slot1");
		finishBackgroundTasks();
		assertEquals(List.of("Services OnGooglePlaySnapshotSaveResult 0",
				"Services OnGooglePlaySnapshotLoadFailed "), received().subList(5, 7));
	}
	
	@Test
	public void oldCloudSaveLoadsStoredDataOnly() throws Exception {
		// The data that an older version of the game saved under key 3.
		Files.write(new File(activity.getFilesDir(), "appstate-3").toPath(), "coins=40".getBytes());
		signIn(true, false);
		GooglePlayBindings.LoadFromOldCloudSave(3);
		// Key 4 has no file, so readAllBytes throws and load answers status 13, sent as
		// CloudsaveLoadFailed.
		GooglePlayBindings.LoadFromOldCloudSave(4);
		// The client is rebuilt with cloudSave false, and the load of key 3 below is expected to
		// fail though its file is still there.
		GooglePlayBindings.CreateGoogleApiClient(false, false);
		GooglePlayBindings.Connect();
		GooglePlayBindings.LoadFromOldCloudSave(3);
		
		assertEquals(List.of(LOGIN_OK, "Services OnGooglePlayCloudsaveLoadedSuccessfully coins=40",
				"Services OnGooglePlayCloudsaveLoadFailed ", LOGIN_OK,
				"Services OnGooglePlayCloudsaveLoadFailed "), received());
	}
	
	@Test
	public void stopDisconnectsAfterTheSaveAndStartReconnects() throws InterruptedException {
		signIn(false, true);
		GooglePlayBindings.SaveSnapshotData("slot1", "level=3".getBytes());
		controller.stop();
		finishBackgroundTasks();
		// The disconnect from onStop is expected only after the save, which still reports 1 below.
		assertFalse(GooglePlayBindings.IsConnected());
		assertEquals(List.of(LOGIN_OK, "Services OnGooglePlaySnapshotSaveResult 1"), received());
		
		// restart runs onRestart and onStart, which is expected to sign in again and send a second
		// LOGIN_OK.
		controller.restart();
		assertTrue(GooglePlayBindings.IsConnected());
		assertEquals(2, Collections.frequency(received(), LOGIN_OK));
		
		// The game marks a save as coming, stops, and only then asks for it.
		GooglePlayServicesManager.GetInstance().SetSaveIsInProgress();
		controller.stop();
		GooglePlayBindings.SaveSnapshotData("slot1", "level=4".getBytes());
		finishBackgroundTasks();
		assertFalse(GooglePlayBindings.IsConnected());
		// Index 3 is the fourth message, after LOGIN_OK, the first save's result and the second
		// LOGIN_OK.
		assertEquals("Services OnGooglePlaySnapshotSaveResult 1", received().get(3));
	}
	
	@Test
	public void startBeforeTheDisconnectKeepsTheConnection() throws InterruptedException {
		signIn(false, false);
		controller.stop();
		controller.restart(); // the looper has not run onStop's disconnect yet
		finishBackgroundTasks();
		// The disconnect queued by the first onStop must not undo the connection that the restart
		// kept.
		assertTrue(GooglePlayBindings.IsConnected());
		
		// After the game's own Disconnect, a pause and resume does not sign in again.
		GooglePlayBindings.Disconnect();
		controller.stop();
		controller.restart();
		assertFalse(GooglePlayBindings.IsConnected());
		// Only the first sign-in sent LOGIN_OK: neither restart signed in again.
		assertEquals(1, Collections.frequency(received(), LOGIN_OK));
	}
	
	@Test
	public void suspendedConnectionIsRetried() {
		signIn(false, false);
		// Disconnecting the client directly and then calling onConnectionSuspended by hand
		// imitates the service going away; the manager is expected to sign in again.
		GooglePlayServicesManager.GetInstance().GetGoogleApiClient().disconnect(); // the service went away
		GooglePlayServicesManager.GetInstance().onConnectionSuspended(1);
		assertTrue(GooglePlayBindings.IsConnected());
		assertEquals(2, Collections.frequency(received(), LOGIN_OK));
	}
	
	@Test
	public void logsAppearOnlyWhileEnabled() {
		GooglePlayBindings.Connect();
		GooglePlayBindings.SetLogsEnabled(true);
		GooglePlayBindings.Disconnect();
		GooglePlayBindings.SetLogsEnabled(false);
		GooglePlayBindings.Connect();
		
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("### xxx ###"))
			if (item.msg.startsWith("### Google Play Services Manager"))
				lines.add(item.msg);
		// Only the Disconnect made while logs were enabled may appear; both Connect calls ran with
		// logs off.
		assertEquals(Collections.singletonList("### Google Play Services Manager - DisconnectFromGoogleApi"), lines);
	}
}
