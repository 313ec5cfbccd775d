/*
 * Starts the SDK. Create configures IVUtility, keeps the project defaults and hands off to the
 * singleton's ICreate. ICreate builds the IVRecorder and then, through WebRequests, either
 * registers the device with hardware details or starts a session, depending on whether IVUtility
 * already has a device id. Create copies the keys into IVAnalytics before that, and the device id
 * after it.
 * The static creationStatus makes creation run once, because only a NotCreated status proceeds.
 * The LogEvent overloads wrap values into IVAnalyticsParameter arrays and forward them to
 * IVAnalytics.LogEvent.
 */
package com.zenravex.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ZenraVex {
	private static ZenraVex instance = null;
	private Activity mainActivity;
	String sessionId;
	static IVDefaults defaults;
	public static CreationStatus creationStatus = CreationStatus.NotCreated;

	IVRecorder recorderInstance;

	/**
	 * Lazily creates the single instance on the first call and returns that same object
	 * afterwards, so mainActivity and recorderInstance persist across calls.
	 */
	static ZenraVex getInstance() {
		if (instance == null) {
			IVUtility.VerboseLog("ZenraVex create instance.");
			instance = new ZenraVex();
		}

		return instance;
	}

	static boolean hasInstance() {
		return instance != null;
	}

	/**
	 * Creates the recording and analytics modules for the provided {@link SurfaceView}.
	 *
	 * @param instance         The activity used to initialize the modules.
	 * @param outputSurface    The surface to be recorded.
	 * @param callbacks        The {@link ZenraVexCallbacks} callbacks handed to the recorder.
	 * @param devKey           The developer key used to authorize and initialize the module.
	 * @param appKey           The application key used to authorize and initialize the module.
	 * @param defs             The project defaults
	 * @param verboseLog       Setup flag passed to {@link IVUtility}.
	 * @param forceRecording   Setup flag passed to {@link IVUtility}.
	 * @param setupVerboseLogs Setup value passed to {@link IVUtility}.
	 */
	public static void Create(Activity instance, SurfaceView outputSurface, ZenraVexCallbacks callbacks, String devKey,
	                          String appKey, IVDefaults defs, boolean verboseLog, boolean forceRecording,
	                          String setupVerboseLogs) {
		IVUtility.VerboseLog("Creation started");
		IVUtility.SetUp(instance, verboseLog, forceRecording, setupVerboseLogs);
		defaults = defs;
		// The IVAnalytics keys are assigned before ICreate, because LoadSessionData, which runs
		// inside it, hands them to the consent form; the device id is copied once ICreate returns,
		// including when ICreate exits early for lack of internet.
		IVAnalytics.developerKey = devKey;
		IVAnalytics.projectKey = appKey;
		getInstance().ICreate(instance, outputSurface, callbacks, devKey, appKey, defs);
		IVAnalytics.deviceId = IVUtility.getDeviceId();
	}

	/**
	 * Internal creation of the recording and analytics modules
	 *
	 * @param instance      The activity used to initialize the modules.
	 * @param outputSurface The surface to be recorded.
	 * @param callbacks     The {@link ZenraVexCallbacks} callbacks handed to the recorder.
	 * @param devKey        The developer key used to authorize and initialize the module.
	 * @param appKey        The application key used to authorize and initialize the module.
	 * @param defs          The project defaults
	 */
	private void ICreate(Activity instance, SurfaceView outputSurface, ZenraVexCallbacks callbacks, String devKey,
	                     String appKey, IVDefaults defs) {
		IVUtility.VerboseLog("Creation in progress");
		mainActivity = instance;
		// Only a call made while the status is NotCreated does any work; under InProgress or
		// Created, a repeated Create builds no recorder and sends no request, though mainActivity
		// is still replaced above.
		if (creationStatus == CreationStatus.NotCreated) {
			if (!IVUtility.IsInternetAvailable()) {
				IVUtility
					.VerboseLog("No internet available! Short-circuiting to CreationStatus.Created and exiting.");
				// Without connectivity the status jumps straight to Created and no recorder is
				// built, so recorderInstance stays null and later Create calls do not retry.
				creationStatus = CreationStatus.Created;
				return;
			}

			creationStatus = CreationStatus.InProgress;
			recorderInstance = new IVRecorder(instance, outputSurface, callbacks, devKey, appKey, defs);
			IVUtility.VerboseLog("Recorder Instance created.");
			String appVer = "Unknown";
			// A failing package lookup leaves appVer as "Unknown" rather than aborting creation.
			try {
				PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
				appVer = pInfo.versionName;
			} catch (Exception e) {
			}

			ActivityManager actManager =
				(ActivityManager)mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memInfo);
			// MemoryInfo reports bytes, so dividing by 1024*1024 gives megabytes; for example,
			// 4294967296 bytes becomes 4096, and the int cast drops any fraction.
			final int totRam = (int)(memInfo.totalMem / (1024 * 1024));
			final int avlRam = (int)(memInfo.availMem / (1024 * 1024));

			// An empty device id leads to a full registration with screen, CPU, GPU, RAM, carrier
			// and version details; otherwise only a session is started, with available RAM and the
			// version.
			if (IVUtility.getDeviceId().isEmpty()) {
				// The resolution is formatted as width, an "x", then height in pixels, for example
				// "1080x2400".
				String res = mainActivity.getResources().getDisplayMetrics().widthPixels + "x" + mainActivity.getResources().getDisplayMetrics().heightPixels;
				String procName = android.os.Build.HARDWARE + " (" + android.os.Build.SUPPORTED_ABIS[0] + ")";
				String gpuName = null;

					// The GPU name is probed from several sources in order, and each is tried only
					// while all earlier ones gave null: the GL vendor string (which needs a
					// current EGL context on this thread), the Vulkan vendor from NativeGpuInfo,
					// the KGSL gpu_model file, /proc/gpuinfo, the KGSL gpu_pwrlevel file and
					// finally Build.HARDWARE.
					if (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT) {
						gpuName = GLES10.glGetString(GLES10.GL_VENDOR);
						Log.i("ZenraVex.Core", "GLES [1] = " + gpuName);
					}

					if (gpuName == null) {
						gpuName = NativeGpuInfo.getVulkanGpuVendor();

						Log.i("ZenraVex.Core", "GLES [2] = "+gpuName);
					}

					if (gpuName == null) {
						// check for KGSL
						gpuName = readFirstAvailableLine("/sys/class/kgsl/kgsl-3d0/gpu_model");

						Log.i("ZenraVex.Core", "GLES [3] = "+gpuName);
					}

					if (gpuName == null) {
					gpuName = readFirstAvailableLine("/proc/gpuinfo");

					Log.i("ZenraVex.Core", "GLES [4] = "+gpuName);
				}

					if (gpuName == null) {
						// check for KGSL
						gpuName = readFirstAvailableLine("/sys/class/kgsl/kgsl-3d0/gpu_pwrlevel");

						Log.i("ZenraVex.Core", "GLES [5] = "+gpuName);
					}

					if (gpuName == null){
						gpuName = android.os.Build.HARDWARE;

						Log.i("ZenraVex.Core", "GLES [6] = "+gpuName);
					}

				String ccode = "";
				String cname = "";
				// Country and carrier stay empty strings on devices without telephony. An
				// exception from either lookup is logged and replaced by an empty string, so
				// registration still proceeds.
				if (mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
					TelephonyManager telM = (TelephonyManager)mainActivity.getSystemService(Context.TELEPHONY_SERVICE);

					try {
						ccode = telM.getNetworkCountryIso();
					} catch (Exception ex) {
						IVUtility.VerboseLog("Can't get Country ISO." + IVUtility.PrintException(ex));
						ccode = "";
					}

					try {
						cname = telM.getSimOperatorName();
					} catch (Exception ex) {
						IVUtility.VerboseLog("Can't get Sim Operator Name." + IVUtility.PrintException(ex));
						cname = "";
					}
				}

				WebRequests
					.RegisterDevice(defs, devKey, appKey, ccode, totRam, avlRam, res, procName, gpuName, cname, appVer);
			} else {
				WebRequests
					.StartSession(defs, devKey, appKey, IVUtility.getDeviceId(), avlRam, appVer);
			}
		}
	}

	/**
	 * Returns the file's first line, trimmed, or null when the file is missing, is empty or cannot
	 * be read; the GPU probe treats null as a signal to try the next source.
	 */
	private static String readFirstAvailableLine(String path) {
		File file = new File(path);
		if (!file.exists()) {
			android.util.Log.e("ZenraVex.Core", "File path does not exist: \"" + path + "\"");
			return null;
		}

		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line = reader.readLine();
			return line != null ? line.trim() : null;
		} catch (IOException e) {
			android.util.Log.e("ZenraVex.Core", "IOException for path: \"" + path + "\". Message = " + e.getMessage());
		}

		return null;
	}

	/**
	 * Sends the event with an empty parameter array rather than null.
	 */
	public static void LogEvent(String name) {
		IVAnalytics.LogEvent(name, new IVAnalyticsParameter[]{});
	}

	/**
	 * The single-value overloads store their value under IVParameterName.Value and defer to the
	 * keyed overloads below.
	 */
	public static void LogEvent(String name, String value) {
		LogEvent(name, IVParameterName.Value, value);
	}

	public static void LogEvent(String name, int value) {
		LogEvent(name, IVParameterName.Value, value);
	}

	public static void LogEvent(String name, float value) {
		LogEvent(name, IVParameterName.Value, value);
	}

	public static void LogEvent(String name, boolean value) {
		LogEvent(name, IVParameterName.Value, value);
	}

	/**
	 * Each keyed overload wraps its one key/value pair in a one-element array for IVAnalytics.
	 */
	public static void LogEvent(String name, IVParameterName key, String value) {
		IVAnalytics.LogEvent(name, new IVAnalyticsParameter[]{ new IVAnalyticsParameter(key, value) });
	}

	public static void LogEvent(String name, IVParameterName key, int value) {
		IVAnalytics.LogEvent(name, new IVAnalyticsParameter[]{ new IVAnalyticsParameter(key, value) });
	}

	public static void LogEvent(String name, IVParameterName key, float value) {
		IVAnalytics.LogEvent(name, new IVAnalyticsParameter[]{ new IVAnalyticsParameter(key, value) });
	}

	public static void LogEvent(String name, IVParameterName key, boolean value) {
		IVAnalytics.LogEvent(name, new IVAnalyticsParameter[]{ new IVAnalyticsParameter(key, value) });
	}

	public static void LogEvent(String name, IVAnalyticsParameter[] params) {
		IVAnalytics.LogEvent(name, params);
	}

	/**
	 * Describes the current module creation state
	 */
	public enum CreationStatus {
		/**
		 * The module has not been created yet.
		 */
		NotCreated,
		/**
		 * The module is yet in process of being created.
		 */
		InProgress,
		/**
		 * The module has been created.
		 */
		Created;
	}
}
