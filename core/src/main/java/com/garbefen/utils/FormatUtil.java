/*
 * Converts a string to an object of a given class by reflection, which suits parameter values that
 * arrive as text.
 */
package com.garbefen.utils;

import com.garbefen.core.exception.WsException;

import java.lang.reflect.Method;

public class FormatUtil {
	/**
	 * 把字符串转为clazz类型：String原样返回，其余用类的valueOf(String)或String构造方法，
	 * 如Integer、Long、Boolean、BigDecimal；无法转换时抛出WsException
	 */
	public static Object getParam(String value, Class clazz) {
		if (clazz == String.class) {
			// Strings are returned untrimmed; every other type is parsed from the trimmed value.
			return value;
		}
		try {
			try {
				Method valueOf = clazz.getMethod("valueOf", String.class);
				// A static valueOf(String) is used only if it returns the target type. Integer
				// gives "5" -> 5, while BigDecimal has no such method and falls back to its String
				// constructor.
				if (clazz.isAssignableFrom(valueOf.getReturnType())) {
					return valueOf.invoke(null, value.trim());
				}
			} catch (NoSuchMethodException e) {
				// 没有valueOf时用构造方法
			}
			return clazz.getConstructor(String.class).newInstance(value.trim());
		} catch (Exception e) {
			// Parse errors, a missing constructor and a null value all end up here as WsException
			// with the cause attached.
			throw new WsException("无法把[" + value + "]转换为" + clazz.getName(), e);
		}
	}
}
