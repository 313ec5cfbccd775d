/*
 * Entry point for a Unity game. It builds IVDefaults from the plain ints and strings the caller
 * passes, creates ZenraVex on the Unity surface view, and forwards touch events back to Unity's
 * activity through reflection and to the caller's callbacks. The LogEvent overloads turn integer
 * parameter codes into IVParameterName values and delegate to ZenraVex's static LogEvent methods,
 * so an instance keeps no event state of its own.
 */
package com.zenravex.unity;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import androidx.annotation.Keep;

import com.zenravex.core.IVAnalyticsParameter;
import com.zenravex.core.IVDefaults;
import com.zenravex.core.ZenraVex;
import com.zenravex.core.ZenraVexCallbacks;
import com.zenravex.core.IVParameterName;

import java.lang.reflect.Method;

@Keep
public class ZenraVexManagement {
    //region Static Variables
    public static final String LogTag = "ZenraVex.Unity";
    //endregion

    private Method unityPlayerActivityTouch = null;

    /**
     * The reflective lookup runs first so the callback below can use the Method. If either lookup
     * fails, only an error is logged, and construction continues with touch forwarding turned off.
     */
    public ZenraVexManagement(Activity mainActivity,
                               ZenraVexCallbacks callbacks,
                               String developerKey, String projectKey,
                               int recordTimeInSeconds, int chunkTimeInSeconds,
                               int stopRecordingMode, int videoBitrate, int framerate,
                               boolean verboseLogging, boolean consentForm, String privacyPolicyUrl) {
        try
        {
            Class unityPlayerActivityClass = Class.forName("com.unity3d.player.UnityPlayerActivity");
            unityPlayerActivityTouch = unityPlayerActivityClass.getMethod("onTouchEvent", MotionEvent.class);
        }
        catch (ClassNotFoundException e) {
            Log.e(LogTag, "Cannot find UnityPlayerActivity class!");
        }
        catch (NoSuchMethodException e) {
            Log.e(LogTag, "Cannot find UnityPlayerActivity.onTouchEvent Method!");
        }

        //unityPlayerActivityTouch stays null when UnityPlayerActivity or its onTouchEvent could not be found
        ZenraVexCallbacks playerCallbacks = (Activity activity, MotionEvent event) -> {
            //Send the event on to the UnityPlayerActivity
            if (unityPlayerActivityTouch != null) {
                try {
                    // Calls onTouchEvent on the given activity. If that activity is not a
                    // UnityPlayerActivity, invoke throws; the error is caught below, so the event
                    // is dropped with a log line instead of crashing.
                    unityPlayerActivityTouch.invoke(activity, event);
                } catch (Exception e) {
                    Log.e(LogTag, "Cannot send touch event to UnityPlayerActivity");
                }
            }
            // The caller's own callbacks, when it gave any, get every touch as well.
            if (callbacks != null)
                callbacks.OnTouchEvent(activity, event);
        };

        // The view is looked up by resource name at run time rather than through a compile-time
        // id. If "unitySurfaceView" does not exist, getIdentifier returns 0.
        SurfaceView playerView = mainActivity.findViewById(mainActivity.getResources().getIdentifier("unitySurfaceView", "id", mainActivity.getPackageName()));

        IVDefaults defaults = new IVDefaults();
        defaults.bitRate = videoBitrate;
        defaults.frameRate = framerate;
        defaults.chunkTime = chunkTimeInSeconds;
        defaults.maxRecordingLength = recordTimeInSeconds;
        // stopRecordingMode is copied through unchecked; any int the caller sends lands in
        // IVDefaults.
        defaults.recordingStopMode = stopRecordingMode;

        ZenraVex.Create(mainActivity, playerView, playerCallbacks,
                developerKey, projectKey, defaults,
                verboseLogging, consentForm, privacyPolicyUrl);

        if (verboseLogging) {
            Log.i(LogTag, "ZenraVexManagement Created");
        }
    }

    public void LogEvent(String name) {
        ZenraVex.LogEvent(name);
    }

    public void LogEvent(String name, String value) {
        ZenraVex.LogEvent(name, value);
    }

    public void LogEvent(String name, int value) {
        ZenraVex.LogEvent(name, value);
    }

    public void LogEvent(String name, float value) {
        ZenraVex.LogEvent(name, value);
    }

    public void LogEvent(String name, int parameterKey, String value) {
        ZenraVex.LogEvent(name, ConvertIntToParamName(parameterKey), value);
    }

    public void LogEvent(String name, int parameterKey, int value) {
        ZenraVex.LogEvent(name, ConvertIntToParamName(parameterKey), value);
    }

    public void LogEvent(String name, int parameterKey, float value) {
        ZenraVex.LogEvent(name, ConvertIntToParamName(parameterKey), value);
    }

    public void LogEvent(String name, int[] parameterKeys, String[] values) {
        // Entries beyond the shorter array are ignored; for example, three keys with two values
        // log two parameters.
        int length = Math.min(parameterKeys.length, values.length);
        IVAnalyticsParameter[] newArray = new IVAnalyticsParameter[length];

        for (int i = 0; i < length; ++i) {
            newArray[i] = new IVAnalyticsParameter(ConvertIntToParamName(parameterKeys[i]), values[i]);
        }

        ZenraVex.LogEvent(name, newArray);
    }

    /**
     * Codes 0 to 10 map in the order listed. Any other code, negative ones included, falls back to
     * Value, the same as code 0.
     */
    private IVParameterName ConvertIntToParamName(int value) {
        switch (value) {
            case 0:return IVParameterName.Value;
            case 1:return IVParameterName.Action;
            case 2:return IVParameterName.Text;
            case 3:return IVParameterName.Index;
            case 4:return IVParameterName.Currency;
            case 5:return IVParameterName.Item;
            case 6:return IVParameterName.Level;
            case 7:return IVParameterName.Price;
            case 8:return IVParameterName.Amount;
            case 9:return IVParameterName.ScreenName;
            case 10:return IVParameterName.VirtualCurrencyName;
            default:
                return IVParameterName.Value;
        }
    }
}
