/*
 * Writes a JavaScript variable holding one or more dictionaries fetched from the core entry bean,
 * for example var wsdict={'StudentStatus':[['01','…','zx'],...]}. doStartTag splits name on
 * semicolons, wraps each part in a TransferField and asks doDict for all of them in one call. It
 * then prints each dictionary found as an array of item arrays, and logs and skips any name the
 * result lacks. The body is evaluated after the script text; the IItem counter is kept in iDicts,
 * which doStartTag does not read.
 */
package com.garbefen.web.tag;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.repository.TransferField;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.JsonUtil;
import com.garbefen.utils.LogUtil;
import com.garbefen.web.servlet.request.WsHttpServletRequestWrapper;
import com.garbefen.web.servlet.response.WsHttpServletResponseWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 字典列表标签
 * 获取数据库字典数据浏览 用于生成
 * wsdict = {'StudentStatus':[['01','在校','zx'],['001','+','']]}
 */
public class DictList extends TagSupport implements IItem
{
	private static final long serialVersionUID = 3359942860933444513L;

	private String name;
	private String var = "wsdict";
	/**
	 * Count raised by addDict and reported by getDict; it starts at 0 for a new instance and is
	 * never reset here.
	 */
	private int iDicts = 0;
	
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
		
	@Override
	public void addDict() {
		this.iDicts++;
	}
	
	@Override
	public int getDict() {
		return iDicts;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int doStartTag() throws JspException {
		WsHttpServletRequest wsRequest = new WsHttpServletRequestWrapper((HttpServletRequest) pageContext.getRequest()); 
		WsHttpServletResponse wsResponse = new WsHttpServletResponseWrapper((HttpServletResponse) pageContext.getResponse());

		try
		{	
			List listField = new ArrayList();			
			// String.split drops trailing empty parts, so "A;B;" gives [A, B] and ";" gives no
			// names at all, in which case nothing is printed below.
			String[] arrDict = name.split(";");
			for(int i=0;i<arrDict.length;i++)
			{
				TransferField field = new TransferField();
				field.setDict(arrDict[i]);
				listField.add(field);
			}
			
			// The bean registered as "core" performs the lookup; the wrapped request and response
			// are handed through to it.
			IEntry entry = (IEntry) SpringContextHelper.getBean("core");
			HashMap mapDicts = entry.doDict(wsRequest,wsResponse,listField);
			
			if(arrDict.length > 0) 
			{
				int iDict = 0;
				StringBuffer bfDict = new StringBuffer();
				bfDict.append("var "+var+"={");
				for(int i=0;i<arrDict.length;i++)
				{
					if(mapDicts.containsKey(arrDict[i]) == true)
					{
						// iDict counts only dictionaries actually found, so a missing name between
						// two found ones leaves no stray comma.
						if(iDict++ > 0) bfDict.append(",");
						bfDict.append("'"+arrDict[i]+"':[");
						HashMap mapDictItem = (HashMap)(mapDicts.get(arrDict[i]));
						
						int j=0;
						// Only each entry's value, an ArrayList of item columns, is written; the
						// entry keys are dropped, and item order follows the returned map's
						// iteration order.
						Iterator itMap = mapDictItem.entrySet().iterator();      
						while (itMap.hasNext()) {
						    Map.Entry element = (Map.Entry) itMap.next();
						    
						    ArrayList arrSubItem = (ArrayList)element.getValue();
						    
						    if(j++ > 0) bfDict.append(",");
						    bfDict.append("[");
						    
						    for(int k=0;k<arrSubItem.size();k++)
						    {
						    	if(k > 0) bfDict.append(",");
						    	// Each column is converted with toString, passed through
						    	// JsonUtil.toJsonString and wrapped in single quotes, so a
						    	// three-column item prints as ['01','…','zx'].
						    	bfDict.append("'"+JsonUtil.toJsonString(arrSubItem.get(k).toString())+"'");
						    }
						    
						    bfDict.append("]");
						}
						
						bfDict.append("]");
					}else
					{
						LogUtil.info("未找到字典["+arrDict[i]+"]");
					}
				}
				bfDict.append("}");
				
				LogUtil.info(bfDict);
				pageContext.getOut().print(bfDict);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The dictionary script is written first and the tag's body is included after it; doEndTag
		// then lets the rest of the page run.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

}
