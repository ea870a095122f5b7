/*
 * Sending side of queue handling: implementations deliver a Message and report failures as
 * ApplicationException.
 */
package com.lannezo.wms.integration.messagehandler.endpoint.mq.enqueue;

import com.lannezo.exception.ApplicationException;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

/**
 * 
 * Interface for handling queue operations
 * 
 */
public interface EnqueueHandler {

	public void sendMessage(Message message) throws ApplicationException;
}
