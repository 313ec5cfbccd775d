/*
 * Checks UploadWorker's handling of one chunk, using files written to the cache in setUp. chunk
 * builds the worker's input under UploadWorker's keys with a given timestamp, and enqueue passes
 * it to WorkManager with no delay, so the worker runs at once on WorkManager's thread while the
 * test waits on the server. The network test calls doWork directly to read its result. The last
 * test passes a battery intent straight to PowerStateReceiver.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A finished chunk's upload through the WorkManager stand-in, as IVRecorder enqueues it.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest {
	private ApiHarness api;
	private Context context;
	private File video, subtitles, metadata;

	@Before
	public void setUp() throws Exception {
		api = new ApiHarness();
		context = RuntimeEnvironment.getApplication();
		video = new File(context.getCacheDir(), "s_1.mp4");
		subtitles = new File(context.getCacheDir(), "s_1.vtt");
		metadata = new File(context.getCacheDir(), "s_1.txt");
		// The contents are small and fixed, because the worker only needs the paths to exist.
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		Files.write(subtitles.toPath(), "WEBVTT".getBytes());
		Files.write(metadata.toPath(), "{\"touches\":[]}".getBytes());
	}

	@After
	public void tearDown() throws Exception {
		api.stop();
	}

	/**
	 * The timestamp is a parameter so that a test can make the chunk look older; FinalKey is
	 * false, so this is never the last chunk.
	 */
	private Data chunk(long timestamp) {
		return new Data.Builder()
			.putString(UploadWorker.FilePathKey, video.getPath())
			.putString(UploadWorker.VttPathKey, subtitles.getPath())
			.putString(UploadWorker.MetaDataKey, metadata.getPath())
			.putString(UploadWorker.VideoId, "1")
			.putLong(UploadWorker.TimestampKey, timestamp)
			.putString(UploadWorker.DeveloperKey, "dev")
			.putString(UploadWorker.ProjectKey, "proj")
			.putString(UploadWorker.SessionKey, "session-1")
			.putString(UploadWorker.DeviceKey, "device-1")
			.putBoolean(UploadWorker.FinalKey, false)
			.build();
	}

	private void enqueue(Data data) {
		WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(UploadWorker.class)
			.setInputData(data).setInitialDelay(0, TimeUnit.SECONDS).build());
	}

	@Test
	public void aFreshChunkIsUploadedInOrderAndDeleted() throws Exception {
		enqueue(chunk(System.currentTimeMillis()));

		// Waiting for logMetrics, the last request, means every earlier request has arrived before
		// the order is checked.
		JSONObject metrics = new JSONObject(api.await("/device/session/logMetrics", 1, 5000).get(0).getBody().readUtf8());
		assertEquals(Arrays.asList("/device/session/pendingFiles", "/upload", "/upload", "/device/session/complete",
			"/device/session/logMetrics"), api.paths());
		// Request 1 is the vtt upload and request 2 is the mp4 upload, in that order.
		assertTrue(api.requests.get(1).getBody().readUtf8().contains("filename=\"/s_1.vtt\""));
		assertTrue(api.requests.get(2).getBody().readUtf8().contains("filename=\"/s_1.mp4\""));
		assertFalse(new JSONObject(api.requests.get(3).getBody().readUtf8()).getBoolean("final"));
		// The touches in the metadata file are sent as the logMetrics data.
		assertEquals("[]", metrics.getJSONObject("data").getJSONArray("touches").toString());
		// Only the video and subtitle files are checked for deletion; the metadata file is not.
		assertFalse(video.exists() || subtitles.exists());
	}

	@Test
	public void aChunkOlderThanADayIsReportedFailed() throws Exception {
		// 25 hours is just over the one-day limit.
		enqueue(chunk(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)));

		api.await("/device/session/failed", 1, 5000);
		// The 200 ms wait lets any further request arrive, so the check shows that only the
		// failure is sent and the files stay in place.
		Thread.sleep(200);
		assertEquals(Arrays.asList("/device/session/failed"), api.paths());
		assertTrue(video.exists());
	}

	@Test
	public void withoutNetworkTheWorkerAsksForARetry() {
		// With no active network, the worker must stop before it sends anything.
		shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Worker.Result result = new UploadWorker(context, new WorkerParameters(chunk(System.currentTimeMillis()))).doWork();

		// Results are compared by identity, which is how WorkManager.run decides whether to
		// schedule another run.
		assertSame(Worker.Result.retry(), result);
		assertEquals(0, api.requests.size());
	}

	@Test
	public void batteryLevelIsReportedAsAPercentage() {
		float[] level = new float[1];
		PowerStateReceiver receiver = new PowerStateReceiver(new PowerStateReceiver.Listener() {
			@Override public void onBatteryLevelChanged(float percent) {
				level[0] = percent;
			}

			@Override public void onLowPowerModeChanged(boolean isLow) {
			}
		});
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// A level of 30 on a scale of 200 is 30 / 200 × 100 = 15 percent.
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 30);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 200);

		receiver.onReceive(context, battery);

		assertEquals(15.0f, level[0], 0.0001f);
	}
}
