/*
 * Checks recorder, silent-audio and recording-data rules directly on one Robolectric activity,
 * without a server. Private methods are reached through ReflectionHelpers. The timeline tests
 * drive IVRecordingData through shadow broadcasts and through thermal and rotation changes, then
 * read the results back from CompileDataForUpload with values.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The rules that a chunk's subtitles, audio and metadata follow.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void subtitleCuesShowTheTimeAndAColourPerFrameRateBand() {
		IVRecorder recorder = new IVRecorder(activity, null, null, "dev", "proj", new IVDefaults());
		// The expected cues show the bands: above 45 is lime, 45 down to 29.5 is yellow and 29 is
		// red. A rate of 300 is shown as 120.0.
		String[] expected = { "<c.lime>120.0</c>", "<c.lime>45.1</c>", "<c.yellow>45.0</c>", "<c.yellow>29.5</c>", "<c.red>29.0</c>" };
		float[] rates = { 300f, 45.1f, 45f, 29.5f, 29f };
		for (int i = 0; i < rates.length; i++)
			assertEquals(expected[i], ReflectionHelpers.callInstanceMethod(recorder, "GetFpsColour", ClassParameter.from(float.class, rates[i])));

		// 83,456,000,000 ns is 83.456 s, which is 1 minute 23.456 s. Twenty-five hours is expected
		// as 01:00:00.000.
		assertEquals("00:01:23.456", timestamp(83_456_000_000L));
		assertEquals("01:00:00.000", timestamp(25L * 3600 * 1_000_000_000L));
	}

	private static String timestamp(long nanos) {
		return ReflectionHelpers.callStaticMethod(IVRecorder.class, "ConvertNanoTimeToSubtitleTimestamp", ClassParameter.from(long.class, nanos));
	}

	@Test
	public void silentAudioCoversAtLeastTheVideo() {
		assertEquals(23219, IVSilentAudioHelper.GetFrameDurationUs());
		// Counts round up: 0 µs needs 0 frames, 23,219 µs needs 1, 23,220 µs needs 2, and
		// 1,000,000 µs, about 43.07 frames, needs 44.
		assertEquals(0, IVSilentAudioHelper.CalculateSilentAudioFrameCount(0));
		assertEquals(1, IVSilentAudioHelper.CalculateSilentAudioFrameCount(23219));
		assertEquals(2, IVSilentAudioHelper.CalculateSilentAudioFrameCount(23220));
		assertEquals(44, IVSilentAudioHelper.CalculateSilentAudioFrameCount(1_000_000));
	}

	@Test
	public void silentFrameSearchEndsWhenTheEncoderGivesNoFrame() throws Exception {
		// The encoder callback writes nothing to the output, so this AAC encoder never produces an
		// encoded frame.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> {
		}));
		// The search runs on another thread with a five-second limit. If it never returned, the
		// TimeoutException would fail the test instead of hanging it.
		Future<?> search = Executors.newSingleThreadExecutor().submit(() -> IVSilentAudioHelper.GenerateEncodedSilentFrame());
		try {
			search.get(5, TimeUnit.SECONDS);
		} catch (ExecutionException failed) {
			assertTrue(failed.getCause().getMessage(), failed.getCause().getMessage().contains("no frame"));
			return;
		}
		// Reached only when the search returned normally.
		throw new AssertionError("a frame from an encoder that gives none");
	}

	@SuppressWarnings("unchecked")
	private static List<String> values(IVRecordingData data, String list, String key) {
		List<String> values = new ArrayList<>();
		for (HashMap<String, Object> entry : (List<HashMap<String, Object>>)data.CompileDataForUpload().get(list))
			values.add(String.valueOf(entry.get(key)));
		return values;
	}

	@Test
	public void thermalBatteryAndPowerSaveChangesFormTimelines() {
		PowerManager power = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
		IVRecordingData data = new IVRecordingData(activity);
		data.ResetData();

		// The expected thermal timeline starts with Fair at time 0. MODERATE then appears as
		// Serious and EMERGENCY as Critical, both at 1500, taken from 1500.7.
		data.SetRecordingTime(1500.7f);
		shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
		shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_EMERGENCY);
		// The levels 50, 50 and 40 out of 100 are expected as 0.5 and 0.4 after an initial -1.0.
		// The repeated 50 adds no entry.
		for (int level : new int[] { 50, 50, 40 }) {
			Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
			battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
			battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
			activity.sendBroadcast(battery);
		}
		shadowOf(power).setIsPowerSaveMode(true);
		activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
		// Idling the main looper delivers the queued broadcasts to their receivers, and only after
		// this can the timelines be read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[Fair, Serious, Critical]", values(data, "thermalState", "state").toString());
		assertEquals("[0, 1500, 1500]", values(data, "thermalState", "time").toString());
		assertEquals("[-1.0, 0.5, 0.4]", values(data, "battery", "level").toString());
		assertEquals("[false, true]", values(data, "lowPowerMode", "state").toString());
	}

	@Test
	public void orientationFollowsTheDisplayRotationInQuarterTurns() {
		// The rotation is set before IVRecordingData is built, and the first expected entry is
		// LandscapeRight.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		IVRecordingData data = new IVRecordingData(activity);
		data.ResetData();
		// After that first entry, 44 is expected to give Portrait, 135 and 224 PortraitUpsideDown,
		// 225 LandscapeLeft and 315 Portrait. The repeated PortraitUpsideDown is expected to stay
		// listed.
		for (int degrees : new int[] { 44, 135, 224, 225, 315 })
			ReflectionHelpers.callInstanceMethod(data, "HandleOrientationChanges", ClassParameter.from(int.class, degrees));

		assertEquals("[LandscapeRight, Portrait, PortraitUpsideDown, PortraitUpsideDown, LandscapeLeft, Portrait]",
			values(data, "orientation", "orientation").toString());
	}
}
