/*
 * Unchecked exception for transport connection failures; its four constructors pass a message, a
 * cause or both straight to RuntimeException.
 */
package com.garbefen.web.servlet.transport;

/**
 * 传输连接异常，非受检异常
 */
public class TransportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransportException() {
		super();
	}

	public TransportException(String msg) {
		super(msg);
	}

	public TransportException(Throwable e) {
		super(e);
	}

	public TransportException(String msg, Throwable e) {
		super(msg, e);
	}
}
