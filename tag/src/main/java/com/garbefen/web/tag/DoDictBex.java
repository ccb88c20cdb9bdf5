/*
 * Runs a bex and writes its rows as a client-side dictionary: var
 * <kjaxDict>={'<dict>':[['code','name','spell'],...]}. The five attributes are checked in
 * doEndTag, after the body has had its chance to add parameters through addParam, and any empty
 * one throws JspTagException. Each result row is read as a map: the code and name attributes pick
 * its columns, and a third value is derived from the name with CHSSpell. The parameter map is
 * cleared once output is written, so a reused handler starts with no parameters.
 */
package com.garbefen.web.tag;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.CHSSpell;
import com.garbefen.web.servlet.request.WsHttpServletRequestWrapper;
import com.garbefen.web.servlet.response.WsHttpServletResponseWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 执行BEX标签
 */
public class DoDictBex extends TagSupport implements IParam
{
	private static final long serialVersionUID = -2815102892938517590L;

	private String wsDict;
	private String dict;
	private String code;
	private String name;
	private String bex;
	private HashMap<String, String> mapParams = new LinkedHashMap<String, String>();
	
	public DoDictBex()
	{
	}
	
	/**
	 * The attribute is exposed as kjaxDict although it fills the wsDict field, which names the
	 * JavaScript variable printed below.
	 */
	public String getKjaxDict() {
		return wsDict;
	}

	public void setKjaxDict(String wsDict) {
		this.wsDict = wsDict;
	}

	public String getDict() {
		return dict;
	}

	public void setDict(String dict) {
		this.dict = dict;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
		return EVAL_BODY_INCLUDE;
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	public int doEndTag() throws JspException {
		if(wsDict == null || wsDict.equals("") == true)
		{
			throw new JspTagException("[tag:dodictbex][wsDict]不能为空");
		}
		if(dict == null || dict.equals("") == true)
		{
			throw new JspTagException("[tag:dodictbex][dict]不能为空");
		}
		if(code == null || code.equals("") == true)
		{
			throw new JspTagException("[tag:dodictbex][code]不能为空");
		}
		if(name == null || name.equals("") == true)
		{
			throw new JspTagException("[tag:dodictbex][dictName]不能为空");
		}
		if(bex == null || bex.equals("") == true)
		{
			throw new JspTagException("[tag:dodictbex][bex]不能为空");
		}
		
		WsHttpServletRequest wsRequest = new WsHttpServletRequestWrapper((HttpServletRequest) pageContext.getRequest()); 
		WsHttpServletResponse wsResponse = new WsHttpServletResponseWrapper((HttpServletResponse) pageContext.getResponse());
		
		try
		{
			IEntry entry = (IEntry) SpringContextHelper.getBean("core");
			
			XMLBex xmlBex = new XMLBex();
			xmlBex.putBex(bex);
			xmlBex.addMap(mapParams);	
			
			// The same bex path as DoBex, but the result is rendered straight away rather than
			// stored in a scope.
			IResult rs = entry.doBex(wsRequest,wsResponse,xmlBex);

			// The variable opening is written before the result is inspected, so with kjaxDict d
			// and a null result list the output is var d={}.
			pageContext.getOut().print("var "+wsDict+"={");
			List listResult = (List)rs.getResult();
			if(listResult != null)
			{
				pageContext.getOut().print("'"+dict+"':[");
				
				int iRow = 0;
				Iterator itRows = listResult.iterator();
				while(itRows.hasNext())
				{
					HashMap oRecord = (HashMap)itRows.next();
					
					// Commas go only between rows: the first row moves iRow from 0 to 1 and prints
					// none.
					if(iRow++ > 0) 
						pageContext.getOut().print(",");
					
					// A row whose code column is missing or empty throws JspTagException; the rows
					// already printed stay in the output and the parameter map is not cleared.
					String sCode = (String)oRecord.get(code);
					if(sCode == null || "".equals(sCode) == true)
					{
						throw new JspTagException("[tag:dodictbex]字典项代码不能为空");
					}
					
					// A missing name becomes the empty string, so CHSSpell and escapeJs always
					// receive a non-null name.
					String sName = (String)oRecord.get(name);
					if(sName == null)
						sName = "";
					
					String sSpell = CHSSpell.getHeadSpellCode(sName);
					// Each value is escaped and single-quoted, so a name O'Neil is written as
					// 'O\'Neil'.
					pageContext.getOut().print("['"+escapeJs(sCode)+"',");
					pageContext.getOut().print("'"+escapeJs(sName)+"',");
					pageContext.getOut().print("'"+escapeJs(sSpell)+"']");
				}
				
				pageContext.getOut().print("]");
			}
			pageContext.getOut().print("}");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.mapParams.clear();
		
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
