// Stand-in for Google Play games: an open saved game.
package com.google.android.gms.games.snapshot;

public class Snapshot {
	
	private final SnapshotContents contents;
	
	Snapshot(SnapshotContents contents) {
		this.contents = contents;
	}
	
	public SnapshotContents getSnapshotContents() {
		return contents;
	}
}
