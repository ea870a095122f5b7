package com.lannezo.wms.integration.messagehandler.endpoint.mq.enqueue;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.lannezo.exception.ApplicationException;
import com.lannezo.exception.ExceptionParser;
import com.lannezo.util.XDINCommonLogHandler;
import com.lannezo.util.XDINLogger;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointMQConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;

import java.util.Hashtable;

/**
 * 
 * MQSeries implementation of the queue interface
 * 
 */
public class IBMWebSphereMQEnqueueImpl extends EndpointHandler implements EnqueueHandler {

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
	public IBMWebSphereMQEnqueueImpl(EndpointMQConfiguration config) {
		this.config = config;
	}

	/**
	 * 
	 * Creates the queueManager and the queue and put a message to the queue
	 * 
	 * @throws ApplicationException
	 * 
	 */
	private void put(String mess) throws ApplicationException {

		MQQueueManager qMgr = null;
		MQQueue queue = null;
		XDINLogger logger = null;

		try {

			logger = XDINCommonLogHandler.getLogger(getClass(), "put"); //$NON-NLS-1$
			logger.debug("Put message start"); //$NON-NLS-1$

			// Check if we are on a test environment or not
			if (System.getProperty("runOnLocalServer") != null && System.getProperty("runOnLocalServer").equals("true")) {

				Hashtable<String, String> props = new Hashtable<String, String>();
				// Unlike the dequeue side, the local branch uses the configured host name rather
				// than localhost.
				props.put("hostname", config.getHostName()); //$NON-NLS-1$
				props.put("port", String.valueOf(config.getPort())); //$NON-NLS-1$
				props.put("channel", config.getChannel()); //$NON-NLS-1$
				props.put("transport", "MQSeries Bindings"); //$NON-NLS-1$//$NON-NLS-2$
				qMgr = new MQQueueManager(config.getQueueManager(), props);

			} else {

				Hashtable<String, Object> props = new Hashtable<String, Object>();
				props.put("hostname", config.getHostName()); //$NON-NLS-1$
				props.put("port", Integer.valueOf(config.getPort())); //$NON-NLS-1$
				props.put("channel", config.getChannel()); //$NON-NLS-1$

				// Empty credentials are omitted, not sent as empty strings.
				if (config.getUserName() != null && !"".equals(config.getUserName()))
					props.put("userID", config.getUserName()); //$NON-NLS-1$

				if (config.getPassword() != null && !"".equals(config.getPassword()))
					props.put("password", config.getPassword()); //$NON-NLS-1$

				qMgr = new MQQueueManager(config.getQueueManager(), props);
			}

			// Open for output and input as defined
			int openOptions = MQConstants.MQOO_INPUT_AS_Q_DEF | MQConstants.MQOO_OUTPUT;

			queue = qMgr.accessQueue(config.getEndpointName(), openOptions);

			MQMessage msg = new MQMessage();

			// String format, datagram, UTF-8
			msg.format = MQConstants.MQFMT_STRING;
			// Datagram means no reply is expected. MQFMT_STRING marks the body as text so
			// receivers can convert it.
			msg.messageType = MQConstants.MQMT_DATAGRAM;
			// 1208 is the CCSID for UTF-8. It must be set before writeString(), which encodes the
			// text in the message's characterSet.
			msg.characterSet = 1208;

			// Define a simple message
			msg.writeString(mess);

			MQPutMessageOptions pmo = new MQPutMessageOptions();
			queue.put(msg, pmo);

			logger.debug("Put message end"); //$NON-NLS-1$

		} catch (Exception e) {

			logger.error("Unable to send message to IBM MQ!", e); //$NON-NLS-1$

			throw new ApplicationException("Could not send the message to IBM MQ, " + e.toString()); //$NON-NLS-1$

		} finally {
			// Close and disconnect errors are only logged at debug, so the ApplicationException
			// from the catch block is the one the caller sees.
			if (queue != null) {
				try {
					queue.close();
				} catch (Exception e) {
					logger.debug("Unable to close queue!"); //$NON-NLS-1$
				}
			}
			if (qMgr != null) {
				try {
					qMgr.disconnect();
				} catch (Exception e) {
					logger.debug("Unable to disconnect queue manager!"); //$NON-NLS-1$
				}
			}
		}

	}

	/**
	 * @see EnqueueHandler#sendMessage(Message)
	 */
	public void sendMessage(Message message) throws ApplicationException {

		// Log first if we can
		if (config.doLog()) {

			// Logging happens before the put, so a message is logged as OUT even if the put then
			// fails. A logging failure aborts the send entirely. The Message returned by log() is
			// not used here.
			try {
				// Send to the logger
				getLogger().log(config, "OUT", message);
			} catch (Exception ejbe) {
				throw ExceptionParser.parse(ejbe);
			}
		}

		// Put the message
		put(message.getMessageAsString());

	}

}
