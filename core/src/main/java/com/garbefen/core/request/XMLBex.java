/*
 * Holds one bex request: a name and an ordered, mutable map of params. toXML writes it back as a
 * bex element.
 */
package com.garbefen.core.request;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 一个bex请求：bex名和参数。参数值可为字符串或对象。
 */
public class XMLBex {
	private String bex;
	/**
	 * Insertion order is kept, so toXML writes params in the order they were added. Adding a name
	 * again replaces its value but keeps its first position.
	 */
	private LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

	public void putBex(String bex) {
		this.bex = bex;
	}

	public String getBex() {
		return bex;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public void addObject(String name, Object value) {
		params.put(name, value);
	}

	/**
	 * Entries of the given map replace existing params with the same name.
	 */
	public void addMap(Map map) {
		params.putAll(map);
	}

	/**
	 * Returns the live map, so changes to it change this request. doBex copies it before handing
	 * it to a handler.
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * 参数的字符串形式，没有该参数时为null
	 */
	public String getParamString(String name) {
		Object value = params.get(name);
		// Values that are not strings are returned through their toString.
		return value == null ? null : value.toString();
	}

	/**
	 * 形如 <bex name="NAME"><param name="P">V</param></bex>
	 */
	public String toXML() {
		Element eleBex = DocumentHelper.createElement("bex");
		eleBex.addAttribute("name", bex);
		Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> param = it.next();
			// A null value is written as the text "null". dom4j escapes the name and text when
			// asXML runs.
			eleBex.addElement("param").addAttribute("name", param.getKey())
					.setText(String.valueOf(param.getValue()));
		}
		return eleBex.asXML();
	}
}
