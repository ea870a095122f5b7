package com.lannezo.util;

/**
 * Gives the loggers of the application and logs for classes that keep none.
 */
public class XDINCommonLogHandler {

	public static XDINLogger getLogger(Class clazz) {
		return new XDINLogger(clazz.getName(), null);
	}

	public static XDINLogger getLogger(Class clazz, String method) {
		return new XDINLogger(clazz.getName(), method);
	}

	public static void debug(String className, String method, String message, Exception e) {
		new XDINLogger(className, method).debug(message, e);
	}

	/**
	 * @param force true to log the message even when debug logging is off (as info)
	 */
	public static void debug(String className, boolean force, String message) {
		XDINLogger logger = new XDINLogger(className, null);
		if (force) {
			logger.info(message);
		} else {
			logger.debug(message);
		}
	}

	/**
	 * @param withStackTrace true to log the stack trace of the exception, else only the exception itself
	 */
	public static void error(String className, boolean withStackTrace, Exception e) {
		XDINLogger logger = new XDINLogger(className, null);
		if (withStackTrace) {
			logger.error(e.toString(), e);
		} else {
			logger.error(e.toString());
		}
	}
}
