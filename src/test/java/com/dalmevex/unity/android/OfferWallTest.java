/*
 * Checks how offer-wall results reach Unity. The stub OfferManager hands back whatever its static
 * lists hold, or its failure text, and the plug-in sends JSON or that reason to Unity's
 * OfferManager object. setUp empties the stub's shared static state and calls init before each
 * test.
 */
package com.dalmevex.unity.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seventeenbullets.offerwall.OfferManager;
import com.seventeenbullets.offerwall.OfferObj;
import com.seventeenbullets.offerwall.TransactionObj;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		OfferManager.offers.clear();
		OfferManager.transactions.clear();
		// The lists and the failure text are static, so without this one test's offers would show
		// up in the next.
		OfferManager.failure = null;
		OfferSystemListener.init("APPKEY", "SECRET");
		ShadowLog.clear();
	}

	private static JsonObject offersReceived() throws InterruptedException {
		OfferSystemListener.requestOfferList();
		JsonObject received = new JsonParser().parse(Hosts.awaitUnity("onOffersReceived")).getAsJsonObject();
		// awaitUnity returns the first matching log line, so clearing the log after reading leaves
		// the next call's message as the only match.
		ShadowLog.clear();
		return received;
	}

	@Test
	public void offersAndMoneyGoToUnityAsJson() throws Exception {
		JsonObject none = offersReceived();
		assertEquals(0, none.getAsJsonArray("offer").size());
		assertEquals(0, none.getAsJsonArray("money").size());

		OfferManager.offers.add(Hosts.offer("Tiles", 100));
		OfferObj racer = Hosts.offer("Racer", 250);
		// Quotes, a newline and a backslash check that the text is escaped, so the JSON still
		// parses and equals Gson's own encoding.
		racer.terms = "Win \"twice\",\nsee C:\\terms";
		OfferManager.offers.add(racer);
		TransactionObj money = new TransactionObj();
		money.transactionId = "t1";
		money.gameId = "g1";
		money.money = 40;
		OfferManager.transactions.add(money);
		JsonObject received = offersReceived();
		Gson gson = new Gson();
		assertEquals(gson.toJsonTree(OfferManager.offers), received.get("offer"));
		assertEquals(gson.toJsonTree(OfferManager.transactions), received.get("money"));
	}

	@Test
	public void failureGoesToUnityWithItsReason() throws Exception {
		// A set failure makes the stub skip its lists and report this text, which must reach Unity
		// unchanged.
		OfferManager.failure = "no connection";
		OfferSystemListener.requestOfferList();
		assertEquals("no connection", Hosts.awaitUnity("onOffersError"));
	}
}
