/*
 * Writes a JavaScript assignment of a stored result as JSON: doEndTag finds an IResult under name
 * (by default "wsresult") and prints var = followed by the result's toJson text, skipping any
 * body.
 */
package com.garbefen.web.tag;

import com.garbefen.core.response.IResult;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * DataJSON标签
 */
public class DataJSON extends TagSupport
{
	private static final long serialVersionUID = 7210394167447995792L;

	private String name = "wsresult";
	private String var;
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public String getVar() {
		return var;
	}
	
	public void setVar(String var) {
		this.var = var;
	}
	
	@Override
	public int doStartTag() throws JspException {
		return SKIP_BODY;
	}
	
	@Override
	public int doEndTag() throws JspException {
		// findAttribute searches page, request, session and then application scope, so a result
		// stored in page scope by DoBex is found as well as one placed in request scope.
		IResult rs = (IResult) pageContext.findAttribute(name);	
		if(rs==null)
		{
			throw new JspTagException("[tag:prepare]未找到属性["+name+"]");
		}
		
		try {
			pageContext.getOut().print(var+" = "+rs.toJson());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return EVAL_PAGE;
	}
}
