/*
 * Runs the plug-in's calls in the order a game would, against stubs for Unity, analytics and the
 * offer wall, and prints every log line so a person can read what each call sent on. Only the
 * more-games step waits for an answer, and it needs the stub server reachable through Java's proxy
 * settings.
 */
package com.dalmevex.unity.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.seventeenbullets.offerwall.OfferManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part with the plug-in and prints what comes back. Start it as the README's "Start" says,
 * with the stand-in server running and Java's proxy pointed at it.
 */

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		// Sending the log to standard output makes the stubs' messages visible while the example
		// runs.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		Hosts.installGame(activity, "com.dalmevex.tiles", 12, true);
		Hosts.installGame(activity, "com.dalmevex.racer", 5, false);

		FlurryTracker.init("EXAMPLE_FLURRY_KEY");
		FlurryTracker.setGender("f");
		Bundle params = new Bundle();
		params.putString("level", "3");
		params.putString("result", "win");
		FlurryTracker.logEvent("level_done", params);

		OfferSystemListener.init("EXAMPLE_APP_KEY", "EXAMPLE_SECRET");
		OfferManager.offers.add(Hosts.offer("Tiles", 100));
		OfferManager.offers.add(Hosts.offer("Racer", 250));
		OfferSystemListener.requestOfferList();

		OfferSystemListener.requestMoreGames();
		// The example blocks here until Unity's OfferManager object gets the more-games answer.
		Hosts.awaitUnity("onMoreGamesReceived");

		OfferSystemListener.launchApp("com.dalmevex.tiles");
		// tiles has a launcher activity, so this prints the intent started for it.
		System.out.println("launchApp started " + shadowOf(activity).getNextStartedActivity());
	}
}
