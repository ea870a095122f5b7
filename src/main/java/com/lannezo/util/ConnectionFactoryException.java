package com.lannezo.util;

/**
 * Thrown when a database connection cannot be had.
 */
public class ConnectionFactoryException extends Exception {

	public ConnectionFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
