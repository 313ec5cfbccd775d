package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;
import com.zenravex.host.DeviceStandIns;
import com.zenravex.host.ShadowEncoderSurface;
import com.zenravex.host.ShadowVideoEncoder;
import com.zenravex.unity.ZenraVexManagement;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Recording as a Unity game starts it: ZenraVexManagement constructed on a looper thread standing
 * for Unity's main thread, with the device stand-ins in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowVideoEncoder.class, ShadowEncoderSurface.class })
public class RecordingTest {
	private ApiHarness api;
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity game;
	private HandlerThread unityMain;

	@Before
	public void setUp() throws Exception {
		api = new ApiHarness();
		api.replies.put("/device/register", ApiHarness.SESSION_REPLY);
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		game = controller.get();
		DeviceStandIns.install(game);
		unityMain = new HandlerThread("UnityMain");
		unityMain.start();
	}

	@After
	public void tearDown() throws Exception {
		unityMain.quit();
		api.stop();
	}

	private void startGame(int stopMode) throws InterruptedException {
		CountDownLatch created = new CountDownLatch(1);
		new Handler(unityMain.getLooper()).post(() -> {
			new ZenraVexManagement(game, null, "dev", "proj", 60, 30, stopMode, 2000000, 30, false, false, null);
			created.countDown();
		});
		created.await();
	}

	@Test
	public void recordsChunksUntilTheMaximumAndUploadsEach() throws Exception {
		startGame(0);

		List<RecordedRequest> completes = api.await("/device/session/complete", 2, 20000);
		List<RecordedRequest> metrics = api.await("/device/session/logMetrics", 2, 5000);
		assertFalse(new JSONObject(completes.get(0).getBody().readUtf8()).getBoolean("final"));
		assertTrue(new JSONObject(completes.get(1).getBody().readUtf8()).getBoolean("final"));
		Thread.sleep(1500);
		assertEquals("no third chunk", 2, api.to("/device/session/complete").size());

		List<RecordedRequest> uploads = api.to("/upload");
		assertEquals(4, uploads.size());
		for (int chunk = 0; chunk < 2; chunk++) {
			String vtt = uploads.get(2 * chunk).getBody().readUtf8();
			String mp4 = uploads.get(2 * chunk + 1).getBody().readUtf8();
			assertTrue(vtt.contains(".vtt\""));
			assertTrue(mp4.contains(".mp4\"") && mp4.length() > 10 * 64);
			JSONObject body = new JSONObject(metrics.get(chunk).getBody().readUtf8());
			JSONObject metadata = body.getJSONObject("data");
			for (String key : new String[] { "touches", "thermalState", "memoryUsage", "lowPowerMode", "battery", "orientation", "focus" })
				assertTrue(key, metadata.has(key));
			// The recording starts a few milliseconds after its video id is taken.
			long startDelay = metadata.getLong("timestamp") - Long.parseLong(body.getString("vid"));
			assertTrue("start " + startDelay + " ms after the id", startDelay >= 0 && startDelay < 5000);
		}
		File[] cached = new File(game.getCacheDir(), "ZenraVex").listFiles((dir, name) -> !name.endsWith(".txt"));
		assertEquals("uploaded files are deleted", 0, cached.length);
	}

	@Test
	public void stopModeTwoEndsTheRecordingWhenTheGamePauses() throws Exception {
		api.replies.put("/device/register", ApiHarness.LONG_SESSION_REPLY);
		startGame(2);

		controller.pause();

		List<RecordedRequest> completes = api.await("/device/session/complete", 1, 5000);
		assertTrue(new JSONObject(completes.get(0).getBody().readUtf8()).getBoolean("final"));
	}

	@Test
	public void stopModeOneEndsTheRecordingWhenTheGameStopsNotWhenItPauses() throws Exception {
		api.replies.put("/device/register", ApiHarness.LONG_SESSION_REPLY);
		startGame(1);

		controller.pause();
		Thread.sleep(1500);
		assertEquals(0, api.to("/device/session/pendingFiles").size());
		controller.stop();

		List<RecordedRequest> completes = api.await("/device/session/complete", 1, 5000);
		assertTrue(new JSONObject(completes.get(0).getBody().readUtf8()).getBoolean("final"));
	}

	@Test
	public void touchesReachTheGameAndTheMetadata() throws Exception {
		startGame(0);
		View surface = game.findViewById(game.getResources().getIdentifier("unitySurfaceView", "id", game.getPackageName()));
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			surface.dispatchTouchEvent(MotionEvent.obtain(down, down, actions[i], 160, 100 + 50 * i, 0));
			Thread.sleep(150);
		}

		assertEquals(3, game.touchesReceived);
		JSONObject metadata = new JSONObject(api.await("/device/session/logMetrics", 1, 10000).get(0).getBody().readUtf8()).getJSONObject("data");
		JSONArray touches = metadata.getJSONArray("touches");
		assertEquals(1, touches.length());
		JSONObject touch = touches.getJSONObject(0);
		assertTrue(touch.has("end"));
		JSONArray samples = touch.getJSONArray("samples");
		assertEquals("down, a move 150 ms later and the lift", 3, samples.length());
		assertEquals(160.0 / game.getWindow().getDecorView().getWidth(), samples.getJSONObject(0).getDouble("x"), 0.001);
	}
}
