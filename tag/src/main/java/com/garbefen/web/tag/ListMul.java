/*
 * Loops the tag body over one result set taken from a multi-set result. doStartTag finds the
 * IResult under name in page scope and picks the list at index. It sets the first row under var
 * and its zero-based number under next. doAfterBody advances the shared iterator and counter until
 * the rows run out, then removes both attributes and resets its state.
 */
package com.garbefen.web.tag;

import com.garbefen.core.response.IResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 表单返回结果集生成
 */
public class ListMul extends TagSupport 
{
	private static final long serialVersionUID = -3549971059372919753L;

	private String var;
	private String name = "wsresult";
	private int index = 0;
	private String next = "i";
	private int nRow = 0;
	
	private Iterator itList = null;

	public ListMul() {}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getVar() {
		return var;
	}
	
	public void setVar(String var) {
		this.var = var;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public int doStartTag() throws JspException {
		// getAttribute looks only in page scope, unlike the findAttribute lookup in DataJSON, so
		// the result must have been stored on this page, for example by DoBex.
		IResult rs = (IResult) pageContext.getAttribute(name);	
		if(rs==null)
		{
			throw new JspTagException("[tag:forMulList]指定的数据["+name+"]未找到");
		}
		
		List<List<HashMap<String,String>>> listMulResult = (List<List<HashMap<String,String>>>) rs.getResult();
		if(listMulResult == null)
		{
			return SKIP_BODY;
		}
		
		// index is zero-based, so with two sets index 1 picks the second; an index outside the
		// list makes get throw IndexOutOfBoundsException before the null check runs.
		List<HashMap<String,String>> listResult = listMulResult.get(index);
		if(listResult==null)
		{
			throw new JspTagException("[tag:forMulList]指定的结果集["+index+"]未找到");
		}
		
		itList = listResult.iterator();
		// With three rows the body runs three times with next set to 0, 1 and 2; an empty set
		// skips the body and sets no attributes.
		if(itList.hasNext())
		{
			pageContext.setAttribute(var, itList.next());
			pageContext.setAttribute(next, new Integer(nRow));
			nRow++;
			return EVAL_BODY_INCLUDE;		
		}
		return SKIP_BODY;
	}

	@Override
	public int doAfterBody() throws JspException {
		if(itList.hasNext())
		{
			pageContext.setAttribute(var, itList.next());
			pageContext.setAttribute(next, new Integer(nRow));
			nRow++;
			return EVAL_BODY_AGAIN;
		}else
		{
			// Removing the attributes and resetting nRow and itList keeps a reused handler from
			// numbering its next loop from this run's total.
			pageContext.removeAttribute(var);
			pageContext.removeAttribute(next);

			itList = null;
			nRow = 0;
			
			return SKIP_BODY;
		}
	}
}
