package com.lannezo.wms.integration.messagehandler;

import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointFileConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue.DequeueHandler;
import com.lannezo.wms.integration.messagehandler.endpoint.mq.enqueue.EnqueueHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tests' own class for messagehandling.mockImplementationClassName: it records what is sent to an
 * endpoint and hands out the endpoint's name as the message it receives.
 */
public class TestMockEndpoint implements DequeueHandler, EnqueueHandler {

	/**
	 * Static because the factories create the instances, so this is the only place a test can read
	 * what was sent. It is synchronized for senders on several threads. Tests clear it before use.
	 */
	public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

	private final EndpointFileConfiguration config;

	public TestMockEndpoint(EndpointFileConfiguration config) {
		this.config = config;
	}

	public void sendMessage(Message message) {
		SENT.add(config.getEndpointName() + ": " + message.getMessageAsString());
	}

	public Message receiveMessage() throws Exception {
		// Every call returns a new message with the same body, so this endpoint never runs empty.
		return new Message("<Mock>" + config.getEndpointName() + "</Mock>");
	}
}
