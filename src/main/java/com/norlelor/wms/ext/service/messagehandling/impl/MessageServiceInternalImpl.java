/*
 * Provides the same message-logging operations without container injection. Each method fetches
 * its own connection from ConnectionFactory under the data-source name, runs the DAO chosen by the
 * endpoint's logger class and commits. The writing methods roll back on failure, and all methods
 * close the connection in finally. Apart from loadConfiguration, database work happens only when
 * the endpoint's doLog is true. Unlike the EJB variant, addMessageLogDetail does its read and its
 * writes on one connection and commits once.
 */
package com.norlelor.wms.ext.service.messagehandling.impl;

import com.norlelor.wms.core.util.StringUtil;
import com.norlelor.wms.ext.service.messagehandling.MessageService;
import com.norlelor.wms.ext.service.util.XmlMessageParserUtil;
import com.lannezo.exception.ClientException;
import com.lannezo.util.ConnectionFactory;
import com.lannezo.util.ConnectionFactoryException;
import com.lannezo.wms.integration.messagehandler.dao.EventConfigurationDAO;
import com.lannezo.wms.integration.messagehandler.dao.LoggerDAOHandler;
import com.lannezo.wms.integration.messagehandler.dao.MessageLoggerDAO;
import com.lannezo.wms.integration.messagehandler.dao.OracleEventConfigurationDAO;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfiguration;
import com.lannezo.wms.integration.messagehandler.data.logging.MessageLogData;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

import java.sql.Connection;
import java.util.Collection;

/**
 * Implementation for the internal integration point
 */
public class MessageServiceInternalImpl extends MessageServiceBase implements MessageService {

	@Override
	public EventConfiguration loadConfiguration(String eventName) throws Exception {


		Connection conn = null;
		try {
			ConnectionFactory connFact = ConnectionFactory.getFactory();
			conn = connFact.getConnection("jdbc/AmmArendeDBCore");

			EventConfigurationDAO dao = new OracleEventConfigurationDAO();
			return dao.loadConfiguration(eventName, conn);

		} catch (ConnectionFactoryException cfe) {
			// A connection-lookup failure becomes a ClientException that names this method and
			// keeps the cause; any other exception is rethrown unchanged.
			throw new ClientException("Systemet kunde inte komma ?t ?rendedatabasen.", "Applikationsfel", this.getClass().getName() + ".loadConfiguration()", "?rendedatabasen", cfe);

		} catch (Exception e) {
			throw e;

		} finally {

			// Close failures are swallowed so they cannot replace the configuration result or an
			// exception already thrown.
			try {
				if (conn != null) {
					conn.close();
				}

			} catch (Exception ignore) {
				// Ignore
			}
		}

	}

	@Override
	public Message log(EndpointConfiguration endpointConfig, String direction, Message message) throws Exception {
		Connection conn = null;

		try {

			// With logging disabled, no connection is opened and the message is returned as
			// passed.
			if (endpointConfig.doLog()) {
				conn = ConnectionFactory.getFactory().getConnection("jdbc/AmmArendeDBCore");

				MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
				// The message returned by the DAO replaces the parameter, and the main log row is
				// committed before any detail rows are written.
				message = dao.log(endpointConfig, direction, message, conn);
				conn.commit();

				// Each detail goes through addMessageLogDetail, which opens and commits its own
				// connection. A failing detail therefore leaves the committed log row and any
				// earlier details in place. Nothing is added while the log ID is blank.
				for (String deliverySiteId : XmlMessageParserUtil.unmarshalDeliverySiteIds(message)) {
					if (StringUtil.isNotBlank(message.getLogId())) {
						addMessageLogDetail(endpointConfig, message, deliverySiteId, null);
					}
				}
			}

		} catch (Exception ce) {
			ConnectionFactory.rollbackConnection(conn);
			// Rethrown unchanged here, whereas logException, updateLog, updateLogEndDate, the
			// single-site addMessageLogDetail and addDeliverySiteToMessageLog wrap the failure in
			// a new Exception.
			throw ce;

		} finally {
			ConnectionFactory.closeConnection(conn);
		}

		return message;
	}

	@Override
	public void logException(EndpointConfiguration endpointConfig, Message message,
							 Exception exception) throws Exception {
		Connection conn = null;

		try {

			if (endpointConfig.doLog()) {
				conn = ConnectionFactory.getFactory().getConnection("jdbc/AmmArendeDBCore");

				MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
				dao.logException(message, exception, conn);
				conn.commit();
			}

		} catch (Exception ce) {
			ConnectionFactory.rollbackConnection(conn);
			throw new Exception(ce);
		} finally {
			ConnectionFactory.closeConnection(conn);
		}
	}


	public void updateLog(EndpointConfiguration endpointConfig, Message message) throws Exception {

		Connection conn = null;

		try {

			if (endpointConfig.doLog()) {
				conn = ConnectionFactory.getFactory().getConnection("jdbc/AmmArendeDBCore");

				MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
				dao.updateLog(message, conn);
				conn.commit();
			}

		} catch (Exception ce) {
			ConnectionFactory.rollbackConnection(conn);
			throw new Exception(ce);

		} finally {

			ConnectionFactory.closeConnection(conn);

		}
	}


	public void updateLogEndDate(EndpointConfiguration endpointConfig, Message message) throws Exception {

		Connection conn = null;

		try {

			if (endpointConfig.doLog()) {
				conn = ConnectionFactory.getFactory().getConnection("jdbc/AmmArendeDBCore");

				MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
				dao.updateLogEndDate(message, conn);
				conn.commit();
			}

		} catch (Exception ce) {
			ConnectionFactory.rollbackConnection(conn);
			throw new Exception(ce);

		} finally {

			ConnectionFactory.closeConnection(conn);

		}
	}

	public void addMessageLogDetail(EndpointConfiguration endpointConfig, Message message, String deliverySiteId, String caseId) throws Exception {

		Connection conn = null;

		try {

			if (endpointConfig != null && endpointConfig.doLog()) {
				conn = ConnectionFactory.getFactory().getConnection("jdbc/AmmArendeDBCore");

				MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
				// Reads the existing detail rows for this message, site and case on the same
				// connection that later inserts or updates them, so all of it is committed
				// together at the end.
				Collection<MessageLogData> loggedDetails = dao.getMessageLogDetailsForUpdate(message, deliverySiteId, caseId, conn);

				if (loggedDetails.isEmpty()) {

					dao.addMessageLogDetail(message, deliverySiteId, caseId, conn);

				} else {

					// Rows with both a case ID and an installation ID set are skipped; every other
					// row has its site and case overwritten with the given values.
					for (MessageLogData loggedDetail : loggedDetails) {

						if (!StringUtil.isBlank(loggedDetail.getCaseId())
								&& !StringUtil.isBlank(loggedDetail.getInstallationId())) {
							continue;
						}

						dao.updateMessageLogDetail(loggedDetail.getLogId(),deliverySiteId, caseId,conn);

					}
				}

				// One commit covers the insert or every update, and a failure in any of them rolls
				// them all back.
				conn.commit();
			}

		} catch (Exception e) {

			ConnectionFactory.rollbackConnection(conn);
			throw new Exception(e);

		} finally {

			ConnectionFactory.closeConnection(conn);
		}
	}


	@Override
	public void addDeliverySiteToMessageLog(EndpointConfiguration endpointConfig, Message message, String[] deliverySiteIds) throws Exception {

		Connection conn = null;

		try {

			if (endpointConfig != null && endpointConfig.doLog()) {
				conn = ConnectionFactory.getFactory().getConnection("jdbc/AmmArendeDBCore");

				MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
				dao.addMessageLogDetail(message, deliverySiteIds, conn);
				conn.commit();
			}

		} catch (Exception e) {

			ConnectionFactory.rollbackConnection(conn);
			throw new Exception(e);

		} finally {

			ConnectionFactory.closeConnection(conn);
		}

	}


	@Override
	public void addMessageLogDetail(EndpointConfiguration endpointConfig, Message message,
									String[] deliverySiteIds, String[] caseIds) throws Exception {

		Connection conn = null;

		try {

			if (endpointConfig != null && endpointConfig.doLog()) {
				conn = ConnectionFactory.getFactory().getConnection("jdbc/AmmArendeDBCore");

				MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
				dao.addMessageLogDetail(message, deliverySiteIds, caseIds, conn);
				conn.commit();
			}

		} catch (Exception e) {

			ConnectionFactory.rollbackConnection(conn);
			// The exception is rethrown as is, unlike in the single-site variant, which wraps it.
			throw e;

		} finally {

			ConnectionFactory.closeConnection(conn);
		}

	}

}
