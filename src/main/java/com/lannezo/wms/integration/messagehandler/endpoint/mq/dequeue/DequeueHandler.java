/*
 * Contract for receiving a single Message per call; implementations may signal failure with any
 * exception.
 */
package com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue;

import com.lannezo.wms.integration.messagehandler.data.message.Message;

public interface DequeueHandler {

	public abstract Message receiveMessage() throws Exception;

}
