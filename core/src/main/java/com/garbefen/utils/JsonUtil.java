/*
 * Wraps a single shared Gson instance for converting objects and strings to JSON.
 */
package com.garbefen.utils;

import com.google.gson.Gson;

public class JsonUtil {
	private static final Gson gson = new Gson();

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}

	/**
	 * 字符串的JSON转义，不带两边的引号；单引号等也被转义，可放入单引号中
	 */
	public static String toJsonString(String s) {
		String json = gson.toJson(s);
		// Gson quotes the string, so cutting the first and last character removes those quotes:
		// a"b becomes a\"b.
		return json.substring(1, json.length() - 1);
	}
}
