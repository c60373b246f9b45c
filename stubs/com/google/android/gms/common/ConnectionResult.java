// Stand-in for Google Play services: why a connection failed, and the screen that may resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	
	private final Intent resolution;
	
	public ConnectionResult(Intent resolution) {
		this.resolution = resolution;
	}
	
	public boolean hasResolution() {
		return resolution != null;
	}
	
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startActivityForResult(resolution, requestCode);
	}
}
