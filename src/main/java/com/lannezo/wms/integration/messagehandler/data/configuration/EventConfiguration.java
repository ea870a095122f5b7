/*
 * Declares an event's settings as paired getters and setters: its name, id, initiator, direction,
 * home class, exception strategy, logger level and reply flag, a single endpoint, a raw list of
 * endpoints and a raw map of message type mappings.
 */
package com.lannezo.wms.integration.messagehandler.data.configuration;

import java.util.List;
import java.util.Map;

public interface EventConfiguration {

   String getEventName();

   void setEventName(String eventName);

   String getHomeClass();

   void setHomeClass(String homeClass);

   List getEndpoints();

   void setEndpoints(List endpoints);

   boolean isReplyEvent();

   void setReplyEvent(boolean replyEvent);

   String getExceptionStrategy();

   void setExceptionStrategy(String exceptionStrategy);

   String getLoggerLevel();

   void setLoggerLevel(String loggerLevel);

   /**
    * A single endpoint, held separately from the list that getEndpoints returns.
    */
   EndpointConfiguration getEndpoint();

   void setEndpoint(EndpointConfiguration endpoint);

   String getEventInitiator();

   void setEventInitiator(String eventInitiator);

   String getEventId();

   void setEventId(String eventId);

   String getDirection();

   void setDirection(String direction);

   void setMessageTypeMappings(Map messageTypeMappings);

   Map getMessageTypeMappings();
}
