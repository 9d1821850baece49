/*
 * Runs the more-games flow against the stub server, reached by pointing Java's HTTP proxy at it.
 * One test walks three setups in order, each checked through the message Unity's OfferManager
 * object receives: an unreachable proxy, a server signing with a different salt, and a good
 * server. It then launches an installed game and an unknown one. clearProxy removes the proxy
 * properties after the test so later tests connect directly.
 */
package com.dalmevex.unity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {
	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Maps each entry of the answer's data array from its package name to its status number; a
	 * missing field or a non-object answer throws.
	 */
	private static HashMap<String, Integer> statuses(String moreGames) {
		HashMap<String, Integer> statuses = new HashMap<String, Integer>();
		for (JsonElement game : new JsonParser().parse(moreGames).getAsJsonObject().getAsJsonArray("data")) {
			JsonObject fields = game.getAsJsonObject();
			statuses.put(fields.get("package").getAsString(), fields.get("status").getAsInt());
		}
		return statuses;
	}

	@Test
	public void moreGamesAnswerStatusesAndLaunch() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// tiles is installed at build 12 with a launcher activity, and racer at build 5 without
		// one; these installs set up the statuses expected later.
		Hosts.installGame(activity, "com.dalmevex.tiles", 12, true);
		Hosts.installGame(activity, "com.dalmevex.racer", 5, false);
		OfferSystemListener.init("APPKEY", "SECRET");
		ShadowLog.clear();

		System.setProperty("http.proxyHost", "127.0.0.1");
		// closedPort has already closed its socket, so the proxy refuses the connection and the
		// request fails.
		System.setProperty("http.proxyPort", String.valueOf(Hosts.closedPort()));
		OfferSystemListener.requestMoreGames();
		assertEquals("failed to get more games", Hosts.awaitUnity("onMoreGamesError"));

		// This server signs with a salt other than the default the good server uses below, so the
		// reply's hash check fails.
		Hosts.Server forger = new Hosts.Server("another-salt");
		try {
			ShadowLog.clear();
			System.setProperty("http.proxyPort", String.valueOf(forger.port));
			OfferSystemListener.requestMoreGames();
			assertEquals("bad response from moregames", Hosts.awaitUnity("onMoreGamesError"));
		} finally {
			forger.stop();
		}

		Hosts.Server server = new Hosts.Server();
		try {
			System.setProperty("http.proxyPort", String.valueOf(server.port));
			OfferSystemListener.requestMoreGames();
			String request = server.awaitRequest("POST http://offer.studio.example/ourgames.php ");
			assertTrue(request, request.contains("&action=mg&platform=android&proj=" + activity.getPackageName() + "&vercode="));
			HashMap<String, Integer> expected = new HashMap<String, Integer>();
			// Status per package as reported: 1 for tiles, 2 for racer and 0 for farm, which the
			// device does not have.
			expected.put("com.dalmevex.tiles", 1);
			expected.put("com.dalmevex.racer", 2);
			expected.put("com.dalmevex.farm", 0);
			assertEquals(expected, statuses(Hosts.awaitUnity("onMoreGamesReceived")));

			ShadowLog.clear();
			OfferSystemListener.requestMoreGames();
			assertEquals(expected, statuses(Hosts.awaitUnity("onMoreGamesReceived")));
			// A count of one shows that the second answer came without a new request reaching the
			// server.
			assertEquals(1, server.requestCount());
		} finally {
			server.stop();
		}

		OfferSystemListener.launchApp("com.dalmevex.tiles");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.dalmevex.tiles.Main", started.getComponent().getClassName());
		// A package that has no launchable activity on the device starts nothing.
		OfferSystemListener.launchApp("com.dalmevex.unknown");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
