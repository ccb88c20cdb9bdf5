/*
 * Writes the first record of a stored result as one JSON member, "var":{...}, for use inside a
 * larger object literal. doEndTag looks the IResult up by name in any scope, treats its result as
 * a List and serialises element 0 through JsonUtil. A missing IResult throws JspTagException.
 */
package com.garbefen.web.tag;

import com.garbefen.core.response.IResult;
import com.garbefen.utils.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * DataSwap标签 将结果集的第一条记录输出为 "var":{json}
 */
public class DataSwap extends TagSupport
{
	private static final long serialVersionUID = 2772859540304025558L;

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
	
	@SuppressWarnings("rawtypes")
	@Override
	public int doEndTag() throws JspException {
		IResult rs = (IResult) pageContext.findAttribute(name);	
		if(rs==null)
		{
			throw new JspTagException("[tag:prepare]未找到属性["+name+"]");
		}
		
		try {			
			List listResult = (List)rs.getResult();
			
			// An empty map is the fallback, so a null or empty list still writes a value for the
			// key: the serialised empty map.
			Object record = new HashMap();
			if(listResult != null && listResult.size() > 0) {
				record = listResult.get(0);
			}

			// A null var is passed as an empty string, so JsonUtil always receives a non-null key.
			pageContext.getOut()
			.append(JsonUtil.toJson(var==null? "":var))
			.append(':').append(JsonUtil.toJson(record));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return EVAL_PAGE;
	}
}
