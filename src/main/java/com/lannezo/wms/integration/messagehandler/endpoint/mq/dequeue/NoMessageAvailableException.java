/*
 * Exception raised when a dequeue call finds no message on the endpoint.
 */
package com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue;

import com.lannezo.exception.LogicException;

public class NoMessageAvailableException extends LogicException {

	public NoMessageAvailableException(String message) {
		super(message);
	}

}
