/*
 * Holds one route parameter of an ActionForward: its name, the source it comes from, and a
 * constant value used when that source is constant.
 */
package com.garbefen.esb.repository;

/**
 * 路由参数：from为"request"、"constant"或"result"，value为常量值
 */
public class ActionForwardRoute {
	private String name;
	private String from;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
