/*
 * Implements MessageLogger by passing each call unchanged to the message service from
 * MessageServiceFactory. The service is fetched again on every call rather than kept in a field.
 * No logic is added here: arguments, return values and exceptions pass straight through, so the
 * logging behaviour is whatever that service does.
 */
package com.lannezo.wms.integration.messagehandler.monitor.logging;

import com.norlelor.wms.ext.service.messagehandling.MessageServiceFactory;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

/**
 * MessageLogger that delegates every call to the message service.
 */
public class MessageLoggerImpl implements MessageLogger
{
  public Message log(EndpointConfiguration endpointConfig, String direction, Message messageObject) throws Exception
  {
    // Returns the service's Message, which need not be the object passed in, so callers continue
    // with the returned value.
    return MessageServiceFactory.getMessageService().log(endpointConfig, direction, messageObject);
  }
  
  public void logException(EndpointConfiguration endpointConfig, Message messageObject, Exception exception) throws Exception
  {
    MessageServiceFactory.getMessageService().logException(endpointConfig, messageObject, exception);
  }
  
  public void updateLog(EndpointConfiguration endpointConfig, Message messageObject) throws Exception
  {
    MessageServiceFactory.getMessageService().updateLog(endpointConfig, messageObject);
  }
  
  public void updateLogEndDate(EndpointConfiguration endpointConfig, Message messageObject) throws Exception
  {
    MessageServiceFactory.getMessageService().updateLogEndDate(endpointConfig, messageObject);
  }

  /**
   * Single-id variant, passed through as one delivery site id and one case id.
   */
  public void addMessageLogDetail(EndpointConfiguration endpointConfig, Message messageObject, String deliverySiteId, String caseId) throws Exception
  {
    MessageServiceFactory.getMessageService().addMessageLogDetail(endpointConfig, messageObject, deliverySiteId, caseId);
  }
  
  public void addDeliverySiteToMessageLog(EndpointConfiguration endpointConfig, Message messageObject, String deliverySiteId[]) throws Exception
  {
    MessageServiceFactory.getMessageService().addDeliverySiteToMessageLog(endpointConfig, messageObject, deliverySiteId);
  }
  
  /**
   * Because the ids are String arrays, this call resolves to the service's array variant rather
   * than the single-id one above.
   */
  public void addMessageLogDetail(EndpointConfiguration endpointConfig, Message messageObject, String deliverySiteId[], String caseId[]) throws Exception
  {
    MessageServiceFactory.getMessageService().addMessageLogDetail(endpointConfig, messageObject, deliverySiteId, caseId);
  }

}
