/*
 * Stand-ins for the phone's parts that Robolectric lacks: an AVC encoder listed in MediaCodecList
 * (CBR and VBR), the encoders' buffers (the AAC one with 16384 bytes), a battery and a Wi-Fi
 * network. Shadows lists the device shadows that a Robolectric @Config names.
 */
package com.zenravex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class DeviceStandIns {
	private DeviceStandIns() {
	}

	/**
	 * Call before the library makes its first MediaCodecList.
	 */
	public static void install(Context context) {
		MediaFormat avcFormat = new MediaFormat();
		avcFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
		avcFormat.setString("feature-bitrate-modes", "VBR,CBR");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
			.setName("standin.avc.encoder")
			.setIsEncoder(true)
			.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
				.setMediaFormat(avcFormat)
				.setIsEncoder(true)
				.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface })
				.build())
			.build());
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
			new ShadowMediaCodec.CodecConfig(ShadowVideoEncoder.SAMPLE_BYTES, ShadowVideoEncoder.SAMPLE_BYTES, (in, out) -> out.put(in)));
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
			new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));

		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		context.sendStickyBroadcast(battery);

		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
		shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
	}
}
