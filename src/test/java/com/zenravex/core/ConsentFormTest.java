/*
 * Exercises the consent form while a first session is recording. Each test answers
 * /device/register with LONG_SESSION_REPLY, a 20-second recording in 10-second chunks, so
 * recording is still under way while the form is answered. recording() reads the recorder's
 * private isRecording field through reflection. tearDown quits the game before ApiHarness aborts
 * any remaining recording and shuts the server down.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zenravex.host.ShadowEncoderSurface;
import com.zenravex.host.ShadowVideoEncoder;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The consent form as a first session opens it, with recording under way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowVideoEncoder.class, ShadowEncoderSurface.class })
public class ConsentFormTest {
	private ApiHarness api;
	private UnityGame game;

	@Before
	public void setUp() throws Exception {
		api = new ApiHarness();
		api.replies.put("/device/register", ApiHarness.LONG_SESSION_REPLY);
		game = new UnityGame();
	}

	@After
	public void tearDown() throws Exception {
		game.quit();
		api.stop();
	}

	/**
	 * Starts the game with the consent option on and opens the form that the library started.
	 */
	private IVConsentFormActivity openForm() throws InterruptedException {
		game.start(0, true, "https://privacy.example/policy");
		Intent form = shadowOf(game.activity).getNextStartedActivity();
		// The first activity the game started must be the form, or the test fails here.
		assertEquals(IVConsentFormActivity.class.getName(), form.getComponent().getClassName());
		return Robolectric.buildActivity(IVConsentFormActivity.class, form).setup().get();
	}

	private boolean recording() {
		return ReflectionHelpers.getField(ZenraVex.getInstance().recorderInstance, "isRecording");
	}

	@Test
	public void refusingStoresTheAnswerAbortsTheRecordingAndTellsTheServer() throws Exception {
		IVConsentFormActivity form = openForm();
		Bundle extras = form.getIntent().getExtras();
		// All five extras are checked in one string. dev and proj come from the game's keys, while
		// device-1 and session-1 come from the register reply.
		assertEquals("dev proj device-1 session-1 https://privacy.example/policy", extras.getString("developer") + " "
			+ extras.getString("project") + " " + extras.getString("device") + " " + extras.getString("session") + " "
			+ extras.getString("privacyPolicy"));
		assertEquals(form.getString(R.string.paragraph_2), ((TextView)form.findViewById(R.id.Paragraph2)).getText().toString());
		// Recording is confirmed to be running first, so the later false shows the refusal stopped
		// it.
		assertTrue(recording());

		form.findViewById(R.id.RefuseButton).performClick();

		// The default is true, so false proves a stored false rather than a missing preference.
		assertFalse(IVUtility.PrefsGetBoolean("ZenraVexGivenConsent", true));
		assertFalse(recording());
		assertTrue(form.isFinishing());
		// The reject request is sent from its own thread, so the test waits for it instead of
		// reading at once.
		JSONObject reject = new JSONObject(api.await("/device/session/reject", 1, 5000).get(0).getBody().readUtf8());
		assertEquals("dev", reject.getString("developer"));
		assertEquals("proj", reject.getString("project"));
		assertEquals("session-1", reject.getString("session"));
		// The half-second pause lets any pendingFiles request arrive. None is expected after a
		// refusal.
		Thread.sleep(500);
		assertFalse(api.paths().contains("/device/session/pendingFiles"));
	}

	@Test
	public void privacyOpensThePolicyCloseStoresNothingAndConsentIsStored() throws Exception {
		IVConsentFormActivity form = openForm();

		form.findViewById(R.id.PrivacyButton).performClick();
		Intent policy = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals("https://privacy.example/policy", policy.getDataString());

		// Close and then Consent are pressed on the same form instance. Close must leave no stored
		// answer, and Consent then stores true while the recording keeps running.
		form.findViewById(R.id.CloseButton).performClick();
		assertTrue(form.isFinishing());
		assertFalse(IVUtility.PrefsHasPref("ZenraVexGivenConsent"));

		form.findViewById(R.id.ConsentButton).performClick();
		assertTrue(IVUtility.PrefsGetBoolean("ZenraVexGivenConsent", false));
		assertTrue(recording());
	}

	@Test
	public void aStoredRefusalKeepsLaterSessionsFromRecording() {
		// A refusal is stored before Create. With it in place, no session key is set, recording is
		// off and no form is started.
		IVUtility.SetUp(game.activity, false, true, null);
		IVUtility.PrefsSetBoolean("ZenraVexGivenConsent", false);

		ZenraVex.Create(game.activity, null, null, "dev", "proj", new IVDefaults(), false, true, null);

		assertNull(IVAnalytics.sessionKey);
		assertFalse(recording());
		assertNull(shadowOf(game.activity).getNextStartedActivity());
	}
}
