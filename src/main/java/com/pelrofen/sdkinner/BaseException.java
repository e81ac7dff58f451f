/*
 * Checked exception whose message starts "error <code>", followed by either a detail text or a
 * wrapped cause.
 */
package com.pelrofen.sdkinner;

/**
 * A failed SDK operation, with its error code.
 */
public class BaseException extends Exception {
	public BaseException(int code, Throwable cause) {
		super("error " + code, cause);
	}

	public BaseException(int code, String message) {
		super("error " + code + ": " + message);
	}
}
