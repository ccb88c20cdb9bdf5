/*
 * JSP tag that hands its name and value attributes to the nearest enclosing tag implementing
 * IParam, and renders nothing itself.
 */
package com.garbefen.web.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 参数标签：把name、value交给外层的IParam标签（dobex、dodictbex）
 */
public class Param extends TagSupport
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int doStartTag() throws JspException {
		// findAncestorWithClass walks up through all enclosing tags, so the param tag may sit at
		// any depth inside dobex or dodictbex.
		IParam parent = (IParam) findAncestorWithClass(this, IParam.class);
		if(parent == null)
		{
			throw new JspTagException("[tag:param]须在dobex或dodictbex标签内");
		}
		parent.addParam(name, value);
		// Any body content of the tag is ignored.
		return SKIP_BODY;
	}
}
