/*
 * Checks startup and event logging against the mock API that ApiHarness runs. Each test builds a
 * fresh ApiHarness, which resets the library's static state and starts the server, and a resumed
 * UnityPlayerActivity. tearDown aborts any recording still running and shuts the server down.
 * Tests set a reply per path, start the library through create or ZenraVexManagement, and then
 * check the JSON bodies the server received and the static analytics state the library stored.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayerActivity;
import com.zenravex.unity.ZenraVexManagement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starting on a new device, on a known one and without network, and logging events, through
 * ZenraVex.Create and ZenraVexManagement against a web API on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	private ApiHarness api;
	private UnityPlayerActivity game;

	@Before
	public void setUp() throws Exception {
		api = new ApiHarness();
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		api.stop();
	}

	/**
	 * The Unity surface is found by resource name. The library is created with default IVDefaults,
	 * both boolean flags false and a null final argument.
	 */
	private void create(String developerKey) {
		SurfaceView surface = game.findViewById(game.getResources().getIdentifier("unitySurfaceView", "id", game.getPackageName()));
		ZenraVex.Create(game, surface, null, developerKey, "proj", new IVDefaults(), false, false, null);
	}

	/**
	 * Waits up to five seconds for the first request to the path and parses its body. The harness
	 * assertion fails the test if no request arrives in time.
	 */
	private JSONObject body(String path) throws Exception {
		return new JSONObject(api.await(path, 1, 5000).get(0).getBody().readUtf8());
	}

	@Test
	public void newDeviceIsRegisteredAndItsSessionLoaded() throws Exception {
		api.replies.put("/device/register", ApiHarness.SESSION_REPLY);

		// The quote and backslash in the key check that the register body escapes them and that
		// the key round-trips unchanged.
		create("dev\"key\\1");

		JSONObject register = body("/device/register");
		assertEquals("dev\"key\\1", register.getString("developer"));
		// apiLevel is compared as the string "35", and ramMB is only required to be a JSON string.
		assertEquals("35", register.get("apiLevel"));
		assertTrue(register.get("ramMB") instanceof String);
		assertEquals("ANDROID", register.getString("platform"));
		assertEquals("null", register.getString("appVersion"));
		assertEquals("robolectric", register.getString("gpu"));
		assertEquals("device-1", IVUtility.getDeviceId());
		assertEquals("device-1", IVAnalytics.deviceId);
		assertEquals("session-1", IVAnalytics.sessionKey);
		assertEquals("level_start", IVAnalytics.sessionStartNames.get(0));
		assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
		assertTrue(ZenraVex.hasInstance());
	}

	@Test
	public void knownDeviceStartsASession() throws Exception {
		// A stored device id sends the library down the known-device path, so it calls
		// session/start and never register.
		IVUtility.SetUp(game, false, false, null);
		IVUtility.setDeviceId("known-1");
		api.replies.put("/device/session/start", ApiHarness.SESSION_REPLY);

		create("dev");

		assertEquals("known-1", body("/device/session/start").getString("device"));
		assertEquals("session-1", IVAnalytics.sessionKey);
		assertFalse(api.paths().contains("/device/register"));
	}

	@Test
	public void anErrorReplyStoresNothingAndRecordsNothing() throws Exception {
		api.replies.put("/device/register", "{\"data\":{\"error\":{\"code\":401,\"message\":\"Unknown key\"}}}");

		create("wrong");

		// After an error reply the device id stays empty and no session key is set. Exactly one
		// request, the register call, reaches the server, yet creation still ends as Created.
		assertEquals("", IVUtility.getDeviceId());
		assertNull(IVAnalytics.sessionKey);
		assertEquals(1, api.requests.size());
		assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
	}

	@Test
	public void withoutNetworkCreationEndsWithoutARequest() throws Exception {
		// With no active network the library sees the device as offline.
		shadowOf((ConnectivityManager)game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		create("dev");

		assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
		assertNull(ZenraVex.getInstance().recorderInstance);
		// The pause gives any background request time to arrive before the test asserts that none
		// did.
		Thread.sleep(300);
		assertEquals(0, api.requests.size());
	}

	@Test
	public void eventsReachTheApiWithTypedParameters() throws Exception {
		// Offline, the constructor starts no session, so the session key is set by hand for the
		// events to carry.
		shadowOf((ConnectivityManager)game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ZenraVexManagement management = new ZenraVexManagement(game, null, "dev", "proj", 4, 2, 0, 1, 30, false, false, null);
		IVAnalytics.sessionKey = "session-1";

		ZenraVex.LogEvent("level_start");
		ZenraVex.LogEvent("won", IVParameterName.Level, true);
		management.LogEvent("speed", 1.5f);
		// Events are sent in logging order. For example, score with 42 and 7 is expected to send
		// only {"Value":7}.
		management.LogEvent("score", 42, 7);
		// Codes 1 and 10 pair with the two strings as Action and VirtualCurrencyName, in enum
		// order. Code 3 has no string left and is expected to add nothing.
		management.LogEvent("buy", new int[] { 1, 10, 3 }, new String[] { "tap", "gems" });

		// The five bodies are compared by index in arrival order. This relies on the library's
		// single sender thread keeping events in the order they were logged.
		api.await("/device/session/logEvent", 5, 5000);
		String[] expected = {
			"level_start {}",
			"won {\"Level\":true}",
			"speed {\"Value\":1.5}",
			"score {\"Value\":7}",
			"buy {\"Action\":\"tap\",\"VirtualCurrencyName\":\"gems\"}" };
		for (int i = 0; i < expected.length; i++) {
			JSONObject event = new JSONObject(api.to("/device/session/logEvent").get(i).getBody().readUtf8());
			assertEquals(expected[i], event.getString("name") + " " + event.getJSONObject("parameters"));
			assertEquals("dev", event.getString("developer"));
			assertEquals("session-1", event.getString("session"));
		}
	}
}
