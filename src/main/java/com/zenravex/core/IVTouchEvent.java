/*
 * One pointer on the recorded surface. A released touch (isActive false) stays listed for
 * frameCooldown drawn frames.
 */
package com.zenravex.core;

class IVTouchEvent {
	/**
	 * Set by PrepareRecording from the frame rate: about half a second of frames.
	 */
	static int touchFrameCooldown;

	final int pointerId;
	boolean isActive = true;
	int frameCooldown = touchFrameCooldown;
	float xPos, yPos;

	IVTouchEvent(int pointerId) {
		this.pointerId = pointerId;
	}

	void UpdateTouch(float x, float y) {
		xPos = x;
		yPos = y;
	}
}
