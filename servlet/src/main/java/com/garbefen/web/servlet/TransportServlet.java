/*
 * Serves long-lived connections held by TransportConnectionManager. An open_conn request opens a
 * connection, runs the bexs it carries through the core engine and writes the results back as a
 * script call. A close_conn request closes a connection by id. init must run before any request,
 * since it fetches the shared manager and passes it the debug flag read from the servlet init
 * parameter.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.Results;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.utils.LogUtil;
import com.garbefen.web.servlet.transport.ITransportConnection;
import com.garbefen.web.servlet.transport.TransportConnectionManager;
import com.garbefen.web.servlet.transport.TransportServletResponse;
import com.garbefen.web.servlet.transport.bex.BexConnection;
import com.garbefen.web.servlet.transport.bex.IBexConnection;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TransportServlet extends WsHttpServlet {

	private static final long serialVersionUID = 1L;
	private TransportConnectionManager connManager;
	/**
	 * Set only in init. It decides how the result script is wrapped and whether the entry trace is
	 * printed.
	 */
	private boolean isDebug = false;
	private static final String OPEN_CONN_PATH = "open_conn";
	private static final String CLOSE_CONN_PATH = "close_conn";
	private static final String CONN_ID_PROP = "conn_id";
	private static final String IS_DEBUG_PROP="isDebug";
	
	public TransportServlet() {
		super();
	}
	
	@Override
	protected void processRequest(WsHttpServletRequest request, WsHttpServletResponse response,String method) throws ServletException, IOException {
		// Caching is turned off with the header each protocol version understands, plus an Expires
		// date already in the past.
		if(request.getProtocol().compareTo("HTTP/1.0") == 0)
			response.setHeader("Pragma", "no-cache");
		if(request.getProtocol().compareTo("HTTP/1.1") == 0)
			response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", -1);
		// 保持长连接
		response.setHeader("Connection", "keep-alive");
		//设置请求字符集
		request.setCharacterEncoding("UTF-8");
		//设置页面输出字符集
		response.setHeader("Content-Type", "text/html;charset=UTF-8");
		// Any pathInfo other than open_conn or close_conn leaves the response untouched.
		String pathInfo = request.getParameter("pathInfo");
		if(isDebug) System.out.println(">>进入TransportServlet:pathinfo="+pathInfo);
		if (OPEN_CONN_PATH.equals(pathInfo)) {
			openConn(request, response);
		} else if (CLOSE_CONN_PATH.equals(pathInfo)) {
			closeConn(request, response);
		}
	}
	
	/**
	 * 打开长连接
	 * @param req
	 * @param resp
	 */
	private void openConn(WsHttpServletRequest req, WsHttpServletResponse resp){
		// The connection is opened from the raw request and response and then wrapped. The engine
		// writes through a TransportServletResponse over that same connection rather than through
		// resp.
		IBexConnection conn = new BexConnection(connManager.openConnection(req, resp));
		try {
			XMLBexs xmlBexs = conn.getRequestBex();
			IEntry entry = (IEntry) SpringContextHelper.getBean("core");

			LogUtil.info("------------------------- begin ---------------------------------");
			WsHttpServletResponse response = new TransportServletResponse(conn);

			Results rss = entry.doBexs(req, response, xmlBexs);
			//处理返回前台数据
			if (isDebug) {
				// Debug output calls the client callback bare, so script errors show in the
				// browser; the non-debug form wraps the call in try/catch, so they are dropped.
				// Both forms escape the id and mark up the JSON with the WsUploadServlet helpers.
				String result = "<script type='text/javascript'>"+conn.getRespFunc()+"('"+WsUploadServlet.jsString(conn.getId())+"'," + WsUploadServlet.jsonMarkup(rss.toJson()) + ");</script>";
				Writer writer = conn.getWriter();
				writer.write(result);
				writer.flush();
			}else{
				String result = "<script type='text/javascript'>try{"+conn.getRespFunc()+"('"+WsUploadServlet.jsString(conn.getId())+"'," + WsUploadServlet.jsonMarkup(rss.toJson()) + ");}catch(e){}</script>";
				Writer writer = conn.getWriter();
				writer.write(result);
				writer.flush();
			}
			LogUtil.info("------------------------- end ---------------------------------");
	    } catch (Exception e) {
	       // Failures are only printed. The finally block still closes the connection with true,
	       // where closeConn passes false.
	       e.printStackTrace();
	    }finally{
	       conn.close(true);
	    }
	}
	
	/**
	 * 结束长连接
	 * @param req
	 * @param resp
	 */
	private void closeConn(HttpServletRequest req, HttpServletResponse resp){
		String id = req.getParameter(CONN_ID_PROP);
		// An unknown or missing conn_id yields null, and the request is then ignored.
		ITransportConnection conn = connManager.getConnection(id);
		if(conn != null){
			new BexConnection(conn).close(false);
		}
	}




	@Override
	public void init() throws ServletException {
		super.init();
		connManager= TransportConnectionManager.getInstance();
		// reads debug parameter from web.xml and start/shutdown debugging info
		String debugPropValue = getServletConfig().getInitParameter(IS_DEBUG_PROP);
		// Only a case-insensitive "true" turns debugging on; a missing or other value keeps it
		// off.
		if(debugPropValue!=null && debugPropValue.equalsIgnoreCase("true")){
			isDebug = true;
		}
		connManager.setDebug(isDebug);
	}

	
}
