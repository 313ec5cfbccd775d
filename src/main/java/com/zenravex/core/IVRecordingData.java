/*
 * Collects device and interaction timelines during a recording: thermal state, power-save mode,
 * battery level, memory use, orientation, app focus and touch paths. Each entry is a small map
 * stamped with the recording time that arrives through SetRecordingTime. Listeners registered in
 * the constructor add entries as changes happen. ResetData clears every list, records a starting
 * snapshot and starts periodic memory sampling. CompileDataForUpload bundles the lists into one
 * map and stops that sampling, so the expected order is ResetData, then recording, then
 * CompileDataForUpload.
 */
package com.zenravex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class IVRecordingData {
	private final Activity rootActivity;

	/**
	 * Every entry uses this value as its "time". It is cast to long, so fractional parts are
	 * dropped.
	 */
	private float currentRecordingTime;
	/**
	 * Wall-clock start of the current recording in epoch milliseconds, set by ResetData; a long,
	 * since a float cannot hold such a number to the millisecond.
	 */
	private long timestamp;
	private final ArrayList<HashMap<String, Object>> thermalStateChanges = new ArrayList<>();
	private final ArrayList<HashMap<String, Object>> lowPowerModeChanges = new ArrayList<>();
	private final ArrayList<HashMap<String, Object>> memoryUsageData = new ArrayList<>();
	private final ArrayList<HashMap<String, Object>> batteryLevelData = new ArrayList<>();
	private final ArrayList<HashMap<String, Object>> orientationData = new ArrayList<>();
	private final ArrayList<HashMap<String, Object>> focusData = new ArrayList<>();
	/**
	 * Holds one map per touch: its id, its start, its end once lifted, and a samples list.
	 */
	private final ArrayList<HashMap<String, Object>> touchDataDict = new ArrayList<>();
	/**
	 * A single background thread runs the periodic memory sampler, so HandleMemoryData runs off
	 * the thread that calls ResetData.
	 */
	private final ScheduledExecutorService memoryScheduler = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> memoryHandle;
	/**
	 * Kept so that Release can unregister them when the activity is destroyed.
	 */
	private PowerManager.OnThermalStatusChangedListener thermalStatusListener;
	private final PowerStateReceiver powerStateReceiver;
	private final OrientationEventListener orientationEventListener;

	public IVRecordingData(Activity rootActivity) {
		this.rootActivity = rootActivity;

		// The thermal status listener exists only on API 29 and later; older devices rely on the
		// fallback in ReadThermalState when ResetData runs.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			thermalStatusListener = new PowerManager.OnThermalStatusChangedListener() {
				@Override public void onThermalStatusChanged(int level) {
					OnThermalStateChanged(level);
				}
			};
			((PowerManager)rootActivity
				.getSystemService(Context.POWER_SERVICE))
				.addThermalStatusListener(thermalStatusListener);
		}

		// The receiver's level is divided by 100 before it is stored, so a level of 50 becomes
		// 0.5.
		PowerStateReceiver.Listener powerStateListener = new PowerStateReceiver.Listener() {

			@Override public void onBatteryLevelChanged(float level) {
				HandleBatteryChanged(level / 100.0f);
			}

			@Override public void onLowPowerModeChanged(boolean isLow) {
				HandleLowPowerModeChanged(isLow);
			}
		};
		powerStateReceiver = new PowerStateReceiver(powerStateListener);

		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		ifilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		rootActivity.registerReceiver(powerStateReceiver, ifilter);

		orientationEventListener = new OrientationEventListener(rootActivity) {
			@Override public void onOrientationChanged(int i) {
				HandleOrientationChanges(i);
			}
		};

		// Live orientation updates start only if the device can detect orientation; otherwise the
		// only orientation entry is the one ResetData records.
		if (orientationEventListener.canDetectOrientation()) {
			orientationEventListener.enable();
		}
	}

	/**
	 * Unregisters what the constructor registered with the activity's services. The memory sampler
	 * stays, because a recording can go on after the activity is destroyed, and the next ResetData
	 * schedules on it; CompileDataForUpload cancels its task at each chunk's end.
	 */
	public void Release() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			((PowerManager)rootActivity.getSystemService(Context.POWER_SERVICE))
				.removeThermalStatusListener(thermalStatusListener);
		}
		rootActivity.unregisterReceiver(powerStateReceiver);
		orientationEventListener.disable();
	}

	public void SetRecordingTime(float currentRecordingTime) {
		this.currentRecordingTime = currentRecordingTime;

	}

	// Below API 29 the thermal state is estimated from the CPU/device temperature
	private void ReadThermalState() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			OnThermalStateChanged(
				((PowerManager)rootActivity.getSystemService(Context.POWER_SERVICE)).getCurrentThermalStatus());
		} else {
			// The first file whose value parses is used. Its value is divided by 1000, so 45000
			// becomes 45.0, which falls in the band above 40 up to 55 and gives LIGHT. Missing
			// or unparsable files are skipped through the catch.
			String[] tempPathList = { "/sys/class/thermal/thermal_zone0/temp",
				"/sys/class/hwmon/hwmon0/temp1_input" };

			for (String tempFileName : tempPathList) {
				try {
					File tempFile = new File(tempFileName);
					if (tempFile.exists()) {
						BufferedReader reader = new BufferedReader(new FileReader(tempFile));
						String line = reader.readLine();
						reader.close();

						if (line != null) {
							float temp = Float.parseFloat(line) / 1000.0f;

							if (!Float.isNaN(temp)) {
								// Each band includes its upper bound: up to 40 gives NONE, up to 55
								// gives LIGHT, up to 70 gives MODERATE, and anything higher gives
								// SEVERE, the levels that OnThermalStateChanged switches on.
								if (temp <= 40.0f) {
									OnThermalStateChanged(PowerManager.THERMAL_STATUS_NONE); // fair
								} else if (temp <= 55.0f) {
									OnThermalStateChanged(PowerManager.THERMAL_STATUS_LIGHT); // nominal
								} else if (temp <= 70.0f) {
									OnThermalStateChanged(PowerManager.THERMAL_STATUS_MODERATE); // serious
								} else {
									OnThermalStateChanged(PowerManager.THERMAL_STATUS_SEVERE); // critical
								}
								return;
							}
						}
					}
				} catch (Exception ignored) {

				}
			}

			// When no file yields a value, one ambient temperature reading is requested. The
			// listener unregisters itself on its first event, so the state is recorded later and
			// only once.
			final SensorManager sensorManager =
				(SensorManager)rootActivity.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {
				Sensor tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
				if (tempSensor != null) {
					sensorManager.registerListener(new SensorEventListener() {
						@Override public void onSensorChanged(SensorEvent event) {
							sensorManager.unregisterListener(this);
							float temp = event.values[0];
							if (!Float.isNaN(temp)) {
								if (temp <= 40.0f) {
									OnThermalStateChanged(PowerManager.THERMAL_STATUS_NONE); // fair
								} else if (temp <= 55.0f) {
									OnThermalStateChanged(PowerManager.THERMAL_STATUS_LIGHT); // nominal
								} else if (temp <= 70.0f) {
									OnThermalStateChanged(PowerManager.THERMAL_STATUS_MODERATE); // serious
								} else {
									OnThermalStateChanged(PowerManager.THERMAL_STATUS_SEVERE); // critical
								}
							} else {
								// -1 matches no case in OnThermalStateChanged, so an unknown state
								// adds no entry.
								OnThermalStateChanged(-1); // don't know
							}
						}

						@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {

						}
					}, tempSensor, SensorManager.SENSOR_DELAY_NORMAL);
				} else {
					OnThermalStateChanged(-1); // don't know
				}
			} else {
				OnThermalStateChanged(-1); // don't know
			}
		}
	}

	/**
	 * Maps PowerManager thermal levels to four names. SEVERE and every level above it collapse to
	 * Critical, and any unlisted value, such as -1, returns without an entry.
	 */
	private synchronized void OnThermalStateChanged(int thermalState) {
		HashMap<String, Object> value = new HashMap<>(2);

		String name = null;
		switch (thermalState) {
			case PowerManager.THERMAL_STATUS_NONE:
				// fair
				name = "Fair";
				break;
			case PowerManager.THERMAL_STATUS_LIGHT:
				// nominal
				name = "Nominal";
				break;
			case PowerManager.THERMAL_STATUS_MODERATE:
				// serious
				name = "Serious";
				break;
			case PowerManager.THERMAL_STATUS_SEVERE:
			case PowerManager.THERMAL_STATUS_CRITICAL:
			case PowerManager.THERMAL_STATUS_EMERGENCY:
			case PowerManager.THERMAL_STATUS_SHUTDOWN:
				name = "Critical";
				break;
		}
		if (name == null) {
			return;
		}

		value.put("time", (long)currentRecordingTime);
		value.put("state", name);
		thermalStateChanges.add(value);
	}

	/**
	 * Registering a null receiver returns the last sticky battery broadcast without subscribing,
	 * which gives an immediate reading.
	 */
	private void ReadBatteryChanges() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = rootActivity.registerReceiver(null, ifilter);
		if (batteryStatus == null) {
			HandleBatteryChanged(-1.0f);
		} else {
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Computes a 0–1 fraction; for example, level 50 with scale 100 gives 5000 / 100 / 100
			// = 0.5.
			float batteryPct = (level * 100) / (float)scale / 100.0f;
			HandleBatteryChanged(batteryPct);
		}

		// The current power-save state is recorded unconditionally, because
		// HandleLowPowerModeChanged does not skip repeats.
		boolean isPowerSaveMode =
			((PowerManager)rootActivity.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
		HandleLowPowerModeChanged(isPowerSaveMode);
	}

	private synchronized void HandleLowPowerModeChanged(boolean isEnabled) {
		HashMap<String, Object> value = new HashMap<>();
		value.put("time", (long)currentRecordingTime);
		value.put("state", isEnabled);
		lowPowerModeChanges.add(value);
	}

	/**
	 * A level exactly equal, as a float, to the last recorded one is skipped, so repeated
	 * broadcasts at an unchanged level add no entries.
	 */
	private synchronized void HandleBatteryChanged(float batteryLevel) {
		if (!batteryLevelData.isEmpty() &&
		    batteryLevel == (float)batteryLevelData.get(batteryLevelData.size() - 1).get("level")) {
			return;
		}

		HashMap<String, Object> value = new HashMap<>();
		value.put("time", (long)currentRecordingTime);
		value.put("level", batteryLevel);
		batteryLevelData.add(value);
	}

	private synchronized void HandleMemoryData(Debug.MemoryInfo info) {
		// getTotalPss reports kilobytes, so dividing by 1024 and truncating gives megabytes; for
		// example, 153700 KB becomes 150. A value equal to the last entry's is skipped.
		int memUsage = (int)(info.getTotalPss() / 1024.0f);

		if (!memoryUsageData.isEmpty()) {
			Object l = memoryUsageData.get(memoryUsageData.size() - 1).get("usage");

			if (l != null && (int)l == memUsage) {
				return;
			}
		}

		HashMap<String, Object> value = new HashMap<>();
		value.put("time", (long)currentRecordingTime);
		value.put("usage", memUsage);
		memoryUsageData.add(value);
	}

	private synchronized void HandleOrientationChanges(int newOrientation) {
		String orientation = "Portrait";
		// Degrees are grouped into 90-degree sectors around 0, 90, 180 and 270: 100 falls in
		// [45,135) and gives LandscapeRight, 300 gives LandscapeLeft, and anything below 45,
		// negative values included, gives Portrait. Every call appends an entry, even when the
		// sector has not changed.
		if (newOrientation >= 315 || newOrientation < 45) {
			orientation = "Portrait";
		} else if (newOrientation < 135) {
			orientation = "LandscapeRight";
		} else if (newOrientation < 225) {
			orientation = "PortraitUpsideDown";
		} else {
			orientation = "LandscapeLeft";
		}

		HashMap<String, Object> value = new HashMap<>();
		value.put("time", (long)currentRecordingTime);
		value.put("orientation", orientation);
		orientationData.add(value);
	}

	public synchronized void HandleOnTouchEvent(IVTouchEvent touchEvent, int action) {
		long touchTime = (long)currentRecordingTime;
		String id = String.valueOf(touchEvent.pointerId);
		boolean force = false;

		// A miss on this pointer id opens a new touch whose start is the current time, and that
		// first sample is always kept.
		HashMap<String, Object> data = GetTouchData(id);
		if (data == null) {
			data = new HashMap<>();
			touchDataDict.add(data);
			data.put("id", id);
			data.put("start", touchTime);
			force = true;
		}

		// end of event
		if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
			// On lift, the id becomes the pointer id followed by the end time; for example, "0"
			// becomes "01200". A later touch with the same pointer id then no longer matches and
			// opens its own entry.
			force = true;
			data.put("end", touchTime);
			data.remove("id");
			data.put("id", id + touchTime);
		}

		ArrayList<HashMap<String, Object>> samples = (ArrayList<HashMap<String, Object>>)data.get("samples");
		if (samples == null) {
			samples = new ArrayList<>();
			data.put("samples", samples);
			force = true;
		}

		// Sample times are relative to the touch start. Unless forced, a sample less than 100
		// after the previous one is dropped; for example, a previous t of 40 and a current t of
		// 120 differ by 80, so that sample is skipped. First samples and lift samples are always
		// kept.
		long relativeTime = touchTime - (long)data.get("start");
		if (!force && relativeTime - (long)samples.get(samples.size() - 1).get("t") < 100) {
			return;
		}

		// Coordinates are divided by the decor view size to give fractions of the window; for
		// example, x=540 on a view 1080 wide gives 0.5.
		float xPosNorm =
			touchEvent.xPos / rootActivity.getWindow().getDecorView().getWidth();
		float yPosNorm =
			touchEvent.yPos / rootActivity.getWindow().getDecorView().getHeight();

		HashMap<String, Object> sample = new HashMap<>();
		sample.put("t", relativeTime);
		sample.put("x", xPosNorm);
		sample.put("y", yPosNorm);
		samples.add(sample);
	}

	/**
	 * A linear scan that matches only entries still carrying the bare pointer id, so finished
	 * touches, whose ids have a suffix, are never returned.
	 */
	private HashMap<String, Object> GetTouchData(String id) {
		for (int i = 0; i < touchDataDict.size(); i++) {
			HashMap<String, Object> curData = touchDataDict.get(i);
			if (id.equals(curData.get("id"))) {
				return curData;
			}
		}

		return null;
	}

	public synchronized void HandleAppFocusChanged(boolean hasFocus) {
		HashMap<String, Object> value = new HashMap<>();
		value.put("time", (long)currentRecordingTime);
		value.put("state", hasFocus);
		value.put("reason", hasFocus ? "GainedFocus" : "LostFocus");
		focusData.add(value);
	}

	/**
	 * The returned map holds these same list objects, not copies, so the caller must finish with
	 * the data before the next ResetData clears them, and holds this object's lock while it reads
	 * them, since listeners may still add entries. This call also stops periodic memory sampling.
	 */
	public synchronized HashMap<String, Object> CompileDataForUpload() {
		HashMap<String, Object> data = new HashMap<>();
		data.put("timestamp", timestamp);
		data.put("touches", touchDataDict);
		data.put("thermalState", thermalStateChanges);
		data.put("memoryUsage", memoryUsageData);
		data.put("lowPowerMode", lowPowerModeChanges);
		data.put("battery", batteryLevelData);
		data.put("orientation", orientationData);
		data.put("focus", focusData);

		if (memoryHandle != null && !memoryHandle.isCancelled()) {
			memoryHandle.cancel(true);
		}

		return data;
	}

	/**
	 * Starts a new recording: clears every list and sets the timestamp to now, then records a
	 * baseline for thermal state, battery, power-save mode, memory and orientation, so each
	 * timeline begins at time 0.
	 */
	public synchronized void ResetData() {
		currentRecordingTime = 0.0f;
		timestamp = new Date().getTime();
		touchDataDict.clear();
		thermalStateChanges.clear();
		memoryUsageData.clear();
		lowPowerModeChanges.clear();
		batteryLevelData.clear();
		orientationData.clear();
		focusData.clear();

		ReadThermalState();
		ReadBatteryChanges();

		Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memInfo);
		HandleMemoryData(memInfo);

		// Any running sampler is cancelled before a new one is scheduled, so at most one is
		// active. The new one first runs 5 seconds after the reset, then 5 seconds after each run
		// ends.
		if (memoryHandle != null && !memoryHandle.isCancelled()) {
			memoryHandle.cancel(true);
		}

		memoryHandle = memoryScheduler.scheduleWithFixedDelay(() -> {
			Debug.MemoryInfo sampledMemInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(sampledMemInfo);
			HandleMemoryData(sampledMemInfo);
		}, 5, 5, TimeUnit.SECONDS);

		// Display rotation is converted to degrees for HandleOrientationChanges, so ROTATION_90 is
		// recorded as LandscapeRight.
		switch (rootActivity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				HandleOrientationChanges(0);
				break;
			case Surface.ROTATION_90:
				HandleOrientationChanges(90);
				break;
			case Surface.ROTATION_180:
				HandleOrientationChanges(180);
				break;
			default:
				HandleOrientationChanges(270);
				break;
		}
	}
}
