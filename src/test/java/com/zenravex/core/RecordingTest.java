/*
 * Drives whole recording sessions against the mock web API and checks what reaches it. Each test
 * gets a fresh ApiHarness, whose /device/register reply sets the recording length and chunk time,
 * and a UnityGame, whose start builds the library with a stop mode. The tests then wait for
 * requests on the session paths, move the activity through its lifecycle with the controller, or
 * send touches to the game's surface. tearDown aborts any recording still running before it stops
 * the server, because ZenraVex's state lasts across tests.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodec;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;
import com.zenravex.host.ShadowEncoderSurface;
import com.zenravex.host.ShadowVideoEncoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Recording as a Unity game starts it: ZenraVexManagement constructed on a looper thread standing
 * for Unity's main thread, with the device stand-ins in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RecordingTest.HeldVideoEncoder.class, ShadowEncoderSurface.class })
public class RecordingTest {
	/**
	 * The video encoder stand-in, which the capture thread can be held in while it takes an
	 * encoded frame.
	 */
	@Implements(MediaCodec.class)
	public static class HeldVideoEncoder extends ShadowVideoEncoder {
		/**
		 * The test sets these latches and the capture thread reads them, so they are volatile.
		 */
		static volatile CountDownLatch held, release;

		@Implementation
		@Override
		protected ByteBuffer getBuffer(boolean input, int index) {
			// The field is read once into a local, so the check and the await use the same latch
			// even if the test clears the field in between.
			CountDownLatch waitFor = release;
			// Only output buffer fetches on the thread named PixelCopyThread are held; input
			// fetches, and fetches on other threads, go straight through.
			if (!input && waitFor != null && Thread.currentThread().getName().equals("PixelCopyThread")) {
				// Clearing release first means that only the first such fetch is held, and later
				// frames run freely.
				release = null;
				// This tells the waiting test that the capture thread is now blocked partway
				// through a frame.
				held.countDown();
				try {
					waitFor.await();
				} catch (InterruptedException e) {
					// The interrupt flag is set again so that the capture code can still see it.
					Thread.currentThread().interrupt();
				}
			}
			return super.getBuffer(input, index);
		}
	}

	private ApiHarness api;
	private UnityGame game;

	@Before
	public void setUp() throws Exception {
		// The server always listens on port 18931, so it has to be shut down in tearDown before
		// the next test binds the port.
		api = new ApiHarness();
		// Two seconds of recording in one-second chunks gives two chunks per session.
		api.replies.put("/device/register", ApiHarness.SESSION_REPLY);
		game = new UnityGame();
	}

	@After
	public void tearDown() throws Exception {
		game.quit();
		api.stop();
	}

	@Test
	public void recordsChunksUntilTheMaximumAndUploadsEach() throws Exception {
		// Stop mode 0, with no consent form and no privacy policy link.
		game.start(0, false, null);

		// Two seconds in one-second chunks means two completes; the 20-second limit leaves time
		// for encoding and upload.
		List<RecordedRequest> completes = api.await("/device/session/complete", 2, 20000);
		List<RecordedRequest> metrics = api.await("/device/session/logMetrics", 2, 5000);
		assertFalse(new JSONObject(completes.get(0).getBody().readUtf8()).getBoolean("final"));
		assertTrue(new JSONObject(completes.get(1).getBody().readUtf8()).getBoolean("final"));
		// The extra 1.5 seconds shows that recording stops at the maximum length instead of
		// starting a third chunk.
		Thread.sleep(1500);
		assertEquals("no third chunk", 2, api.to("/device/session/complete").size());

		List<RecordedRequest> uploads = api.to("/upload");
		// Each chunk uploads two files, the vtt first and then the mp4, so chunk n is at indexes
		// 2n and 2n+1.
		assertEquals(4, uploads.size());
		for (int chunk = 0; chunk < 2; chunk++) {
			String vtt = uploads.get(2 * chunk).getBody().readUtf8();
			String mp4 = uploads.get(2 * chunk + 1).getBody().readUtf8();
			assertTrue(vtt.contains(".vtt\""));
			// The mp4 body must be longer than ten 64-byte encoder samples, which shows that
			// frames reached the file.
			assertTrue(mp4.contains(".mp4\"") && mp4.length() > 10 * 64);
			JSONObject body = new JSONObject(metrics.get(chunk).getBody().readUtf8());
			JSONObject metadata = body.getJSONObject("data");
			for (String key : new String[] { "touches", "thermalState", "memoryUsage", "lowPowerMode", "battery", "orientation", "focus" })
				assertTrue(key, metadata.has(key));
			// The recording starts a few milliseconds after its video id is taken.
			long startDelay = metadata.getLong("timestamp") - Long.parseLong(body.getString("vid"));
			assertTrue("start " + startDelay + " ms after the id", startDelay >= 0 && startDelay < 5000);
		}
		// The .txt metadata files are left out of the check.
		File[] cached = new File(game.activity.getCacheDir(), "ZenraVex").listFiles((dir, name) -> !name.endsWith(".txt"));
		assertEquals("uploaded files are deleted", 0, cached.length);
	}

	@Test
	public void stopModeTwoEndsTheRecordingWhenTheGamePauses() throws Exception {
		// Twenty seconds in ten-second chunks, so no chunk ends by itself during the test and any
		// complete must come from the stop mode.
		api.replies.put("/device/register", ApiHarness.LONG_SESSION_REPLY);
		game.start(2, false, null);

		game.controller.pause();

		List<RecordedRequest> completes = api.await("/device/session/complete", 1, 5000);
		assertTrue(new JSONObject(completes.get(0).getBody().readUtf8()).getBoolean("final"));
	}

	@Test
	public void pausingWhileAFrameIsWrittenStopsOnceThatFrameIsDone() throws Exception {
		api.replies.put("/device/register", ApiHarness.LONG_SESSION_REPLY);
		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// An exception on the capture thread would otherwise only be logged; here it is recorded
		// so the test can fail on it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
		try {
			game.start(2, false, null);
			// held is set before release, because the encoder shadow counts held down as soon as
			// it sees release.
			HeldVideoEncoder.held = new CountDownLatch(1);
			CountDownLatch release = new CountDownLatch(1);
			HeldVideoEncoder.release = release;
			assertTrue(HeldVideoEncoder.held.await(5, TimeUnit.SECONDS));
			// Releasing 300 ms later means the pause below arrives while the frame is still held.
			new Thread(() -> {
				try {
					Thread.sleep(300);
				} catch (InterruptedException ignored) {
				}
				release.countDown();
			}).start();

			game.controller.pause();

			api.await("/device/session/complete", 1, 5000);
			// This extra half second gives the capture thread time to finish the frame it was held
			// in and fail if it is going to.
			Thread.sleep(500);
			assertNull("the capture thread failed", crash.get());
		} finally {
			// The static latch and the JVM-wide handler are reset so that later tests run
			// unaffected.
			HeldVideoEncoder.release = null;
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void stopModeOneEndsTheRecordingWhenTheGameStopsNotWhenItPauses() throws Exception {
		api.replies.put("/device/register", ApiHarness.LONG_SESSION_REPLY);
		game.start(1, false, null);

		game.controller.pause();
		// pendingFiles is the first request of any upload, so none arriving after a pause shows
		// that mode 1 ignores pauses.
		Thread.sleep(1500);
		assertEquals(0, api.to("/device/session/pendingFiles").size());
		game.controller.stop();

		List<RecordedRequest> completes = api.await("/device/session/complete", 1, 5000);
		assertTrue(new JSONObject(completes.get(0).getBody().readUtf8()).getBoolean("final"));

		// destroy must unregister the power-save receiver that the recording registered.
		game.controller.destroy();
		Intent powerSave = new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		assertFalse("receiver left after destroy", shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(powerSave));
	}

	@Test
	public void touchesReachTheGameAndTheMetadata() throws Exception {
		game.start(0, false, null);
		UnityPlayerActivity activity = game.activity;
		// This is the id that UnityPlayerActivity gives its SurfaceView.
		View surface = activity.findViewById(activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// All three events share one down time and x = 160, with y at 100, 150 and 200, so
			// they describe a single pointer.
			surface.dispatchTouchEvent(MotionEvent.obtain(down, down, actions[i], 160, 100 + 50 * i, 0));
			Thread.sleep(150);
		}

		assertEquals(3, activity.touchesReceived);
		JSONObject metadata = new JSONObject(api.await("/device/session/logMetrics", 1, 10000).get(0).getBody().readUtf8()).getJSONObject("data");
		JSONArray touches = metadata.getJSONArray("touches");
		// The single pointer gives one touch entry, and the lift gives it an end.
		assertEquals(1, touches.length());
		JSONObject touch = touches.getJSONObject(0);
		assertTrue(touch.has("end"));
		JSONArray samples = touch.getJSONArray("samples");
		assertEquals("down, a move 150 ms later and the lift", 3, samples.length());
		// x is stored as a fraction of the window width; a 320-pixel width would give 0.5.
		assertEquals(160.0 / activity.getWindow().getDecorView().getWidth(), samples.getJSONObject(0).getDouble("x"), 0.001);
	}
}
