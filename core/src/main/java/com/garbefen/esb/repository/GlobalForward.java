/*
 * Resolves an error code to a page path, with a default for codes not in the map.
 */
package com.garbefen.esb.repository;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局跳转：错误代码 -> 页面路径，未列出的代码跳到defaultPath
 */
public class GlobalForward {
	private Map<String, String> forwards = new HashMap<String, String>();
	private String defaultPath;

	public void setForwards(Map<String, String> forwards) {
		this.forwards = forwards;
	}

	public void setDefaultPath(String defaultPath) {
		this.defaultPath = defaultPath;
	}

	public String getGlobalForward(String errorCode) {
		// With forwards {"0":"/err.jsp"}, code "0" gives "/err.jsp". A null code or an unlisted
		// one gives defaultPath, which is null if it was never set.
		String path = errorCode == null ? null : forwards.get(errorCode);
		return path == null ? defaultPath : path;
	}
}
