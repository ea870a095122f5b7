package com.lannezo.exception;

/**
 * Thrown when a rule of the application is broken.
 */
public class LogicException extends ApplicationException {

	public LogicException(String message) {
		super(message);
	}
}
