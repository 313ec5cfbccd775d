/*
 * Sends the SDK's device and session events to a JSON API and uploads recorded video, subtitle and
 * metadata files, each call blocking on one shared OkHttp client. Every JSON body is built by
 * chaining AddJsonEntry calls in which each entry except the last adds a trailing comma, then
 * wrapping them in braces. Register and start-session replies are read for a "data" object whose
 * "error" or device fields decide what is stored through IVUtility, and both end by marking
 * ZenraVex as Created. A recording upload reports its outcome through UploadComplete or
 * SessionFailed and then deletes the local file either way. Failures are caught and logged rather
 * than thrown, so callers get no result back.
 */
package com.zenravex.core;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class WebRequests
{
	/**
	 * Base for every JSON call; each method appends its own path, such as "/device/register", to
	 * it.
	 */
	static final String ApiEndpoint = System.getProperty("zenravex.apiEndpoint", "https://poll.service.example");
	/**
	 * Used unchanged by both multipart file uploads, which carry an X-API-KEY header instead of
	 * developer and project keys in the body.
	 */
	static final String UploadEndpoint = System.getProperty("zenravex.uploadEndpoint", "https://sync.service.example/upload");

	/**
	 * Content types for request bodies: JSON for the event calls, plain text for subtitle files
	 * and mp4 for recordings.
	 */
	static final MediaType ContentTypeJSON = MediaType.get("application/json");
	static final MediaType ContentTypePlainText = MediaType.get("text/plain");
	static final MediaType ContentTypeVideo = MediaType.get("video/mp4");

	/**
	 * A single client serves all calls so connections can be pooled; a connect, read or write that
	 * stalls for 30 seconds fails with an exception that the calling method catches and logs.
	 */
	static final OkHttpClient webClient = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.build();


	/**
	 * Blocks the calling thread until the server answers or a timeout hits; every outcome is only
	 * logged, and the status still becomes Created at the end.
	 */
	public static void RegisterDevice(IVDefaults defaults, String developerKey, String projectKey, String country, int ramMB, int storageFreeMB,
									  String screenResolution, String cpu, String gpu, String carrier, String appVersion)
	{
		IVUtility.VerboseLog("Beginning to Register Device...");

		// Entries are joined in order, and only the final one, storageFreeMB, passes false so the
		// object closes without a trailing comma.
		String bodyJson = "{";

		bodyJson += AddJsonEntry("developer", developerKey, true);
		bodyJson += AddJsonEntry("project", projectKey, true);
		bodyJson += AddJsonEntry("country", country, true);
		bodyJson += AddJsonEntry("osVersion", Build.VERSION.RELEASE, true);
		// The int overload sends numbers as quoted strings, so API level 33 goes out as "33".
		bodyJson += AddJsonEntry("apiLevel", Build.VERSION.SDK_INT, true);
		bodyJson += AddJsonEntry("platform", "ANDROID", true);
		bodyJson += AddJsonEntry("ramMB", ramMB, true);
		bodyJson += AddJsonEntry("screenResolution", screenResolution, true);
		bodyJson += AddJsonEntry("cpu", cpu, true);
		bodyJson += AddJsonEntry("gpu", gpu, true);
		bodyJson += AddJsonEntry("manufacturer", Build.MANUFACTURER, true);
		bodyJson += AddJsonEntry("model", Build.MODEL, true);
		bodyJson += AddJsonEntry("carrier", carrier, true);
		bodyJson += AddJsonEntry("appVersion", appVersion, true);
		bodyJson += AddJsonEntry("sdkVersion", "1.1.1", true);
		// getOffset gives the zone's offset in milliseconds at the current instant, daylight
		// saving included; a device at UTC+2 sends "7200000" and one at UTC-5 sends "-18000000".
		bodyJson += AddJsonEntry("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true);
		bodyJson += AddJsonEntry("storageFreeMB", storageFreeMB, false);
		bodyJson += "}";

		RequestBody body = RequestBody.create(bodyJson, ContentTypeJSON);

		Request request = new Request.Builder()
				.url(ApiEndpoint + "/device/register")
				.post(body)
				.build();

		// try-with-resources closes the response even when parsing below throws.
		try(Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
			{
				String returnJson = response.body().string();
				// The reply must wrap its payload in a top-level "data" object; if that is
				// missing, getJSONObject throws and the catch below logs it.
				JSONObject data = new JSONObject(returnJson).getJSONObject("data");

				if (data.has("error"))
				{
					JSONObject error = data.getJSONObject("error");
					Log.e("ZenraVex.Core", "Register failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
				}
				else if (data.has("device"))
				{
					// The device id is stored first and IVAnalytics copies it back from IVUtility,
					// so both hold the same value before session data is loaded.
					IVUtility.setDeviceId(data.getJSONObject("device").getString("id"));
					IVAnalytics.deviceId = IVUtility.getDeviceId();

					// LoadSessionData receives the whole data object, not just its device part.
					IVUtility.LoadSessionData(data, defaults);
				}
				else
				{
					Log.e("ZenraVex.Core", "Init ERROR. No device data found!");
				}
			}
			else
				Log.e("ZenraVex.Core", "Init failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());

		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "Init failed! Something went wrong contacting the server. " + IVUtility.PrintException(e));
		}

		// Runs after success, server error and exception alike, so Created means the attempt
		// finished, not that registration worked.
		ZenraVex.creationStatus = ZenraVex.CreationStatus.Created;
	}

	/**
	 * Same request shape as registration but for a known device id; any reply without "error"
	 * counts as success, with no check for a device field.
	 */
	public static void StartSession(IVDefaults defaults, String developerKey, String projectKey, String deviceId, int storageFreeMB, String appVersion)
	{
		IVUtility.VerboseLog("Beginning to Start Session...");

		String bodyJson = "{";

		bodyJson += AddJsonEntry("developer", developerKey, true);
		bodyJson += AddJsonEntry("project", projectKey, true);
		bodyJson += AddJsonEntry("device", deviceId, true);
		bodyJson += AddJsonEntry("osVersion", Build.VERSION.RELEASE, true);
		bodyJson += AddJsonEntry("apiLevel", Build.VERSION.SDK_INT, true);
		bodyJson += AddJsonEntry("appVersion", appVersion, true);
		bodyJson += AddJsonEntry("sdkVersion", "1.1.1", true);
		bodyJson += AddJsonEntry("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true);
		bodyJson += AddJsonEntry("storageFreeMB", storageFreeMB, false);
		bodyJson += "}";

		RequestBody body = RequestBody.create(bodyJson, ContentTypeJSON);

		Request request = new Request.Builder()
				.url(ApiEndpoint + "/device/session/start")
				.post(body)
				.build();

		try (Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
			{
				String returnJson = response.body().string();
				IVUtility.VerboseLog("StartSession success. ReturnJSON =\n" + returnJson);
				JSONObject data = new JSONObject(returnJson).getJSONObject("data");

				if (data.has("error"))
				{
					IVUtility.VerboseLog("Error");

					JSONObject error = data.getJSONObject("error");
					Log.e("ZenraVex.Core", "StartSession failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
				}
				else
				{
					IVUtility.VerboseLog("StartSession success. Loading session data.");

					IVUtility.LoadSessionData(data, defaults);
				}
			}
			else
				IVUtility.VerboseLog("StartSession failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
		}
		catch (Exception e)
		{
			IVUtility.VerboseLog("StartSession failed! Something went wrong contacting the server. " + IVUtility.PrintException(e));
		}

		// As in RegisterDevice, set whatever the outcome.
		ZenraVex.creationStatus = ZenraVex.CreationStatus.Created;
	}

	/**
	 * Reports a failed recording using explicit keys rather than an UploadInfo; it posts the same
	 * fields to the same path as SessionFailed.
	 */
	public static void RecordingFailed(String developerKey, String projectKey, String deviceId, String sessionId, String reason)
	{
		IVUtility.VerboseLog("Setting Recording Failed...");

		String bodyJson = "{";

		bodyJson += AddJsonEntry("developer", developerKey, true);
		bodyJson += AddJsonEntry("project", projectKey, true);
		bodyJson += AddJsonEntry("device", deviceId, true);
		bodyJson += AddJsonEntry("session", sessionId, true);
		bodyJson += AddJsonEntry("reason", reason, false);
		bodyJson += "}";

		RequestBody body = RequestBody.create(bodyJson, ContentTypeJSON);

		Request request = new Request.Builder()
				.url(ApiEndpoint + "/device/session/failed")
				.post(body)
				.build();

		try (Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
			{
				// The reply is parsed only to log its error code; nothing is stored.
				JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");

				if (data.has("error"))
				{
					JSONObject error = data.getJSONObject("error");
					Log.e("ZenraVex.Core", "RecordingMarkFailed failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
				}
				else
				{
					Log.e("ZenraVex.Core", "RecordingMarkFailed success. Loading session data.");
				}
			}
			else
				IVUtility.VerboseLog("RecordingMarkFailed failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
		}
		catch (Exception e)
		{
			IVUtility.VerboseLog("RecordingMarkFailed failed! Something went wrong contacting the server. " + IVUtility.PrintException(e));
		}
	}

	/**
	 * Tells the server a session's recording has ended with files still to come; only the HTTP
	 * status is checked and the reply body is never read.
	 */
	public static void ConfirmCompletePendingUpload(UploadWorker.UploadInfo uploadInfo)
	{
		IVUtility.VerboseLog("Confirming recording complete, pending upload...");

		String bodyJson = "{";

		bodyJson += AddJsonEntry("developer", uploadInfo.developerKey, true);
		bodyJson += AddJsonEntry("project", uploadInfo.projectKey, true);
		bodyJson += AddJsonEntry("device", uploadInfo.deviceId, true);
		bodyJson += AddJsonEntry("session", uploadInfo.sessionId, false);
		bodyJson += "}";

		RequestBody body = RequestBody.create(bodyJson, ContentTypeJSON);

		Request request = new Request.Builder()
				.url(ApiEndpoint + "/device/session/pendingFiles")
				.post(body)
				.build();

		try (Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
				IVUtility.VerboseLog("Confirmed complete, pending upload.");
			else
				Log.e("ZenraVex.Core", "ConfirmedComplete request failed! " + "Response = " + response);
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "ConfirmedComplete request failed! " + IVUtility.PrintException(e));
		}
	}

	/**
	 * Uploads a text file and deletes it afterwards whether or not the upload succeeded; the
	 * outcome shows only in the log.
	 */
	public static void UploadSubtitles(String filePath)
	{
		IVUtility.VerboseLog("Uploading subtitles...");

		if(filePath == null || filePath.isEmpty())
		{
			Log.e("ZenraVex.Core", "Cannot upload subtitles, filePath is empty!");
			return;
		}

		File file = new File(filePath);
		if(!file.exists() || !file.isFile())
		{
			Log.e("ZenraVex.Core", "Cannot upload subtitles, file does not exist!");
			return;
		}

		IVUtility.VerboseLog("Beginning upload of subtitles file: " + filePath);

		// The name keeps its leading slash: "/cache/sub_1.srt" yields "/sub_1.srt".
		String fileName = filePath.substring(filePath.lastIndexOf("/"));

		// The part is named "video" here too, the same form field UploadRecording uses, but typed
		// as plain text.
		RequestBody uploadBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("video", fileName, RequestBody.create(file, ContentTypePlainText))
				.build();

		Request request = new Request.Builder()
				.url(UploadEndpoint)
				.addHeader("X-API-KEY", "YOUR_API_KEY")
				.post(uploadBody)
				.build();

		try (Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
				IVUtility.VerboseLog("Uploaded subtitles!");
			else
				Log.e("ZenraVex.Core", "UploadSubtitles request failed! " + "Response = " + response);
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "UploadSubtitles request failed! " + IVUtility.PrintException(e));
		}

		// Deletion runs after the request block whatever its result, so a failed upload still
		// removes the local file; the file is checked again before deleting.
		try
		{
			File cachedFile = new File(filePath);
			if(cachedFile.exists() && cachedFile.isFile())
			{
				IVUtility.VerboseLog("Uploaded subtitles file deleted = " + cachedFile.delete());
			}
			else
			{
				IVUtility.VerboseLog("Could not delete cached subtitles file! File does not exist or is not a file!");
			}
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "Could not delete cached subtitles file! " + IVUtility.PrintException(e));
		}
	}

	/**
	 * Needs a non-empty path to an existing regular file; otherwise SessionFailed is called with a
	 * reason and nothing is uploaded or deleted.
	 */
	public static void UploadRecording(String filePath, UploadWorker.UploadInfo uploadInfo)
	{
		IVUtility.VerboseLog("Beginning to Upload Recording...");

		if(filePath == null || filePath.isEmpty())
		{
			Log.e("ZenraVex.Core", "Cannot upload video, filePath is empty!");
			SessionFailed(uploadInfo, "UploadRecording - FilePath is empty!");
			return;
		}

		File file = new File(filePath);
		if(!file.exists() || !file.isFile())
		{
			IVUtility.VerboseLog("Cannot upload video, file does not exist!");
			SessionFailed(uploadInfo, "UploadRecording - File does not exist!");
			return;
		}

		IVUtility.VerboseLog("Beginning upload of video file. Info:" +
				"\nPath = " + filePath +
				"\nSize = " + file.length()/1024 + "kb");

		String fileName = filePath.substring(filePath.lastIndexOf("/"));

		RequestBody uploadBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("video", fileName, RequestBody.create(file, ContentTypeVideo))
				.build();

		Request request = new Request.Builder()
				.url(UploadEndpoint)
				.addHeader("X-API-KEY", "YOUR_API_KEY")
				.post(uploadBody)
				.build();

		try (Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
			{
				IVUtility.VerboseLog("Uploaded video!");
				// A 2xx reply leads to UploadComplete; a non-2xx reply or an exception leads to
				// SessionFailed, so once the checks pass exactly one of the two is sent.
				UploadComplete(uploadInfo);
			}
			else
			{
				Log.e("ZenraVex.Core", "UploadVideo request failed! " + "Response = " + response);
				SessionFailed(uploadInfo, "UploadRecording - Request failed! Code: " + response.code());
			}
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "UploadVideo request failed! " + IVUtility.PrintException(e));
			SessionFailed(uploadInfo, "UploadRecording - Request failed! Message: " + e.getMessage());
		}

		// As in UploadSubtitles, the cached video is deleted after either outcome.
		try
		{
			File cachedFile = new File(filePath);
			if(cachedFile.exists() && cachedFile.isFile())
			{
				IVUtility.VerboseLog("Uploaded video file deleted = " + cachedFile.delete());
			}
			else
			{
				IVUtility.VerboseLog("Could not delete cached video file! File does not exist or is not a file!");
			}
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "Could not delete cached video file! " + IVUtility.PrintException(e));
		}
	}

	/**
	 * Sends the content of the session's metadata file as the "data" field; a missing file returns
	 * quietly, without calling SessionFailed.
	 */
	public static void UploadMetaData(String metaDataFilePath, UploadWorker.UploadInfo uploadInfo)
	{
		IVUtility.VerboseLog("Beginning to Upload Meta Data...");

		File metaDataFile = new File(metaDataFilePath);
		if(!metaDataFile.exists() || !metaDataFile.isFile())
		{
			IVUtility.VerboseLog("Cannot upload MetaData, file does not exist!");
			return;
		}

		String bodyJson = "{";
		bodyJson += AddJsonEntry("developer", uploadInfo.developerKey, true);
		bodyJson += AddJsonEntry("project", uploadInfo.projectKey, true);
		bodyJson += AddJsonEntry("device", uploadInfo.deviceId, true);
		bodyJson += AddJsonEntry("session", uploadInfo.sessionId, true);
		// vid keeps its separator because the data field is always appended after it.
		bodyJson += AddJsonEntry("vid", uploadInfo.videoId, true);

		StringBuilder fileContent = new StringBuilder();
		String metaDataJson = null;
		try (FileReader fr = new FileReader(metaDataFile);
				BufferedReader br = new BufferedReader(fr);)
		{
			String line;
			// readLine strips line breaks, so the lines are joined with nothing between them; JSON
			// needs no whitespace, so a pretty-printed file still gives valid JSON.
			while ((line = br.readLine()) != null)
			{
				fileContent.append(line);
			}
			metaDataJson = fileContent.toString();
		}
		catch (Exception e) { metaDataJson = null; } // unreadable file: empty data is sent

		// The file text is inserted unparsed, so it must already be a JSON value; an empty or
		// unreadable file falls back to an empty object.
		if(metaDataJson != null && !metaDataJson.isEmpty())
			bodyJson += "\"data\":" + metaDataJson;
		else
			bodyJson += "\"data\": {}";

		bodyJson += "}";

		IVUtility.VerboseLog("UploadMetaData body =\n" + bodyJson);

		RequestBody body = RequestBody.create(bodyJson, ContentTypeJSON);

		Request request = new Request.Builder()
				.url(ApiEndpoint + "/device/session/logMetrics")
				.post(body)
				.build();

		try (Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
				IVUtility.VerboseLog("Uploaded MetaData successfully!");
			else
				Log.e("ZenraVex.Core", "UploadMetaData request failed! " + "Response = " + response);
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "UploadMetaData request failed! " + IVUtility.PrintException(e));
		}
	}

	/**
	 * Called from UploadRecording after a successful upload; "final" goes out as a real JSON
	 * boolean, unlike the quoted numbers elsewhere.
	 */
	private static void UploadComplete(UploadWorker.UploadInfo uploadInfo)
	{
		IVUtility.VerboseLog("Setting Upload Complete...");

		String bodyJson = "{";

		bodyJson += AddJsonEntry("developer", uploadInfo.developerKey, true);
		bodyJson += AddJsonEntry("project", uploadInfo.projectKey, true);
		bodyJson += AddJsonEntry("device", uploadInfo.deviceId, true);
		bodyJson += AddJsonEntry("session", uploadInfo.sessionId, true);
		bodyJson += AddJsonEntry("final", uploadInfo.finalUpload, false);
		bodyJson += "}";

		RequestBody body = RequestBody.create(bodyJson, ContentTypeJSON);

		Request request = new Request.Builder()
				.url(ApiEndpoint + "/device/session/complete")
				.post(body)
				.build();

		try (Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
				IVUtility.VerboseLog("UploadComplete success!" );
			else
				Log.e("ZenraVex.Core", "UploadComplete request failed! " + "Response = " + response);
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "UploadComplete request failed! " + IVUtility.PrintException(e));
		}
	}

	/**
	 * Posts the reason to the same path RecordingFailed uses, taking the keys from UploadInfo; the
	 * reason is escaped by AddJsonEntry, so quotes in exception messages keep the body valid JSON,
	 * and a null reason is sent as the string "null".
	 */
	public static void SessionFailed(UploadWorker.UploadInfo uploadInfo, String reason)
	{
		IVUtility.VerboseLog("Setting Session Failed...");

		String bodyJson = "{";

		bodyJson += AddJsonEntry("developer", uploadInfo.developerKey, true);
		bodyJson += AddJsonEntry("project", uploadInfo.projectKey, true);
		bodyJson += AddJsonEntry("device", uploadInfo.deviceId, true);
		bodyJson += AddJsonEntry("session", uploadInfo.sessionId, true);
		bodyJson += AddJsonEntry("reason", reason, false);
		bodyJson += "}";

		RequestBody body = RequestBody.create(bodyJson, ContentTypeJSON);

		Request request = new Request.Builder()
				.url(ApiEndpoint + "/device/session/failed")
				.post(body)
				.build();

		try (Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
				IVUtility.VerboseLog("UploadComplete success!" );
			else
				Log.e("ZenraVex.Core", "UploadComplete request failed! " + "Response = " + response);
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "UploadComplete request failed! " + IVUtility.PrintException(e));
		}
	}

	/**
	 * Marks a session's recording as rejected; only the HTTP status is checked and the reply body
	 * is not read.
	 */
	public static void RejectRecording(String developerKey, String projectKey, String deviceId, String sessionId)
	{
		IVUtility.VerboseLog("Rejecting recording...");

		String bodyJson = "{";

		bodyJson += AddJsonEntry("developer", developerKey, true);
		bodyJson += AddJsonEntry("project", projectKey, true);
		bodyJson += AddJsonEntry("device", deviceId, true);
		bodyJson += AddJsonEntry("session", sessionId, false);
		bodyJson += "}";

		RequestBody body = RequestBody.create(bodyJson, ContentTypeJSON);

		Request request = new Request.Builder()
				.url(ApiEndpoint + "/device/session/reject")
				.post(body)
				.build();

		try (Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
				IVUtility.VerboseLog("RejectRecording success!");
			else
				Log.e("ZenraVex.Core", "RejectRecording request failed! " + "Response = " + response);
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "RejectRecording request failed! " + IVUtility.PrintException(e));
		}
	}


	/**
	 * Posts one analytics event; its parameters go out as an object of parameter name to value,
	 * each value keeping its JSON type. Only the HTTP status is checked.
	 */
	public static void LogEvent(String developerKey, String projectKey, String deviceId, String sessionId, String name, IVAnalyticsParameter[] params)
	{
		IVUtility.VerboseLog("Logging event " + name + "...");

		JSONObject parameters = new JSONObject();
		try
		{
			for (IVAnalyticsParameter param : params)
				parameters.put(param.key.name(), param.value);
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "LogEvent parameters dropped! " + IVUtility.PrintException(e));
		}

		String bodyJson = "{";

		bodyJson += AddJsonEntry("developer", developerKey, true);
		bodyJson += AddJsonEntry("project", projectKey, true);
		bodyJson += AddJsonEntry("device", deviceId, true);
		bodyJson += AddJsonEntry("session", sessionId, true);
		bodyJson += AddJsonEntry("name", name, true);
		bodyJson += "\"parameters\":" + parameters;
		bodyJson += "}";

		RequestBody body = RequestBody.create(bodyJson, ContentTypeJSON);

		Request request = new Request.Builder()
				.url(ApiEndpoint + "/device/session/logEvent")
				.post(body)
				.build();

		try (Response response = webClient.newCall(request).execute())
		{
			if (response.isSuccessful())
				IVUtility.VerboseLog("LogEvent success!");
			else
				Log.e("ZenraVex.Core", "LogEvent request failed! " + "Response = " + response);
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "LogEvent request failed! " + IVUtility.PrintException(e));
		}
	}


	//STRING
	private static String AddJsonEntry(String parameterKey, String parameterValue, boolean bAppendSeparator)
	{
		// value is escaped so quotes or backslashes cannot break the JSON body
		String quotedValue = parameterValue == null ? "\"null\"" : JSONObject.quote(parameterValue);
		// Example: ("cpu", "x86", true) gives "cpu":"x86", and a null value becomes the string
		// "null" rather than JSON null. Keys are inserted unescaped, so they must not contain
		// quotes.
		return String.format(Locale.UK,"\"%s\":%s%s", parameterKey, quotedValue, bAppendSeparator ? "," : "");
	}

	//INT
	private static String AddJsonEntry(String parameterKey, int parameterValue, boolean bAppendSeparator)
	{
		// The value is always wrapped in quotes: ("ramMB", 2048, false) gives "ramMB":"2048", so
		// the server receives a string.
		return String.format(Locale.UK,"\"%s\":\"%s\"%s", parameterKey, parameterValue, bAppendSeparator ? "," : "");
	}

	//BOOL
	private static String AddJsonEntry(String parameterKey, boolean parameterValue, boolean bAppendSeparator)
	{
		// Writes a bare JSON boolean: ("final", true, false) gives "final":true.
		return String.format(Locale.UK,"\"%s\":%s%s", parameterKey, parameterValue ? "true" : "false", bAppendSeparator ? "," : "");
	}
}
