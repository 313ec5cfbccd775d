/*
 * Analytics state for the current device and session, and event logging. LogEvent is called from
 * the game's thread, so each event is sent by WebRequests on one background thread, in order.
 */
package com.zenravex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class IVAnalytics {
	static String developerKey;
	static String projectKey;
	static String deviceId;
	static String sessionKey;
	/**
	 * The event names that the server lists under "startingEvents" for this session.
	 */
	static final List<String> sessionStartNames = new ArrayList<>();

	private static final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "ZenraVexAnalytics");
		thread.setDaemon(true);
		return thread;
	});

	static void LogEvent(String name, IVAnalyticsParameter[] params) {
		IVUtility.VerboseLog("LogEvent " + name + " with " + params.length + " parameters");
		// The keys are read now, on the caller's thread, so the event keeps the session it was
		// logged in.
		String developer = developerKey, project = projectKey, device = deviceId, session = sessionKey;
		sender.execute(() -> WebRequests.LogEvent(developer, project, device, session, name, params));
	}
}
