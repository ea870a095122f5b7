/*
 * Sends messages for one class to the java.util.logging Logger of that class name. When a method
 * is given, its name and a colon go before each message.
 */
package com.lannezo.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of one class (and method), over java.util.logging: debug is FINE, info INFO, warn WARNING, error SEVERE.
 */
public class XDINLogger {

	private final Logger logger;
	private final String prefix;

	XDINLogger(String className, String method) {
		this.logger = Logger.getLogger(className);
		// With method pick, debug("done") logs "pick: done" at FINE; a null method leaves messages
		// unchanged.
		this.prefix = method != null ? method + ": " : "";
	}

	public void debug(String message) {
		logger.fine(prefix + message);
	}

	public void debug(String message, Throwable t) {
		logger.log(Level.FINE, prefix + message, t);
	}

	public void info(String message) {
		logger.info(prefix + message);
	}

	public void warn(String message) {
		logger.warning(prefix + message);
	}

	public void error(String message) {
		logger.severe(prefix + message);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, prefix + message, t);
	}
}
