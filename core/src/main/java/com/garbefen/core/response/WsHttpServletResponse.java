/*
 * Response type in the handler signature. It adds a push method that handlers call with the
 * parameter map doBex built for them.
 */
package com.garbefen.core.response;

import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

public interface WsHttpServletResponse extends HttpServletResponse {
	/**
	 * 向请求方推送数据，mapParam为bex的参数上下文（含"xmlbex"）
	 */
	public void send(HashMap mapParam, Object msg);
}
