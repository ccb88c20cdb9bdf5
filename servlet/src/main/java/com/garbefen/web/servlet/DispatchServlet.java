/*
 * Maps a *.do request onto a bex run by the core engine, then decides where the request goes from
 * the forward configured for that bex and the forward code in the result. processRequest builds
 * the XMLBex from the URI and the request parameters and hands it to doBex. doBex calls itself
 * when a forward chains to another bex, and otherwise forwards to a page or sends 404. The result,
 * the forward and the route values are left as request attributes for the target page.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.exception.WsException;
import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;
import com.garbefen.esb.repository.ActionForward;
import com.garbefen.esb.repository.ActionForwardRoute;
import com.garbefen.esb.repository.Bexs;
import com.garbefen.esb.repository.GlobalForward;
import com.garbefen.utils.LogUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class DispatchServlet extends WsHttpServlet {
	public DispatchServlet() {
	}
	
	@Override
		public void init() throws ServletException {
		}
	
	protected void processRequest(WsHttpServletRequest request,
			WsHttpServletResponse response, String method)
			throws ServletException, IOException {
		String sURI = request.getRequestURI();
		// Takes the first path segment ending in .do. For example, "/app/order_query.do" matches
		// "/order_query.do", and the substring drops the leading slash and the three-character
		// ".do", giving bex "order_query". A URI with no match gets nothing written from here.
		Matcher m = Pattern.compile("/[^/]+\\.do").matcher(sURI);
		if (m.find()) {			
			String sBexNo = m.group();
			sBexNo = sBexNo.substring(1, sBexNo.length()-3);
			
			XMLBex xmlBex = new XMLBex();
			xmlBex.putBex(sBexNo);
			// Only the first value of each parameter is copied, since getParameter returns a
			// single value even for repeated names.
			Enumeration e = request.getParameterNames();
			while(e.hasMoreElements()){
				String sName = (String)e.nextElement();
				String sValue = request.getParameter(sName);
				xmlBex.addParam(sName, sValue);
			}
			LogUtil.info(xmlBex.toXML());
			doBex(request, response,xmlBex);
		}
	}
	
	
	
	private void doBex(WsHttpServletRequest wsRequest,WsHttpServletResponse wsResponse,XMLBex xmlBex)
			throws ServletException, IOException {
		try {
			//获得BEX引擎
			IEntry entry = (IEntry)SpringContextHelper.getBean("core");
			//执行BEX，运行xmlbex中bex。返回执行结果rs
			IResult rs = entry.doBex(wsRequest,wsResponse,xmlBex);

			//从rs中获得：1、是成功还是失败，2、从结果数据集中取值
			//获得forward，从forward中，得到：1、type，2、path，3、route
			String sBexNo = xmlBex.getBex();
			Bexs bexs = (Bexs)SpringContextHelper.getBean("bexs");
			// The forward is chosen by the bex number plus the forward code the engine put in the
			// result. A null forward sends the request to the global error mapping in the else
			// branch.
			ActionForward forward = bexs.getActionForward(sBexNo, rs.getForwardCode());
			if(forward != null){
				String sPath = forward.getPath();
				String sType = forward.getType();
				LogUtil.info("path:"+sPath+",type:"+sType);
				// A "bex" forward chains. The same XMLBex, still holding the original parameters,
				// is rerun under the bex named by path, and nothing from this step is set on the
				// request.
				if(sType.equals("bex")){
					xmlBex.putBex(sPath);
					doBex(wsRequest,wsResponse,xmlBex);
					return;
				}
				wsRequest.setAttribute("wsresult", rs);
				wsRequest.setAttribute("wsforward", forward);
				HashMap<String, String> mapRoutes = new HashMap<String, String>();
				Iterator itRoutes = forward.getRoute();
	
				// Each route adds one entry to the wsroute map. The value comes from the request
				// parameter of the same name, from a configured constant, or from the first record
				// of the result list; an empty list acts as an empty record, so the route is
				// skipped. Unknown sources are logged and skipped.
				while (itRoutes.hasNext()) {
					ActionForwardRoute route = (ActionForwardRoute) itRoutes.next();
					String sRouteName = route.getName();
					String sRouteFrom = route.getFrom();
					if (sRouteFrom.equals("request")) {
						mapRoutes.put(sRouteName, xmlBex.getParamString(sRouteName));
						continue;
					} else if (sRouteFrom.equals("constant")) {
						mapRoutes.put(sRouteName, route.getValue());
						continue;
					} else if (sRouteFrom.equals("result")) {
						List listResult = (List) rs.getResult();
						HashMap oRecord = listResult.isEmpty() ? new HashMap() : (HashMap) listResult.get(0);
						String sValue = (String) oRecord.get(sRouteName);
						if(sValue != null){
							mapRoutes.put(sRouteName, sValue);
						}else{
							LogUtil.info("未找到从返回结果路由的参数["+sRouteName+"]");
						}
						continue;
					} else {
						LogUtil.info("不支持的路由类型["+sRouteFrom+"]");
					}
				}
				wsRequest.setAttribute("wsroute", mapRoutes);
	
				//获得跳转路径
				if(sType.equals("param")){
					//设置从请求参数跳转，只跳到应用内WEB-INF、META-INF之外的页面
					sPath = xmlBex.getParamString(sPath);
					// For a "param" forward, the path names a request parameter. With path
					// "target" and target=/pages/ok.jsp the request forwards there, while
					// /WEB-INF/a.jsp or /x/../WEB-INF/a.jsp is refused and ends in 404.
					if (!isPublicPath(sPath)) {
						LogUtil.info("不允许的跳转路径["+sPath+"]");
						sPath = null;
					}
				}else if(sType.equals("result")){
					// For a "result" forward, the path is a key into the first result record, and
					// its value becomes the page; a missing key leaves null and so gives 404. Any
					// other type uses the configured path as it stands.
					List listResult = (List) rs.getResult();
					HashMap oRecord = listResult.isEmpty() ? new HashMap() : (HashMap) listResult.get(0);
					if (oRecord.get(sPath) == null) {
						LogUtil.info("未找到从返回结果跳转的参数["+sPath+"]");
					}
					sPath = (String) oRecord.get(sPath);
				}
				//forward to JSP 
				LogUtil.info("跳转："+sPath);
				if (sPath == null) {
					wsResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				
				RequestDispatcher dispatcher = this.getServletContext().getRequestDispatcher(sPath);
				dispatcher.forward(wsRequest, wsResponse);
			}else {
				GlobalForward globalForward = (GlobalForward)SpringContextHelper.getBean("GlobalForward");
				// The global page is looked up by the result's error code, and only wsresult, not
				// the route map, is set for it.
				String sForward = globalForward.getGlobalForward(rs.getErrorCode());
				LogUtil.info("全局跳转："+sForward);
				wsRequest.setAttribute("wsresult", rs);
				RequestDispatcher dispatcher = this.getServletContext().getRequestDispatcher(sForward);
				dispatcher.forward(wsRequest, wsResponse);
			}	
		} catch (WsException e) {
			LogUtil.info("==WsException=异常====");
			e.printStackTrace();
			// Engine failures and any other exception reach the container as a ServletException
			// after logging. This includes a URISyntaxException from isPublicPath on a malformed
			// parameter path.
			throw new ServletException(e);
		}catch(Exception e){
			LogUtil.info("==Exception=异常====");
			e.printStackTrace();
			throw new ServletException(e);
		}
	}
	
	/**
	 * 以/开头，解码后没有.、..段和空段，且不在WEB-INF、META-INF下
	 */
	private static boolean isPublicPath(String sPath) throws URISyntaxException {
		// URI.getPath decodes percent escapes, so "/%57EB-INF/a.jsp" is checked as
		// "/WEB-INF/a.jsp". A null input, or a URI with no path, gives false.
		String sDecoded = sPath == null ? null : new URI(sPath).getPath();
		if (sDecoded == null || !sDecoded.startsWith("/") || sDecoded.contains("//")
				|| !sDecoded.equals(new URI(null, null, sDecoded, null).normalize().getPath())) {
			return false;
		}
		// Upper-casing makes the WEB-INF and META-INF test case-insensitive, so "/web-inf/x.jsp"
		// is refused too.
		String sUpper = sDecoded.toUpperCase();
		return !sUpper.startsWith("/WEB-INF") && !sUpper.startsWith("/META-INF");
	}

	private static final long serialVersionUID = -8793880701173849966L;
}
