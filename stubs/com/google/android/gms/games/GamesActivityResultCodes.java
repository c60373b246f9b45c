// Stand-in for Google Play games: the result code of a games screen that asks for a new sign-in.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
