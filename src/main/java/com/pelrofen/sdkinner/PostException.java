/*
 * BaseException subtype that RequestHandler.post declares for failures while writing a request.
 */
package com.pelrofen.sdkinner;

/**
 * Writing a request failed.
 */
public class PostException extends BaseException {
	public PostException(int code, Throwable cause) {
		super(code, cause);
	}
}
