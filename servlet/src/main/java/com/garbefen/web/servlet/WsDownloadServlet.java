/*
 * Builds bex requests from the incoming request with the inherited createBex and lets the core
 * engine run them, leaving the engine to write its output into the response.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.WsHttpServletResponse;

import java.io.IOException;

import javax.servlet.ServletException;

public class WsDownloadServlet extends WsHttpServlet{
	private static final long serialVersionUID = 1;
	@Override
	public void init() throws ServletException {
	}

	@Override
	protected void processRequest(WsHttpServletRequest request,
			WsHttpServletResponse response, String method)
			throws ServletException, IOException {
		XMLBexs xmlBexs = createBex(request,response,method);
		// A null from createBex means the parameters could not become bexs.
		if(xmlBexs == null){
			throw new ServletException("参数错误！");
		}else{
			IEntry entry = (IEntry)SpringContextHelper.getBean("core");
			// The header is set before the engine runs, so the bexs' output goes out as UTF-8
			// HTML.
			response.setHeader("Content-Type","text/html;charset=UTF-8");
			entry.doBexs(request, response, xmlBexs);
		}
	}

}
