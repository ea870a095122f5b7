/*
 * Holds the OUT and IN direction labels for subclasses to share, and supplies message loggers
 * through a static factory method.
 */
package com.lannezo.wms.integration.messagehandler.endpoint;

import com.lannezo.wms.integration.messagehandler.monitor.logging.MessageLogger;
import com.lannezo.wms.integration.messagehandler.monitor.logging.MessageLoggerImpl;

public class EndpointHandler {
	
	protected static final String DIRECTION_OUT  = "OUT";
	protected static final String DIRECTION_IN   = "IN";
	
	public EndpointHandler() {
	}
	
	/**
	 * Returns a new MessageLoggerImpl on every call, so no logger object is cached or reused here.
	 */
	public static MessageLogger getLogger() {
		return new MessageLoggerImpl();
	}
}
