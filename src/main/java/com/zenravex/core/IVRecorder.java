/*
 * Records a SurfaceView's pixels into H.264 MP4 files in fixed-length chunks. Each chunk also gets
 * a WebVTT subtitle file of measured frame rates and a JSON metadata file, and all three are
 * handed to a WorkManager upload job. PrepareRecording must run before TryStartRecording: it picks
 * the file paths, builds the encoder and muxer, and installs the surface and touch listeners once.
 * Capture runs on a dedicated handler thread: PixelCopy fills a bitmap, the bitmap is redrawn onto
 * the encoder's input surface, and the encoder output is drained into the muxer until the chunk
 * time runs out. A UI-thread loop measures frame rate into fields the subtitle writer reads, and
 * lifecycle callbacks set focus and pause flags that both loops check. StopRecording finalises the
 * files, enqueues the upload and may post the next chunk's prepare-and-start.
 */
package com.zenravex.core;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

// This is where the actual video capturing happens
class IVRecorder
{
	/**
	 * Receives every touch event on the surface through OnTouchEvent, whether or not a recording
	 * is running.
	 */
	public final ZenraVexCallbacks callbacks;
	
	// Settings
	private final String developerKey, projectKey;
	/**
	 * Set by each PrepareRecording call; supplies frameRate, bitRate, chunkTime,
	 * maxRecordingLength and the recordingStopMode read by the lifecycle callbacks.
	 */
	private IVDefaults defaults;
	/**
	 * thisChunkTime and timeRecorded are in seconds, because the capture loop compares
	 * thisChunkTime against elapsed seconds; bitrateMode is chosen by IsEncoderAvailable.
	 */
	private int framesLooped, bitrateMode, timeRecorded, thisChunkTime;
	/**
	 * Written by the UI loop in Update and read by DrawSubtitles; the lowest starts very high and
	 * the highest at -1 so the first measurement replaces both.
	 */
	private float fpsTimeWaited, measuredFps, measuredFpsLowest, measuredFpsHighest;
	/**
	 * Both hold System.nanoTime values, so only their differences are meaningful.
	 */
	private long lastSubtitleUpdate, recordingStartTime;
	private UUID videoUuid;
	/**
	 * vttString gathers the whole WebVTT text for the current chunk; the three paths share one
	 * base name per chunk.
	 */
	private String vttString, deviceId, sessionId, videoId, currentSubtitlesFilePath, currentMetaDataFilePath, currentRecordingFilePath;
	/**
	 * One encoded silent audio frame, repeated at stop time to build the audio track; stays null
	 * if generation failed, and then no audio track is added.
	 */
	private IVSilentAudioHelper.EncodedSilentFrame encodedSilentFrame;

	// Activity
	private final Activity mainActivity;
	private final SurfaceView mainSurfaceView;
	/**
	 * Name of another activity started over the main one, drawn under the pause label; emptied
	 * when the main activity resumes.
	 */
	private String overlaidActivityName = "";
	
	// Recording Vars
	private AtomicLong lastFrameTime;
	/**
	 * pixelCopyHandler runs the capture loop on pixelCopyThread; mainLoopHandler is bound to the
	 * looper of the thread that first called PrepareRecording.
	 */
	private Handler pixelCopyHandler, mainLoopHandler;
	private HandlerThread pixelCopyThread;
	private Surface inputSurface;
	private Bitmap cachedBitmap;
	private MediaCodec videoEncoder;
	private MediaMuxer mediaMuxer;
	/**
	 * Starts at 1 for the main activity, then rises and falls with every started and stopped
	 * activity in the process.
	 */
	private int activitiesOpen; 
	
	/**
	 * These flags are written by lifecycle callbacks, the window focus listener and surface
	 * callbacks, and are read by the UI loop and the capture thread.
	 */
	private boolean isRecording, isSurfaceFocused, pauseRecording, hasPreparedSurface, hasStartedSubtitle, drawNewFpsSubtitle, hasPrepared, isSurfaceValid;
	private IVRecordingData recordingData;
	/**
	 * One entry per touch; released entries count down frameCooldown once per drawn frame and are
	 * removed when it reaches zero.
	 */
	private final ArrayList<IVTouchEvent> touchEventsList = new ArrayList<>();
	/**
	 * -1 means the track has not been added to the current muxer yet; TryStartRecording resets
	 * both to -1 for each chunk.
	 */
	private int videoTrackIndex = -1;
	private int audioTrackIndex = -1;
	
	
	// Constructor
	public IVRecorder(Activity act, SurfaceView surface, ZenraVexCallbacks callbacks, String developerKey, String projectKey, IVDefaults data)
	{
		IVUtility.VerboseLog("IVRecorder constructing...");
		
		// The data argument is not stored here; defaults is only set once PrepareRecording runs.
		mainActivity = act;
		mainSurfaceView = surface;
		this.callbacks = callbacks;
		this.developerKey = developerKey;
		this.projectKey = projectKey;
		
		// Initialise values
		this.measuredFpsLowest = 100000.0f;
		this.measuredFpsHighest = -1.0f;
		this.hasPreparedSurface = false;
		
		// Listen for window focus
		act.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
			// Window focus feeds isSurfaceFocused, which pauses the frame-rate measurement and
			// switches the drawn frame to the "Lost Focus" overlay.
			isSurfaceFocused = hasFocus;
			IVUtility.VerboseLog("OnWindowFocus " + hasFocus);
		});
		// Counts the main activity as already started, because the lifecycle callbacks below are
		// only registered now.
		activitiesOpen = 1;
		
		// Registered on the Application, so these callbacks fire for every activity in the
		// process, not just act; that is what lets activitiesOpen count overlays.
		act.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState)
			{
				Log.i("ZenraVex.Core", "onActivityCreated: " + activity.getLocalClassName());
			}

			@Override
			public void onActivityStarted(@NonNull Activity activity)
			{
				IVUtility.VerboseLog("onActivityStarted: " + activity.getLocalClassName());
				// Any other activity starting records its name for the pause overlay.
				if (activity != act)
					overlaidActivityName = activity.getLocalClassName();
				activitiesOpen++;
			}

			@Override
			public void onActivityResumed(@NonNull Activity activity)
			{
				IVUtility.VerboseLog("onActivityResumed: " + activity.getLocalClassName());
				// Only the main activity's resume clears the pause flag and the overlay name.
				if (activity == act)
				{
					isSurfaceFocused = true;
					pauseRecording = false;
					overlaidActivityName = "";
					if (recordingData != null)
						recordingData.HandleAppFocusChanged(true);
				}
			}

			@Override
			public void onActivityPaused(@NonNull Activity activity)
			{
				IVUtility.VerboseLog("onActivityPaused: " + activity.getLocalClassName());
				if (activity == act)
				{
					isSurfaceFocused = false;
					if (recordingData != null)
						recordingData.HandleAppFocusChanged(false);
					// Stop mode 2 = stop when focus is lost
					if (isRecording && IVRecorder.this.defaults.recordingStopMode >= IVUtility.StopRecordingModeOnFocusLost)
					{
						// A stop mode of 2 or more ends the chunk as soon as the main activity
						// pauses, with reason 2, and no next chunk is queued.
						IVUtility.VerboseLog("Stopping recording! StopRecordMode >= OnFocusLost");
						StopRecording(IVUtility.StopRecordingModeOnFocusLost);
					}
				}
			}

			@Override
			public void onActivityStopped(@NonNull Activity activity)
			{
				IVUtility.VerboseLog("onActivityStopped: " + activity.getLocalClassName());
				activitiesOpen--;
				// Pausing needs both no started activity left and the stopped one being main. For
				// example, main plus an overlaid activity gives a count of 2; if main then stops,
				// the count is 1, so recording carries on behind the "Lost Focus" overlay.
				if (isRecording
					&& activitiesOpen <= 0
					&& activity == act)
				{
					pauseRecording = true;
					if (recordingData != null)
						recordingData.HandleAppFocusChanged(false);
					// Stop mode 1 = stop when the surface is destroyed
					if (IVRecorder.this.defaults.recordingStopMode >= IVUtility.StopRecordingModeOnSurfaceDestroyed)
					{
						// Any mode of 1 or more stops here with reason 1; if mode 2 already
						// stopped at pause, StopRecording returns early because isRecording is
						// false.
						IVUtility.VerboseLog("Stopping recording! StopRecordMode >= OnSurfaceDestroyed");
						StopRecording(IVUtility.StopRecordingModeOnSurfaceDestroyed);
					}
				}	
			}

			@Override
			public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
			{
				IVUtility.VerboseLog("onActivitySaveInstanceState: " + activity.getLocalClassName());
			}

			@Override
			public void onActivityDestroyed(@NonNull Activity activity)
			{
				IVUtility.VerboseLog("onActivityDestroyed: " + activity.getLocalClassName());
				// The recording data's listeners are registered with the main activity.
				if (activity == act && recordingData != null)
					recordingData.Release();
			}
		});
	}
	
	
	
	// Prepare the recording, setup the surface and check if the developer can record
	public void PrepareRecording(String deviceId, String sessionId, IVDefaults data, int chunkTime)
	{	
		// Runs again for every chunk, posted from StopRecording, so each chunk gets fresh files, a
		// fresh encoder and a fresh muxer.
		IVUtility.VerboseLog("Preparing to record...");
		// A new UUID per chunk, sent with that chunk's upload.
		this.videoUuid = UUID.randomUUID();
		// Stays false on every early return below, so TryStartRecording refuses to start until
		// encoder and muxer are built.
		this.hasPrepared = false;
		this.defaults = data;
		this.thisChunkTime = chunkTime;
		
		// Check if the OS Version supports the recording
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			// PixelCopy for a SurfaceView needs API 24, so below that the failure is reported and
			// nothing is prepared.
			Log.e("ZenraVex.Core", "Recording unavailable on this OS Version. Requires Android 7.0 or higher!");
			
			// Send recording has failed
			String msg = "Android API Level too low. Requires API " + Build.VERSION_CODES.N + ". Device API = " + Build.VERSION.SDK_INT;
			WebRequests.RecordingFailed(developerKey, projectKey, deviceId, sessionId, msg);
			
			return; 
		}
		
		this.deviceId = deviceId;
		this.sessionId = sessionId;
		// The cooldown is counted in drawn frames: frameRate 30 gives 30 / 2 + 1 = 16 frames,
		// about half a second, after a touch is released.
		IVTouchEvent.touchFrameCooldown = ((data.frameRate / 2) + 1); // Half a second
	
		// Creates folder to hold the temporary data
		String folderPath = mainActivity.getCacheDir() + File.separator + "ZenraVex";
		File vidFolder = new File(folderPath);
		// An existing folder counts as success; only a failed mkdir aborts.
		boolean exists = true;
		if (!vidFolder.exists())
			exists =  vidFolder.mkdir();
		
		if (!exists) 
		{
			Log.e("ZenraVex.Core", "Failed to create recording directory");
			WebRequests.RecordingFailed(developerKey, projectKey, deviceId, sessionId, "Could not create recording directory!");
			return;
		}
			
		// Create file paths
		videoId = String.valueOf(new Date().getTime());
		// videoId is the current epoch time in milliseconds, so the base name is the session id,
		// an underscore and that number, with .mp4, .vtt and .txt extensions.
		String name = this.sessionId + "_" + videoId;
		currentRecordingFilePath = folderPath + File.separator + name + ".mp4";
		currentSubtitlesFilePath = folderPath + File.separator + name + ".vtt";
		currentMetaDataFilePath = folderPath + File.separator + name + ".txt";
		

		// Setup the surface
		if (!hasPreparedSurface)
		{
			// The surface and touch listeners are installed only once per recorder; later chunks
			// reuse them.
			hasPreparedSurface = true;
			isSurfaceValid = true;
			
			mainSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
			{
				@Override public void surfaceCreated(@NonNull SurfaceHolder holder) 
				{ 
					isSurfaceValid = true;
					IVUtility.VerboseLog("Main Surface onSurfaceCreated");
				}

				@Override public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) 
				{

				}

				@Override public void surfaceDestroyed(@NonNull SurfaceHolder holder) 
				{ 
					isSurfaceValid = false;
					IVUtility.VerboseLog("Main Surface onSurfaceDestroyed");
				}
			});

			// When recording, the listener finds the active entry for the acting pointer id or
			// creates one, updates it with that pointer's coordinates, and passes it to
			// recordingData.
			mainSurfaceView.setOnTouchListener((view, event) -> 
			{
				if (isRecording)
				{
					int actionIndex = event.getActionIndex();
					int action = event.getActionMasked();
					int pointerId = event.getPointerId(actionIndex);
					
					IVTouchEvent touchData = null;
					// The capture thread counts the list down and removes from it in
					// DrawBitmapOnCanvas, so both hold its lock.
					synchronized (touchEventsList)
					{
						for (int i = 0; i < touchEventsList.size(); i++)
						{
							IVTouchEvent item = touchEventsList.get(i);
							if (item != null
								&& item.pointerId == pointerId
								&& item.isActive)
							{
								touchData = item;
								break;
							}	
						}
						
						// A pointer with no active entry, whether new or reused after an earlier
						// release, gets a new entry, so a released touch keeps counting down on its
						// own.
						if (touchData == null)
						{
							touchData = new IVTouchEvent(pointerId);
							touchEventsList.add(touchData);
						}
					}
					
					touchData.UpdateTouch(event.getX(actionIndex), event.getY(actionIndex));
					// Marking the entry inactive starts its frame cooldown in DrawBitmapOnCanvas.
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
						touchData.isActive = false;
					recordingData.HandleOnTouchEvent(touchData, action);
				}
				
				// Returning true consumes every event, so the view keeps receiving the rest of
				// each gesture.
				callbacks.OnTouchEvent(mainActivity, event);
				return true;
			});
		}
		
		// The UI loop starts once, on the calling thread's looper. Looper.myLooper is null on a
		// thread without a looper; requireNonNull then throws, the loop never starts and
		// preparation carries on.
		if (mainLoopHandler == null)
		{
			try
			{
				mainLoopHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
				Update();
			}
			catch(Exception e)
			{
				Log.e("ZenraVex.Core", "Cannot set up looper. " + IVUtility.PrintException(e));
			}
		}

		// Encoder dimensions are rounded up to multiples of 16. For example, a 1080 x 2340 view
		// gives 1088 x 2352, while the captured bitmap keeps the view's own size.
		int width = AlignTo16(mainSurfaceView.getWidth());
		int height =  AlignTo16(mainSurfaceView.getHeight());
		
		// Lets setup the video recorder
		if (!IsEncoderAvailable())
		{
			Log.e("ZenraVex.Core", "AVC encoder is unavailable. Cannot record video!");
			WebRequests.RecordingFailed(developerKey, projectKey, deviceId, sessionId, "AVC encoder is unavailable. Cannot record video!");
			return;
		}
		
		// IsEncoderAvailable has also set bitrateMode, which the format below uses.
		IVUtility.VerboseLog("MIMETYPE AVC available!");
		
		// Setup video format 
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		// The surface colour format makes the encoder take frames from inputSurface instead of
		// queued byte buffers.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, data.bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, data.frameRate);
		format.setFloat(MediaFormat.KEY_CAPTURE_RATE, data.frameRate);
		format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
		IVUtility.VerboseLog("Created Video Format. Requested FPS = " + data.frameRate + ", KeyFrameRate = " + format.getInteger(MediaFormat.KEY_FRAME_RATE) + ", KeyCaptureRate = " + format.getFloat(MediaFormat.KEY_CAPTURE_RATE));
		// API 25 and up accept a float key-frame interval of 0.5 seconds; older versions get an
		// integer interval of 1 second.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 0.5f);
		else format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

		// Create the video encoder
		try
		{
			// MediaCodec needs configure, then createInputSurface, then start, in that order. The
			// muxer only opens the output file here; its tracks are added later, once the encoder
			// reports its output format.
			videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			inputSurface = videoEncoder.createInputSurface();
			videoEncoder.start();
			// hasPrepared is only set after every step above has succeeded.
			mediaMuxer = new MediaMuxer(currentRecordingFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			hasPrepared = true;
		}
		catch(Exception e)
		{
			Log.e("ZenraVex.Core", "Something went horribly wrong when setting up the video settings. " + IVUtility.PrintException(e));
			
			// Send recording has failed
			String msg = "Could not finish preparing video. Message = " + e.getMessage();
			WebRequests.RecordingFailed(developerKey, projectKey, deviceId, sessionId, msg);
			
			// Frees the encoder that this chunk already created, configured or started.
			if (videoEncoder != null)
				videoEncoder.release();
			hasPrepared = false;
		}
	}

	
	
	
	
	// Main loop on the UI thread 
	private void Update()
	{
		// Each run posts the next one, so this runs on every turn of the looper for the recorder's
		// lifetime, recording or not; the measured rate is how often this task runs.
		if (mainLoopHandler != null)
			mainLoopHandler.post(() -> 
			{
				// While unfocused, paused or without a valid surface, the timing is reset so the
				// idle gap is not counted as one slow frame.
				if (!isSurfaceFocused || pauseRecording || !isSurfaceValid || mainSurfaceView == null)
				{
					// A null lastFrameTime tells the next active run to restart the measurement
					// window.
					lastFrameTime = null;
					Update();
					return;
				}

				// Calculate measured fps
				if (lastFrameTime == null)
				{
					// The first active run only sets the reference time; counting starts on the
					// next run.
					lastFrameTime = new AtomicLong(System.nanoTime());
					fpsTimeWaited = 0.0f;
					framesLooped = 0;
				}
				else
				{
					// Elapsed nanoseconds are converted to seconds and added to the window.
					fpsTimeWaited += ((System.nanoTime() - lastFrameTime.get()) / 1000000000.0f);
					framesLooped++;
					lastFrameTime.set(System.nanoTime());
					if (fpsTimeWaited >= 1.0f) // Updating once per second
					{
						// The rate is loops divided by the window length; for example, 58 loops in
						// 1.02 s gives about 56.9.
						measuredFps = framesLooped / fpsTimeWaited;
						if (measuredFpsLowest > measuredFps)
							measuredFpsLowest = measuredFps;
						if (measuredFpsHighest < measuredFps)
							measuredFpsHighest = measuredFps;

						fpsTimeWaited = 0.0f;
						framesLooped = 0;
						// Lets DrawSubtitles append exactly one cue per finished measurement
						// window.
						drawNewFpsSubtitle = true;
					}
				}
				Update();
			});
	}
	
	
	/**
	 * Returns true at the first AVC encoder found, and sets bitrateMode from that encoder,
	 * preferring CBR, then VBR, then CQ. If none of those is supported, bitrateMode keeps its
	 * earlier value.
	 */
	private boolean IsEncoderAvailable()
	{
		for(MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos())
			if(codecInfo.isEncoder())
				for (String type : codecInfo.getSupportedTypes())
					if(type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC))
					{
						MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecInfo.getCapabilitiesForType(type).getEncoderCapabilities();
						if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR))
							bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
						else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR))
							bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
						else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ))
							bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ;
						return true;
					}
	
		return false;
	}
	
	// Get a dimension that is aligned to 16
	private int AlignTo16(int dim)
	{
		// Rounds up with integer division: 1080 becomes (1080 + 15) / 16 × 16 = 1088; exact
		// multiples and 0 are returned unchanged.
		if (dim % 16 != 0)
			dim = ((dim + 16 - 1) / 16) * 16;
		return dim;
	}
	
	
	
	
	// Starts the recording of the canvas in the surfaceView
	public void TryStartRecording()
	{
		// Needs a successful PrepareRecording for this chunk; each StopRecording leaves
		// isRecording false, so the next chunk can start.
		IVUtility.VerboseLog("Attempting to start recording...");
		
		if (isRecording)
		{
			Log.e("ZenraVex.Core", "Tried to start recording, but a recording session is already in progress!");
			return;
		}
		if (!hasPrepared)
		{
			Log.e("ZenraVex.Core", "Tried to start recording, but a session has not been successfully prepared!");
			return;
		}
		// Created once and reused for every chunk, then reset below.
		if (recordingData == null)
			recordingData = new IVRecordingData(mainActivity);
		
		// Variables
		recordingData.ResetData();
		// The app counts as focused only when at most one activity is started.
		recordingData.HandleAppFocusChanged(activitiesOpen <= 1);
		
		// Generate the silent audio 
		try
		{
			// If this fails, encodedSilentFrame stays null, so WriteVideoSamples adds no audio
			// track and StopRecording skips the audio.
			encodedSilentFrame = IVSilentAudioHelper.GenerateEncodedSilentFrame();
		}
		catch (Exception e)
		{
			encodedSilentFrame = null;
			IVUtility.VerboseLog("Cannot generate silent frame. " + IVUtility.PrintException(e));
		}
		
		// The single time base for chunk length, recording time, subtitle timestamps and audio
		// timestamps.
		recordingStartTime = System.nanoTime();
		// Each chunk gets its own capture thread; StopRecording quits it.
		pixelCopyThread = new HandlerThread("PixelCopyThread");
		pixelCopyThread.start();
		pixelCopyHandler = new Handler(pixelCopyThread.getLooper());
		
		hasStartedSubtitle = false;
		// Focus is assumed at start, so the first frames are drawn without the "Lost Focus"
		// overlay.
		isSurfaceFocused = true;
		isRecording = true;
		// Reset so WriteVideoSamples adds fresh tracks to the new muxer and then starts it.
		videoTrackIndex = -1;
		audioTrackIndex = -1;
		frameCount = 0;
		// The first capture runs on the calling thread; every later one is posted to
		// pixelCopyHandler.
		CaptureNextFrame();
		
		IVUtility.VerboseLog("Starting Recording. FrameRate = " + defaults.frameRate);
	}
	
	
	
	/**
	 * Counts encoded video samples in the current chunk; reported in the stop log.
	 */
	private int frameCount;
	// Get the next frame for the video file
	private void CaptureNextFrame()
	{
		// Clearing isRecording ends the capture loop at the next call.
		if (!isRecording)
			return;
		
		// Elapsed time in milliseconds since the chunk started.
		recordingData.SetRecordingTime((System.nanoTime() - recordingStartTime) / 1000000.0f);
		
		// In the live path, the bitmap is recreated at the view's current size for every frame and
		// the previous one is recycled.
		if (!pauseRecording
			&& isSurfaceValid
			&& mainSurfaceView != null)
		{
			// Resize and copy the surfaceView to the bitmap. 
			if (cachedBitmap != null)
				cachedBitmap.recycle();
			// Sizing from the view each time follows size changes, while the encoder keeps the
			// size chosen at prepare time.
			cachedBitmap = Bitmap.createBitmap(mainSurfaceView.getWidth(), mainSurfaceView.getHeight(), Bitmap.Config.ARGB_8888);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				PixelCopy.request(mainSurfaceView, cachedBitmap, b -> 
				{
					// The callback runs on pixelCopyHandler's thread; a failed copy skips encoding
					// that frame, but the loop still continues.
					if (b == PixelCopy.SUCCESS)
						EncodeBitmapToVideo();

					CheckForMaxLengthOrKeepGoing();

				}, pixelCopyHandler);
			else
			{
				Log.e("ZenraVex.Core", "Recording failed because the device is running an incompatible software version");
				
				String msg = "Android API Level too low. Requires API " + Build.VERSION_CODES.N + ". Device API = " + Build.VERSION.SDK_INT;
				WebRequests.RecordingFailed(developerKey, projectKey, deviceId, sessionId, msg);
				return;
			}
		}
		else
		{
			// While paused or the surface is invalid, the last bitmap is encoded again under the
			// overlay; nothing is encoded before the first successful copy.
			if (cachedBitmap != null)
				EncodeBitmapToVideo();
			CheckForMaxLengthOrKeepGoing();
		}
	}

	/**
	 * Posting the next capture, instead of looping, leaves the handler thread free to deliver
	 * PixelCopy callbacks between frames.
	 */
	private void CheckForMaxLengthOrKeepGoing()
	{
		// Compares elapsed seconds with the chunk length. With a 30-second chunk, capture
		// continues until 30 s have passed, then StopRecording(-1) runs on the capture thread.
		if (((System.nanoTime() - recordingStartTime) / 1000000000.0) < thisChunkTime)
			pixelCopyHandler.post(this::CaptureNextFrame);
		else StopRecording(IVUtility.StopRecordingModeChunkComplete);
	}
				

	
	/**
	 * Draws the frame into the encoder first, then drains whatever encoded output is ready. It holds
	 * the recorder's lock, as StopRecording and AbortRecordingForNonConsent do, so the encoder and
	 * muxer are never released while a frame is being written; a frame whose copy arrives after the
	 * stop is dropped.
	 */
	private synchronized void EncodeBitmapToVideo()
	{
		if (!isRecording)
			return;
		if (inputSurface == null)
		{
			Log.e("ZenraVex.Core", "Encoder input surface is null");
			return;
		}

		// A false result means the frame was not posted, so the drain is skipped for this frame.
		if (!DrawBitmapOnCanvas())
		{
			IVUtility.VerboseLog("Don't draw bitmap");
			return;
		}

		if (videoEncoder == null)
		{
			Log.e("ZenraVex.Core", "Video Encoder is null, skipping frame encoding.");
			return;
		}
		
		WriteVideoSamples();
	}
	
	
	/**
	 * Drains all encoder output that is ready, waiting up to 10 ms per dequeue. Negative codes
	 * such as "try again later" or "format changed" end the loop until the next frame.
	 */
	private void WriteVideoSamples()
	{
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int res;
		try
		{
			// The timeout is in microseconds: 10000 µs is 10 ms.
			res = videoEncoder.dequeueOutputBuffer(bufferInfo, 10000);
		}
		catch(Exception e)
		{
			IVUtility.VerboseLog("Video -> Couldn't dequeue output buffer before while loop. " + IVUtility.PrintException(e));
			return;
		}
		
		while (res >= 0)
		{
			ByteBuffer outputBuf = videoEncoder.getOutputBuffer(res);

			if (outputBuf == null)
			{
				Log.e("ZenraVex.Core", "Video -> Encoded data buffer is null");
				return;
			}
			
			// Buffers whose flags are exactly the codec-config flag are skipped; all others are
			// written as samples.
			if (bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) // Determines if the current buffer is just a packet of info
			{
				// The muxer needs every track added before start, so the audio track is added here
				// with the video track, even though its samples are only written at stop.
				if (videoTrackIndex == -1)
				{ 
					videoTrackIndex = mediaMuxer.addTrack(videoEncoder.getOutputFormat());
					Log.i("ZenraVex.Core", "Added new Video Track");
					
					if (encodedSilentFrame != null
						&& encodedSilentFrame.outputFormat != null)
					{
						audioTrackIndex = mediaMuxer.addTrack(encodedSilentFrame.outputFormat);
						IVUtility.VerboseLog("Added new Audio Track");
					}

					// Resets the subtitle state, so the next DrawSubtitles call writes the WEBVTT
					// header.
					hasStartedSubtitle = false;
					mediaMuxer.start();
				}
				// Samples are stamped with the monotonic clock in microseconds when drained; the
				// audio written at stop uses the same base through recordingStartTime / 1000.
				bufferInfo.presentationTimeUs = (System.nanoTime() / 1000L);
				mediaMuxer.writeSampleData(videoTrackIndex, outputBuf, bufferInfo);
				
				frameCount++;
				
				// Called per written sample, but it only adds text when the UI loop has flagged a
				// new fps value.
				DrawSubtitles();
			}
			videoEncoder.releaseOutputBuffer(res, false);


			try
			{
				res = videoEncoder.dequeueOutputBuffer(bufferInfo, 10000);
			}
			catch(Exception e)
			{
				IVUtility.VerboseLog("Video -> Couldn't dequeue output buffer in while loop. " + IVUtility.PrintException(e));
				return; 
			}
		}
	}
	
	
	/**
	 * Returns true only when the frame was posted to the encoder surface.
	 */
	private boolean DrawBitmapOnCanvas()
	{
		Canvas canvas = null;
		try 
		{
			// Locks the encoder's input surface; unlockCanvasAndPost below submits the drawn frame
			// to the encoder.
			canvas = inputSurface.lockCanvas(null);
			
			// Draw Image 
			canvas.drawBitmap(cachedBitmap, 0, 0, null);
			
			// Set up pause screen
			String pauseText = null;
			boolean drawPauseScreen = false;
			// "Paused" takes precedence over "Lost Focus" when both apply.
			if (pauseRecording)
			{
				pauseText = "Paused";
				drawPauseScreen = true;
			}
			else if (!isSurfaceFocused || !isSurfaceValid)
			{
				pauseText = "Lost Focus";
				drawPauseScreen = true;
			}
			
			
			if (drawPauseScreen) // Set up the colours for the "recording paused" screen
			{
				Paint paint = new Paint();
				// Alpha 220 leaves the captured frame faintly visible under the tint.
				paint.setColor(Color.argb(220, 13, 178, 236));
				paint.setStyle(Paint.Style.FILL);

				// Fill the whole Canvas
				canvas.drawPaint(paint);

				// Draw Text
				paint.setColor(Color.WHITE);
				// 45 dp converted to pixels; at density 3 that is 135 px, and the overlay name
				// uses a third of it.
				int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mainActivity.getResources().getDisplayMetrics());
				paint.setTextSize(textSize);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setAntiAlias(true);
				paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				int xPos = cachedBitmap.getWidth() / 2;
				int yPos = cachedBitmap.getHeight() / 2;
				canvas.drawText(pauseText, xPos, yPos, paint);
				if (!overlaidActivityName.isEmpty())
				{
					paint.setTextSize(textSize / 3.0f);
					xPos = cachedBitmap.getWidth() / 2;
					// The activity name sits at two-thirds of the height, under the centred label.
					yPos = (cachedBitmap.getHeight() / 3) * 2;
					canvas.drawText(overlaidActivityName, xPos, yPos, paint);
				}
			}


			// Count down released touch events and drop the expired ones; the touch listener adds
			// to the list on the UI thread, so both hold its lock.
			synchronized (touchEventsList)
			{
				if (!touchEventsList.isEmpty())
				{
					// Cooldowns are counted per drawn frame, including overlay frames; active
					// touches keep their cooldown and are never removed. Deletions are collected
					// first so the list is not changed during the loop.
					ArrayList<IVTouchEvent> markedForDeletion = new ArrayList<>();
					for (int i = 0; i < touchEventsList.size(); i++)
					{
						IVTouchEvent item = touchEventsList.get(i);
						if (item == null)
							continue;
						
						if (!item.isActive)
							item.frameCooldown--;
						
						if (item.frameCooldown <= 0)
							markedForDeletion.add(item);
					}
					// Removes the expired touch entries gathered above.
					touchEventsList.removeAll(markedForDeletion);
				}
			}

			
			// Posting here hands the finished frame to the encoder.
			inputSurface.unlockCanvasAndPost(canvas);

			return true;
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "Failed to draw frame. " + IVUtility.PrintException(e));
			// Tries to unlock the canvas so the encoder surface is not left locked, then returns
			// false.
			try
			{
				if (canvas != null)
					inputSurface.unlockCanvasAndPost(canvas);
			}
			catch (Exception unE)
			{
				Log.e("ZenraVex.Core", "Failed to unlock canvas. " + IVUtility.PrintException(unE));
			}
		}
		return false;
	}


	
	
	// Draw the FPS counter in the top left of the screen, VTT Style
	private void DrawSubtitles()
	{
		// At most one text block per flagged measurement; the flag is consumed even when only the
		// header is written.
		if (!isRecording || !drawNewFpsSubtitle)
			return;
		drawNewFpsSubtitle = false;

		String result;
		// The first call writes only the WEBVTT header and sets lastSubtitleUpdate to the chunk
		// start. Each later call writes a cue spanning from the previous update to now, measured
		// from that start.
		if (hasStartedSubtitle)
		{
			// Time
			long start = lastSubtitleUpdate - recordingStartTime;
			String sTimestamp = ConvertNanoTimeToSubtitleTimestamp(start);
			String eTimestamp = ConvertNanoTimeToSubtitleTimestamp(start + (System.nanoTime() - lastSubtitleUpdate));
			// For example, a cue from 1 s to 2 s into the chunk reads "00:00:01.000 -->
			// 00:00:02.000 align:left size:30%"; the leading blank line separates it from the
			// previous block.
			result = String.format(Locale.UK, "\n\n%s --> %s align:left size:%s\n", sTimestamp, eTimestamp, "30%");
			
			// Current FPS
			String fpsCol = GetFpsColour(measuredFps);
			result += String.format(Locale.UK, "FPS: %s\n", fpsCol);
			
			// Low FPS
			fpsCol = GetFpsColour(measuredFpsLowest);
			result += String.format(Locale.UK, "Low: %s\n", fpsCol);
			
			// High FPS
			fpsCol = GetFpsColour(measuredFpsHighest);
			// The next cue's leading "\n\n" ends this line and adds the blank separator line.
			result += String.format(Locale.UK, "High: %s", fpsCol); // Don't have a \n in this last one

			lastSubtitleUpdate = System.nanoTime();
		}
		else
		{
			// Starts a fresh text for each chunk.
			vttString = "";
			lastSubtitleUpdate = recordingStartTime;
			result = "WEBVTT";
			hasStartedSubtitle = true;
		}
		vttString += result;
	}
	
	// Converts a nanoTime value into a timestamp for the subtitles
	private static String ConvertNanoTimeToSubtitleTimestamp(long nanoTime)
	{ 
		// Converts nanoseconds to milliseconds first, and hours wrap at 24. For example,
		// 83,456,000,000 ns is 83,456 ms, which gives 00:01:23.456.
		long currentTime = nanoTime / 1000000;
		long hour = ((currentTime / (1000 * 60 * 60)) % 24);
		long minute = ((currentTime / (1000 * 60)) % 60);
		long second = ((currentTime / 1000) % 60);
		long millisecond = (currentTime % 1000);
		
		return String.format(Locale.UK, "%02d:%02d:%02d.%03d", hour, minute, second, millisecond);
	}
	
	/**
	 * Wraps the rate, to one decimal, in a WebVTT class span that names a colour.
	 */
	private String GetFpsColour(float measuredFps)
	{
		String result;
		// Values above 120 are shown as 120.
		if (measuredFps > 120)
			measuredFps = 120;
		
		// Above 45 is lime; above 29 up to 45 is yellow; 29 or below is red. So 29.5 is yellow and
		// 29.0 is red.
		if (measuredFps > 45)
			result = String.format(Locale.UK, "<c.lime>%1.1f</c>", measuredFps);
		else if (measuredFps > 29)
			result = String.format(Locale.UK, "<c.yellow>%1.1f</c>", measuredFps);
		else
			result = String.format(Locale.UK, "<c.red>%1.1f</c>", measuredFps);
		
		return result;
	}
	
	
	
	// If the player denies consent for playtesting, this function should stop the recording without saving anything. 
	public synchronized void AbortRecordingForNonConsent()
	{
		// Ends the chunk without writing the VTT or metadata files and without enqueuing an upload
		// or a next chunk, and deletes the video file that the muxer has begun.
		if (isRecording)
		{
			IVUtility.VerboseLog("Aborting recording due to the user declining consent for playtesting!");
			
			// Cleared first, so the capture loop stops at its next CaptureNextFrame call.
			isRecording = false;
			
			try
			{
				videoEncoder.stop();
				videoEncoder.release();
				inputSurface.release();
				IVUtility.VerboseLog("Stopped and released Video Encoder successfully!");
			}
			catch (Exception e)
			{
				IVUtility.VerboseLog("Failed to stop video encoder. " + IVUtility.PrintException(e));
			}
			
			try
			{
				mediaMuxer.stop();
				IVUtility.VerboseLog("Stopped MediaMuxer successfully!");
			}
			catch (Exception e)
			{
				IVUtility.VerboseLog("Failed to stop muxer. " + IVUtility.PrintException(e));
			}
			
			try
			{
				mediaMuxer.release();
				IVUtility.VerboseLog("Released MediaMuxer successfully!");
			}
			catch (Exception e)
			{
				IVUtility.VerboseLog("Failed to release muxer. " + IVUtility.PrintException(e));
			}
			new File(currentRecordingFilePath).delete();
			
			if (pixelCopyThread != null)
				pixelCopyThread.quitSafely();
		}
	}
	
	

	// Stops the recording of the canvas in the surfaceView
	public synchronized void StopRecording(int stopReason)
	{
		// Repeat calls, such as both lifecycle stops for one pause, do nothing after the first. The
		// lock lets only one of a lifecycle stop and the chunk timer through, and waits for a frame
		// that the capture thread is writing.
		if (!isRecording)
			return;
		IVUtility.VerboseLog("Stopping recording. Reason = " + GetReasonForStopping(stopReason) + ". FrameCount = " + frameCount);
		isRecording = false;
		// Adds the planned chunk length, not the elapsed time, to the session total.
		timeRecorded += thisChunkTime;
		
		// Chunk duration in microseconds; it sets how many silent audio frames are written.
		long duration = (System.nanoTime() - recordingStartTime) / 1000; // In micro seconds, not milliseconds
		
		// Write and close the VTT subtitles
		File vttFile = new File(currentSubtitlesFilePath);
		// The subtitle text is written in one go per chunk.
		try(FileWriter fWriter = new FileWriter(vttFile))
		{
			fWriter.write(vttString);
			IVUtility.VerboseLog("Written VTT file");
		}
		catch (Exception e)
		{
			Log.e("ZenraVex.Core", "Failed to write to VTT file. " + IVUtility.PrintException(e));
		}


		
		
		// Stop the video encoder
		try
		{
			// The encoder is released here and a new one is built for each chunk. Ending its input
			// first lets the frames that it still holds reach the muxer.
			videoEncoder.signalEndOfInputStream();
			WriteVideoSamples();
			videoEncoder.stop();
			videoEncoder.release();
			inputSurface.release();
			IVUtility.VerboseLog("Stopped and released Video Encoder successfully!");
		}
		catch (Exception e)
		{
			IVUtility.VerboseLog("Failed to stop video encoder. " + IVUtility.PrintException(e));
		}
		
		
		// Inject the silent audio track into the mp4
		try 
		{
			// Without an audio track, throwing jumps straight to the catch and skips audio.
			if (audioTrackIndex == -1)
				throw new Exception("Audio Track was never created!");

			IVUtility.VerboseLog("Starting to write audio data...");

			// The helper turns the duration into a frame count; frame n is stamped at the chunk
			// start in microseconds plus n times the frame duration.
			int numFrames = IVSilentAudioHelper.CalculateSilentAudioFrameCount(duration);
			long frameDuration = IVSilentAudioHelper.GetFrameDurationUs();

			IVUtility.VerboseLog("NumFrames = " + numFrames + ", BufferSize = " + encodedSilentFrame.size + ", BufferOffset = " + encodedSilentFrame.offset + ", BufferLimit = " + encodedSilentFrame.buffer.limit());

			for (int frameNum = 0; frameNum < numFrames; frameNum++)
			{
				// Each sample gets its own buffer holding a copy of the same silent frame.
				ByteBuffer byteBuffer = ByteBuffer.allocate(encodedSilentFrame.size);
				// Rewinding the source lets every put copy the whole frame; the copy is then
				// rewound so the muxer reads it from position 0.
				encodedSilentFrame.buffer.rewind();
				byteBuffer.put(encodedSilentFrame.buffer);
				byteBuffer.rewind();

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				bufferInfo.offset = encodedSilentFrame.offset;
				bufferInfo.size = encodedSilentFrame.size;
				bufferInfo.presentationTimeUs = ((recordingStartTime / 1000L) + (frameNum * frameDuration));
				bufferInfo.flags = encodedSilentFrame.flags;
				mediaMuxer.writeSampleData(audioTrackIndex, byteBuffer, bufferInfo);
			}

			IVUtility.VerboseLog("Finished writing audio data");
		}
		catch (Exception e)
		{
			IVUtility.VerboseLog("Failed to generate audio track. " + IVUtility.PrintException(e));
		}
		
		// Stops the media muxer
		try
		{
			// Stopping after all samples are written finalises the MP4. MediaMuxer throws here if
			// it was never started, for example when no video sample was written, and that is
			// logged.
			mediaMuxer.stop();
			IVUtility.VerboseLog("Stopped MediaMuxer successfully!");
		}
		catch (Exception e)
		{
			IVUtility.VerboseLog("Failed to stop muxer. " + IVUtility.PrintException(e));
		}
		
		try
		{
			mediaMuxer.release();
			IVUtility.VerboseLog("Released MediaMuxer successfully!");
		}
		catch (Exception e)
		{
			IVUtility.VerboseLog("Failed to release muxer. " + IVUtility.PrintException(e));
		}
		
		// quitSafely ends the capture thread after messages already due have run.
		if (pixelCopyThread != null)
			pixelCopyThread.quitSafely();
		
		
		// Write the MetaData file
		String metaDataFile;
		// The metadata comes from recordingData.CompileDataForUpload, serialised as a JSON object
		// under its lock, which its listeners and memory sampler take before adding an entry.
		synchronized (recordingData)
		{
			metaDataFile = new JSONObject(recordingData.CompileDataForUpload()).toString();
		}
		File metaFile = new File(currentMetaDataFilePath);
		try(FileWriter fWriter = new FileWriter(metaFile))
		{
			fWriter.write(metaDataFile);
			IVUtility.VerboseLog("Written MetaData file.");
		}
		catch (Exception e)
		{
			IVUtility.VerboseLog("Could not write MetaData file!!!!");
		}
		

		
		// Start the upload worker
		boolean shouldContinueRecording = timeRecorded < defaults.maxRecordingLength && stopReason < 0;
		
		// Only a chunk-timer stop (-1) with total time still under maxRecordingLength continues
		// the session; lifecycle stops end it. For example, with a maximum of 120 and chunks of
		// 30, the fourth chunk brings the total to 120 and is marked final.
		Constraints requestConstraints = new Constraints.Builder()
			.setRequiredNetworkType(NetworkType.CONNECTED)
			.build();
		
		// These keys are what the upload worker receives; FinalUpload is true only for the
		// session's last chunk.
		Data uploadVideoData = new Data.Builder()
			.putString("filePath", currentRecordingFilePath)
			.putString("vttPath", currentSubtitlesFilePath)
			.putString("metaData", currentMetaDataFilePath)
			.putString("videoId", videoId)
			.putString("videoUUID", videoUuid.toString())
			.putLong("Timestamp", System.currentTimeMillis())
			
			.putString("DeveloperKey", developerKey)
			.putString("ProjectKey", projectKey)
			.putString("SessionId", sessionId)
			.putString("DeviceId", deviceId)
			
			.putBoolean("FinalUpload", !shouldContinueRecording)
			.build();
		
		OneTimeWorkRequest uploadVideoWorkRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
			.setInputData(uploadVideoData)
			.setConstraints(requestConstraints)
			.setInitialDelay(0, TimeUnit.SECONDS)
			.build();
		WorkManager.getInstance(mainActivity).enqueue(uploadVideoWorkRequest);

		IVUtility.VerboseLog("Enqueued uploader work request");
		
		if (shouldContinueRecording)
		{
			// The next chunk is the remaining time capped at chunkTime. For example, a maximum of
			// 100 with chunks of 30 gives a final 10-second chunk after three full ones.
			int timeLeft = defaults.maxRecordingLength - timeRecorded;
			// thisChunkTime is read again by the capture loop of the next chunk.
			thisChunkTime = Math.min(timeLeft, defaults.chunkTime);
			
			IVUtility.VerboseLog("Should record a new chunk. Time left = " + timeLeft + ", ChunkTime = " + thisChunkTime);
			
			// Posted to mainLoopHandler, so the next prepare and start run on the thread that owns
			// the main loop, not on the capture thread being quit.
			mainLoopHandler.post(() ->
			{
				PrepareRecording(deviceId, sessionId, defaults, thisChunkTime);
				TryStartRecording();
			});
		}
		else IVUtility.VerboseLog("Not recording any more footage.");
	}
	
	/**
	 * Maps stop codes to log text: -1 is the chunk timer, 1 the main activity stopping, 2 focus
	 * loss; 0 has a label but no caller in this class passes it.
	 */
	private static String GetReasonForStopping(int reason) 
	{
		return (reason == IVUtility.StopRecordingModeChunkComplete)
			? "Chunk complete." 
			: (reason == IVUtility.StopRecordingModeAtMaxLength)
			? "Max length reached." 
			: (reason == IVUtility.StopRecordingModeOnFocusLost) 
			? "Focus lost." 
			: (reason == IVUtility.StopRecordingModeOnSurfaceDestroyed)
			? "Surface destroyed"
			: "Unknown.";
	}
}
