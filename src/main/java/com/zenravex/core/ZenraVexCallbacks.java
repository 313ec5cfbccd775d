/*
 * Hands every touch on the recorded surface back to the game.
 */
package com.zenravex.core;

import android.app.Activity;
import android.view.MotionEvent;

public interface ZenraVexCallbacks {
	void OnTouchEvent(Activity activity, MotionEvent event);
}
