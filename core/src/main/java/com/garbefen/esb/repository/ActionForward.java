/*
 * Configures where to go after a bex, chosen from Bexs by the result's forward code: a type, a
 * path whose meaning depends on the type, and a list of route parameters.
 */
package com.garbefen.esb.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 跳转：type为"page"(path是JSP路径)、"bex"(path是下一个bex名)、
 * "param"(path是请求参数名)或"result"(path是结果首行的列名)
 */
public class ActionForward {
	private String path;
	/**
	 * Defaults to "page" when the configuration does not set it.
	 */
	private String type = "page";
	private List<ActionForwardRoute> routes = new ArrayList<ActionForwardRoute>();

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRoutes(List<ActionForwardRoute> routes) {
		this.routes = routes;
	}

	/**
	 * Gives an iterator over the current route list; setRoutes replaces that list as a whole.
	 */
	public Iterator getRoute() {
		return routes.iterator();
	}
}
