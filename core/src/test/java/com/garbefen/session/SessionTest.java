/*
 * Checks that WsSession objects built from the same id share their attributes, and that
 * WsSessionHelper picks the requested session id in a fixed order of precedence. The first test
 * leaves no attribute behind, because it invalidates s1 at its end.
 */
package com.garbefen.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.servlet.http.Cookie;

import org.junit.Test;

public class SessionTest {
	@Test
	public void wsSessionsWithTheSameIdShareTheirAttributesUntilInvalidated() {
		new WsSession("s1").setAttribute("loginflag", "true");
		assertEquals("true", new WsSession("s1").getAttribute("loginflag"));
		// A suffix after a dot is ignored when matching ids, so s1.node0 sees the attributes set
		// under s1.
		assertEquals("true", new WsSession("s1.node0").getAttribute("loginflag"));
		assertNull(new WsSession("s2").getAttribute("loginflag"));
		// Invalidating through any instance clears the attributes shared by that id.
		new WsSession("s1").invalidate();
		assertNull(new WsSession("s1").getAttribute("loginflag"));
	}

	@Test
	public void helperTakesTheRequestedIdThenTheUriThenTheCookie() {
		Cookie[] cookies = { new Cookie("other", "x"), new Cookie("JSESSIONID", "c1") };
		// An explicitly requested id wins even when both the URI and the cookie carry one.
		assertEquals("r1", WsSessionHelper.parseRequestedSessionID("r1", "/a;jsessionid=u1", cookies));
		// The jsessionid path parameter of the URI comes next, ahead of the JSESSIONID cookie.
		assertEquals("u1", WsSessionHelper.parseRequestedSessionID(null, "/a.do;jsessionid=u1", cookies));
		assertEquals("c1", WsSessionHelper.parseRequestedSessionID(null, "/a.do", cookies));
		// With no path parameter and a null cookie array the result is null rather than an
		// exception.
		assertNull(WsSessionHelper.parseRequestedSessionID(null, "/a.do", null));
	}
}
