// Stand-in for Google Play services' client, with no sign-in server: connect() decides at once from
// the device. With no active network it fails with no resolution; with no Google account it fails
// with a resolution that lets the player choose one; else it is connected.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;

public class GoogleApiClient {
	
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}
	
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
	
	public static class Builder {
		private final Context context;
		private ConnectionCallbacks connectionCallbacks;
		private OnConnectionFailedListener failedListener;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks = callbacks;
			return this;
		}
		
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListener = listener;
			return this;
		}
		
		public Builder addApi(Api api) {
			return this;
		}
		
		public Builder addScope(Scope scope) {
			return this;
		}
		
		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
	
	private final Builder builder;
	private volatile boolean connected = false;
	
	private GoogleApiClient(Builder builder) {
		this.builder = builder;
	}
	
	public void connect() {
		ConnectivityManager connectivity = (ConnectivityManager) builder.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		String[] accountTypes = {"com.google"};
		
		if (network == null || !network.isConnected()) {
			builder.failedListener.onConnectionFailed(new ConnectionResult(null));
		} else if (AccountManager.get(builder.context).getAccountsByType(accountTypes[0]).length == 0) {
			builder.failedListener.onConnectionFailed(new ConnectionResult(
					AccountManager.newChooseAccountIntent(null, null, accountTypes, null, null, null, null)));
		} else {
			connected = true;
			builder.connectionCallbacks.onConnected(null);
		}
	}
	
	public void disconnect() {
		connected = false;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	// connect() answers at once, so a client is never left connecting.
	public boolean isConnecting() {
		return false;
	}
	
	// Not a member of the real client: the file where the stand-ins keep a saved game or app state.
	public File getSavedFile(String name) {
		return new File(builder.context.getFilesDir(), name);
	}
}
