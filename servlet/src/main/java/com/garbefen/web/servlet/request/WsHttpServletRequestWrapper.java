/*
 * Wraps a container request so it can be passed around as a WsHttpServletRequest, with every
 * standard call going to the wrapped request.
 */
package com.garbefen.web.servlet.request;

import com.garbefen.core.request.WsHttpServletRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class WsHttpServletRequestWrapper extends HttpServletRequestWrapper
		implements WsHttpServletRequest {

	public WsHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}

}
