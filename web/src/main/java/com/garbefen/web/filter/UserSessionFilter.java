/*
 * Lets a request through only when its path is exempt or its session shows a login; otherwise the
 * filter writes a relogin reply itself and never calls the chain. Each request first makes sure
 * the inactivity timeout, in minutes, is cached in the servlet context attribute nooprateTimeout,
 * loading it through a bex call on the core bean. The root path passes at once. A one-segment path
 * is matched against login-control and a deeper path's first segment against dir-control. Other
 * requests face the idle-time check, then the loginflag and updatepassword attributes, then a
 * tokenid parameter looked up through a second bex call.
 */
package com.garbefen.web.filter;

import com.garbefen.core.IEntry;
import com.garbefen.core.context.SpringContextHelper;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.response.IResult;
import com.garbefen.utils.LogUtil;
import com.garbefen.web.servlet.request.WsHttpServletRequestWrapperSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserSessionFilter implements Filter {

	/**
	 * sLoginControl and sDirControl are regexes applied with find, so a match anywhere in the file
	 * name or directory name exempts the request.
	 */
	private String  sLoginControl   = "";
	private String  sDirControl     = "";
	/**
	 * Written into every relogin reply, either as the parent window's new location or as the
	 * prompt of the ajax replies.
	 */
	private String  sReLoginPage    = "";
	private ServletContext application = null;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.sDirControl   = filterConfig.getInitParameter("dir-control");
		this.sLoginControl   = filterConfig.getInitParameter("login-control");
		this.sReLoginPage = filterConfig.getInitParameter("relogin-page");	
		application = filterConfig.getServletContext();
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = ((HttpServletRequest) request);
		// The request's start time, used both to test the timeout and as the new last-activity
		// time.
		long sl = System.currentTimeMillis();
		String sURI = req.getRequestURI();
		String sContextPath = req.getContextPath();
		String sShortURI = sURI.substring(sContextPath.length());

		// 看是否允许不需要登陆的提交
		// The writer is taken only for a relogin reply, so what the chain runs keeps its own
		// content type and may use the output stream.
		PrintWriter out;
		StringBuffer sPrint = new StringBuffer();
		// When the lookup fails, returns no rows or gives a null value, the attribute stays unset
		// and the lookup is tried again on the next request.
		Object nooprateTimeout = this.application.getAttribute("nooprateTimeout");
		if (nooprateTimeout == null) {
			try {
				LogUtil.info("进入nooprTtimout");
				IEntry entry = (IEntry) SpringContextHelper.getBean("core");

				XMLBex xmlBex = new XMLBex();
				xmlBex.putBex("f_getNooprTtimout");
				IResult rs = entry.doBex(null, null, xmlBex);
				if (rs.isSuccessful()) {
					List lst = (List) rs.getResult();
					if (lst.size() > 0) {
						LogUtil.info("成功获取nooprTtimout");
						Map map = (Map) lst.get(0);
						this.application.setAttribute("nooprateTimeout", map
								.get("nooprateTimeout"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// 根目录访问地址
		if (sShortURI.equals("/")) {
			chain.doFilter(request, response);
			return;
		}

		boolean getFileFlag = false;
		boolean getDirFlag = false;

		// Counts path segments: /login.do has one and takes the file branch, while
		// /jsp/business/user.jsp has three and takes the directory branch with sDir jsp. Exactly
		// one of the two flags ends up true.
		StringTokenizer sTokens = new StringTokenizer(sShortURI, "/");
		if (sTokens.countTokens() == 1) {
			// 获取文件类资源
			getFileFlag = true;
			// 去除前面的/例如/WsAjaxServlet.ka
			String sFile = sShortURI.substring(1);
			Pattern p1 = Pattern.compile(sLoginControl);
			Matcher m1 = p1.matcher(sFile);
			if (m1.find()) {
				chain.doFilter(request, response);
				return;
			}
		} else {
			// 获取目录类资源
			getDirFlag = true;
			// 去除第一个/例如 jsp/business/user.jsp => jsp
			String sDir = sShortURI.substring(1, sShortURI.indexOf("/", 1));
			Pattern p = Pattern.compile(sDirControl);
			Matcher m = p.matcher(sDir);
			if (m.find()) {
				// 目录在免登录范围内，直接放行
				chain.doFilter(request, response);
				return;
			}
		}

		// 取得当前用户session
		LogUtil.info("UserSessionFilter before requestedSessionID="+req.getSession().getId());
		HttpSession session;
		// The session wrapper's getSession is used when the request is that wrapper, which
		// RequestHeaderFilter produces for the session environment.
		if(request instanceof WsHttpServletRequestWrapperSession){
			session = ((WsHttpServletRequestWrapperSession)request).getSession();
		}else{
			session = req.getSession();
		}
		
		if (session != null) {
			// 记录系统操作时间
			if (session.getAttribute("lastoprtime") == null) {
				// A first recorded request only stores the time and cannot time out.
				session.setAttribute("lastoprtime", sl);
			} else {
				long lastoprtime = Long.valueOf(session.getAttribute(
						"lastoprtime").toString());
				// 统一使用当前时间去判断是否登录超时
				Object oTimeout = this.application.getAttribute("nooprateTimeout");
				// The timeout is in minutes, e.g. 30 gives 1,800,000 ms. Any request arriving
				// later than that after the recorded time gets the relogin script. Without a
				// timeout, from a failed lookup, nothing times out.
				if (oTimeout != null && lastoprtime + (Long.valueOf(oTimeout.toString()) * 60L * 1000L) < sl) {
					LogUtil.info("系统过长时间没有操作，需要重新登录");
					sPrint.append("<script language='javascript'>");
					sPrint.append("parent.location=\"" + sReLoginPage + "\";");
					sPrint.append("</script>");
					response.setContentType("text/html;charset=gbk");
					out = response.getWriter();
					out.println(sPrint.toString());
					out.close();
					return;
				} else {
					// Requests whose URI contains .at are checked against the timeout but don't
					// count as activity, so they never extend the idle period.
					if (sURI.indexOf(".at") < 0) {
						session.setAttribute("lastoprtime", sl);
					}
				}
			}
		}

		//判断是否已经登录，如果已经登录，放行
		if(session != null) {
			LogUtil.info("UserSessionFilter after requestedSessionID="+session.getId());
			String sLoginFlag  = (String)session.getAttribute("loginflag");
			String sPasswordFlag  = (String)session.getAttribute("updatepassword");
			
			if(sLoginFlag != null || sPasswordFlag != null) {
				chain.doFilter(request, response);
				return;
			}
		}
		
		//判断是否是通过token认证,如果通过token认证放行
		String  tokenid    = req.getParameter("tokenid");
		// A blank tokenid counts as absent. On success, the session first gets a new id, so an id
		// known before the login is not logged in, and loginflag is set so later requests pass
		// the flag check. ws_custId is custid with "0000" appended, e.g. "123" gives "1230000".
		if(session != null && tokenid != null && !"".equals(tokenid.trim())) {
			//从token中获取用户信息tokeninfo
			try {
				LogUtil.info("进入token认证");
				IEntry entry = (IEntry) SpringContextHelper.getBean("core");
				
				XMLBex xmlBex = new XMLBex();
				xmlBex.putBex("getAuthInfo_by_tokenid");
				xmlBex.addParam("tokenid", tokenid); 
				IResult rs = entry.doBex(null, null, xmlBex);
				if(rs.isSuccessful()){
					List lst = (List)rs.getResult();
					if(lst.size() > 0) {
						LogUtil.info("成功通过token获取用户");
						// The result is a list of rows, and only the first row's fields are copied
						// into the session.
						Map map = (Map)lst.get(0);
						req.changeSessionId();
						session.setAttribute("wsuser", map.get("custid"));
						session.setAttribute("custId", map.get("custid"));
						session.setAttribute("ws_custId",map.get("custid") + "0000");
						session.setAttribute("serverid",map.get("serverid"));
						session.setAttribute("exchangeid", map.get("exchangeid"));
						session.setAttribute("ipAddress", map.get("ipaddress"));
						session.setAttribute("macAddress", map.get("macaddress"));
						session.setAttribute("distributorno", map.get("distributorno"));
						session.setAttribute("distributorcode", map.get("distributorcode"));
						session.setAttribute("servicelogininfo",map);
						session.setAttribute("loginflag", "true");
						chain.doFilter(request, response);
						return;
					}
				}
			
			} catch (Exception e) {
				// A failed token lookup is only printed, and the request then falls through to the
				// relogin reply.
				e.printStackTrace();
			}
		}
		// Reached only with no exemption, no login flag and no accepted token; what is written
		// below is all the client gets.
		response.setContentType("text/html;charset=gbk");
		out = response.getWriter();
		// For a one-segment path, WsAjaxServlet.ka requests get a JSON-style object with flag
		// timeout and the relogin page as prompt, and all others get a script that moves the
		// parent window there.
		if (getFileFlag) {
			// 返回错误信息指定登陆页面
			if(sShortURI.endsWith("WsAjaxServlet.ka")){
				sPrint.append("{'ws_timeout':{'flag':'timeout','prompt':'");
				sPrint.append(sReLoginPage);
				sPrint.append("'}}");				
			}else{
				sPrint.append("<script language='javascript'>");
				sPrint.append("parent.location=\"" + sReLoginPage + "\";");
				sPrint.append("</script>");
			}
			LogUtil.error("非法访问：" + sURI);
			out.println(sPrint.toString());
			out.close();
		}
		if (getDirFlag) {
			// For deeper paths, those ending in WsAjaxServlet.as get the same data as GBK-declared
			// XML, and others get the script.
			if(sShortURI.endsWith("WsAjaxServlet.as")){
				sPrint.append("<?xml version=\"1.0\" encoding=\"GBK\"?><response>");
	    		sPrint.append("<flag>timeout</flag>");
	    		sPrint.append("<prompt>");
	    		sPrint.append(sReLoginPage);
	    		sPrint.append("</prompt></response>");
			}else{
				sPrint.append("<script language='javascript'>");
				sPrint.append("parent.location=\"" + sReLoginPage + "\";");
				sPrint.append("</script>");
			}
			out.println(sPrint.toString());
			out.close();

		}
	}
}
