/*
 * Writes option elements for a dictionary drop-down list. doStartTag runs the bex named by bex, by
 * default "ws_dict_cache", through the core entry bean. It treats the result as a map from
 * dictionary name to a map of code to label, and prints one option for each entry of the
 * dictionary named by name, escaping codes and labels with escapeHtml. The tag body is included
 * after the generated options.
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 字典下拉框
 */
public class Select extends TagSupport
{
	private static final long serialVersionUID = -8715134863629647991L;

	private String name;
	/**
	 * Default bex name; its result must be a map of dictionary maps for the casts below to
	 * succeed.
	 */
	private String bex = "ws_dict_cache";
	/**
	 * An empty string means no leading all-items option; any other value becomes that option's
	 * value.
	 */
	private String all = "";

	public String getBex() {
		return bex;
	}

	public void setBex(String bex) {
		this.bex = bex;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAll() {
		return all;
	}

	public void setAll(String all) {
		this.all = all;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int doStartTag() throws JspException {
		WsHttpServletRequest wsRequest = new WsHttpServletRequestWrapper((HttpServletRequest) pageContext.getRequest()); 
		WsHttpServletResponse wsResponse = new WsHttpServletResponseWrapper((HttpServletResponse) pageContext.getResponse());

		try
		{	
			IEntry entry = (IEntry) SpringContextHelper.getBean("core");
			
			XMLBex xmlBex = new XMLBex();
			xmlBex.putBex(bex);
			
			IResult rs = entry.doBex(wsRequest,wsResponse,xmlBex);		
			HashMap mapDicts = (HashMap)rs.getResult();
			
			// An unknown dictionary name prints nothing and raises no error.
			if(mapDicts.containsKey(name) == true)
			{
				StringBuffer bfSelect = new StringBuffer();
				HashMap mapDict = (HashMap)mapDicts.get(name);
				Iterator<Map.Entry<String, String>> itItems = mapDict.entrySet().iterator();
				// With all set to X, the list opens with an option whose value is X and whose
				// label is the fixed all-items text.
				if(!all.equals("")) bfSelect.append("<option value=\""+escapeHtml(all)+"\">--全部--");
				
				while(itItems.hasNext())
				{
					Map.Entry<String, String> item = itItems.next();
					// Option order follows the returned map's iteration order; a code 01 labelled
					// A&B is written as <option value="01">A&amp;B.
					bfSelect.append("<option value=\""+escapeHtml(item.getKey())+"\">"+escapeHtml(item.getValue()));
				}
				pageContext.getOut().print(bfSelect);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Escapes the five characters that can end a double-quoted attribute or open markup, e.g. a"&b
	 * becomes a&quot;&amp;b.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
