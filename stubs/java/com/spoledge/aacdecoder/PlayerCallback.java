// Stand-in for the spoledge AAC decoder library, which no registry serves: what a player
// reports to its owner.
package com.spoledge.aacdecoder;

public interface PlayerCallback {
	void playerStarted();
	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);
	void playerStopped(int perf);
	void playerException(Exception e);
	void playerMetadata(String key, String value);
}
