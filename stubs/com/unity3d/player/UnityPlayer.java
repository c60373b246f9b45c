// Stand-in for Unity's engine, which hands each message to a method of a game object: here the
// three parts are written to logcat under the tag "Unity", so a run reads what the game received.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + " " + methodName + " " + message);
	}
}
