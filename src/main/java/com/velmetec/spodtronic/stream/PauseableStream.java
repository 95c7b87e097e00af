/*
 * Lets a stream's consumer halt and restart the flow of data without closing the stream.
 */
package com.velmetec.spodtronic.stream;

public interface PauseableStream {

	public void pause();
	public void resume();
	
}
