/*
 * Checks what FlurryTracker hands to the analytics stub, which logs each call under the
 * FlurryAgent tag. Each test makes tracker calls and compares the newest logged message with the
 * text it expects. setUp gives Unity a fresh activity and empties the log first, so messages from
 * earlier tests cannot match.
 */
package com.dalmevex.unity.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlurryTrackerTest {
	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowLog.clear();
	}

	/**
	 * Returns the last message logged under the tag; with nothing logged, the index is -1 and get
	 * throws.
	 */
	private static String lastFlurryCall() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void initStartsSessionOnUnityActivity() {
		FlurryTracker.init("APPKEY");
		assertEquals("onStartSession APPKEY on " + UnityPlayer.currentActivity, lastFlurryCall());
	}

	@Test
	public void setGenderGivesZeroForFemaleOnly() {
		FlurryTracker.setGender("f");
		assertEquals("setGender 0", lastFlurryCall());
		FlurryTracker.setGender("m");
		assertEquals("setGender 1", lastFlurryCall());
		// A null gender logs the same byte as "m", so only "f" yields 0.
		FlurryTracker.setGender(null);
		assertEquals("setGender 1", lastFlurryCall());
	}

	@Test
	public void logEventHandsOnBundleStrings() {
		Bundle params = new Bundle();
		params.putString("level", "3");
		params.putString("mode", "hard");
		FlurryTracker.logEvent("win", params);
		HashMap<String, String> expected = new HashMap<String, String>();
		expected.put("level", "3");
		expected.put("mode", "hard");
		// The expected text prints a HashMap holding the Bundle's two strings, so the map the
		// tracker passes must print the same entries in the same form and order.
		assertEquals("logEvent win " + expected, lastFlurryCall());
	}
}
