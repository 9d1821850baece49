// Stand-in for the Unity engine's UnityPlayer (Unity is not rebuilt here): it holds the activity that
// Unity would run in and writes each message meant for a Unity game object to the log under "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Logs rather than delivering.
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
