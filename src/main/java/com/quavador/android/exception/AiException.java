/*
 * Unchecked exception that AiPlayer throws when its AudioTrack fails to initialise or when reading
 * the wav file fails.
 */
package com.quavador.android.exception;

public class AiException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public AiException(String msg) {
		super(msg);
	}

	public AiException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public AiException(Throwable cause) {
		super(cause);
	}
}
