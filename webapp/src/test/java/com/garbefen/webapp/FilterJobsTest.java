/*
 * Drives each request filter of the web app end to end: every test sends real HTTP requests
 * through WebApp to the one embedded server and asserts on body text, status or headers. Session
 * state lives on the server, so a test continues a session by replaying the cookie an earlier
 * reply set. Token T1 is the login used throughout, and any other token is expected to get the
 * relogin answer.
 */
package com.garbefen.webapp;

import static com.garbefen.webapp.WebApp.get;
import static com.garbefen.webapp.WebApp.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbefen.session.WsSession;

import java.net.URLEncoder;

import org.junit.Test;

public class FilterJobsTest {
	static final String FORM = "application/x-www-form-urlencoded";
	/**
	 * Exact body, after trim, that the session tests expect from a page when no logged-in session
	 * is found.
	 */
	static final String RELOGIN = "<script language='javascript'>parent.location=\"/login.jsp\";</script>";

	@Test
	public void charsetFilterDecodesUtf8AndLeavesIgnoredUrisToTheClient() throws Exception {
		// The name is percent-encoded as UTF-8 and the body bytes are plain ASCII, so the server
		// decides the charset; the reply is read as UTF-8 instead of Reply.text()'s GBK default.
		byte[] utf8 = ("bex=echoOut&name=" + URLEncoder.encode("中文", "UTF-8")).getBytes("UTF-8");
		assertTrue(send("/WsFormServlet", FORM, utf8, null).text("UTF-8").contains("\"name\":\"中文\""));
		// Here the name is percent-encoded in GBK and the Content-Type declares GBK, so the same
		// name coming back shows this address decodes with the client's charset.
		byte[] gbk = ("bex=echoOut&name=" + URLEncoder.encode("中文", "GBK")).getBytes("UTF-8");
		assertTrue(send("/WsDownloadServlet", FORM + "; charset=GBK", gbk, null).text("UTF-8").contains("\"name\":\"中文\""));
	}

	@Test
	public void sessionModeKeepsALoginForTheNextRequestWithTheSameSessionId() throws Exception {
		// Logging in by token makes the server set a session cookie, which the next request
		// replays without a token.
		WebApp.Reply login = get("/jsp/session.jsp?tokenid=T1", null);
		assertTrue(login.text().contains("loginflag=true"));
		assertTrue(get("/jsp/session.jsp", login.cookie()).text().contains("custId=1001"));
		assertEquals(RELOGIN, get("/jsp/session.jsp", null).text().trim());
		// The login arrives with a client-chosen session id "fixed", yet the next line expects
		// that id to stay logged out, while the id the server sets in its reply carries the login.
		WebApp.Reply fixed = get("/jsp/session.jsp?tokenid=T1", "JSESSIONID=fixed");
		assertEquals(RELOGIN, get("/jsp/session.jsp", "JSESSIONID=fixed").text().trim());
		assertTrue(get("/jsp/session.jsp", fixed.cookie()).text().contains("custId=1001"));
	}

	@Test
	public void responseHeaderFilterAddsItsHeaders() throws Exception {
		WebApp.Reply reply = get("/", null);
		assertEquals("SAMEORIGIN", reply.header("X-Frame-Options"));
		assertEquals("nosniff", reply.header("X-Content-Type-Options"));
	}

	@Test
	public void specialCharacterFilterRedirectsFlaggedValuesOnMatchingAddresses() throws Exception {
		// %3Cb%3E decodes to <b>; send follows no redirects, so the 302 and its Location stay
		// visible.
		WebApp.Reply flagged = get("/echo.do?tokenid=T1&a=%3Cb%3E", null);
		assertEquals(302, flagged.status);
		assertTrue(flagged.header("Location").endsWith("/error/error.jsp"));
		assertTrue(get("/echo.do?tokenid=T1&a=b", null).text().contains("'a':'b'"));
	}

	@Test
	public void userSessionFilterPassesFreePagesAndLogsInByToken() throws Exception {
		// Index, login and error pages are expected to pass without any token.
		assertTrue(get("/", null).text().contains("index:"));
		assertTrue(get("/login.jsp", null).text().contains("login:"));
		assertTrue(get("/error/error.jsp", null).text().contains("error:"));
		// A token login is expected to fill the session with the customer fields listed below,
		// ipAddress being the loopback client.
		String session = get("/jsp/session.jsp?tokenid=T1", null).text();
		assertTrue(session.contains("custId=1001") && session.contains("ws_custId=10010000"));
		assertTrue(session.contains("distributorcode=dc01") && session.contains("ipAddress=127.0.0.1"));
	}

	@Test
	public void userSessionFilterAnswersUnknownTokensAndIdleSessionsWithRelogin() throws Exception {
		// The answer follows the address: .ka gets JSON, .as gets GBK XML, and other pages get the
		// script.
		assertEquals("{'ws_timeout':{'flag':'timeout','prompt':'/login.jsp'}}", get("/WsAjaxServlet.ka?tokenid=x", null).text().trim());
		assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><response><flag>timeout</flag><prompt>/login.jsp</prompt></response>",
				get("/jsp/WsAjaxServlet.as?tokenid=x", null).text().trim());
		assertEquals(RELOGIN, get("/jsp/tags.jsp?tokenid=x", null).text().trim());

		// The cookie is "JSESSIONID=<id>", so the substring after the 11-character prefix is the
		// bare id given to WsSession to backdate lastoprtime by 31 minutes.
		String idle = get("/jsp/session.jsp?tokenid=T1", null).cookie();
		new WsSession(idle.substring("JSESSIONID=".length())).setAttribute("lastoprtime", System.currentTimeMillis() - 31 * 60 * 1000L);
		assertEquals(RELOGIN, get("/jsp/session.jsp", idle).text().trim());
	}

	@Test
	public void bexOdaAdapterFilterSetsTheProviderAndAnswersInUtf8() throws Exception {
		WebApp.Reply reply = get("/WsFormServlet?bex=echoOut&name=" + URLEncoder.encode("中文", "UTF-8"), null);
		// These are JVM-wide system properties, read after the request, so the test sees what the
		// filter set while serving it.
		assertTrue(System.getProperty("BEX_SP_JAR").endsWith("/WEB-INF/platform/plugins/org.eclipse.birt.report.data.oda.bex.provider.servlet.jar"));
		assertEquals("org.eclipse.birt.report.data.oda.bex.provider.servlet.ServletProvider", System.getProperty("BEX_SP_CLASS"));
		assertEquals("text/plain;charset=utf-8", reply.header("Content-Type"));
		assertTrue(reply.text("UTF-8").contains("\"name\":\"中文\""));
	}
}
