/*
 * Unchecked exception for this code's own errors, so methods can throw it without declaring it.
 */
package com.garbefen.core.exception;

public class WsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WsException(String msg) {
		super(msg);
	}

	public WsException(String msg, Throwable e) {
		super(msg, e);
	}
}
