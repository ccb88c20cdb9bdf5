/*
 * Turns every init parameter into a response header, using the parameter name as the header name
 * and its value as the header value, on each request before the chain runs. addHeader appends
 * rather than replaces, so a header of the same name set elsewhere is sent alongside it.
 */
package com.garbefen.web.filter;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class ResponseHeaderFilter implements Filter {
    private FilterConfig filterConfig = null;

    public void init(FilterConfig config) throws ServletException {
	filterConfig = config;
    }

    public void doFilter(ServletRequest request, ServletResponse response,
	    FilterChain filterChain) throws IOException, ServletException {
	HttpServletResponse res = (HttpServletResponse) response;

	Enumeration e = filterConfig.getInitParameterNames();
	while (e.hasMoreElements()) {
	    String headerName = (String) e.nextElement();
	    res.addHeader(headerName, filterConfig.getInitParameter(headerName));
	}

	filterChain.doFilter(request, response);
    }

    public void destroy() {
	filterConfig = null;
    }

    public FilterConfig getFilterConfig() {
	return filterConfig;
    }
}
