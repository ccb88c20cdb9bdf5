/*
 * Writes every record of a stored result as a single-quoted JavaScript member,
 * 'var':[{'k':'v',...},...], followed by a line break. doEndTag finds the IResult by name in any
 * scope, casts its result to a list of string maps and prints each map as an object literal. Every
 * key and value goes through escapeJs, so quotes, backslashes and markup characters inside them
 * are written as escape sequences. A null list still prints 'var':[].
 */
package com.garbefen.web.tag;

import com.garbefen.core.response.IResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * DataSwapMul标签 将结果集的所有记录输出为 'var':[{...},{...}]
 */
public class DataSwapMul extends TagSupport
{
	private static final long serialVersionUID = -6643782682871386494L;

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
	
	@SuppressWarnings("unchecked")
	@Override
	public int doEndTag() throws JspException {
		IResult rs = (IResult) pageContext.findAttribute(name);	
		if(rs==null)
		{
			throw new JspTagException("[tag:prepare]未找到属性["+name+"]");
		}
		
		try {
			pageContext.getOut().print("'"+var+"':[");
			
			List<HashMap<String,String>> listResult = (List<HashMap<String,String>>)rs.getResult();
			if(listResult != null) {
				int iRowCount = 0;
				Iterator<HashMap<String,String>> itList = listResult.iterator();
				while(itList.hasNext()) {
					// The post-incremented counter puts a comma before every row except the first,
					// so three rows give {..},{..},{..}.
					if(iRowCount++ > 0)
						pageContext.getOut().print(",");
					
					pageContext.getOut().print("{");
					HashMap<String,String> oRecord = itList.next();
					
					// A null list element still prints {}, keeping one object per list entry.
					if(oRecord != null) {
						int iColCount = 0;
						Iterator<Map.Entry<String, String>> itMap = oRecord.entrySet().iterator();
						while (itMap.hasNext()) {
							Map.Entry<String, String> element = itMap.next();
							String strKey = element.getKey().toString();
							String strValue = element.getValue().toString();
							// The regex is a backslash-escaped line feed, which matches a plain
							// LF, so every LF is removed before escaping; a CR stays and escapeJs
							// writes it as \r.
							strValue = strValue.replaceAll("\\\n", "");
							
							if(iColCount++ > 0)
								pageContext.getOut().print(",");
							
							pageContext.getOut().print("'"+escapeJs(strKey)+"':");
							pageContext.getOut().print("'"+escapeJs(strValue)+"'");
						}
					}
					pageContext.getOut().print("}");
				}
			}
			
			pageContext.getOut().println("]");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return EVAL_PAGE;
	}

	private static String escapeJs(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					// Encoding < and > keeps sequences such as </script> out of the emitted text,
					// and U+2028 and U+2029 are encoded because older JavaScript engines treat
					// them as line terminators inside string literals.
					if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}
}
