/*
 * Static wrappers around Flurry analytics: init starts a session on Unity's current activity with
 * the app key, then setGender and logEvent forward values to FlurryAgent and log each call.
 */
package com.dalmevex.unity.android;

import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements native Flurry plugin for unity
 */

public class FlurryTracker {
	private static String TAG = "FlurryTracker";
	public static void init(String appKey) {
		FlurryAgent.onStartSession(UnityPlayer.currentActivity, appKey);
	}
	
	public static void setGender(String sex) {
		// Only the exact string "f" maps to 0; null and every other value map to 1.
		if ("f".equals(sex)) {
			FlurryAgent.setGender((byte) 0);
		} else {
			FlurryAgent.setGender((byte) 1);
		}
		
		Log.v(TAG, "set gender " + sex);
	}
	
	public static void logEvent(String eventName, Bundle params) {
		Map<String, String> flurryParams = new HashMap<String, String>();
		for (String key : params.keySet()) {
			flurryParams.put(key, params.getString(key));
		}
		
		FlurryAgent.logEvent(eventName, flurryParams);

		Log.v(TAG, "logged event " + eventName);
	}
}
