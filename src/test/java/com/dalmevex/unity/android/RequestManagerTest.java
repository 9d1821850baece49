/*
 * Exercises RequestManager against one stub server, started for the whole class with a known salt;
 * given the same salt, the manager accepts the stub's signed replies. Answer records onSuccess or
 * onFailure from whichever thread the manager uses, and its await polls until one of them is set.
 * The server's printed request lines show what the manager sent.
 */
package com.dalmevex.unity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.iharder.Base64;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
	private static final String SALT = "test-salt";
	private static Hosts.Server server;
	private RequestManager requestor;

	/** Keeps what the request manager answers. */
	private static class Answer extends RequestManager.RequestAdapter {
		/**
		 * These fields are volatile because the callbacks may run on a background thread while the
		 * test thread polls them.
		 */
		volatile int rand;
		volatile String data;
		volatile String failed;

		@Override
		public void onSuccess(int rand, byte[] data) {
			this.rand = rand;
			this.data = new String(data);
		}

		@Override
		public void onFailure() {
			failed = "failed";
		}

		/**
		 * A failure wins over data, and the wait ends as soon as either one is set.
		 */
		String await() throws InterruptedException {
			return Hosts.await(() -> failed != null ? failed : data);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Hosts.Server(SALT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		requestor = new RequestManager(Robolectric.buildActivity(Activity.class).setup().get());
		requestor.setSalt(SALT);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.port + path;
	}

	@Test
	public void getAndPostReachServerOnEachThreadOption() throws Exception {
		int[] options = {RequestManager.THREAD_OPTION_SAME, RequestManager.THREAD_OPTION_SEPARATE, RequestManager.THREAD_OPTION_ASYNC_TASK};
		for (int option : options) {
			for (String method : new String[] {"GET", "POST"}) {
				// Each method and option gets its own path, so awaitRequest finds this request's
				// line and not an earlier one.
				String path = "/" + method + option;
				Answer answer = new Answer();
				if (method.equals("GET")) {
					requestor.sendGetRequest(url(path), "score&points=5", 5000, option, answer);
				} else {
					requestor.sendPostRequest(url(path), "score&points=5", 5000, option, answer);
				}
				// The stub echoes the request's rand into its JSON, which ties the reply to the
				// rand the manager chose and reported.
				assertTrue(answer.await().contains("json={\"rand\":\"" + answer.rand + "\""));
				String request = server.awaitRequest(path);
				assertTrue(request, request.startsWith(method + " " + path));
				assertTrue(request, request.contains("&rand=" + answer.rand + "&hash="));
				// The caller's params follow action= and are followed by device fields such as
				// model and sysver.
				assertTrue(request, request.contains("&action=score&points=5&model="));
				assertTrue(request, request.contains("&sysver=35&"));
			}
		}
	}

	@Test
	public void closedPortOrMalformedUrlCallsOnFailure() throws Exception {
		Answer answer = new Answer();
		requestor.sendPostRequest("http://127.0.0.1:" + Hosts.closedPort() + "/", "score", 5000, RequestManager.THREAD_OPTION_SAME, answer);
		assertEquals("failed", answer.await());

		Answer malformed = new Answer();
		requestor.sendGetRequest("no url", "score", 5000, RequestManager.THREAD_OPTION_SEPARATE, malformed);
		assertEquals("failed", malformed.await());
		// A stat request has no callback, so here the malformed URL only has to return without
		// throwing.
		requestor.sendSimpleGetStat("no url", "event=start", 5000, false);
	}

	@Test
	public void simpleGetStatSendsItsParamsAlone() throws Exception {
		requestor.sendSimpleGetStat(url("/stat"), "event=start&level=2", 5000, true);
		// A stat request carries only the caller's params as its query, with no rand or hash; the
		// trailing space shows an empty body.
		assertEquals("GET /stat?event=start&level=2 ", server.awaitRequest("/stat"));
	}

	@Test
	public void signedAnswersAreCheckedForHashAndRand() throws Exception {
		Answer answer = new Answer();
		requestor.sendGetRequest(url("/signed"), "score", 5000, RequestManager.THREAD_OPTION_SAME, answer);
		// The stub answers hash=...&json=..., so the JSON is everything after the six characters
		// of "&json=".
		String json = answer.data.substring(answer.data.indexOf("&json=") + 6);
		assertEquals(json, requestor.extractJSONResponse(answer.rand, answer.data));
		HashMap<String, Object> values = requestor.parseJSONResponse(answer.rand, answer.data);
		assertEquals(String.valueOf(answer.rand), values.get("rand"));
		// Numbers in the data come back as Double, so the first game's latestBuild is 12.0.
		assertEquals(12.0, ((HashMap<?, ?>) ((List<?>) values.get("data")).get(0)).get("latestBuild"));

		// Changing one character of the signed JSON leaves the hash unmatched, so both parse and
		// extract return null.
		String forged = answer.data.replace("Tiles", "Tiler");
		assertNull(requestor.parseJSONResponse(answer.rand, forged));
		assertNull(requestor.extractJSONResponse(answer.rand, forged));
		// A wrong rand, a reply with no hash, and a hash that does not match are each rejected
		// with null.
		assertNull(requestor.parseJSONResponse(answer.rand + 1, answer.data));
		assertNull(requestor.parseJSONResponse(answer.rand, json));
		assertNull(requestor.parseJSONResponse(answer.rand, "json=" + json + "&hash=x"));

		String error = "{\"error\":3,\"msg\":\"try later\"}";
		// Signed the way the stub signs, as Base64 of MD5 over the JSON plus the salt; this error
		// JSON has no rand field and is still accepted.
		String signedError = "hash=" + Base64.encodeBytes(MessageDigest.getInstance("MD5").digest((error + SALT).getBytes())) + "&json=" + error;
		HashMap<String, Object> errorValues = requestor.parseJSONResponse(answer.rand, signedError);
		// error equals Integer 3, not 3.0, so this reply is not read the way the Double numbers in
		// the data above were.
		assertEquals(3, errorValues.get("error"));
		assertEquals("try later", errorValues.get("msg"));
		requestor.setIgnoreHash(true);
		// With the hash ignored, the forged reply is accepted.
		assertNotNull(requestor.parseJSONResponse(answer.rand, forged));
	}
}
