/*
 * Holds one event's configuration as a serializable bean that can be built in one of two ways. The
 * no-argument constructor leaves every field at its default, to be filled through the setters. The
 * String constructor fetches the event's stored configuration from the message service and copies
 * each value into this object, keeping the requested name rather than the loaded one. The list and
 * map fields keep the references returned by the loaded object; they are not copied.
 */
package com.lannezo.wms.integration.messagehandler.data.configuration;

import com.norlelor.wms.ext.service.messagehandling.MessageServiceFactory;
import com.lannezo.exception.ClientException;
import com.lannezo.exception.LogicException;
import com.lannezo.util.ConnectionFactoryException;

import java.io.Serializable;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class EventConfigurationImpl implements EventConfiguration, Serializable {

   protected String eventName;
   protected String homeClass;
   protected String eventInitiator;
   protected String eventId;
   protected String direction;
   protected List endpoints; // List : EndpointConfiguration
   protected boolean replyEvent;
   protected String exceptionStrategy;
   protected String loggerLevel;
   protected EndpointConfiguration endpoint;
   protected Map messageTypeMappings; // String: String

   /**
    * Leaves every reference field null and replyEvent false, so callers must fill the values
    * through the setters.
    */
   public EventConfigurationImpl() {
   }

   /**
    * Create a EventConfigurationImpl by loading the configuration for the given event
    *
    * @param eventName The event name
    */
   public EventConfigurationImpl(String eventName) throws Exception {

      // Any failure in loading passes out of the constructor, so the caller never receives a
      // partly filled object.
      loadConfiguration(eventName);
   }

   /**
    * Load configuration
    *
    * @param eventName The event name
    */

   private void loadConfiguration(String eventName) throws Exception {

      Connection conn = null;

      try {

         // The object returned by the message service is only read here and is not kept after the
         // fields are copied.
         EventConfiguration eventConfig = MessageServiceFactory.getMessageService().
                 loadConfiguration(eventName);
         // A missing configuration is raised as a LogicException naming the event, instead of
         // leaving every field null.
         if (eventConfig == null) {
            throw new LogicException("Could not find any configuration for event "
                    +
                    eventName);
         }

         this.homeClass = eventConfig.getHomeClass();
         // Stores the name passed in, not eventConfig.getEventName(), so getEventName always
         // returns exactly what was requested.
         this.eventName = eventName;
         this.eventId = eventConfig.getEventId();
         this.eventInitiator = eventConfig.getEventInitiator();
         this.replyEvent = eventConfig.isReplyEvent();
         this.loggerLevel = eventConfig.getLoggerLevel();

         this.exceptionStrategy = eventConfig.getExceptionStrategy();
         // Only the reference is stored, so this object and the loaded configuration share one
         // list, and changes made through either one show in both.
         this.endpoints = eventConfig.getEndpoints();
         this.endpoint = eventConfig.getEndpoint();

         this.messageTypeMappings = eventConfig.getMessageTypeMappings();
         this.direction = eventConfig.getDirection();

      } catch (ConnectionFactoryException cfe) {

         // A connection factory failure is wrapped in a ClientException that carries fixed text,
         // this class and method name, and the original exception as its cause.
         throw new ClientException(
                 "Systemet kunde inte komma \u00ef\u00bf\u00bdt \u00ef\u00bf\u00bdrendedatabasen.",
                 "Applikationsfel", getClass().getName() + ".loadConfiguration()",
                 "\u00ef\u00bf\u00bdrendedatabasen", cfe);

      } catch (Exception e) {

         // Every other exception, including the LogicException above, is rethrown unchanged, which
         // the method's throws Exception clause allows.
         throw e;

      } finally {

         try {
            if (conn != null) {
               conn.close();
            }
         } catch (Exception ignore) {}

      }

   }

   public String getEventName () {
      return this.eventName;
   }

   public void setEventName (String eventName) {
      this.eventName = eventName;
   }

   public String getHomeClass () {
      return this.homeClass;
   }

   public void setHomeClass (String homeClass) {
      this.homeClass = homeClass;
   }

   public List getEndpoints () {
      return this.endpoints;
   }

   public void setEndpoints (List endpoints) {
      this.endpoints = endpoints;
   }


   public boolean isReplyEvent () {
      return this.replyEvent;
   }

   public void setReplyEvent (boolean replyEvent) {
      this.replyEvent = replyEvent;
   }

   public String getExceptionStrategy () {
      return this.exceptionStrategy;
   }

   public void setExceptionStrategy (String exceptionStrategy) {
      this.exceptionStrategy = exceptionStrategy;
   }

   public String getLoggerLevel () {
      return this.loggerLevel;
   }

   public void setLoggerLevel (String loggerLevel) {
      this.loggerLevel = loggerLevel;
   }

   public EndpointConfiguration getEndpoint () {
      return this.endpoint;
   }

   public void setEndpoint (EndpointConfiguration endpoint) {
      this.endpoint = endpoint;
   }

   public String getEventInitiator () {
      return this.eventInitiator;
   }

   public void setEventInitiator (String eventInitiator) {
      this.eventInitiator = eventInitiator;
   }

   public String getEventId () {
      return this.eventId;
   }

   public void setEventId (String eventId) {
      this.eventId = eventId;
   }

   public String getDirection () {
      return this.direction;
   }

   public void setDirection (String direction) {
      this.direction = direction;
   }

   /**
    * Returns the stored map itself, so a caller that changes it also changes this configuration.
    */
   public Map getMessageTypeMappings () {
      return this.messageTypeMappings;
   }

   public void setMessageTypeMappings (Map messageTypeMappings) {
      this.messageTypeMappings = messageTypeMappings;
   }

}
