/*
 * Produces silent AAC audio for recorded video. GetFrameDurationUs and
 * CalculateSilentAudioFrameCount work out how many 1024-sample frames cover a video duration.
 * GenerateEncodedSilentFrame encodes one such frame with MediaCodec and returns its bytes together
 * with the encoder's output format.
 */
package com.zenravex.core;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class IVSilentAudioHelper {
	public static final int SAMPLE_RATE = 44100;
	public static final int BITRATE = 64_000;
	public static final int CHANNEL_COUNT = 1;
	public static final int BYTES_PER_SAMPLE = 2; // 16-bit PCM
	public static final int SAMPLES_PER_FRAME = 1024; // standard AAC frame size

	/**
	 * Holds one encoded frame in its own buffer starting at offset 0, plus the codec flags and an
	 * output format that may be null.
	 */
	public static class EncodedSilentFrame {
		public final ByteBuffer buffer;
		public final int size;
		public final MediaFormat outputFormat;
		public final int offset;
		public final int flags;

		public EncodedSilentFrame(
			ByteBuffer buffer, final int offset, final int size, final int flags, MediaFormat outputFormat) {
			this.buffer = buffer;
			this.size = size;
			this.offset = offset;
			this.flags = flags;
			this.outputFormat = outputFormat;
		}
	}

	/**
	 * Duration of one AAC frame in microseconds
	 */
	public static long GetFrameDurationUs() {
		// Integer division: 1024 * 1000000 / 44100 = 23219.95, truncated to 23219.
		return (SAMPLES_PER_FRAME * 1_000_000L) / SAMPLE_RATE;
		// ≈ 23219 µs
	}
	/**
	 * Returns the number of 1024-sample silent AAC frames needed to cover (at least) the given video duration.
	 *
	 * @param videoDurationUs video track duration in microseconds
	 * @return number of silent frames to write
	 */
	public static int CalculateSilentAudioFrameCount(long videoDurationUs) {
		long frameDurationUs = GetFrameDurationUs();
		// Ceiling division — we want AT LEAST as much audio as video
		long framesNeeded = (videoDurationUs + frameDurationUs - 1) / frameDurationUs;
		return (int) framesNeeded;
	}

	/**
	 * Generates **one** 1024-sample silent AAC frame.
	 * <p>
	 * The returned {@link ByteBuffer} contains *only* this single frame.
	 * The {@link MediaFormat} is the output format reported by the encoder, if it was reported
	 * before the frame.
	 * @return {@link EncodedSilentFrame} containing one silent frame + matching format.
	 * @throws Exception when the encoder fails, or gives no frame before the end of its stream or
	 *                   within a second; the encoder is released first.
	 */
	@SuppressLint("WrongConstant")
	public static EncodedSilentFrame GenerateEncodedSilentFrame() throws Exception {
		// Mono 16-bit PCM at 44.1 kHz, encoded as AAC-LC at 64 kbit/s.
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE,
			CHANNEL_COUNT);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384); // enough for any PCM chunk

		MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		// Whatever fails from here on releases the encoder before the exception goes on.
		try {
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();

			// Feed exactly one PCM chunk = 1024 samples × 2 bytes (16-bit) = 2048 bytes
			byte[] silentPcm = new byte[SAMPLES_PER_FRAME * CHANNEL_COUNT * BYTES_PER_SAMPLE];

			// Queue the single PCM input
			int inputIndex = encoder.dequeueInputBuffer(10_000);
			if (inputIndex >= 0) {
				ByteBuffer inputBuf = encoder.getInputBuffer(inputIndex);
				((Buffer) inputBuf).clear();
				inputBuf.put(silentPcm);
				// The PCM chunk itself carries the end-of-stream flag so the encoder flushes its
				// output. If no input buffer frees within the 10000 µs timeout, nothing is queued.
				encoder.queueInputBuffer(inputIndex, 0, silentPcm.length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}
			// A second, empty end-of-stream buffer is queued only if another input buffer is available
			// within the timeout.
			inputIndex = encoder.dequeueInputBuffer(10_000);
			if (inputIndex >= 0) {
				encoder.getInputBuffer(inputIndex);
				encoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); // EOS
			}

			// Drain until we get 1 encoded AAC frame
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			MediaFormat outputFormat = null;
			// Gives up at the end of the stream or after a second, so a codec that yields no frame
			// cannot hold the caller.
			long deadline = System.nanoTime() + 1_000_000_000L;
			while (System.nanoTime() < deadline) {
				int outIndex = encoder.dequeueOutputBuffer(info, 10_000);
				IVUtility.VerboseLog("Dequeued output, size="+info.size+", flags="+info.flags);
				if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					outputFormat = encoder.getOutputFormat(); // grab the true format immediately
					IVUtility.VerboseLog("Successfully returned output format");
				} else if (outIndex >= 0) {
					ByteBuffer outBuf = encoder.getOutputBuffer(outIndex);
					// Codec-config buffers and buffers of two bytes or fewer are released and skipped;
					// the first larger buffer is taken as the encoded frame.
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 2) {
						// The bytes are copied into a new buffer because the codec's output buffer may
						// not be used after it is released. The flip leaves the result readable from 0
						// to info.size.
						ByteBuffer result = ByteBuffer.allocate(info.size);
						((Buffer) outBuf).position(info.offset);
						((Buffer) outBuf).limit(info.offset + info.size);
						result.put(outBuf);
						((Buffer) result).flip();
						encoder.releaseOutputBuffer(outIndex, false);
						encoder.stop();
						encoder.release();
						// Return only this frame
						return new EncodedSilentFrame(
							result, 0, info.size, info.flags, outputFormat);
					}
					encoder.releaseOutputBuffer(outIndex, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
						break;
				}
			}
			throw new Exception("The AAC encoder gave no frame");
		} catch (Exception e) {
			encoder.release();
			throw e;
		}
	}
}
