/*
 * Abstract servlet base whose doGet and doPost cast the container's request and response to the
 * project's Ws types and pass them, with the label "GET" or "POST", to processRequest, which each
 * subclass implements. createBex turns plain request parameters into a one-bex XMLBexs for
 * subclasses to hand on.
 */
package com.garbefen.web.servlet;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.request.XMLBex;
import com.garbefen.core.request.XMLBexs;
import com.garbefen.core.response.WsHttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WsHttpServlet extends HttpServlet {
	protected abstract void processRequest(WsHttpServletRequest request,
			WsHttpServletResponse response, String method)
			throws ServletException, IOException;

	private static final long serialVersionUID = 3145974737130622521L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The casts need the container to supply objects that implement the Ws interfaces, or a
		// ClassCastException is thrown before processRequest runs.
		processRequest((WsHttpServletRequest) request,
				(WsHttpServletResponse) response, "GET");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest((WsHttpServletRequest) request,
				(WsHttpServletResponse) response, "POST");

	}

	/**
	 * Returns null when there is no "bex" parameter; otherwise one XMLBex named by that parameter,
	 * with every request parameter, "bex" included, added as a param.
	 */
	protected XMLBexs createBex(HttpServletRequest req,
			HttpServletResponse resp, String method) {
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

		return xmlBexs;
	}

}
