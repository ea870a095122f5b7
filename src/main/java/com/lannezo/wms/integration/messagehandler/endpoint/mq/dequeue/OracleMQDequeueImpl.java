/*
 * Reads one message per call by invoking a database stored function with the configured endpoint
 * name, then wraps the returned text in a Message. receiveMessage drives the flow: get opens a
 * connection, runs the call and closes its resources. A null result becomes
 * NoMessageAvailableException. Otherwise the message is passed through the inherited logger when
 * the configuration asks for logging.
 */
package com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue;

import com.lannezo.util.ConnectionFactory;
import com.lannezo.util.XDINCommonLogHandler;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointMQConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

public class OracleMQDequeueImpl extends EndpointHandler implements DequeueHandler {

	/**
	 * 
	 * The configuration
	 * 
	 */
	private EndpointMQConfiguration config = null;

	/**
	 * 
	 * Must have a reference to the configuration
	 * 
	 * @param config
	 * 
	 */
	public OracleMQDequeueImpl(EndpointMQConfiguration config) {
		this.config = config;
	}

	/**
	 * 
	 * Reads a message from AQ
	 * 
	 * @return the message text
	 * @throws Exception
	 * 
	 */
	private String get() throws Exception {

		ConnectionFactory connFty = null;
		Connection conn = null;
		CallableStatement cst = null;
		String message = null;

		try {

			connFty = ConnectionFactory.getFactory();
			conn = connFty.getConnection("AmmArendeDB");

			// The function's result comes back in parameter 1 as VARCHAR, and parameter 2 passes
			// the endpoint name from the configuration.
			cst = conn.prepareCall("{? = call AMMUSER.JMS_Q.ReadJMSMessageFromAQ(?)}");
			cst.registerOutParameter(1, Types.VARCHAR);
			cst.setString(2, config.getEndpointName());
			cst.execute();

			message = cst.getString(1);

			cst.close();
			conn.close();

		} catch (Exception e) {

			XDINCommonLogHandler.error(getClass().getName(), true, e);

			// Any connection or SQL failure is logged and then rethrown as a plain Exception that
			// keeps only the original's toString text.
			throw new Exception("Could not read message: " + e.toString());

		} finally {

			// This runs after the explicit closes and after a failure alike, and close errors are
			// swallowed so they cannot replace the result or the rethrown exception.
			try {
				if (cst != null)
					cst.close();
			} catch (Exception ignore) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ignore) {
			}

		}

		return message;

	}

	/**
	 * @see DequeueHandler#receiveMessage()
	 */
	public Message receiveMessage() throws Exception {

		String text = get();
		// A null return means nothing was read. The exception is thrown outside get's catch, so
		// callers receive it unwrapped and can tell it apart from read errors.
		if (text == null)
			throw new NoMessageAvailableException("No message on " + config.getEndpointName());
		Message message = new Message(text);

		// Do we have to log
		if (config.doLog()) {
			// The logger's return value replaces the message, which is tagged "IN".
			message = getLogger().log(config, "IN", message);
		}

		return message;
	}
}
