/*
 * Stand-in for the phone's video encoder: Robolectric's MediaCodec gives no input surface and
 * yields nothing from one. This one gives a Surface, and ShadowEncoderSurface turns each frame
 * posted to it into one output sample (a frame number and time, not real H.264).
 */
package com.zenravex.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {
	static final int SAMPLE_BYTES = 64;
	/**
	 * Each input surface and the encoder that it feeds.
	 */
	static final Map<Surface, MediaCodec> encoderOfSurface = new ConcurrentHashMap<>();

	@RealObject
	private MediaCodec codec;
	private int framesPosted;

	@Implementation
	protected Surface createInputSurface() {
		Surface surface = new Surface(new SurfaceTexture(0));
		encoderOfSurface.put(surface, codec);
		return surface;
	}

	/**
	 * Queues one input buffer holding the frame's number and time, which the codec turns into one
	 * output sample.
	 */
	void encodeFrame() {
		int index = codec.dequeueInputBuffer(0);
		if (index < 0)
			return;
		long timeUs = System.nanoTime() / 1000;
		ByteBuffer input = codec.getInputBuffer(index);
		input.putInt(++framesPosted);
		input.putLong(timeUs);
		codec.queueInputBuffer(index, 0, SAMPLE_BYTES, timeUs, 0);
	}
}
