/*
 * Receives a multipart upload and passes its first file to the "core" entry bean inside a request
 * bex. processRequest routes on the pathInfo parameter. "open_conn" goes to openConn, which runs
 * the upload over a transport connection and answers with a script that calls the page's callback.
 * "close_conn" closes a connection by its id. Any other value uploads inside the request itself
 * and answers with JSON wrapped in a textarea. Both upload paths add the bytes, file name and
 * content type to the bex from getBex() before calling doBexs, and jsString and jsonMarkup escape
 * any text that ends up in the HTML output.
 */
package com.garbefen.web.servlet;

import com.jspsmart.upload.File;
import com.jspsmart.upload.SmartUpload;
import com.jspsmart.upload.SmartUploadException;
import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.Results;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;
import com.garbefen.web.servlet.request.WsHttpServletRequestWrapper;
import com.garbefen.web.servlet.response.WsHttpServletResponseWrapper;
import com.garbefen.web.servlet.transport.ITransportConnection;
import com.garbefen.web.servlet.transport.TransportConnectionManager;
import com.garbefen.web.servlet.transport.TransportServletResponse;
import com.garbefen.web.servlet.transport.bex.BexConnection;
import com.garbefen.web.servlet.transport.bex.IBexConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 上传文件的包装
 */
public class WsUploadServlet extends WsHttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * 调试标志
	 */
	private boolean isDebug = false;

	public WsUploadServlet() {}
	
	/**
	 * Reads the debug flag once at startup and passes it to the shared connection manager. Only
	 * the init parameter "isDebug" equal to "true", in any letter case, turns it on; any other
	 * value, or no parameter, leaves it false.
	 */
	public void init() throws ServletException {
		super.init();
		
		// The manager comes from TransportConnectionManager.getInstance(), and closeConn later
		// looks connections up in it by id.
		connManager = TransportConnectionManager.getInstance();
		
		// 调试信息
		String debugPropValue = getServletConfig().getInitParameter(IS_DEBUG_PROP);
		if (debugPropValue != null && debugPropValue.equalsIgnoreCase("true")) {
			isDebug = true;
		}
		
		connManager.setDebug(isDebug);
	}
	
	/**
	 * 重载此方法，包装请求和回应后转调processRequest
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// Sets GBK on the raw response before wrapping it, then forwards to processRequest with
		// method "POST".
		response.setCharacterEncoding("GBK");
		WsHttpServletRequest wsRequest = new WsHttpServletRequestWrapper(request);
		WsHttpServletResponse wsResponse = new WsHttpServletResponseWrapper(response);
		processRequest(wsRequest, wsResponse, "POST");
	}
	
	/**
	 * 处理servlet请求，负责数据校验、业务分发及返回数据。
	 * 本方法后处理分开两部分，常用的开始连接、数据传输处理、关闭连接在专门的方法中；
	 * 其它的操作在处理器中进行。
	 */
	@SuppressWarnings("deprecation")
	protected void processRequest(WsHttpServletRequest request, WsHttpServletResponse response, String method)
			throws ServletException, IOException {
        /** 根据请求协议，设置不缓存参数 */
        if (request.getProtocol().compareTo("HTTP/1.0") == 0) {
            response.setHeader("Pragma", "no-cache");
        }
        if (request.getProtocol().compareTo("HTTP/1.1") == 0) {
            response.setHeader("Cache-Control", "no-cache");
        }
        // Together with the protocol-specific no-cache header above, an Expires of -1 tells
        // clients not to reuse this answer.
        response.setDateHeader("Expires", -1);
        /** 设置保持连接 */
        response.setHeader("Connection", "keep-alive");
        /** 设置数据编码和数据类型 */
        request.setCharacterEncoding("UTF-8");
		response.setHeader("Content-Type","text/html;charset=UTF-8");

		// pathInfo is read as a request parameter; any value other than the two constants, null
		// included, falls through to the inline upload branch.
		String pathInfo = request.getParameter("pathInfo");
		
		/** 开始连接 */
		if (OPEN_CONN_PATH.equals(pathInfo)) {
			openConn(request, response);
		} else 
		/** 关闭连接 */
		if (CLOSE_CONN_PATH.equals(pathInfo)) {
			closeConn(request, response);
		} else {
			/** 设置回应数据的类型 */
            response.setContentType("text/html;charset=gbk");
			/** 常规处理，根据传送参数进行适配 */
			XMLBexs xmlBexs = createBex(request, response, method);
			// When createBex returns null, the request stops with "参数错误！" before any upload is
			// read.
			if (null == xmlBexs)
				throw new ServletException("参数错误！");

			XMLBex xmlBex = xmlBexs.getBex();

			SmartUpload su = new SmartUpload();
			su.initialize(this.getServletConfig(), request, response);
			// The limit is 10 * 1024 * 1024 = 10485760 bytes per file.
			su.setMaxFileSize(10 * 1024 * 1024);

			try {
				// On SmartUploadException the method only logs an error and returns, so nothing is
				// written to the response.
				su.upload();
			} catch (SmartUploadException e) {
				LogUtil.error("上传附件失败:SmartUploadException");
				return;
			}
			// Only the file at index 0 is used. Its bytes are copied one at a time into an array,
			// so the stream handed to the bex holds the whole file.
			File file = su.getFiles().getFile(0);
			int iSize = file.getSize();
			byte[] content = new byte[iSize];
			for (int i = 0; i < iSize; i++) {
				content[i] = file.getBinaryData(i);
			}
			String sFileType = file.getContentType();
			ByteArrayInputStream in = new ByteArrayInputStream(content);
			// "data", "filename" and "filetype" are the keys under which the business side
			// receives the upload.
			xmlBex.addObject("data", in);
			xmlBex.addObject("filename", file.getFileName());
			xmlBex.addObject("filetype", sFileType);

			String reStr = "";
			Writer write = response.getWriter();
			try {
				IEntry entry = (IEntry) SpringContextHelper.getBean("core");
				Results rs = entry.doBexs(request, response,
						xmlBexs);
				// The JSON sits inside a textarea, and jsonMarkup escapes <, > and & so the text
				// cannot end the textarea early.
				reStr = "<textarea>"+jsonMarkup(rs.toJson())+"</textarea>";
				write.write(reStr);
				LogUtil.info(reStr);
				write.flush();
			} catch (Exception e) {
				// On any failure the reply keeps the same textarea shape: an object keyed by the
				// text of the bex names, with flag "0" and the exception message as prompt, both
				// escaped by jsString. A null message becomes the text "null" through
				// String.valueOf.
				reStr = "<textarea>{\""+jsString(String.valueOf(xmlBexs.getBexNames()))+"\":{\"flag\":\"0\",\"prompt\":\""+jsString(String.valueOf(e.getMessage()))+"\"}}</textarea>";
				write.write(reStr);
				LogUtil.info(reStr);
				write.flush();
			}
		}
	}

	/**
	 * 打开Bex连接 当标记为调试模式时，Bex处理返回结果后将转调页面的回调函数（回调函数名称在页面中定义）； 否则在返回值前后分别加上异常处理头尾。
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	private void openConn(WsHttpServletRequest req,
			WsHttpServletResponse resp) {
		// Wraps a transport connection opened for this request. SmartUpload and doBexs are given a
		// TransportServletResponse on this connection, not the servlet response.
		IBexConnection conn = new BexConnection(connManager.openConnection(req, resp));
		try{
			XMLBexs xmlBexs = conn.getRequestBex();
			XMLBex xmlBex = xmlBexs.getBex();
			IEntry entry = (IEntry)SpringContextHelper.getBean("core");
			
			LogUtil.info("------------------------- begin ---------------------------------");
	
			WsHttpServletResponse response = new TransportServletResponse(conn);
			
			SmartUpload su = new SmartUpload();
			su.initialize(this.getServletConfig(), req, response);
			su.setMaxFileSize(10 * 1024 * 1024);

			try {
				su.upload();
			} catch (SmartUploadException e) {
				LogUtil.error("上传附件失败:SmartUploadException");
				// This return still runs the finally block, so the connection is closed even when
				// the upload fails.
				return;
			}
			File file = su.getFiles().getFile(0);
			int iSize = file.getSize();
			byte[] content = new byte[iSize];
			for (int i = 0; i < iSize; i++) {
				content[i] = file.getBinaryData(i);
			}
			String sFileType = file.getContentType();
			ByteArrayInputStream in = new ByteArrayInputStream(content);
			xmlBex.addObject("data", in);
			xmlBex.addObject("filename", file.getFileName());
			xmlBex.addObject("filetype", sFileType);

			response.getWriter();
			Results rss = entry.doBexs(req, response, xmlBexs);
			// respFunc is written into the script as code, so it must pass isCallbackName.
			// Otherwise the IllegalArgumentException is caught below and nothing is written.
			String respFunc = conn.getRespFunc();
			if (!isCallbackName(respFunc)) {
				throw new IllegalArgumentException("respFunc");
			}
			String connId = jsString(String.valueOf(conn.getId()));
			String json = jsonMarkup(rss.toJson());
			// In debug mode the callback is called directly, so script errors show up in the page.
			// Otherwise try{...}catch(e){} swallows them.
			if(isDebug){
				String result = "<script type='text/javascript'>" 
					+ respFunc 
					+ "('" 
					+ connId 
					+ "'," 
					+ json 
					+ ");" 
					+ "</script>";
				Writer writer = conn.getWriter();
				writer.write(result);
				writer.flush();
			}else{
				String result = "<script type='text/javascript'>" 
					+ "try{" 
					+ respFunc 
					+ "('" 
					+ connId 
					+ "'," 
					+ json 
					+ ");" 
					+ "}catch(e){}" 
					+ "</script>";
				Writer writer = conn.getWriter();
				writer.write(result);
				writer.flush();
			}
			LogUtil.info("------------------------- end ---------------------------------");			
			
		}catch(Exception e){
			// Exceptions are printed and not rethrown, so failures on this path never reach the
			// servlet container.
			e.printStackTrace();
		}finally{
            // close(true) runs on every exit from the try, whereas closeConn uses close(false).
            conn.close(true);
		}
	}

	/**
	 * Looks the connection up by the conn_id parameter; an unknown or missing id gives null, and
	 * the request then does nothing.
	 */
	private void closeConn(HttpServletRequest req, HttpServletResponse resp) {
		String id = req.getParameter(CONN_ID_PROP);
		ITransportConnection conn = connManager.getConnection(id);
		if(conn != null){
			new BexConnection(conn).close(false);
		}
	}
	
	/**
	 * Accepts dotted names in which every segment is a Java identifier. For example,
	 * "parent.onDone" passes, while "a.", ".a", "a..b" and "f()" fail. The -1 limit makes split
	 * keep trailing empty segments, which is why "a." is rejected.
	 */
	private static boolean isCallbackName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		String[] parts = name.split("\\.", -1);
		for (String part : parts) {
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	static String jsonMarkup(String json) {
		if (json == null) {
			return null;
		}
		return json.replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026");
	}

	static String jsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Set in init and null until then; openConn and closeConn both depend on it.
	 */
	private TransportConnectionManager connManager;
	
	// 常量
	private static final String OPEN_CONN_PATH  = "open_conn";
	private static final String CLOSE_CONN_PATH = "close_conn";
	/**
	 * Request parameter that names the connection closeConn shuts.
	 */
	private static final String CONN_ID_PROP = "conn_id";
	private static final String IS_DEBUG_PROP = "isDebug";
}
