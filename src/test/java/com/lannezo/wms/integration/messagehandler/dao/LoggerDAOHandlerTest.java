/*
 * Checks how LoggerDAOHandler picks a message logger DAO from an endpoint's logger class name, and
 * what logging through EndpointHandler's logger writes to MESSAGE_LOG and MESSAGE_LOG_DETAILS.
 * Endpoints are built in code by TestDb.fileEndpoint, and results are read back with TestDb.value
 * on new AmmArendeDB connections.
 */
package com.lannezo.wms.integration.messagehandler.dao;

import static com.lannezo.wms.integration.messagehandler.TestDb.fileEndpoint;
import static com.lannezo.wms.integration.messagehandler.TestDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannezo.util.ConnectionFactory;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.logging.MessageLogData;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;
import com.norlelor.wms.ext.service.messagehandling.dao.GenericBaseMessageLoggerDAO;

import java.sql.Connection;

import org.junit.Test;

public class LoggerDAOHandlerTest {

	private static final String GENERIC = GenericBaseMessageLoggerDAO.class.getName();

	@Test
	public void theEndpointsLoggerClassNamesTheDAO() throws Exception {
		// A whitespace-only name counts as blank for StringUtil.isBlank, so the Oracle DAO is
		// returned; any other name is loaded by Class.forName.
		assertEquals(OracleBaseMessageLoggerDAO.class, LoggerDAOHandler.getLoggerDAO(" ").getClass());
		assertEquals(GenericBaseMessageLoggerDAO.class, LoggerDAOHandler.getLoggerDAO(GENERIC).getClass());
	}

	/**
	 * getLoggerDAO declares throws Exception, so the ClassNotFoundException from Class.forName
	 * reaches the caller unwrapped.
	 */
	@Test(expected = ClassNotFoundException.class)
	public void anUnknownLoggerClassFails() throws Exception {
		LoggerDAOHandler.getLoggerDAO("com.example.NoSuchDAO");
	}

	@Test
	public void theGenericDAOTakesItsIdsFromNextSequenceValue() throws Exception {
		EndpointConfiguration endpoint = fileEndpoint("GENERIC.IN", true, GENERIC);
		// Read before logging, so that the generic DAO's log id must be the next value, for
		// example 41 then 42; Double.parseDouble also accepts a value with a fraction part, such
		// as 41.0.
		long before = (long) Double.parseDouble(value("SELECT nextSequenceValue('LOG_ID_SEQ', 1) FROM DUAL"));
		// doLog true and the generic class name send this log through GenericBaseMessageLoggerDAO;
		// the returned message carries the new log id.
		Message message = EndpointHandler.getLogger().log(endpoint, "IN", new Message(
				"<Report><MessageId>G-1</MessageId><DeliverySiteId>DS-G</DeliverySiteId></Report>", "GENERIC_EVENT"));
		assertEquals(before + 1, Long.parseLong(message.getLogId()));
		assertEquals("G-1", value("SELECT MESSAGE_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", message.getLogId()));
		// The DeliverySiteId of the message is expected in the INSTALLATION_ID column of the
		// details row.
		assertEquals("DS-G", value("SELECT INSTALLATION_ID FROM MESSAGE_LOG_DETAILS WHERE LOG_ID = ?", message.getLogId()));
	}

	@Test
	public void findsTheLogByCorrelationIdAndUpdatesItsActionType() throws Exception {
		// A null logger class selects the Oracle DAO.
		EndpointConfiguration endpoint = fileEndpoint("CORRELATED.OUT", true, null);
		Message message = EndpointHandler.getLogger().log(endpoint, "OUT", new Message("<Out/>", "CORRELATED_EVENT"));
		// The ids are set only after the row exists, so updateLog must write them to that row for
		// the correlation lookup below to find it.
		message.setMessageId("M-C");
		message.setCorrelationId("C-77");
		EndpointHandler.getLogger().updateLog(endpoint, message);

		OracleBaseMessageLoggerDAO dao = new OracleBaseMessageLoggerDAO();
		try (Connection conn = ConnectionFactory.getFactory().getConnection("AmmArendeDB")) {
			MessageLogData logData = dao.getMessageLogByCorrelationId("C-77", conn);
			assertEquals(message.getLogId(), logData.getLogId());
			assertEquals("M-C", logData.getMessageId());
			assertEquals("OUT", logData.getDirection());
			assertEquals("CORRELATED.OUT", logData.getEndpointName());
			assertEquals("CORRELATED_EVENT", logData.getEventName());
			// An unset exception comes back as an empty string, not null.
			assertEquals("", logData.getException());
			// Only the shape yyyy-MM-dd HH:mm:ss is checked, because the time of logging varies.
			assertTrue(logData.getLogDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

			logData.setActionTypeId("5");
			dao.updateMessageActionType(logData, conn);
		}
		// Read on a new connection after the try block has closed the one that made the update.
		assertEquals("5", value("SELECT ACTION_TYPE_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", message.getLogId()));
	}
}
