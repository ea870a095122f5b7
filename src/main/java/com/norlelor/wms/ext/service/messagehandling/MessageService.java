/*
 * Declares the remote EJB contract for message logging: loading an event's configuration by name,
 * logging a message with a direction, and recording exceptions, updates, an end date, delivery
 * sites and case ids for a message. Every method except loadConfiguration takes the endpoint
 * configuration and the message it applies to.
 */
package com.norlelor.wms.ext.service.messagehandling;

import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

import javax.ejb.Remote;

/**
 * Marked remote so that callers in another container can reach an implementation through an EJB
 * lookup, as the factory's JEE6 branch does.
 */
@Remote
public interface MessageService {


	/**
	 * Loads the event configuration for the given event name.
	 */
	public EventConfiguration loadConfiguration(String eventName) throws Exception;

	/**
	 * Logs incoming and outgoing messages
	 */
	public Message log(EndpointConfiguration endpointConfig, String direction, Message message) throws Exception;


	public void logException(final EndpointConfiguration endpointConfiguration, final Message message, final Exception exception) throws Exception;

	public void updateLog(final EndpointConfiguration endpointConfiguration, Message message) throws Exception;

	public void updateLogEndDate(final EndpointConfiguration endpointConfig, final Message message) throws Exception;

	public void addMessageLogDetail(final EndpointConfiguration endpointConfig, final Message message, final String deliverySiteId, final String caseId) throws Exception;

	public void addDeliverySiteToMessageLog(final EndpointConfiguration endpointConfig, final Message message, final String[] deliverySiteIds) throws Exception;

	/**
	 * This overload takes arrays of delivery site ids and case ids, while the earlier one takes a
	 * single delivery site and a single case.
	 */
	public void addMessageLogDetail(final EndpointConfiguration endpoint, final Message message, final String[] deliverySiteIds, final String[] caseIds) throws Exception;


}
