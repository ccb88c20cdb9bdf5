/*
 * Keeps the bex configuration in two maps keyed by bex name: the handler string that BexEngine
 * invokes, and the forwards chosen by a result's forward code.
 */
package com.garbefen.esb.repository;

import java.util.HashMap;
import java.util.Map;

/**
 * bex仓库：bex名 -> 处理器("bean名.方法名")，以及每个bex按跳转代码的ActionForward
 */
public class Bexs {
	/**
	 * The empty default makes every lookup return null until setHandlers supplies the configured
	 * map.
	 */
	private Map<String, String> handlers = new HashMap<String, String>();
	private Map<String, Map<String, ActionForward>> forwards = new HashMap<String, Map<String, ActionForward>>();

	public void setHandlers(Map<String, String> handlers) {
		this.handlers = handlers;
	}

	public void setForwards(Map<String, Map<String, ActionForward>> forwards) {
		this.forwards = forwards;
	}

	/**
	 * 未配置时为null
	 */
	public String getHandler(String bexNo) {
		return handlers.get(bexNo);
	}

	/**
	 * 未配置时为null
	 */
	public ActionForward getActionForward(String bexNo, String forwardCode) {
		Map<String, ActionForward> mapForward = forwards.get(bexNo);
		// Two-level lookup: an unknown bex or an unknown code both give null.
		return mapForward == null ? null : mapForward.get(forwardCode);
	}
}
