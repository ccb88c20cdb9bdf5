/*
 * Fetches one page of a stored file by running the load_file_from_server bex with the docid and
 * pagenumber request parameters; the bex writes to the response. doGet and processRequest both end
 * in exec.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class WsFileDownloadServlet extends WsHttpServlet {
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Takes the wrapper request and response types, so it overloads HttpServlet.doGet rather than
	 * overriding it.
	 */
	public void doGet(WsHttpServletRequest request, WsHttpServletResponse response){
		exec(request,response);
	}

	
	public HttpServletResponse exec(WsHttpServletRequest request,
			WsHttpServletResponse response){
	
		
		try {
			HashMap paramMap = new HashMap();
			
			//文件id
			String docid = request.getParameter("docid");
			LogUtil.info("==docid:"+docid);
			paramMap.put("docid", docid);
			
			//文件页码
			String pagenumber = request.getParameter("pagenumber");
			LogUtil.info("==pagenumber:"+pagenumber);
			// A missing or empty pagenumber becomes page "1", while docid is passed on even when
			// null.
			if(pagenumber==null || "".equals(pagenumber)) pagenumber="1";
			paramMap.put("pagenumber", pagenumber);
			
			//调用bex取物理文件
			IEntry entry = (IEntry)SpringContextHelper.getBean("core");
			XMLBex xmlBex = new XMLBex();
			xmlBex.putBex("load_file_from_server");
			xmlBex.addMap(paramMap);
			entry.doBex(request, response, xmlBex);
			
		} catch (Exception e) {
			// Errors are printed and swallowed, so the caller gets no exception and the same
			// response object back.
			e.printStackTrace();
		}
		return response;
	}
	
	
	@Override
	protected void processRequest(WsHttpServletRequest request,
			WsHttpServletResponse response, String method)
			throws ServletException, IOException {
		exec(request,response);
	}


}
