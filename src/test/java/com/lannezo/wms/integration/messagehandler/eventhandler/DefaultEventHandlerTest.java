/*
 * Tests the DefaultEventHandler that EventHandlerFactory returns for event and endpoint pairs set
 * up once. HANDLER_EVENT has one IN and one OUT mock endpoint, and HANDLER_FILE_EVENT has a single
 * IN endpoint that reads REPORT_FILE. The tests check that logging and then processing a report
 * fills the message's fields, its log row and its delivery-site details, and that an unmapped root
 * fails with the reason logged. They also check that sending reaches the OUT endpoints and the
 * copy folder only when enqueue_controller_manager is "true", and that receiving needs exactly one
 * endpoint.
 */
package com.lannezo.wms.integration.messagehandler.eventhandler;

import static com.lannezo.wms.integration.messagehandler.TestDb.REPORT;
import static com.lannezo.wms.integration.messagehandler.TestDb.REPORT_FILE;
import static com.lannezo.wms.integration.messagehandler.TestDb.endpoint;
import static com.lannezo.wms.integration.messagehandler.TestDb.event;
import static com.lannezo.wms.integration.messagehandler.TestDb.read;
import static com.lannezo.wms.integration.messagehandler.TestDb.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lannezo.exception.ApplicationException;
import com.lannezo.wms.integration.messagehandler.TestDb;
import com.lannezo.wms.integration.messagehandler.TestMockEndpoint;
import com.lannezo.wms.integration.messagehandler.WorkOrderReport;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultEventHandlerTest {

	@BeforeClass
	public static void configure() throws Exception {
		TestDb.mapWorkOrderReport();
		event(401, "HANDLER_EVENT", "THROW");
		endpoint(401, 401, "IN", "FL", "HANDLER.IN", "MOCK", "Y", null);
		// A second endpoint on event 401 is what makes receiving on HANDLER_EVENT fail with
		// "several endpoints".
		endpoint(401, 402, "OUT", "FL", "HANDLER.OUT", "MOCK", "Y", null);
		event(403, "HANDLER_FILE_EVENT", "THROW");
		endpoint(403, 403, "IN", "FL", "HANDLER.FILE.IN", "MOCK", "Y", REPORT_FILE);
	}

	@After
	public void clearProperties() {
		// System properties are JVM-wide, so they are cleared after every test to keep the next
		// one on defaults.
		System.clearProperty("enqueue_controller_manager");
		System.clearProperty("messagehandling.mockImplementationClassName");
		System.clearProperty("mq_to_file");
	}

	private static DefaultEventHandler handler(String event, String endpoint) throws Exception {
		// The cast assumes the factory builds a DefaultEventHandler for these events.
		return (DefaultEventHandler) EventHandlerFactory.getInstance().getEventHandler(event, endpoint);
	}

	private static String logged(String column, Message message) throws Exception {
		return value("SELECT " + column + " FROM MESSAGE_LOG WHERE LOG_ID = ?", message.getLogId());
	}

	@Test
	public void processesAnIncomingMessage() throws Exception {
		DefaultEventHandler handler = handler("HANDLER_EVENT", "HANDLER.IN");
		assertEquals("HANDLER_EVENT", handler.getEventName());
		assertEquals("HANDLER.IN", handler.getEventConfiguration().getEndpoint().getEndpointName());
		Message message = new Message(REPORT);
		// logMessage runs first to create the log row and set the message's log id. processMessage
		// and logged() both rely on that id.
		handler.logMessage(message);
		handler.processMessage(message);

		assertEquals("T-100", message.getCaseId());
		assertEquals("7", message.getResponseReasonId());
		assertEquals("planner1", message.getRequestingUser());
		assertTrue(message.getMessageAsObject() instanceof WorkOrderReport);
		// All logged columns are compared in one array, so a failure shows every column at once.
		assertArrayEquals(new String[] { "IN", "HANDLER.IN", "HANDLER_EVENT", "M-1", "C-1", "T-100", "7" }, new String[] {
				logged("DIRECTION", message), logged("ENDPOINT_NAME", message), logged("EVENT_NAME", message),
				logged("MESSAGE_ID", message), logged("CORRELATION_ID", message), logged("CASE_ID", message),
				logged("RESPONSE_REASON_ID", message) });
		assertEquals("DS-1 DS-2", value("SELECT GROUP_CONCAT(DISTINCT INSTALLATION_ID ORDER BY INSTALLATION_ID SEPARATOR ' ') "
				+ "FROM MESSAGE_LOG_DETAILS WHERE LOG_ID = ?", message.getLogId()));

		handler.addMessageLogDetail(message, "DS-1", "K-1");
		assertEquals("K-1", value("SELECT MAX(CASE_ID) FROM MESSAGE_LOG_DETAILS WHERE LOG_ID = ? AND INSTALLATION_ID = 'DS-1'", message.getLogId()));
	}

	@Test
	public void takesTheResponseReasonOfAcknowledgeTaskWhenTheRootHasNone() throws Exception {
		// With the root's ResponseReasonId removed, only the one under AcknowledgeTask is left,
		// which is 8.
		Message message = new Message(REPORT.replace("<wo:ResponseReasonId>7</wo:ResponseReasonId>", ""));
		handler("HANDLER_EVENT", "HANDLER.IN").processMessage(message);
		assertEquals("8", message.getResponseReasonId());
	}

	@Test
	public void aMessageWithoutMappingFailsAndLogsWhy() throws Exception {
		DefaultEventHandler handler = handler("HANDLER_EVENT", "HANDLER.IN");
		Message message = new Message("<wo:Unmapped xmlns:wo=\"urn:x\"><wo:TaskId>T-1</wo:TaskId></wo:Unmapped>");
		handler.logMessage(message);
		try {
			handler.processMessage(message);
			fail();
		} catch (ApplicationException e) {
			assertTrue(logged("EXCEPTION", message).contains("There is no class mapped to this format: [Unmapped]"));
		}
	}

	@Test
	public void sendsToTheOutEndpointsOnlyWhenEnqueueIsOn() throws Exception {
		System.setProperty("messagehandling.mockImplementationClassName", TestMockEndpoint.class.getName());
		File folder = Files.createTempDirectory("mq_to_file").toFile();
		// mq_to_file names the folder where a copy of each sent message is written, as the
		// assertions below show.
		System.setProperty("mq_to_file", folder.getPath());
		DefaultEventHandler handler = handler("HANDLER_EVENT", "HANDLER.IN");
		Message message = new Message("<Out/>");
		message.setMessageId("M-OUT");
		TestMockEndpoint.SENT.clear();

		// The first send has the property unset and the second has it set to "false". Neither one
		// reaches the mock endpoint or writes a copy.
		handler.sendMessage(message);
		System.setProperty("enqueue_controller_manager", "false");
		handler.sendMessage(message);
		assertTrue(TestMockEndpoint.SENT.isEmpty());
		assertEquals(0, folder.list().length);

		System.setProperty("enqueue_controller_manager", "true");
		handler.sendMessage(message);
		assertEquals("[HANDLER.OUT: <Out/>]", TestMockEndpoint.SENT.toString());
		File[] copies = folder.listFiles();
		assertEquals(1, copies.length);
		// The copy is named MessageFromWMS, then ten digits, then an underscore, the message id
		// and .xml.
		assertTrue(copies[0].getName().matches("MessageFromWMS\\d{10}_M-OUT\\.xml"));
		assertEquals("<Out/>", read(copies[0].getPath()));
	}

	@Test
	public void receivesTheMessageOfItsOnlyEndpoint() throws Exception {
		// The single endpoint reads REPORT_FILE, and the received message is logged under that
		// endpoint's name.
		Message message = handler("HANDLER_FILE_EVENT", "HANDLER.FILE.IN").recieveMessage();
		assertEquals(REPORT, message.getMessageAsString());
		assertEquals("HANDLER.FILE.IN", logged("ENDPOINT_NAME", message));
		try {
			handler("HANDLER_EVENT", "HANDLER.IN").recieveMessage();
			fail();
		} catch (ApplicationException e) {
			assertTrue(e.getMessage().contains("There are several endpoints in configuration"));
		}
	}
}
