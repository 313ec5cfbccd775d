/*
 * Stand-in for the Unity host's activity: it shows the game's SurfaceView under the id named
 * "unitySurfaceView" and takes the touches that ZenraVexManagement forwards as the game's input.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
	/**
	 * How many touches reached the game.
	 */
	public volatile int touchesReceived;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.setId(getResources().getIdentifier("unitySurfaceView", "id", getPackageName()));
		setContentView(surfaceView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchesReceived++;
		Log.i("Unity", "Game input: " + MotionEvent.actionToString(event.getActionMasked()) + " at " + event.getX() + ", " + event.getY());
		return true;
	}
}
