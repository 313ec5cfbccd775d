/*
 * Stand-in for the phone's encoder input surface: a frame posted to a surface that
 * ShadowVideoEncoder made goes to that encoder.
 */
package com.zenravex.host;

import android.graphics.Canvas;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;

@Implements(Surface.class)
public class ShadowEncoderSurface extends ShadowSurface {
	@RealObject
	private Surface surface;

	@Implementation
	@Override
	protected void unlockCanvasAndPost(Canvas canvas) {
		super.unlockCanvasAndPost(canvas);
		MediaCodec encoder = ShadowVideoEncoder.encoderOfSurface.get(surface);
		if (encoder != null)
			((ShadowVideoEncoder)Shadow.extract(encoder)).encodeFrame();
	}
}
