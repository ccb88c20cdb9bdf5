/*
 * Keeps each request's HttpServletRequest and HttpServletResponse in a thread-local slot while the
 * rest of the chain runs. This lets the static getRequest and getResponse reach them from any code
 * called on that thread. doFilter stores the pair, forces UTF-8 on the response, runs the chain
 * and removes the pair in a finally block. At init the filter resolves a service provider jar and
 * class name from its init parameters, falling back to built-in defaults. It then publishes them
 * as the system properties BEX_SP_JAR and BEX_SP_CLASS.
 */
package com.garbefen.web.filter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 适配驱动过滤器
 */
public class BexOdaAdapterFilter implements Filter {

    /**
     * Holds one RequestContext per thread, and only setContext, called from doFilter, fills it.
     */
    private static ThreadLocal local = new ThreadLocal();

    private static String ENCODING = "UTF-8";

    private static String BEX_SP_JAR_PROP = "BEX_SP_JAR";

    private static String BEX_SP_JAR_DEFAULT = "/WEB-INF/platform/plugins/org.eclipse.birt.report.data.oda.bex.provider.servlet.jar";

    private static String BEX_SP_CLASS_PROP = "BEX_SP_CLASS";

    private static String BEX_SP_CLASS_DEFAULT = "org.eclipse.birt.report.data.oda.bex.provider.servlet.ServletProvider";

    /**
     * spJar and spClass are static, so all instances of this filter share them and the last init
     * to run decides their values.
     */
    private static URL spJar;

    private static String spClass;

    static class RequestContext {
	private HttpServletRequest request;
	private HttpServletResponse response;

	public RequestContext(HttpServletRequest request,
		HttpServletResponse response) {
	    this.request = request;
	    this.response = response;
	}

	public HttpServletRequest getRequest() {
	    return request;
	}

	public void setRequest(HttpServletRequest request) {
	    this.request = request;
	}

	public HttpServletResponse getResponse() {
	    return response;
	}

	public void setResponse(HttpServletResponse response) {
	    this.response = response;
	}
    }

    /**
     * Replaces whatever context the thread held before.
     */
    private static void setContext(HttpServletRequest request,
	    HttpServletResponse response) {
	local.set(new RequestContext(request, response));
    }

    private static void clearContext() {
	local.remove();
    }

    /**
     * Returns null outside a request that is passing through doFilter.
     */
    public static HttpServletRequest getRequest() {
	RequestContext context = (RequestContext) local.get();
	return context == null ? null : context.getRequest();
    }

    public static HttpServletResponse getResponse() {
	RequestContext context = (RequestContext) local.get();
	return context == null ? null : context.getResponse();
    }

    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response,
	    FilterChain chain) throws IOException, ServletException {

	setContext((HttpServletRequest) request, (HttpServletResponse) response);
	response.setCharacterEncoding(ENCODING);
	try {
	    chain.doFilter(request, response);
	} finally {
	    // Removing the entry in finally keeps a pooled thread from handing this request's objects
	    // to a later request, even when the chain throws.
	    clearContext();
	}
    }

    public void init(FilterConfig filterConfig) throws ServletException {
	ServletContext servletContext = filterConfig.getServletContext();
	// BEX Service Provider JAR包
	String jarPath = filterConfig.getInitParameter(BEX_SP_JAR_PROP);
	if (jarPath != null) {
	    jarPath = jarPath.trim();
	}
	if (jarPath == null || jarPath.equals("")) {
	    jarPath = BEX_SP_JAR_DEFAULT;
	}
	try {
	    // getResource returns null when nothing is mapped at that path, which leaves spJar null.
	    spJar = servletContext.getResource(jarPath);
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	}
	// BEX Service Provider Class
	spClass = filterConfig.getInitParameter(BEX_SP_CLASS_PROP);
	if (spClass != null) {
	    spClass = spClass.trim();
	}
	if (spClass == null || spClass.equals("")) {
	    spClass = BEX_SP_CLASS_DEFAULT;
	}
	// System properties are JVM-wide, so every application in the same JVM sees the values set
	// last. A jar that is not found sets no jar property.
	if (spJar != null) {
	    System.setProperty(BEX_SP_JAR_PROP, spJar.toString());
	}
	System.setProperty(BEX_SP_CLASS_PROP, spClass);
    }
}
