/*
 * Loops the tag body over every row of a single-list result. doStartTag reads the IResult under
 * name from page scope and exposes the first row under var and its zero-based index under next
 * (default "i"). doAfterBody keeps advancing the shared iterator, returning EVAL_BODY_AGAIN until
 * the list is exhausted.
 */
package com.garbefen.web.tag;

import com.garbefen.core.response.IResult;

import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 表单返回结果集生成
 */
public class ListOne extends TagSupport 
{
	private static final long serialVersionUID = -9044603357638384714L;

	private String var;
	private String name = "wsresult";
	private String next = "i";
	private int nRow = 0;
	private Iterator itList;
	
	public ListOne()
	{
		itList = null;
	}
	
	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		this.var = var;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
		
	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}
	
	@Override
	public int doStartTag() throws JspException {
		IResult rs = (IResult) pageContext.getAttribute(name);
		if (rs==null) {
			throw new JspTagException("[tag:forlist]指定的数据["+name+"]未找到");
		}
		
		List listResult = (List)rs.getResult();
		// A null list skips the body without error, while a missing IResult throws.
		if (listResult==null) {
			return SKIP_BODY;
		}
		
		itList = listResult.iterator();
		if(itList.hasNext()){
			pageContext.setAttribute(var, itList.next());
			pageContext.setAttribute(next, Integer.valueOf(nRow));
			nRow++;
			return EVAL_BODY_INCLUDE;						
		}	
		return SKIP_BODY;
	}
	
	@Override
	public int doAfterBody() throws JspException {
		// doAfterBody runs only after doStartTag returned EVAL_BODY_INCLUDE, so itList has been
		// set by the time it is read here.
		if(itList.hasNext())
		{
			pageContext.setAttribute(var, itList.next());
			pageContext.setAttribute(next, Integer.valueOf(nRow));
			nRow++;
			return EVAL_BODY_AGAIN;
		}else
		{
			// At the end both page attributes are removed and nRow goes back to 0, so a reused
			// handler numbers its next loop from 0 again.
			pageContext.removeAttribute(var);
			pageContext.removeAttribute(next);

			itList = null;
			nRow = 0;
			
			return SKIP_BODY;
		}
	}
}
