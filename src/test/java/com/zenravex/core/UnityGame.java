package com.zenravex.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.unity3d.player.UnityPlayerActivity;
import com.zenravex.host.DeviceStandIns;
import com.zenravex.unity.ZenraVexManagement;

import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A Unity game on a phone: its activity with the device stand-ins in place, and a looper thread
 * standing for Unity's main thread, where the library is constructed.
 */
class UnityGame {
	final ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	final UnityPlayerActivity activity = controller.get();
	private final HandlerThread unityMain = new HandlerThread("UnityMain");

	UnityGame() {
		DeviceStandIns.install(activity);
		unityMain.start();
	}

	void start(int stopMode, boolean consentForm, String privacyPolicyUrl) throws InterruptedException {
		CountDownLatch created = new CountDownLatch(1);
		new Handler(unityMain.getLooper()).post(() -> {
			new ZenraVexManagement(activity, null, "dev", "proj", 20, 10, stopMode, 2000000, 30, false, consentForm, privacyPolicyUrl);
			created.countDown();
		});
		created.await();
	}

	void quit() {
		unityMain.quit();
	}
}
