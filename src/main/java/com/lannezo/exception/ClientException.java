package com.lannezo.exception;

/**
 * Thrown when a resource that the application uses, such as a database, cannot be reached.
 */
public class ClientException extends ApplicationException {

	public ClientException(String message, String detail, String location, String source, Throwable cause) {
		super(message, detail, location, source, cause);
	}
}
