/*
 * Writes a message to an Oracle AQ queue by calling a stored procedure over a pooled JDBC
 * connection. sendMessage first logs the message as "OUT" when the configuration asks for it, then
 * put passes the configured endpoint name and message text to the procedure. Any failure in put is
 * logged and rethrown as ApplicationException.
 */
package com.lannezo.wms.integration.messagehandler.endpoint.mq.enqueue;

import com.lannezo.exception.ApplicationException;
import com.lannezo.exception.ExceptionParser;
import com.lannezo.util.ConnectionFactory;
import com.lannezo.util.XDINCommonLogHandler;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointMQConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * 
 * Oracle AQ implementation of the queue interface
 * 
 */
public class OracleMQEnqueueImpl extends EndpointHandler implements EnqueueHandler {

	/**
	 * 
	 * The configuration
	 * 
	 */
	private EndpointMQConfiguration config = null;

	/**
	 * 
	 * Constructor, must have the configuration param
	 * 
	 * @param config
	 * 
	 */
	public OracleMQEnqueueImpl(EndpointMQConfiguration config) {
		this.config = config;
	}

	/**
	 * 
	 * Creates the message in AQ
	 * 
	 * @throws ApplicationException
	 * 
	 */
	private void put(String message) throws ApplicationException {

		ConnectionFactory connFty = null;
		Connection conn = null;
		PreparedStatement pst = null;

		try {

			connFty = ConnectionFactory.getFactory();
			conn = connFty.getConnection("AmmArendeDB");

			// JDBC escape syntax for a stored procedure call; parameter 1 is the queue name,
			// parameter 2 is the message body.
			pst = conn.prepareStatement("{call AMMUSER.JMS_Q.SendJMSMessageToAQ(?,?)}");
			pst.setString(1, config.getEndpointName());
			pst.setString(2, message);
			pst.executeUpdate();

			pst.close();
			conn.close();

		} catch (Exception e) {

			XDINCommonLogHandler.error(getClass().getName(), true, e);

			throw new ApplicationException("Could not create new message: " + e.toString());

		} finally {

			// Each close has its own try, so a failure closing the statement still lets the
			// connection close.
			try {
				if (pst != null)
					pst.close();
			} catch (Exception ignore) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ignore) {
			}

		}

	}

	/**
	 * @see EnqueueHandler#sendMessage(Message)
	 */
	public void sendMessage(Message message) throws ApplicationException {

		// Log first if we can
		if (message instanceof Message && config.doLog()) {

			// Logging runs before put, so if logging throws, the message is never enqueued.
			try {
				// Send to the logger
				this.getLogger().log(config, "OUT", message);
			} catch (Exception ejbe) {
				throw ExceptionParser.parse(ejbe);
			}

		}

		// Put the message
		put(message.getMessageAsString());
	}

}
