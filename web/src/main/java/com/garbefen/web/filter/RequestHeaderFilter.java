/*
 * Wraps every request and response before passing them on. The response always goes into
 * WsHttpServletResponseWrapper. The request goes into WsHttpServletRequestWrapperSession when the
 * environment init parameter is exactly session, and into WsHttpServletRequestWrapper otherwise,
 * including when the parameter is absent. UserSessionFilter uses the wrapper's getSession only
 * when the request it receives is a WsHttpServletRequestWrapperSession.
 */
package com.garbefen.web.filter;

import com.garbefen.web.servlet.request.WsHttpServletRequestWrapper;
import com.garbefen.web.servlet.request.WsHttpServletRequestWrapperSession;
import com.garbefen.web.servlet.response.WsHttpServletResponseWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestHeaderFilter implements Filter {

    private String environment = null;

    public RequestHeaderFilter() {
    }

    public void init(FilterConfig config) throws ServletException {
	environment = config.getInitParameter("environment");
    }

    public void doFilter(ServletRequest request, ServletResponse response,
	    FilterChain filterChain) throws IOException, ServletException {
	if (environment == null || !("session".equals(environment))) {
	    filterChain.doFilter(
		    new WsHttpServletRequestWrapper(
			    (HttpServletRequest) request),
		    new WsHttpServletResponseWrapper(
			    (HttpServletResponse) response));
	} else {
	    WsHttpServletRequestWrapperSession wsRequest = new WsHttpServletRequestWrapperSession(
		    (HttpServletRequest) request);
	    filterChain
		    .doFilter(wsRequest, new WsHttpServletResponseWrapper(
			    (HttpServletResponse) response));
	}
    }

    public void destroy() {
    }

}
