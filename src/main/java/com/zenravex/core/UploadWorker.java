/*
 * A WorkManager worker that uploads one finished recording and its companion files, driven
 * entirely by its input Data. When Wi-Fi or cellular is available, it checks whether the
 * recording's timestamp is less than one calendar day old. If so, it calls the WebRequests upload
 * steps in a fixed order; otherwise it reports the session as failed. Without connectivity it asks
 * WorkManager to retry later. Once connected it always reports success, so neither an expired nor
 * a completed upload is run again.
 */
package com.zenravex.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.Date;

/** @hide */
public class UploadWorker extends Worker {
    /**
     * Input Data keys; whoever enqueues this worker must store values under these same names.
     */
    public static final String FilePathKey = "filePath";
    public static final String VttPathKey = "vttPath";
    public static final String VideoId = "videoId";
    public static final String TimestampKey = "Timestamp";
    public static final String FinalKey = "FinalUpload";
    public static final String DeveloperKey = "DeveloperKey";
    public static final String ProjectKey = "ProjectKey";
    public static final String SessionKey = "SessionId";
    public static final String DeviceKey = "DeviceId";
    public static final String UuidKey = "videoUUID";
    public static final String MetaDataKey = "metaData";

    /**
     * Immutable set of identifiers handed to every WebRequests call for one upload.
     */
    public static class UploadInfo {
        public final String developerKey;
        public final String projectKey;
        public final String sessionId;
        public final String deviceId;
        public final String videoId;
        public final boolean finalUpload;

        public UploadInfo(String developerKey, String projectKey, String sessionId, String deviceId,
                          String videoId, boolean finalUpload) {
            this.developerKey = developerKey;
            this.projectKey = projectKey;
            this.sessionId = sessionId;
            this.deviceId = deviceId;
            this.videoId = videoId;
            this.finalUpload = finalUpload;
        }
    }

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (IsInternetAvailable()) {
            IVUtility.VerboseLog("UploadWorker.doWork with Internet available!");
            // A missing timestamp reads as 0, the epoch, so the deadline lies far in the past and
            // the work goes to the failure branch.
            long timeInMillis = getInputData().getLong(TimestampKey, 0);
            Calendar createdCal = Calendar.getInstance();
            createdCal.setTime(new Date(timeInMillis));
            // The deadline is creation time plus one calendar day. For example, a recording
            // created at 10:00 can upload until just before 10:00 the next day; adding by DATE
            // keeps that clock time across a daylight-saving shift.
            createdCal.add(Calendar.DATE, 1);

            Calendar nowCal = Calendar.getInstance();
            nowCal.setTime(new Date());

            Data rec = getInputData();
            // A missing FinalKey reads as true; the string fields come back null when absent.
            UploadInfo info = new UploadInfo(rec.getString(DeveloperKey),
                    rec.getString(ProjectKey),
                    rec.getString(SessionKey),
                    rec.getString(DeviceKey),
                    rec.getString(VideoId),
                    rec.getBoolean(FinalKey, true));

            if (nowCal.before(createdCal)) {
                // Confirmation, subtitles, recording and metadata run in this order on the worker
                // thread; none of their outcomes changes the Result returned.
                WebRequests.ConfirmCompletePendingUpload(info);
                WebRequests.UploadSubtitles(rec.getString(VttPathKey));
                WebRequests.UploadRecording(rec.getString(FilePathKey), info);
                WebRequests.UploadMetaData(rec.getString(MetaDataKey), info);
            } else {
                Log.e(IVUtility.LogTag, "Cannot upload file! Too much time has passed since recording has ended");
                WebRequests.SessionFailed(info, "UploadWorker - Too much time has passed!");
            }
            // Both branches end in success, so only a lack of connectivity leads to another
            // attempt.
            return Result.success();
        } else {
            IVUtility.VerboseLog("UploadWorker.doWork does not have internet!");
        }

        // Retry hands rescheduling to WorkManager's backoff policy for this request.
        return Result.retry();
    }

    /**
     * Same test as IVUtility.IsInternetAvailable, but it uses the application context, so it works
     * without the Activity that IVUtility needs.
     */
    private boolean IsInternetAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
        }
        return false;
    }
}
