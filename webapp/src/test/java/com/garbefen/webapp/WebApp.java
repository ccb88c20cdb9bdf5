/*
 * Shared client for every test class: send starts the server on first use, makes one
 * HttpURLConnection request and buffers the whole reply into a Reply, whose text, header and
 * cookie methods read it back. The port field is the only shared state, and a nonzero value means
 * the server is up.
 */
package com.garbefen.webapp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Boots src/main/webapp (its web.xml) once in an embedded Jetty on a free loopback port, and
 * sends requests to it as a client would.
 */
public class WebApp {
	/**
	 * multipart separates parts with this boundary, so the caller must declare the same boundary
	 * in its Content-Type.
	 */
	static final String BOUNDARY = "----wsTestBoundary";
	private static int port;

	/**
	 * Synchronized so concurrent first calls start only one server; the server is never stopped
	 * here.
	 */
	static synchronized void start() throws Exception {
		if (port != 0)
			return;
		// Port 0 lets the OS pick a free port; the real one is read after start.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// Adds annotation scanning before the jetty-web.xml step of the server's configuration
		// list.
		Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// the tag library descriptor ships in tag's jar
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/tag-[^/]*\\.jar$");
		// Classes on the test classpath load from the parent loader first, so a class like
		// WsSession is one class in both tests and app.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	static Reply get(String path, String cookie) throws Exception {
		return send(path, null, null, cookie);
	}

	/**
	 * POSTs body when it is not null, else GETs; redirects are not followed.
	 */
	static Reply send(String path, String contentType, byte[] body, String cookie) throws Exception {
		start();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Tests check 302 replies and their Location headers themselves.
		conn.setInstanceFollowRedirects(false);
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.getOutputStream().write(body);
		}
		Reply reply = new Reply();
		reply.status = conn.getResponseCode();
		reply.conn = conn;
		// The error stream may be null, which the loop's null check covers.
		InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		for (int n; in != null && (n = in.read(buff)) != -1;)
			out.write(buff, 0, n);
		reply.bytes = out.toByteArray();
		return reply;
	}

	/**
	 * fields are name/value pairs, so an odd count overruns the array; e.g. ("a","1") writes one
	 * part before the file part named "file".
	 */
	static byte[] multipart(String fileName, String type, byte[] data, String... fields) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(data);
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	static class Reply {
		int status;
		byte[] bytes;
		HttpURLConnection conn;

		String text() {
			return text("GBK");
		}

		String text(String charset) {
			return new String(bytes, java.nio.charset.Charset.forName(charset));
		}

		String header(String name) {
			return conn.getHeaderField(name);
		}

		/**
		 * the JSESSIONID cookie the container set, as a Cookie header
		 */
		String cookie() {
			// Keeps the Set-Cookie value up to the first ';', e.g. "JSESSIONID=abc; Path=/" gives
			// "JSESSIONID=abc"; if no Set-Cookie is present this throws.
			return header("Set-Cookie").split(";")[0];
		}
	}
}
