/*
 * Checks every value of every request parameter against a whole-value regex taken from the
 * Character init parameter. When a value matches, the context-relative URI is tested against URL
 * patterns built from the other init parameters. The first pattern that matches redirects the
 * client to its error path under the context path, and the chain is not called. If no value leads
 * to a redirect, the request goes on.
 */
package com.garbefen.web.filter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 限制提交参数包含的特殊字符
 **/
public class SpecialCharacterFilter implements Filter {

    private HashMap<String, String> mapURLPattern = new HashMap<String, String>();

    /**
     * With no Character parameter this stays empty, and an empty pattern matches only empty
     * values.
     */
    private String sCharacterPattern = "";

    public void doFilter(ServletRequest request, ServletResponse response,
	    FilterChain chain) throws IOException, ServletException {
	HttpServletRequest req = (HttpServletRequest) request;
	Enumeration enumParamName = request.getParameterNames();
	while (enumParamName.hasMoreElements()) {
	    String sParamName = enumParamName.nextElement().toString();
	    String[] strParamvalues = request.getParameterValues(sParamName);
	    // 建立特殊字符验证正则表达式
	    Pattern p = Pattern.compile(sCharacterPattern);
	    for (int i = 0; i < strParamvalues.length; i++) {
		Matcher m = p.matcher(strParamvalues[i]);
		if (m.matches()) {
		    String sURI = req.getRequestURI();
		    String sContextPath = req.getContextPath();
		    String sShortURI = sURI.substring(sContextPath.length() + 1);
		    // HashMap order is unspecified, so when several patterns match, which error path is
		    // used is not fixed.
		    Iterator itMap = mapURLPattern.entrySet().iterator();
		    while (itMap.hasNext()) {
			Map.Entry element = (Map.Entry) itMap.next();
			String sURLPattern = element.getKey().toString();
			Pattern p1 = Pattern.compile(sURLPattern);
			Matcher m1 = p1.matcher(sShortURI);
			if (m1.matches()) {
			    String sErrorURL = element.getValue().toString();
			    ((HttpServletResponse) response)
				    .sendRedirect(sContextPath + sErrorURL);
			    return;
			}
		    }
		}
	    }
	}
	chain.doFilter(request, response);
    }

    public void init(FilterConfig filterConfig) throws ServletException {
	Enumeration enumConfig = filterConfig.getInitParameterNames();
	while (enumConfig.hasMoreElements()) {
	    String sConfigName = enumConfig.nextElement().toString();
	    String sConfigValue = filterConfig.getInitParameter(sConfigName);
	    if (sConfigName.equals("Character")) {
		sCharacterPattern = sConfigValue;
	    } else {
		/*
		 * 其余配置项：参数名为地址模式，参数值为出错时跳转的地址。
		 * 将地址模式中的"*"及其后一个字符替换成正则表达式，例如 *.jsp => [a-zA-Z0-9]+\.jsp
		 */
		sConfigName = sConfigName.replaceAll("\\*.", "[a-zA-Z0-9]+\\\\.");

		mapURLPattern.put(sConfigName, sConfigValue);
	    }
	}
    }

    public void destroy() {
    }
}
