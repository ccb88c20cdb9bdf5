/*
 * PrintWriter that collects text in memory and, on flush or close, pushes the collected text to a
 * transport connection as a single message.
 */
package com.garbefen.web.servlet.transport;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TransportWriter extends PrintWriter {

	private ITransportConnection conn;

	public TransportWriter(ITransportConnection conn) {
		// Autoflush is off, so text sits in the StringWriter until flush or close is called
		// explicitly.
		super(new StringWriter(), false);
		this.conn = conn;
	}

	public void close() {
		// Pending text is sent before closing, because the connection rejects sends once it is
		// closed.
		commitData();
		conn.close(true);
	}

	public void flush() {
		commitData();
	}

	private void commitData() {
		StringBuffer buffer = ((StringWriter) this.out).getBuffer();
		if (buffer.length() > 0) {// 有数据
			String data = buffer.toString();
			// The buffer is cleared before sending, so a later flush never resends the same text,
			// even if this send fails.
			buffer.setLength(0);
			this.conn.sendData(data);
		}
	}
}
