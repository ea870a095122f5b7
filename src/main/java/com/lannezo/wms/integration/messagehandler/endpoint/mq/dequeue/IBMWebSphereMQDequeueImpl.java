package com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.lannezo.util.XDINCommonLogHandler;
import com.lannezo.util.XDINLogger;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointMQConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;

import java.io.IOException;
import java.util.Hashtable;

public class IBMWebSphereMQDequeueImpl extends EndpointHandler implements DequeueHandler {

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
	public IBMWebSphereMQDequeueImpl(EndpointMQConfiguration config) {
		// The configuration is required: get() reads every connection setting from it.
		this.config = config;
	}

	/**
	 * 
	 * Creates the queueManager and the queue and reads one message from the queue
	 * 
	 * Uses a local connection if the system property runOnLocalServer is "true"
	 * 
	 * @return the message text
	 * @throws Exception
	 * 
	 */
	private String get() throws Exception {

		MQQueueManager qMgr = null;
		MQQueue queue = null;
		String returnMessage = null;
		Hashtable props = null;
		XDINLogger logger = null;

		try {

			// If getting the logger fails, logger stays null when the catch blocks below use it.
			logger = XDINCommonLogHandler.getLogger(getClass(), "get"); //$NON-NLS-1$

			// Create the connection
			if (System.getProperty("runOnLocalServer") != null && System.getProperty("runOnLocalServer").equals("true")) {
				props = new Hashtable();
				props.put("hostname", "localhost"); //$NON-NLS-1$//$NON-NLS-2$
				props.put("port", String.valueOf(config.getPort())); //$NON-NLS-1$
				props.put("channel", config.getChannel()); //$NON-NLS-1$
				props.put("transport", "MQSeries Bindings"); //$NON-NLS-1$//$NON-NLS-2$
				qMgr = new MQQueueManager(config.getQueueManager(), props);
			} else {
				props = new Hashtable();
				props.put("hostname", config.getHostName()); //$NON-NLS-1$
				props.put("port", Integer.valueOf(config.getPort())); //$NON-NLS-1$
				props.put("channel", config.getChannel()); //$NON-NLS-1$

				// Credentials are added only when non-empty, so a blank user name or password is
				// left out rather than sent as "".
				if (config.getUserName() != null && !"".equals(config.getUserName()))
					props.put("userID", config.getUserName()); //$NON-NLS-1$
				if (config.getPassword() != null && !"".equals(config.getPassword()))
					props.put("password", config.getPassword()); //$NON-NLS-1$

				qMgr = new MQQueueManager(config.getQueueManager(), props);
			}

			// Set what we are going to do with the Queue (input as defined, output, inquire)
			int openOptions = MQConstants.MQOO_INPUT_AS_Q_DEF | MQConstants.MQOO_OUTPUT | MQConstants.MQOO_INQUIRE;

			// Open the queue
			queue = qMgr.accessQueue(config.getEndpointName(), openOptions);

			// Create the message for CBus
			MQMessage msg = new MQMessage();

			// NO_WAIT makes get() return at once on an empty queue with MQRC_NO_MSG_AVAILABLE
			// instead of blocking.
			MQGetMessageOptions gmo = new MQGetMessageOptions();

			// Get the options (no wait)
			gmo.options = MQConstants.MQGMO_NO_WAIT;

			// Get the message from the queue
			queue.get(msg, gmo);

			// Get the datalength of the message
			int length = msg.getDataLength();

			// Read byte data from the message
			byte[] bArray = new byte[length];

			// The buffer is sized from getDataLength(), so readFully reads the whole body in one
			// call. The bytes are decoded as UTF-8, which is what the enqueue side writes (CCSID
			// 1208).
			msg.readFully(bArray);

			// Create the new object
			returnMessage = new String(bArray, "UTF-8");

		} catch (MQException e) {

			// Grab status, no message available
			if (e.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE)
				throw new NoMessageAvailableException(e.toString());

			// The no-message exception thrown above comes from inside a catch block, so the
			// Throwable clause does not re-wrap it. Callers can tell "queue empty" apart from the
			// general Exception.
			logger.error("MQException: " + e.toString()); //$NON-NLS-1$

			// Throw as general exception
			throw new Exception("Kunde inte h\u00e4mta meddelandet fr\u00e5n CBus"); //$NON-NLS-1$

		} catch (IOException e) {

			logger.error("IOException: " + e.toString()); //$NON-NLS-1$

			throw new Exception("Kunde inte h\u00e4mta meddelandet fr\u00e5n CBus"); //$NON-NLS-1$

		} catch (Throwable t) {
			logger.error("Throwable: " + t.toString()); //$NON-NLS-1$

			throw new Exception("Kunde inte h\u00e4mta meddelandet fr\u00e5n CBus"); //$NON-NLS-1$

		}

		finally {
			// We have to do some cleanup

			if (queue != null) {
				// The queue is closed before the manager it was opened from. Close errors are
				// swallowed so they never replace the result or the exception from the try block.
				try {
					queue.close();
				} catch (Exception e) {
				} // do nothing
			}

			if (qMgr != null) {
				try {
					qMgr.close();
				} catch (Exception e) {
					System.out.println("Det gick inte att st\u00e4nga queue managern");
				}
				try {
					qMgr.disconnect();
				} catch (Exception e) {
					System.out.println("Det gick inte att disconnecta queue managern");
				}
			}

		}

		return returnMessage;

	}

	/**
	 * @see DequeueHandler#receiveMessage()
	 */
	public Message receiveMessage() throws Exception {

		Message message = new Message(get());

		// Do we have to log
		if (message.hasMessage() && config.doLog()) {
			// Logging runs only when hasMessage() is true. The Message returned by the log call
			// replaces the one read.
			message = getLogger().log(config, "IN", message);
		}

		return message;
	}

}
