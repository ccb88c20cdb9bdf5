/*
 * Response handed to code running over a push connection. Its writer and send methods route output
 * through the connection instead of the container's normal response body, while other response
 * calls go to the container response taken from the connection.
 */
package com.garbefen.web.servlet.transport;

import com.garbefen.web.servlet.response.WsHttpServletResponseWrapper;
import com.garbefen.web.servlet.transport.bex.IBexConnection;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

public class TransportServletResponse extends WsHttpServletResponseWrapper {
	private IBexConnection conn;

	private PrintWriter writer;

	public TransportServletResponse(IBexConnection conn) {
		super(conn.getResponse());

		this.conn = conn;

	}

	/**
	 * Created lazily under a lock so concurrent callers share one TransportWriter for this
	 * response.
	 */
	public PrintWriter getWriter() throws IOException {
		synchronized (this) {
			if (this.writer == null) {
				this.writer = new TransportWriter(conn);
			}
		}

		return writer;
	}

	/**
	 * 向客户端发送数据
	 * 
	 * @param data
	 */
	public void send(Object data) {
		this.conn.sendData(data);
	}

	/**
	 * The map is the context of one bex call; the connection uses it to tag the data with that
	 * bex's index.
	 */
	public void send(HashMap bexContext, Object data) {
		this.conn.sendData(data, bexContext);
	}

	public ITransportConnection getTransportConnection() {
		return this.conn;
	}

}
