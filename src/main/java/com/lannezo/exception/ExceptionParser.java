package com.lannezo.exception;

/**
 * Turns any exception into an ApplicationException.
 */
public class ExceptionParser {

	/**
	 * @param e the exception
	 * @return the exception itself when it is an ApplicationException, else one wrapping it
	 */
	public static ApplicationException parse(Exception e) {
		if (e instanceof ApplicationException) {
			return (ApplicationException) e;
		}
		return new ApplicationException(e);
	}
}
