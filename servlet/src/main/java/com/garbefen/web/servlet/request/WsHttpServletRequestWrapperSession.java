/*
 * Replaces the container session with a WsSession built from the requested session id. The
 * WsSession is made on the first getSession call and then cached on this wrapper, so every later
 * call on the same request returns the same object.
 */
package com.garbefen.web.servlet.request;

import com.garbefen.session.WsSession;
import com.garbefen.session.WsSessionHelper;
import com.garbefen.utils.LogUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WsHttpServletRequestWrapperSession extends
		WsHttpServletRequestWrapper {
	/**
	 * Set only by createSession within this class; once it is non-null, both getSession variants
	 * return it without asking the container again, whatever create flag is passed.
	 */
	protected HttpSession session;

	public WsHttpServletRequestWrapperSession(HttpServletRequest request) {
		super(request);
	}

	public HttpSession getSession() {
		if (null != session)
			return session;

		// Called before the id is parsed, so the container may create its own session here as a
		// side effect; that session's id is used only when no requested id is found.
		HttpSession httpSession = super.getSession();

		// The helper works from the container's requested id, the request URI and the cookies;
		// null means it found no session id the client asked for.
		String requestedSessionID = WsSessionHelper.parseRequestedSessionID(
				getRequestedSessionId(), getRequestURI(), getCookies());

		if (requestedSessionID == null && null != httpSession) {
			requestedSessionID = httpSession.getId();
		}

		LogUtil.info("getSession( ) requestedSessionID=" + requestedSessionID);

		// With no requested id and no container session there is nothing to wrap, so the caller
		// gets null and nothing is cached.
		if (null == requestedSessionID)
			return null;

		return createSession(requestedSessionID);
	}

	public HttpSession getSession(boolean create) {
		if (null != session)
			return session;

		// Same flow as getSession(), except the container is asked with the caller's create flag,
		// so with false and no existing session the result depends on the parsed id alone.
		HttpSession httpSession = super.getSession(create);

		String requestedSessionID = WsSessionHelper.parseRequestedSessionID(
				getRequestedSessionId(), getRequestURI(), getCookies());

		if (requestedSessionID == null && null != httpSession) {
			requestedSessionID = httpSession.getId();
		}

		LogUtil.info("getSession(boolean create) requestedSessionID="
				+ requestedSessionID);

		if (null == requestedSessionID)
			return null;

		return createSession(requestedSessionID);
	}

	/**
	 * Gives the container session a new id, and moves this request's WsSession to that id.
	 */
	public String changeSessionId() {
		String id = super.changeSessionId();
		// Only a WsSession made earlier by getSession has an id to move; the cast holds because
		// createSession is the only place in this class that assigns the field.
		if (null != session)
			((WsSession) session).changeId(id);
		return id;
	}

	/**
	 * Builds a new WsSession for the id and stores it in the field; callers reach here only while
	 * the field is still null.
	 */
	private HttpSession createSession(String requestedSessionID) {
		//TODO 是否需要持久化
		session = new WsSession(requestedSessionID);

		return session;
	}

}
