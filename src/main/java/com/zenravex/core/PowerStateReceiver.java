/*
 * Reports battery level changes (as a percentage, 0 to 100) and power-save mode changes to a
 * listener.
 */
package com.zenravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * Turns two system broadcasts into listener calls. A broadcast with any other action is ignored.
 */
class PowerStateReceiver extends BroadcastReceiver {
	interface Listener {
		void onBatteryLevelChanged(float level);

		void onLowPowerModeChanged(boolean isLow);
	}

	private final Listener listener;

	PowerStateReceiver(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// The level becomes a percentage of the scale. For example, level 40 on a scale of 200
			// gives 20.0.
			listener.onBatteryLevelChanged(level * 100.0f / scale);
		} else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
			// The new state is read from PowerManager when the broadcast arrives, not from the
			// intent.
			listener.onLowPowerModeChanged(
				((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode());
		}
	}
}
