/*
 * Declares the message logging operations of a logger DAO, the kind that
 * LoggerDAOHandler.getLoggerDAO builds from a class name. Every method takes its Connection from
 * the caller and may throw any Exception.
 */
package com.lannezo.wms.integration.messagehandler.dao;

import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.logging.MessageLogData;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

import java.sql.Connection;
import java.util.Collection;

/**
 * The DAO for message logging
 */
public interface MessageLoggerDAO {

	Message log(EndpointConfiguration endpointConfig, String direction, Message message, Connection conn) throws Exception;

	void updateLog(Message message, Connection conn) throws Exception;

	/**
	 * The example treats a MESSAGE_LOG row with LOG_END_DATE set as a finished message.
	 */
	void updateLogEndDate(Message message, Connection conn) throws Exception;

	void logException(Message message, Exception exception, Connection conn) throws Exception;

	Collection<MessageLogData> getMessageLogDetailsForUpdate(Message message, String installationId, String caseId, Connection conn) throws Exception;

	void addMessageLogDetail(Message message, String deliverySiteId, String caseId, Connection conn) throws Exception;

	void updateMessageLogDetail(String logDetailsId, String deliverySiteId, String caseId, Connection conn) throws Exception;

	/**
	 * The addMessageLogDetail overloads take one delivery site id with a case id, an array of
	 * delivery site ids, or arrays of both.
	 */
	void addMessageLogDetail(Message message, String[] deliverySiteIds, Connection conn) throws Exception;

	void addMessageLogDetail(Message message, String[] deliverySiteIds, String[] caseIds, Connection conn) throws Exception;
}
