package com.velsavio.googleplayservices;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays a Unity game script's part, under Robolectric, and prints logcat, where the
 * Unity stand-in writes what the game received. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
	
	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(GooglePlayActivity.class).setup().get();
		// The player has a Google account on the device.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		
		GooglePlayBindings.SetLogsEnabled(true);
		GooglePlayBindings.CreateGoogleApiClient(false, true);
		GooglePlayBindings.Connect();
		GooglePlayBindings.UnlockAchievement("first_win");
		GooglePlayBindings.SaveSnapshotData("slot1", "level=3;coins=120".getBytes());
		GooglePlayBindings.LoadSnapshotData("slot1");
		
		// The save and the load answer from background tasks: wait for them.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(5, TimeUnit.SECONDS);
	}
}
