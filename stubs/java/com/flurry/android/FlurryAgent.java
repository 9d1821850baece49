// Stand-in for the Flurry analytics SDK (not served here): each call logs what it received under "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		// Only logs; no session starts.
		Log.i(TAG, "onStartSession " + apiKey + " on " + context);
	}

	public static void setGender(byte gender) {
		Log.i(TAG, "setGender " + gender);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + eventId + " " + parameters);
	}
}
