package com.zenravex.core;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.util.ReflectionHelpers;

/**
 * The web API on the port that the build points the library at (see pom.xml), answering each path
 * with the reply set for it, and the library's process-wide state put back to a fresh start.
 */
class ApiHarness {
	static final String LONG_SESSION_REPLY = "{\"data\":{\"device\":{\"id\":\"device-1\"},\"session\":{\"id\":\"session-1\"},"
		+ "\"request\":{\"bitrate\":1000000,\"framerate\":30,\"seconds\":20,\"chunkTime\":10}}}";
	static final String SESSION_REPLY = "{\"data\":{\"device\":{\"id\":\"device-1\"},\"session\":{\"id\":\"session-1\"},"
		+ "\"request\":{\"bitrate\":1000000,\"framerate\":30,\"seconds\":2,\"chunkTime\":1},\"startingEvents\":[\"level_start\"]}}";

	final MockWebServer server = new MockWebServer();
	final Map<String, String> replies = new ConcurrentHashMap<>();
	final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

	ApiHarness() throws Exception {
		ZenraVex.creationStatus = ZenraVex.CreationStatus.NotCreated;
		ReflectionHelpers.setStaticField(ZenraVex.class, "instance", null);
		ReflectionHelpers.setStaticField(IVUtility.class, "sharedPrefs", null);
		IVAnalytics.sessionStartNames.clear();
		IVAnalytics.developerKey = IVAnalytics.projectKey = IVAnalytics.deviceId = IVAnalytics.sessionKey = null;
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				requests.add(request);
				return new MockResponse().setBody(replies.getOrDefault(request.getPath(), "{\"data\":{}}"));
			}
		});
		server.start(18931);
	}

	List<String> paths() {
		List<String> paths = new ArrayList<>();
		for (RecordedRequest request : requests)
			paths.add(request.getPath());
		return paths;
	}

	List<RecordedRequest> to(String path) {
		List<RecordedRequest> found = new ArrayList<>();
		for (RecordedRequest request : requests)
			if (request.getPath().equals(path))
				found.add(request);
		return found;
	}

	/**
	 * Waits up to the time limit until count requests to path have arrived.
	 */
	List<RecordedRequest> await(String path, int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (to(path).size() < count && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue("expected " + count + " of " + path + " in " + paths(), to(path).size() >= count);
		return to(path);
	}

	/**
	 * Ends a recording still under way, without upload, so that it does not reach a later test.
	 */
	void stop() throws Exception {
		ZenraVex instance = ReflectionHelpers.getStaticField(ZenraVex.class, "instance");
		if (instance != null && instance.recorderInstance != null)
			instance.recorderInstance.AbortRecordingForNonConsent();
		server.shutdown();
	}
}
