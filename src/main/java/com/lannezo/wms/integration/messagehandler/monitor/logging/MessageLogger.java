/*
 * Defines how messages are recorded in a message log. log stores a message for a given direction
 * and returns the Message to use afterwards. The other methods update that entry, set its end
 * date, record an exception against it, or attach delivery-site and case ids to it. Every method
 * takes the endpoint configuration first and may throw any Exception.
 */
package com.lannezo.wms.integration.messagehandler.monitor.logging;

import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

/**
 * Interface to save incoming and outgoing messages in a message log.
 */
public interface MessageLogger
{
  public Message log(EndpointConfiguration endpointConfig, String direction, Message messageObject) throws Exception;

  public void logException(EndpointConfiguration endpointConfig, Message messageObject, Exception exception) throws Exception;

  public void updateLog(EndpointConfiguration endpointConfig, Message messageObject) throws Exception;
    
  public void updateLogEndDate(EndpointConfiguration endpointConfig, Message messageObject) throws Exception;

  public void addMessageLogDetail(EndpointConfiguration endpointConfig, Message messageObject, String deliverySiteId, String caseId) throws Exception;
  public void addDeliverySiteToMessageLog(EndpointConfiguration endpointConfig, Message messageObject, String deliverySiteId[]) throws Exception;
  /**
   * Array overload of addMessageLogDetail; the overload is chosen at compile time by whether the
   * ids are passed as arrays or single strings.
   */
  public void addMessageLogDetail(EndpointConfiguration endpointConfig, Message messageObject, String deliverySiteId[], String caseId[]) throws Exception;

}
