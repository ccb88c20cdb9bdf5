/*
 * Handles file-import requests. GET and POST both wrap the raw request and response and reach
 * processRequest, which branches on the "pathInfo" parameter: "open_conn" runs an import over a
 * transport connection and answers with a script callback, "close_conn" closes a transport
 * connection by id, and any other value parses a multipart upload in the request itself. In the
 * upload paths each uploaded file is stored, xls and xlsx files are converted to csv, and the
 * stored path reaches the "core" IEntry bean as the bex parameter "importFileServerAbsolutePath".
 * init must run first, because it sets connManager and the debug flag that openConn reads.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.Results;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;
import com.garbefen.utils.XlsUtil;
import com.garbefen.utils.XlsxUtil;
import com.garbefen.web.servlet.request.WsHttpServletRequestWrapper;
import com.garbefen.web.servlet.response.WsHttpServletResponseWrapper;
import com.garbefen.web.servlet.transport.ITransportConnection;
import com.garbefen.web.servlet.transport.TransportConnectionManager;
import com.garbefen.web.servlet.transport.TransportServletResponse;
import com.garbefen.web.servlet.transport.bex.BexConnection;
import com.garbefen.web.servlet.transport.bex.IBexConnection;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 用于文件导入，返回值带json
 * 
 */
public class WsImportServlet extends WsHttpServlet {
	private static final long serialVersionUID = -7128649342638625761L;

	/**
	 * Null until init assigns the shared TransportConnectionManager instance; openConn and
	 * closeConn both depend on it.
	 */
	private TransportConnectionManager connManager;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.
	 * HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET is treated exactly like POST, so the base class's casting doGet is never used by
		// this servlet.
		doPost(request, response);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		connManager = TransportConnectionManager.getInstance();

		// Debug turns on only when the init parameter "isDebug" equals "true" in any letter case;
		// if the parameter is absent or holds another value, debug stays false. The result is also
		// passed on to the connection manager.
		String debugPropValue = getServletConfig().getInitParameter(
				IS_DEBUG_PROP);
		if (debugPropValue != null) {
			if (debugPropValue.equalsIgnoreCase("true")) {
				isDebug = true;
			}
		}
		connManager.setDebug(isDebug);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.
	 * HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Set before wrapping. processRequest later sets a Content-Type header that names UTF-8.
		response.setCharacterEncoding("GBK");
		WsHttpServletRequest wsRequest = new WsHttpServletRequestWrapper(
				request);
		WsHttpServletResponse wsResponse = new WsHttpServletResponseWrapper(
				response);
		// Always labelled "POST", because doGet also lands here.
		processRequest(wsRequest, wsResponse, "POST");
	}

	/**
	 * Same steps as the base createBex, but it takes the wrapped types and adds the stored file
	 * path after the request parameters. It still returns null when there is no "bex" parameter.
	 */
	protected XMLBexs createBex(WsHttpServletRequest req,
			WsHttpServletResponse resp, String saveAbsolutePath) {
		String bexname = req.getParameter("bex");
		if (bexname == null) {
			return null;
		}
		XMLBexs xmlBexs = new XMLBexs();
		XMLBex xmlBex = new XMLBex();
		xmlBex.putBex(bexname);
		xmlBexs.addBex(xmlBex);
		Enumeration enu = req.getParameterNames();
		while (enu.hasMoreElements()) {
			String name = (String) enu.nextElement();
			String value = req.getParameter(name);
			xmlBex.addParam(name, value);
		}

		xmlBex.addParam("importFileServerAbsolutePath", saveAbsolutePath);
		return xmlBexs;
	}

	@Override
	protected void processRequest(WsHttpServletRequest request,
			WsHttpServletResponse response, String method)
			throws ServletException, IOException {
		// Manage proxy caching
		if (request.getProtocol().compareTo("HTTP/1.0") == 0) {
			response.setHeader("Pragma", "no-cache");
		}

		if (request.getProtocol().compareTo("HTTP/1.1") == 0) {
			response.setHeader("Cache-Control", "no-cache");
		}

		response.setDateHeader("Expires", -1);
		response.setHeader("Connection", "keep-alive"); // 1.1

		// Set before the getParameter call below so that parameters are decoded as UTF-8. The
		// servlet API ignores a request encoding set after parameters have been read.
		request.setCharacterEncoding("UTF-8");
		response.setHeader("Content-Type", "text/html;charset=UTF-8");

		String pathInfo = request.getParameter("pathInfo");
		if (OPEN_CONN_PATH.equals(pathInfo)) {
			openConn(request, response);
		} else if (CLOSE_CONN_PATH.equals(pathInfo)) {
			closeConn(request, response);
		} else {
			DiskFileItemFactory fac = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(fac);
			// Headers of multipart parts, including uploaded file names, are decoded as GBK.
			upload.setHeaderEncoding("GBK");
			List fileList = null;
			String saveFileName = "";
			String savAbsolutePath = "";
			try {
				fileList = upload.parseRequest(request);
				Iterator<FileItem> it = fileList.iterator();
				while (it.hasNext()) {
					FileItem item = it.next();
					// Only file parts are stored. When several files arrive, savAbsolutePath keeps
					// only the last one, and that is the path passed on.
					if (!item.isFormField()) {
						String name = item.getName();
						// Drops any client path up to the last backslash and prefixes a random
						// UUID, e.g. "C:\\in\\a.xlsx" becomes "<uuid>a.xlsx". A relative File
						// resolves against the JVM working directory.
						saveFileName = UUID.randomUUID().toString()+name.substring(name.lastIndexOf("\\")+1);
						File f = new File(saveFileName);
						if (!f.exists())
							f.createNewFile();
						item.write(f);
						savAbsolutePath = f.getAbsolutePath();
						//判断文件的格式是否正确，xls、xlsx时自动转化为csv
						if(name.lastIndexOf(".")>=0){
							String extName = name.substring(name.lastIndexOf(".")+1);
							if(extName.equalsIgnoreCase("xls")){
								XlsUtil.xls2csv(savAbsolutePath, savAbsolutePath+".csv", -1, 1000);
								savAbsolutePath += ".csv";
							}else if(extName.equalsIgnoreCase("xlsx")){
								XlsxUtil.xlsx2csv(savAbsolutePath, savAbsolutePath+".csv", -1);
								savAbsolutePath += ".csv";
							}else if(extName.equalsIgnoreCase("csv")){
								//csv格式不处理，直接进行导入
							}else{
								// For an unsupported type, or a name without a dot, the method
								// returns without calling the bex and without writing a body.
								LogUtil.info("不支持的文件类型");
								return;
							}
						}else{
							LogUtil.info("不支持的文件类型");
							return;
						}
					}
				}
                
			} catch (FileUploadException ex) {
				// Upload or conversion errors are printed and the method returns with no response
				// body.
				System.out.println(ex.getMessage());
				return;
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return;
			}
			XMLBexs xmlBexs = createBex(request, response,savAbsolutePath);

			// The bex runs in the "core" IEntry bean from the Spring context.
			IEntry entry = (IEntry) SpringContextHelper.getBean("core");

			Results rs = entry.doBexs(request, response, xmlBexs);
			Writer write = response.getWriter();
			String reStr = "";
			try {
				// The JSON is wrapped in a textarea element. If serialising or writing fails, a
				// fallback object keyed by the bex names, with flag "0" and the exception message
				// as prompt, is written instead. The writer is closed in every case.
				reStr = "<textarea>" + rs.toJson() + "</textarea>";
				write.write(reStr);
				LogUtil.info(reStr);
				write.flush();
			} catch (Exception e) {
				reStr = "<textarea>" + "{\"" + xmlBexs.getBexNames()
						+ "\":{\"flag\":\"0\",\"prompt\":\"" + e.getMessage()
						+ "\"}}" + "</textarea>";
				write.write(reStr);
				LogUtil.info(reStr);
				write.flush();
			} finally {
				write.close();
			}
		}
	}

	/**
	 * Unlike processRequest, this path takes the bex from the transport connection, not from a
	 * "bex" parameter, and adds the stored path straight to that XMLBex. Results go to a
	 * TransportServletResponse bound to the connection. The finally block closes the connection
	 * with true even after the early returns inside the try.
	 */
	private void openConn(WsHttpServletRequest request,
			WsHttpServletResponse resp) {

		IBexConnection conn = new BexConnection(connManager.openConnection(
				request, resp));
		try {
			// 获取业务bex
			XMLBexs xmlBexs = conn.getRequestBex();
			XMLBex xmlBex = xmlBexs.getBex();
			// 业务处理
			IEntry entry = (IEntry) SpringContextHelper.getBean("core");
			LogUtil.info("------------------------- begin ---------------------------------");
			WsHttpServletResponse response = new TransportServletResponse(conn);
			DiskFileItemFactory fac = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(fac);
			upload.setHeaderEncoding("GBK");
			List fileList = null;
			String saveFileName = "";
			String savAbsolutePath = "";
			try {
				fileList = upload.parseRequest(request);
				Iterator<FileItem> it = fileList.iterator();
				while (it.hasNext()) {
					FileItem item = it.next();
					if (!item.isFormField()) {
						String name = item.getName();
						saveFileName = UUID.randomUUID().toString()+name.substring(name.lastIndexOf("\\")+1);
						File f = new File(saveFileName);
						if (!f.exists())
							f.createNewFile();
						item.write(f);
						savAbsolutePath = f.getAbsolutePath();
						//判断文件的格式是否正确，xls、xlsx时自动转化为csv
						if(name.lastIndexOf(".")>=0){
							String extName = name.substring(name.lastIndexOf(".")+1);
							if(extName.equalsIgnoreCase("xls")){
								XlsUtil.xls2csv(savAbsolutePath, savAbsolutePath+".csv", -1, 1000);
								savAbsolutePath += ".csv";
							}else if(extName.equalsIgnoreCase("xlsx")){
								XlsxUtil.xlsx2csv(savAbsolutePath, savAbsolutePath+".csv", -1);
								savAbsolutePath += ".csv";
							}else if(extName.equalsIgnoreCase("csv")){
								//csv格式不处理，直接进行导入
							}else{
								LogUtil.info("不支持的文件类型");
								return;
							}
						}else{
							LogUtil.info("不支持的文件类型");
							return;
						}
					}
				}
                
			} catch (FileUploadException ex) {
				System.out.println(ex.getMessage());
				return;
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return;
			}
			response.getWriter();
			// Added to the connection's own XMLBex, which is inside the xmlBexs passed to doBexs.
			xmlBex.addParam("importFileServerAbsolutePath", savAbsolutePath);	
			Results rss = entry.doBexs(request, response, xmlBexs);
			// Both branches call the function named by conn.getRespFunc() with the escaped
			// connection id and the JSON result. In debug mode the call is not wrapped in
			// try/catch, so callback errors show in the browser; otherwise they are swallowed.
			if (isDebug) {
				// 回调处理
				String result = "<script type='text/javascript'>"
						+ conn.getRespFunc() + "('" + WsUploadServlet.jsString(conn.getId()) + "',"
						+ WsUploadServlet.jsonMarkup(rss.toJson()) + ");</script>";
				Writer writer = conn.getWriter();
				writer.write(result);
				writer.flush();
			} else {
				String result = "<script type='text/javascript'>try{"
						+ conn.getRespFunc() + "('" + WsUploadServlet.jsString(conn.getId()) + "',"
						+ WsUploadServlet.jsonMarkup(rss.toJson()) + ");"
						+ "}catch(e){}</script>";
				Writer writer = conn.getWriter();
				writer.write(result);
				writer.flush();
			}
			LogUtil.info("------------------------- end ---------------------------------");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conn.close(true);
		}
	}

	private void closeConn(HttpServletRequest req, HttpServletResponse resp) {
		// An id with no matching connection gives null, and then nothing is done.
		String id = req.getParameter(CONN_ID_PROP);
		ITransportConnection conn = connManager.getConnection(id);
		if (conn != null) {
			new BexConnection(conn).close(false);
		}
	}

	/**
	 * Written only in init; read by openConn to choose the form of the callback script.
	 */
	private boolean isDebug = false;

	private static final String OPEN_CONN_PATH = "open_conn";

	private static final String CLOSE_CONN_PATH = "close_conn";

	private static final String CONN_ID_PROP = "conn_id";

	private static final String IS_DEBUG_PROP = "isDebug";

}
