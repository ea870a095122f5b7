/*
 * Tests the logger from EndpointHandler.getLogger against the test database. log writes a
 * MESSAGE_LOG row, stores the body as UTF-8 bytes in MESSAGE_LOG_FILESTORE and adds one detail row
 * per delivery site. updateLog overwrites only fields that are not blank, and updateLogEndDate and
 * logException fill their own columns. The detail methods add new installation ids or update
 * existing ones, and an endpoint with logging off gets no rows.
 */
package com.lannezo.wms.integration.messagehandler.monitor.logging;

import static com.lannezo.wms.integration.messagehandler.TestDb.REPORT;
import static com.lannezo.wms.integration.messagehandler.TestDb.fileEndpoint;
import static com.lannezo.wms.integration.messagehandler.TestDb.rows;
import static com.lannezo.wms.integration.messagehandler.TestDb.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;

import java.util.List;

import org.junit.Test;

public class MessageLoggerImplTest {

	/**
	 * Joins a log's detail rows as "site/case" pairs separated by spaces, in LOG_DETAILS_ID order.
	 * A null case id prints as "null", and a log with no rows gives "".
	 */
	static String details(String logId) throws Exception {
		StringBuilder details = new StringBuilder();
		for (Object[] row : rows("SELECT INSTALLATION_ID, CASE_ID FROM MESSAGE_LOG_DETAILS WHERE LOG_ID = ? ORDER BY LOG_DETAILS_ID", logId)) {
			details.append(row[0]).append('/').append(row[1]).append(' ');
		}
		return details.toString().trim();
	}

	@Test
	public void logsAMessageWithItsDeliverySites() throws Exception {
		EndpointConfiguration endpoint = fileEndpoint("LOGGER.IN", true, null);
		Message message = new Message(REPORT, "LOGGER_EVENT");
		message = EndpointHandler.getLogger().log(endpoint, "IN", message);

		String logId = message.getLogId();
		// FILESTORE_ID links the log row to the row holding the message body.
		List<Object[]> log = rows("SELECT MESSAGE_ID, DIRECTION, EVENT_NAME, ENDPOINT_NAME, FILESTORE_ID, LOGDATE FROM MESSAGE_LOG WHERE LOG_ID = ?", logId);
		assertEquals(1, log.size());
		assertEquals("M-1", log.get(0)[0]);
		assertEquals("IN", log.get(0)[1]);
		assertEquals("LOGGER_EVENT", log.get(0)[2]);
		assertEquals("LOGGER.IN", log.get(0)[3]);
		assertNotNull(log.get(0)[5]);
		// The stored body must equal the text's UTF-8 bytes.
		assertArrayEquals(REPORT.getBytes("UTF-8"), (byte[]) rows(
				"SELECT MESSAGE FROM MESSAGE_LOG_FILESTORE WHERE LOG_ID = ? AND FILESTORE_ID = ?", logId, log.get(0)[4]).get(0)[0]);
		// The report's two delivery sites get detail rows without a case id.
		assertEquals("DS-1/null DS-2/null", details(logId));
	}

	@Test
	public void updatesTheLogRow() throws Exception {
		EndpointConfiguration endpoint = fileEndpoint("LOGGER.UPDATE", true, null);
		MessageLogger logger = EndpointHandler.getLogger();
		Message message = logger.log(endpoint, "OUT", new Message("<Plain/>", "LOGGER_EVENT"));
		String logId = message.getLogId();
		// "<Plain/>" has no message id, so the row holds "unknown".
		assertEquals("unknown", value("SELECT MESSAGE_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", logId));

		message.setMessageId("M-2");
		message.setCorrelationId("C-2");
		message.setCaseId("T-2");
		message.setResponseReasonId("9");
		message.setActionTypeId("4");
		logger.updateLog(endpoint, message);
		assertArrayEquals(new Object[] { "M-2", "C-2", "T-2", "9", "4" }, new Object[] {
				value("SELECT MESSAGE_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", logId),
				value("SELECT CORRELATION_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", logId),
				value("SELECT CASE_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", logId),
				value("SELECT RESPONSE_REASON_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", logId),
				value("SELECT ACTION_TYPE_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", logId) });

		// blank fields leave their columns as they are
		message.setCorrelationId("");
		// null keeps the column too, just like the empty string above.
		message.setCaseId(null);
		logger.updateLog(endpoint, message);
		assertEquals("C-2", value("SELECT CORRELATION_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", logId));
		assertEquals("T-2", value("SELECT CASE_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", logId));

		// LOG_END_DATE stays empty until updateLogEndDate is called.
		assertNull(value("SELECT LOG_END_DATE FROM MESSAGE_LOG WHERE LOG_ID = ?", logId));
		logger.updateLogEndDate(endpoint, message);
		assertNotNull(value("SELECT LOG_END_DATE FROM MESSAGE_LOG WHERE LOG_ID = ?", logId));

		logger.logException(endpoint, message, new IllegalStateException("broken message"));
		// The stored text starts the way the exception's toString does: class name, ": ", then the
		// message.
		assertTrue(value("SELECT EXCEPTION FROM MESSAGE_LOG WHERE LOG_ID = ?", logId)
				.startsWith("java.lang.IllegalStateException: broken message"));
	}

	@Test
	public void addsOrUpdatesDeliverySites() throws Exception {
		EndpointConfiguration endpoint = fileEndpoint("LOGGER.DETAILS", true, null);
		MessageLogger logger = EndpointHandler.getLogger();
		Message message = logger.log(endpoint, "IN", new Message(REPORT, "LOGGER_EVENT"));
		String logId = message.getLogId();

		logger.addMessageLogDetail(endpoint, message, "DS-3", "K-3");
		// DS-3 is new and is appended. DS-1 already exists, so its row gets K-1 and keeps its
		// place before DS-2.
		logger.addMessageLogDetail(endpoint, message, "DS-1", "K-1");
		assertEquals("DS-1/K-1 DS-2/null DS-3/K-3", details(logId));

		logger.addDeliverySiteToMessageLog(endpoint, message, new String[] { "DS-4" });
		// Sites and case ids pair by index, so DS-6 gets no case id.
		logger.addMessageLogDetail(endpoint, message, new String[] { "DS-5", "DS-6" }, new String[] { "K-5", null });
		assertEquals("DS-1/K-1 DS-2/null DS-3/K-3 DS-4/null DS-5/K-5 DS-6/null", details(logId));
	}

	@Test
	public void logsNothingForAnEndpointThatDoesNotLog() throws Exception {
		EndpointConfiguration endpoint = fileEndpoint("LOGGER.SILENT", false, null);
		MessageLogger logger = EndpointHandler.getLogger();
		Message message = logger.log(endpoint, "IN", new Message(REPORT, "LOGGER_EVENT"));
		// The log id is set by hand so the later calls have one. Still nothing is written, because
		// the endpoint has logging off.
		message.setLogId("1");
		logger.updateLogEndDate(endpoint, message);
		logger.addMessageLogDetail(endpoint, message, "DS-9", null);
		assertEquals("0", value("SELECT COUNT(*) FROM MESSAGE_LOG WHERE ENDPOINT_NAME = 'LOGGER.SILENT'"));
		assertEquals("0", value("SELECT COUNT(*) FROM MESSAGE_LOG_DETAILS WHERE INSTALLATION_ID = 'DS-9'"));
	}
}
