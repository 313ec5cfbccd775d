/*
 * Holds process-wide static state for the core library: the host Activity and the developer's
 * options set by SetUp, plus a SharedPreferences handle that every Prefs helper fetches lazily and
 * then shares. SetUp must run before any other method here, because connectivity checks,
 * preference access and the consent form all go through the stored Activity. LoadSessionData turns
 * a session-start JSON reply into analytics state and recording settings in IVDefaults. Depending
 * on the stored consent answer, it then starts recording and launches the consent form. The
 * remaining helpers format exceptions as text and print info logs only when the verbose flag is
 * set.
 */
package com.zenravex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @hide */
final class IVUtility {

    //region Static Variables
    static final String LogTag = "ZenraVex.Core";
    /**
     * Set only by SetUp; every method that reaches system services, preferences or startActivity
     * dereferences it.
     */
    private static Activity mainActivity;
    /**
     * Null until the first Prefs call, which fills it from the Activity's private preferences;
     * every later Prefs call reuses the same instance.
     */
    private static SharedPreferences sharedPrefs;
    //The parameters passed in from the developer
    static boolean verboseLogging = false;
    static boolean enableConsentForm = false;
    static String privacyPolicyUrl = null;

    static final int StopRecordingModeChunkComplete = -1;
    static final int StopRecordingModeAtMaxLength = 0;
    static final int StopRecordingModeOnSurfaceDestroyed = 1;
    static final int StopRecordingModeOnFocusLost = 2;
    //endregion

    public static void SetUp(Activity mainActivity, boolean verboseLogging, boolean enableConsentForm, String privacyPolicyUrl) {
        IVUtility.mainActivity = mainActivity;
        IVUtility.verboseLogging = verboseLogging;
        IVUtility.enableConsentForm = enableConsentForm;
        IVUtility.privacyPolicyUrl = privacyPolicyUrl;
    }

    /**
     * Returns true only when the active network offers Wi-Fi or cellular transport. No active
     * network, missing capabilities, or only another transport such as Ethernet all give false.
     */
    public static boolean IsInternetAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
        }
        return false;
    }

    public static String getDeviceId() {
        return PrefsGetString("AVClearViewDeviceId", "");
    }

    public static void setDeviceId(String deviceId) {
        PrefsSetString("AVClearViewDeviceId", deviceId);
    }

    public static String PrefsGetString(String key, String _default) {
        if (sharedPrefs == null) {
            // Activity.getPreferences names the file after the Activity's class, so values stored
            // while a different Activity was passed to SetUp are not seen here.
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        }
        return sharedPrefs.getString(key, _default);
    }

    public static void PrefsSetString(String key, String value) {
        if (sharedPrefs == null) {
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so an immediate read
        // through these helpers sees the new value.
        editor.apply();
    }

    public static boolean PrefsGetBoolean(String key, boolean _default) {
        if (sharedPrefs == null) {
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        }
        return sharedPrefs.getBoolean(key, _default);
    }

    public static void PrefsSetBoolean(String key, boolean value) {
        if (sharedPrefs == null) {
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean PrefsHasPref(String key) {
        if (sharedPrefs == null) {
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        }
        return sharedPrefs.contains(key);
    }

    /**
     * "startingEvents" is parsed before the session check, so those names are collected even when
     * no recording is granted. The method returns early when "session" is missing, or when consent
     * is enabled and the stored answer is false.
     */
    public static void LoadSessionData(JSONObject result, IVDefaults defaults) {
        if (result.has("startingEvents")) {
            try {
                JSONArray events = result.getJSONArray("startingEvents");
                for (int i = 0; i < events.length(); ++i) {
                    IVAnalytics.sessionStartNames.add(events.getString(i));
                }
            } catch (Exception e) {
                VerboseLog("LoadSessionData: Could not find the \"startingEvents\" array!");
            }
        }
        if (!result.has("session")) {
            VerboseLog("StartSession success! Do NOT record session.");
            return;
        }

        VerboseLog("StartSession success! Start recording the session");

        // Because PrefsHasPref guards the read, the default of true is never used here. An absent
        // answer falls through, so recording starts and the form opens at the end.
        if (enableConsentForm && PrefsHasPref("ZenraVexGivenConsent")) {
            if (!PrefsGetBoolean("ZenraVexGivenConsent", true)) {
                VerboseLog("StartSession exiting... Developer has enabled ConsentForm and user has denied consent.");
                return;
            }
        }

        try {
            JSONObject session = result.getJSONObject("session");
            IVAnalytics.sessionKey = session.getString("id");
            ZenraVex.getInstance().sessionId = IVAnalytics.sessionKey;
            // "request" is optional; without it, defaults keep the caller's values. A missing key
            // inside it throws after earlier fields were already overwritten, and the recording
            // start is skipped.
            if (result.has("request")) {
                JSONObject request = result.getJSONObject("request");
                defaults.bitRate = request.getInt("bitrate");
                defaults.frameRate = request.getInt("framerate");
                defaults.maxRecordingLength = request.getInt("seconds");
                defaults.chunkTime = request.getInt("chunkTime");
            }

            VerboseLog("RecorderInstance is null = " + (ZenraVex.getInstance().recorderInstance == null));
            ZenraVex.getInstance().recorderInstance.PrepareRecording(getDeviceId(),
                    ZenraVex.getInstance().sessionId, defaults, defaults.chunkTime);
            ZenraVex.getInstance().recorderInstance.TryStartRecording();
        } catch (JSONException e) {
            VerboseLog("StartSession failed. Could not find session info.");
        }

        // The form opens only while consent is enabled and no answer is stored yet; it receives
        // the identifiers, the session and the policy URL as extras.
        if (enableConsentForm && !PrefsHasPref("ZenraVexGivenConsent")) {
            Intent newIntent = new Intent(mainActivity, IVConsentFormActivity.class);
            Bundle extras = new Bundle();
            extras.putString("developer", IVAnalytics.developerKey);
            extras.putString("project", IVAnalytics.projectKey);
            extras.putString("device", getDeviceId());
            extras.putString("session", IVAnalytics.sessionKey);
            extras.putString("privacyPolicy", privacyPolicyUrl);
            newIntent.putExtras(extras);
            mainActivity.startActivity(newIntent);
        }
    }

    public static String PrintException(Exception e) {
        return "Message = " + e.getMessage() + "\n" + GetStackTrace(e.getStackTrace());
    }

    /**
     * Frames are joined with ",\n" and no trailing separator; an empty array gives an empty
     * string.
     */
    public static String GetStackTrace(StackTraceElement[] stackTraceElements) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (StackTraceElement element : stackTraceElements) {
            if (!first) {
                sb.append(",\n");
            }
            sb.append(element.toString());
            first = false;
        }
        return sb.toString();
    }

    public static void VerboseLog(String message)
    {
        if(verboseLogging)
            Log.i(IVUtility.LogTag, message);
    }
}
