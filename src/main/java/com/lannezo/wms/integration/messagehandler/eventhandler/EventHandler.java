package com.lannezo.wms.integration.messagehandler.eventhandler;

import com.lannezo.exception.ApplicationException;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

/**
 * Interface for the event handler.
 */
public interface EventHandler {

    /**
     * Processes the message
     *
     * @param message the message
     * @throws ApplicationException
     */
    public void processMessage(Message message) throws ApplicationException;

    /**
     * Receives a message from a queue.
     *
     * @return the received message
     */
    public Message recieveMessage() throws ApplicationException;

    /**
     * 
     *
     * @return the event name
     */
    public String getEventName() throws ApplicationException;

    /**
     * Adds delivery site to message log, this delivery siteId indicate where the failure occured
     * @param deliverySiteId to be added to the log
     * @param caseId  to be added to the log
     * @param message
     */
    public void addMessageLogDetail(Message message, String deliverySiteId, String caseId) throws ApplicationException;

    public void logMessage(Message message) throws ApplicationException;
}
