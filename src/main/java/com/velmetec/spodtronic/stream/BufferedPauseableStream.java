/*
 * Adds read buffering to a stream that can be paused, passing pause and resume straight through to
 * the wrapped stream.
 */
package com.velmetec.spodtronic.stream;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class BufferedPauseableStream extends BufferedInputStream implements PauseableStream {
	private PauseableStream pauseableStream;
	public BufferedPauseableStream(InputStream inputStream) {
		super(inputStream);
		// The wrapped stream must implement PauseableStream, or this cast fails with a
		// ClassCastException.
		pauseableStream = (PauseableStream)inputStream;
	}

	public void pause() {
		pauseableStream.pause();
	}


	public void resume() {
		pauseableStream.resume();
	}
}
