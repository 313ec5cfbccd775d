/*
 * The start: does what a Unity game does with the library, under Robolectric as the Android host.
 * It starts UnityPlayerActivity, constructs ZenraVexManagement on a looper thread standing for
 * Unity's main thread, logs events, touches the game's surface, answers the consent form when the
 * library opens it, waits until the recorded chunks have reached the web API stand-in
 * (stubs/server) and prints what happened, read from the stand-in's data folder.
 *
 * Properties (-Dexample.NAME=VALUE): developerKey, projectKey, recordSeconds, chunkSeconds,
 * stopMode, bitrate, framerate, verbose, consent, privacyUrl, consentButton (Consent, Refuse or
 * Close), serverData (the stand-in's data folder) and timeoutSeconds.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;
import com.zenravex.core.IVConsentFormActivity;
import com.zenravex.core.R;
import com.zenravex.host.DeviceStandIns;
import com.zenravex.host.ShadowEncoderSurface;
import com.zenravex.host.ShadowVideoEncoder;
import com.zenravex.unity.ZenraVexManagement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowVideoEncoder.class, ShadowEncoderSurface.class })
public class ExampleGame {
	// Runs the single test through JUnitCore, so the class can be launched as a plain program. It
	// prints each failure with its stack trace and exits with 0 on success and 1 otherwise, so a
	// calling script can check the exit code.
	public static void main(String[] args) {
		// The property is set to false only when the caller has not set it, so a value given on
		// the command line with -D is kept.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(ExampleGame.class);
		for (Failure failure : result.getFailures())
			System.out.println("FAILED: " + failure.getMessage() + "\n" + failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	// Reads the system property example.NAME. For example, setting("bitrate", ...) reads
	// example.bitrate and falls back to the default when it is absent.
	private static String setting(String name, String defaultValue) {
		return System.getProperty("example." + name, defaultValue);
	}

	// A value that is not a decimal integer makes parseInt throw NumberFormatException, which
	// fails the run before the game starts.
	private static int number(String name, int defaultValue) {
		return Integer.parseInt(setting(name, String.valueOf(defaultValue)));
	}

	@Test
	public void play() throws Exception {
		// Session files already present are listed before the library starts. awaitSession can
		// then tell this run's file apart from files left by earlier runs in the same folder.
		File serverData = new File(setting("serverData", "target/api-data"));
		List<String> knownSessions = sessionFiles(serverData);

		// setup() takes the activity through its creation callbacks to the resumed, visible state
		// that a running game would be in.
		ActivityController<UnityPlayerActivity> gameController = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		UnityPlayerActivity game = gameController.get();
		DeviceStandIns.install(game);

		// Unity's main thread: the library is constructed and called there.
		HandlerThread unityMain = new HandlerThread("UnityMain");
		unityMain.start();
		Handler unity = new Handler(unityMain.getLooper());
		// The one-element array lets the lambda on UnityMain store the instance where the test
		// thread can read it. The latch wait below makes that store visible before the first use.
		ZenraVexManagement[] management = new ZenraVexManagement[1];
		CountDownLatch created = new CountDownLatch(1);
		unity.post(() -> {
			// With no properties set, the library records 6 seconds in 3-second chunks, with stop
			// mode 0, 2,000,000 bit/s and 30 frames per second, and with verbose logging and the
			// consent option off.
			management[0] = new ZenraVexManagement(game, null,
				setting("developerKey", "dev-key"), setting("projectKey", "project-key"),
				number("recordSeconds", 6), number("chunkSeconds", 3), number("stopMode", 0),
				number("bitrate", 2000000), number("framerate", 30),
				Boolean.parseBoolean(setting("verbose", "false")),
				Boolean.parseBoolean(setting("consent", "false")), setting("privacyUrl", "https://privacy.example/policy"));
			created.countDown();
		});
		// Posts to one looper run in order, so later posts already follow the construction. The
		// test thread, however, touches the surface and looks for the consent form next, and it
		// needs the instance to exist first.
		created.await();

		// The events are queued on UnityMain and are not awaited, so they run at the same time as
		// the touches dispatched below. The int and String arrays go through the overload that
		// takes parameter codes.
		unity.post(() -> {
			management[0].LogEvent("level_start");
			management[0].LogEvent("score", 0, 1200);
			management[0].LogEvent("speed", 1.5f);
			management[0].LogEvent("purchase", new int[] { 5, 7, 4 }, new String[] { "sword", "0.99" });
		});

		touchTheSurface(game);

		// getNextStartedActivity returns null when the game started no activity. The form is
		// answered only when the next started intent targets IVConsentFormActivity.
		Intent form = shadowOf(game).getNextStartedActivity();
		if (form != null && IVConsentFormActivity.class.getName().equals(form.getComponent().getClassName())) {
			String button = setting("consentButton", "Consent");
			System.out.println("Consent form opened; pressing " + button);
			// As Android does: the game pauses behind the translucent form and resumes once it has finished.
			gameController.pause();
			// The activity is built from the intent the library started, so the extras it reads in
			// onCreate are the ones the library put.
			ActivityController<IVConsentFormActivity> formController = Robolectric.buildActivity(IVConsentFormActivity.class, form).setup();
			// Any value other than exactly Refuse or Close presses Consent. The comparison is
			// case-sensitive, so "refuse" also presses Consent.
			int id = button.equals("Refuse") ? R.id.RefuseButton : button.equals("Close") ? R.id.CloseButton : R.id.ConsentButton;
			formController.get().findViewById(id).performClick();
			// The form is paused, the game resumed, and then the form is stopped and destroyed.
			// This matches the order Android uses when a translucent activity finishes over
			// another.
			formController.pause();
			gameController.resume();
			formController.stop().destroy();
		}

		// The default wait is 60 seconds. A null result means no new .jsonl file appeared in that
		// time.
		File session = awaitSession(serverData, knownSessions, number("timeoutSeconds", 60));
		// HandlerThread.quit drops messages still queued on UnityMain and ends its thread.
		unityMain.quit();
		System.out.println("Touches forwarded to UnityPlayerActivity: " + game.touchesReceived);
		if (session == null) {
			System.out.println("No session was started: nothing was recorded.");
			return;
		}
		report(serverData, session);
	}

	/**
	 * A finger down, three moves and a lift, on the main thread as Android delivers them.
	 */
	private static void touchTheSurface(UnityPlayerActivity game) throws InterruptedException {
		// The surface id is looked up by resource name at run time, from the game's own package.
		View surface = game.findViewById(game.getResources().getIdentifier("unitySurfaceView", "id", game.getPackageName()));
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Event i is timed at down + 150·i ms at (40 + 30i, 100 + 20i). For example, the
			// finger goes down at (40,100), moves through (70,120), (100,140) and (130,160), and
			// lifts at (160,180).
			MotionEvent event = MotionEvent.obtain(down, down + i * 150L, actions[i], 40 + i * 30, 100 + i * 20, 0);
			surface.dispatchTouchEvent(event);
			// The event goes back to MotionEvent's pool once dispatch has returned, and it must
			// not be used after this call.
			event.recycle();
			// Sleeping for the same 150 ms that separates the event times spreads the five touches
			// over about 0.75 seconds of real time.
			Thread.sleep(150);
		}
	}

	private static List<String> sessionFiles(File serverData) {
		List<String> names = new ArrayList<>();
		// File.list returns null when the folder does not exist or cannot be read, and the result
		// is then an empty list.
		String[] files = serverData.list((dir, name) -> name.endsWith(".jsonl"));
		if (files != null)
			for (String name : files)
				names.add(name);
		return names;
	}

	/**
	 * Waits until the session that this run started has ended on the server: its final chunk
	 * completed, a failure, or a refusal.
	 */
	private static File awaitSession(File serverData, List<String> known, int timeoutSeconds) throws Exception {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
		File session = null;
		while (System.currentTimeMillis() < end) {
			// Once a new file has been found it is kept for the rest of the wait. If several new
			// files appear in one pass, the last one in listing order is taken.
			if (session == null)
				for (String name : sessionFiles(serverData))
					if (!known.contains(name))
						session = new File(serverData, name);
			if (session != null) {
				// The whole file is read again on every pass. The wait ends at the first call
				// whose path ends in /failed or /reject, or in /complete with a body whose final
				// is true.
				for (JSONObject call : calls(session)) {
					String path = call.getString("path");
					if (path.endsWith("/failed") || path.endsWith("/reject")
						|| (path.endsWith("/complete") && call.getJSONObject("body").getBoolean("final"))) {
						Thread.sleep(1000); // the final chunk's metadata follows its completion
						return session;
					}
				}
			}
			// Polls five times a second until the deadline.
			Thread.sleep(200);
		}
		// The file is still returned after the time limit, so report prints whatever calls had
		// arrived.
		if (session != null)
			System.out.println("Time limit reached before the session ended.");
		return session;
	}

	// Each line is parsed as one JSON object. A line that is not a complete object throws
	// JSONException, which fails the test.
	private static List<JSONObject> calls(File session) throws Exception {
		List<JSONObject> calls = new ArrayList<>();
		for (String line : Files.readAllLines(session.toPath()))
			calls.add(new JSONObject(line));
		return calls;
	}

	private static void report(File serverData, File session) throws Exception {
		for (JSONObject call : calls(session)) {
			String path = call.getString("path");
			JSONObject body = call.getJSONObject("body");
			// A call that carries a reply is labelled by its path: one ending in register prints
			// "Device registered", any other prints "Known device". The ids are read from the
			// reply's data.
			if (call.has("reply")) {
				JSONObject data = call.getJSONObject("reply").getJSONObject("data");
				System.out.println((path.endsWith("register") ? "Device registered: " : "Known device: ")
					+ data.getJSONObject("device").getString("id"));
				System.out.println("Session: " + data.getJSONObject("session").getString("id")
					+ ", recording settings " + data.getJSONObject("request"));
			} else if (path.endsWith("/logEvent")) {
				System.out.println("Event logged: " + body.getString("name") + " " + body.getJSONObject("parameters"));
			} else if (path.endsWith("/logMetrics")) {
				JSONObject metadata = body.getJSONObject("data");
				// The upload name is the session file name without .jsonl, followed by "_" and the
				// chunk's vid. For example, session abc.jsonl with vid 2 gives uploads/abc_2.mp4
				// and uploads/abc_2.vtt.
				String name = session.getName().replace(".jsonl", "") + "_" + body.getString("vid");
				System.out.println("Chunk " + name + ":");
				for (String extension : new String[] { ".mp4", ".vtt" }) {
					File upload = new File(new File(serverData, "uploads"), name + extension);
					System.out.println("  " + upload.getName() + ": " + (upload.exists() ? upload.length() + " bytes" : "not uploaded"));
				}
				File vtt = new File(new File(serverData, "uploads"), name + ".vtt");
				if (vtt.exists()) {
					String text = new String(Files.readAllBytes(vtt.toPath()));
					System.out.println("  subtitles start with " + (text.startsWith("WEBVTT") ? "WEBVTT" : "something else")
						+ " and hold " + (text.split("-->", -1).length - 1) + " FPS cues");
				}
				JSONArray touches = metadata.getJSONArray("touches");
				// get is used for battery, memory, orientation and focus, so they print whatever
				// JSON type the metadata holds.
				System.out.println("  metadata: timestamp " + metadata.getLong("timestamp") + ", " + touches.length()
					+ " touches, battery " + metadata.get("battery") + ", memory " + metadata.get("memoryUsage")
					+ ", orientation " + metadata.get("orientation") + ", focus " + metadata.get("focus"));
			} else {
				// Every other call prints its path, plus final and reason when the body contains
				// them.
				System.out.println("Server call " + path + (body.has("final") ? " final=" + body.getBoolean("final") : "")
					+ (body.has("reason") ? " reason=" + body.getString("reason") : ""));
			}
		}
	}
}
