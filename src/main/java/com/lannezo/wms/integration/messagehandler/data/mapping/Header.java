/*
 * Holds a message Header's MessageId, CorrelationId and RequestingUser, fixed at construction;
 * MessageUtils returns the MessageId of a parsed Header.
 */
package com.lannezo.wms.integration.messagehandler.data.mapping;

/**
 * The Header element of a WMS message.
 */
public class Header {

	private final String messageId;
	private final String correlationId;
	private final String requestingUser;

	public Header(String messageId, String correlationId, String requestingUser) {
		this.messageId = messageId;
		this.correlationId = correlationId;
		this.requestingUser = requestingUser;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public String getRequestingUser() {
		return requestingUser;
	}
}
