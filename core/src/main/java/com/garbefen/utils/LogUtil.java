/*
 * Routes messages to the java.util.logging logger "com.garbefen", with info at INFO and error at
 * SEVERE.
 */
package com.garbefen.utils;

import java.util.logging.Logger;

public class LogUtil {
	private static final Logger logger = Logger.getLogger("com.garbefen");

	public static void info(Object msg) {
		logger.info(String.valueOf(msg));
	}

	public static void error(Object msg) {
		logger.severe(String.valueOf(msg));
	}
}
