// Stand-in for Google Play services' old cloud save: the data under a key is the file
// "appstate-KEY" in the app's files folder, where an older version of a game left it.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class AppStateManager {
	public static final Api API = new Api();
	public static final Scope SCOPE_APP_STATE = new Scope();
	
	public static class StateLoadedResult {
		private final byte[] localData;
		
		StateLoadedResult(byte[] localData) {
			this.localData = localData;
		}
		
		public byte[] getLocalData() {
			return localData;
		}
	}
	
	public static class StateResult extends Result {
		private final StateLoadedResult loadedResult;
		
		StateResult(int statusCode, byte[] localData) {
			super(statusCode);
			loadedResult = new StateLoadedResult(localData);
		}
		
		public StateLoadedResult getLoadedResult() {
			return loadedResult;
		}
	}
	
	public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
		File file = client.getSavedFile("appstate-" + stateKey);
		
		if (!client.isConnected())
			return new PendingResult<>(new StateResult(4, null));
		try {
			return new PendingResult<>(new StateResult(0, Files.readAllBytes(file.toPath())));
		} catch (IOException e) {
			return new PendingResult<>(new StateResult(13, null));
		}
	}
}
