/*
 * Writes the request's route parameters as one JavaScript object member, 'var':{'k':'v',...},
 * ending with a line break. doEndTag reads the map stored in the request attribute "wsroute",
 * single-quotes each key and value after escaping it with escapeJs, and writes an empty object
 * when that attribute is absent.
 */
package com.garbefen.web.tag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 读取请求属性wsroute中的路由参数，输出为 'var':{...}
 */
public class Route extends TagSupport
{
	private static final long serialVersionUID = 3265008049944376913L;

	private String var;
	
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
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int doEndTag() throws JspException {
		try
		{			
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			// Only the request attribute is consulted, not page or session scope.
			HashMap mapRoutes = (HashMap)request.getAttribute("wsroute");
			
			if(mapRoutes != null)
			{
				int iCount = 0;
				pageContext.getOut().print("'"+var+"':{");
				 
				Iterator<Map.Entry<String, String>> itMap = mapRoutes.entrySet().iterator();
				while (itMap.hasNext()) {
					Map.Entry<String, String> element = itMap.next();
					String strKey = element.getKey().toString();
					// Keys and values are converted with toString, so a non-string value such as
					// the Integer 5 is written as '5'.
					String strValue = element.getValue().toString();
					
					// iCount puts commas only between entries, giving {'a':'1','b':'2'}.
					if(iCount++ > 0)
						pageContext.getOut().print(",");
					
					pageContext.getOut().print("'"+escapeJs(strKey)+"':");
					pageContext.getOut().print("'"+escapeJs(strValue)+"'");
				}
				pageContext.getOut().println("}");
			}else
			{
				// With no route map the member is still written, as 'var':{}, so the surrounding
				// literal keeps the same shape.
				pageContext.getOut().println("'"+var+"':{}");	
			}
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
					if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}
}
