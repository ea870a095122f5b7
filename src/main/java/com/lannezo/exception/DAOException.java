/*
 * Marks a failed database access as a checked ApplicationException; the five-argument form puts
 * detail, location and source in brackets after the message.
 */
package com.lannezo.exception;

/**
 * Thrown when a database access fails.
 */
public class DAOException extends ApplicationException {

	public DAOException(Throwable cause) {
		super(cause);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}

	public DAOException(String message, String detail, String location, String source, Throwable cause) {
		super(message, detail, location, source, cause);
	}
}
