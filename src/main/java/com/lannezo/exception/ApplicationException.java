package com.lannezo.exception;

/**
 * Base class of the checked exceptions of the application.
 */
public class ApplicationException extends Exception {

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message the message
	 * @param detail the details of the error, such as the message of the cause
	 * @param location where the error occurred (class.method())
	 * @param source the resource that failed, such as a database
	 * @param cause the cause
	 */
	public ApplicationException(String message, String detail, String location, String source, Throwable cause) {
		super(message + " [" + detail + "; " + location + "; " + source + "]", cause);
	}
}
