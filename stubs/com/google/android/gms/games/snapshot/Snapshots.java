// Stand-in for Google Play games' saved games: each is the file "snapshot-NAME" in the app's files
// folder; a client that is not connected gets a failure.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Snapshots {
	
	public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
	
	public static class OpenSnapshotResult extends Result {
		private final Snapshot snapshot;
		
		OpenSnapshotResult(int statusCode, Snapshot snapshot) {
			super(statusCode);
			this.snapshot = snapshot;
		}
		
		public Snapshot getSnapshot() {
			return snapshot;
		}
	}
	
	public static class CommitSnapshotResult extends Result {
		CommitSnapshotResult(int statusCode) {
			super(statusCode);
		}
	}
	
	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		SnapshotContents contents = snapshot.getSnapshotContents();
		
		if (!client.isConnected())
			return new PendingResult<>(new CommitSnapshotResult(4));
		try {
			if (contents.written != null)
				Files.write(contents.file.toPath(), contents.written);
			return new PendingResult<>(new CommitSnapshotResult(0));
		} catch (IOException e) {
			return new PendingResult<>(new CommitSnapshotResult(13));
		}
	}
	
	// Closes the snapshot and drops the bytes written to it since it was opened.
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
		snapshot.getSnapshotContents().written = null;
	}
	
	// The conflict policy is not used: one device makes no conflicts.
	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound, int conflictPolicy) {
		File file = client.getSavedFile("snapshot-" + fileName);
		
		if (!client.isConnected())
			return new PendingResult<>(new OpenSnapshotResult(4, null));
		if (!file.exists() && !createIfNotFound)
			return new PendingResult<>(new OpenSnapshotResult(13, null));
		return new PendingResult<>(new OpenSnapshotResult(0, new Snapshot(new SnapshotContents(file))));
	}
}
