/*
 * Runs a named bex through the core entry bean and stores the returned IResult in page scope under
 * var, where the result-reading tags such as ListOne or DataJSON can pick it up by that name.
 * Parameters arrive through addParam while the body is evaluated, so the call is built only in
 * doEndTag, after the body has finished. Both var and bex must be non-empty or a JspTagException
 * is thrown. The parameter map is cleared after each run.
 */
package com.garbefen.web.tag;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.web.servlet.request.WsHttpServletRequestWrapper;
import com.garbefen.web.servlet.response.WsHttpServletResponseWrapper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 执行BEX标签
 */
public class DoBex extends TagSupport implements IParam
{
	private static final long serialVersionUID = -18098177685736717L;

	private String var;
	private String bex;
	/**
	 * LinkedHashMap keeps parameters in the order they were added; adding the same name twice
	 * replaces the value but keeps its first position.
	 */
	private HashMap<String, String> mapParams = new LinkedHashMap<String, String>();

	public DoBex() {}
	
	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		this.var = var;
	}
	
	public String getBex() {
		return bex;
	}

	public void setBex(String bex) {
		this.bex = bex;
	}
	
	@Override
	public void addParam(String name, String value) {
		this.mapParams.put(name, value);
	}
	
	@Override
	public int doStartTag() throws JspException {
		// The body is evaluated so that any addParam calls it makes are collected before doEndTag
		// builds the request.
		return EVAL_BODY_INCLUDE;
	}
	
	@Override
	public int doEndTag() throws JspException {
		if(var == null || var.equals("") == true)
		{
			throw new JspTagException("[tag:dobex][name]不能为空");
		}
		if(bex == null || bex.equals("") == true)
		{
			throw new JspTagException("[tag:dobex][bex]不能为空");
		}
		
		WsHttpServletRequest wsRequest = new WsHttpServletRequestWrapper((HttpServletRequest) pageContext.getRequest()); 
		WsHttpServletResponse wsResponse = new WsHttpServletResponseWrapper((HttpServletResponse) pageContext.getResponse());
		IEntry entry = (IEntry) SpringContextHelper.getBean("core");
		
		XMLBex xmlBex = new XMLBex();
		xmlBex.putBex(bex);
		xmlBex.addMap(mapParams);	
		
		IResult rs = entry.doBex(wsRequest,wsResponse,xmlBex);
		
		// Page scope makes the result visible only to the rest of this page, and a later run with
		// the same var replaces it.
		pageContext.setAttribute(var, rs);
		// A container may reuse this handler instance for another tag occurrence; clearing here
		// keeps one call's parameters from being sent with the next.
		mapParams.clear();
		return EVAL_PAGE;
	}
}
