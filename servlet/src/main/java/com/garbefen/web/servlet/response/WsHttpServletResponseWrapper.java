/*
 * Wraps a container response so it can be passed around as a WsHttpServletResponse; standard calls
 * go to the wrapped response, and send is a hook that subclasses such as the transport response
 * override.
 */
package com.garbefen.web.servlet.response;

import com.garbefen.core.response.WsHttpServletResponse;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WsHttpServletResponseWrapper extends HttpServletResponseWrapper
		implements WsHttpServletResponse {
	protected HttpServletRequest request;

	public WsHttpServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * 回应请求方,map参数是一个上下文环境,可能包含请求方的某些信息,向请求方写数据
	 * 
	 * @param mapParam
	 * @param msg
	 */
	public void send(HashMap mapParam, Object msg) {

	}

}
