/*
 * Carries one message log row: the fields inherited from Message plus direction, endpoint name,
 * log date and exception, all held as strings.
 */
package com.lannezo.wms.integration.messagehandler.data.logging;

import com.lannezo.wms.integration.messagehandler.data.message.Message;

/**
 * A row of the message log.
 */
public class MessageLogData extends Message {

	private String direction;
	private String endpointName;
	/**
	 * The log date is kept as text, so no date parsing or formatting happens here.
	 */
	private String logDate;
	private String exception;

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getEndpointName() {
		return endpointName;
	}

	public void setEndpointName(String endpointName) {
		this.endpointName = endpointName;
	}

	public String getLogDate() {
		return logDate;
	}

	public void setLogDate(String logDate) {
		this.logDate = logDate;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	/**
	 * @return the action type id of the message
	 */
	public String getMessageActionTypeId() {
		// actionTypeId is inherited from Message in another package, so it must be protected or
		// public there for this read to compile.
		return actionTypeId;
	}
}
