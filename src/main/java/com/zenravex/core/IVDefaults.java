/*
 * The project's recording settings: ZenraVexManagement fills them from the game's arguments and
 * LoadSessionData overwrites them from the server's "request".
 */
package com.zenravex.core;

public class IVDefaults {
	public int bitRate;
	public int frameRate;
	public int chunkTime;
	public int maxRecordingLength;
	public int recordingStopMode;

	public IVDefaults() {
	}
}
