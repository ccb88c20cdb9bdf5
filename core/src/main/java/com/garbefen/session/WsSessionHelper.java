/*
 * Finds the session id a client sent, trying three places in a fixed order.
 */
package com.garbefen.session;

import javax.servlet.http.Cookie;

public class WsSessionHelper {
	private static final String URI_SESSION_ID = ";jsessionid=";
	private static final String COOKIE_SESSION_ID = "JSESSIONID";

	/**
	 * 客户端送来的会话id：依次取容器解析出的id、URI中的;jsessionid=、JSESSIONID cookie，都没有时为null
	 */
	public static String parseRequestedSessionID(String requestedSessionId,
			String requestURI, Cookie[] cookies) {
		if (requestedSessionId != null && !requestedSessionId.equals(""))
			return requestedSessionId;
		if (requestURI != null) {
			int iStart = requestURI.indexOf(URI_SESSION_ID);
			if (iStart >= 0) {
				// Example: "/app/a.do;jsessionid=ABC?x=1" gives "ABC", because the id ends at the
				// first ;, ?, # or /. An empty id moves on to the cookies.
				String sId = requestURI.substring(iStart + URI_SESSION_ID.length()).split("[;?#/]")[0];
				if (!sId.equals(""))
					return sId;
			}
		}
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The first JSESSIONID cookie with a non-empty value wins.
				if (COOKIE_SESSION_ID.equals(cookie.getName()) && !"".equals(cookie.getValue()))
					return cookie.getValue();
			}
		}
		return null;
	}
}
