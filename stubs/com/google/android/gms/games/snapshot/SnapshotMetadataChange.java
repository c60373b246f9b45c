// Stand-in for Google Play games: a change of a saved game's metadata; the stand-in keeps none.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
	
	public static class Builder {
		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange();
		}
	}
}
