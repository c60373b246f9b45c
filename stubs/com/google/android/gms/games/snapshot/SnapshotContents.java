// Stand-in for Google Play games: the bytes of an open saved game, empty for a new one. Written
// bytes are kept until Snapshots.commitAndClose stores them in the saved game's file.
package com.google.android.gms.games.snapshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotContents {
	
	final File file;
	byte[] written = null;
	
	SnapshotContents(File file) {
		this.file = file;
	}
	
	public byte[] readFully() throws IOException {
		if (written != null)
			return written;
		return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
	}
	
	public boolean writeBytes(byte[] content) {
		written = content;
		return true;
	}
}
