/*
 * Transport failure raised when the connection to the client has closed; it offers the same four
 * constructor forms as TransportException.
 */
package com.garbefen.web.servlet.transport;

public class ConnectionClosedException extends TransportException {
	private static final long serialVersionUID = 1L;

	public ConnectionClosedException(String msg) {
		super(msg);
	}

	public ConnectionClosedException(Throwable e) {
		super(e);
	}

	public ConnectionClosedException() {
		super();
	}

	public ConnectionClosedException(String msg, Throwable e) {
		super(msg, e);
	}
}
