/*
 * Reads a raw request body holding bex requests, runs them through the core engine and writes the
 * results back as XML or JSON. The results are merged into one document when the request asks for
 * it.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.Results;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;

public class WsAjaxServlet extends WsHttpServlet {
	private static final long serialVersionUID = 2661001135636445163L;

	@Override
	public void init() throws ServletException {
	}
	
	protected void processRequest(WsHttpServletRequest request,
			WsHttpServletResponse response,String method) throws ServletException, IOException {
		StringBuffer bfRequest = new StringBuffer();
		ServletInputStream inputStream = request.getInputStream();

		try {
			byte byteBuff[] = new byte[4096];
			int count = 0;
			// Bytes map one-to-one onto chars under ISO8859_1, so a UTF-8 character split across
			// two 4096-byte reads is not damaged. The full text is re-encoded and decoded as UTF-8
			// once reading ends.
			while( (count = inputStream.read(byteBuff)) != -1) {
				bfRequest.append(new String(byteBuff,0,count,"ISO8859_1"));
			}
			String sRequest = bfRequest.toString();
			LogUtil.info("------------------Ajax request------------------");
			LogUtil.info(sRequest);
			sRequest = new String(sRequest.getBytes("ISO8859_1"),"utf-8");
			XMLBexs xmlBexs = new XMLBexs(sRequest);
			
			StringBuffer sResult = new StringBuffer();
			IEntry entry = (IEntry) SpringContextHelper.getBean("core");
			Results rss = entry.doBexs(request, response, xmlBexs);
			//处理两种返回：
			if(xmlBexs.needMerge()){
				//多个bex的合并结果，merge
				if(xmlBexs.getFormat().equals("xml"))
					sResult.append(rss.toXml2());
				else	
				sResult.append(rss.toJson2());
				LogUtil.info("多bex结果合并");
			}else{
				// Only the format "xml" gives XML. Any other format value gets JSON, here, in the
				// merge branch and in the content type below.
				if(xmlBexs.getFormat().equals("xml"))
					sResult.append(rss.toXml());
				else	
				sResult.append(rss.toJson());
			}
			// The serialized result is logged only when onlyOne() is false.
			if(!xmlBexs.onlyOne())
				LogUtil.info(sResult);		
			
			LogUtil.info("use "+xmlBexs.getFormat());

			response.setContentType(xmlBexs.getFormat().equals("xml") ? "text/xml;charset=gbk" : "application/json;charset=gbk");
			response.getWriter().println(sResult);
		} catch(Exception e) {
			// Any failure, including a parse error in XMLBexs, is printed and rethrown as a
			// ServletException.
			e.printStackTrace();
			throw new ServletException(e);
		}
		
	}//processRequest
}
