// Stand-in for the spoledge AAC decoder library (an audio decoder and the device's audio output),
// which no registry serves. It really reads the stream it is given, on its own thread, and
// reports as a player does; it decodes and plays nothing.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;

public class MultiPlayer {
	private volatile PlayerCallback playerCallback;
	private final int audioBufferCapacityMs;
	private volatile boolean stopped;
	private float volume = 1;

	public MultiPlayer(PlayerCallback playerCallback, int audioBufferCapacityMs, int decodeBufferCapacityMs, int decoderBufferCapacityMs) {
		this.playerCallback = playerCallback;
		this.audioBufferCapacityMs = audioBufferCapacityMs;
	}

	public void setPlayerCallback(PlayerCallback playerCallback) {
		this.playerCallback = playerCallback;
	}

	public void setVolume(float left, float right) {
		volume = Math.max(left, right);
	}

	public float getVolume() {
		return volume;
	}

	public void playAsync(final InputStream in, boolean mp3) {
		new Thread("MultiPlayer") {
			@Override
			public void run() {
				play(in);
			}
		}.start();
	}

	private void play(InputStream in) {
		PlayerCallback callback = playerCallback;
		if (callback != null) callback.playerStarted();
		byte[] buffer = new byte[4096];
		try {
			while (!stopped && in.read(buffer) != -1) {
				callback = playerCallback;
				if (callback != null) callback.playerPCMFeedBuffer(true, audioBufferCapacityMs, audioBufferCapacityMs);
			}
		} catch (IOException e) {
			callback = playerCallback;
			if (!stopped && callback != null) callback.playerException(e);
		}
		callback = playerCallback;
		if (callback != null) callback.playerStopped(0);
	}

	public void stop() {
		stopped = true;
	}
}
