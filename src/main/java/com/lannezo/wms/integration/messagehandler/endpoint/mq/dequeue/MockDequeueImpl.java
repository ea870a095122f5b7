package com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue;

import com.lannezo.util.StringUtil;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointFileConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;

import java.io.File;
import java.io.IOException;

public class MockDequeueImpl extends EndpointHandler implements DequeueHandler {

	/**
	 * 
	 * The configuration
	 * 
	 */
	private EndpointFileConfiguration config = null;

	/**
	 * 
	 * Must have a reference to the configuration
	 * 
	 * @param config
	 * 
	 */
	public MockDequeueImpl(EndpointFileConfiguration config) {
		this.config = config;
		// prepareMessages() advances counter while filling the array, so the reset below is needed
		// for get() to start at the first message.
		prepareMessages();
		counter = 0;
	}

	private int counter = 0;
	private String[] messages = null;

	/**
	 * 
	 * Returns the next prepared message
	 * 
	 * @return the message text
	 * @throws Exception
	 * 
	 */
	private String get() throws Exception {

		String message = null;

		try {

			// counter is incremented even when the index is out of range. With one file message,
			// the second call and every later one report no message. If the file could not be
			// read, the array is empty and the first call already reports no message.
			message = messages[counter++];

		} catch (Exception e) {

			throw new NoMessageAvailableException(e.toString());

		}

		return message;

	}

	/**
	 * @see DequeueHandler#receiveMessage()
	 */
	public Message receiveMessage() throws Exception {

		Message message = new Message(get());

		// Do we have to log
		if (config.doLog()) {
			message = getLogger().log(config, "IN", message);
		}

		return message;
	}

	/*
	 * Set messages from file
	 */
	private void prepareMessages() {

		try {
			// prepare the array of messages
			messages = new String[1];
			// Only one message is ever prepared: the whole content of the configured file.
			messages[counter++] = StringUtil.toString(new File(config.getFileName()));

		} catch (IOException ioe) {

			System.out.println("Det gick inte att l\u00e4sa in filen"); //$NON-NLS-1$
			messages = new String[0];

		}

	}

}
