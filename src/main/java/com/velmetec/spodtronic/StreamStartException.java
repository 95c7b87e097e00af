/*
 * Checked exception type that carries only a message string.
 */
package com.velmetec.spodtronic;

public class StreamStartException extends Exception {

	public StreamStartException(String message) {
		super(message);
	}
}
