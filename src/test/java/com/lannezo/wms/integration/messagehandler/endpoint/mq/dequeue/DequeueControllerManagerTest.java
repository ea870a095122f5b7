/*
 * Integration test that configures three inbound endpoints: a mock file endpoint with two dequeue
 * controllers, and two Oracle AQ queues using the THROW and CONTINUE strategies. It enqueues a bad
 * message and then a good one on each AQ queue, starts every dequeuer once in @BeforeClass, and
 * polls MESSAGE_LOG until four inbound rows are finished. Most tests only read that shared log,
 * checking processing, detail rows and how each strategy reacts to a failure. One test stops the
 * controllers of one endpoint and then all of them. The rest call the dequeue and enqueue
 * factories directly for the mock, Oracle and IBM paths.
 */
package com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue;

import static com.lannezo.wms.integration.messagehandler.TestDb.REPORT;
import static com.lannezo.wms.integration.messagehandler.TestDb.REPORT_FILE;
import static com.lannezo.wms.integration.messagehandler.TestDb.endpoint;
import static com.lannezo.wms.integration.messagehandler.TestDb.event;
import static com.lannezo.wms.integration.messagehandler.TestDb.update;
import static com.lannezo.wms.integration.messagehandler.TestDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQEnvironment;
import com.lannezo.exception.ApplicationException;
import com.lannezo.wms.integration.messagehandler.TestDb;
import com.lannezo.wms.integration.messagehandler.TestMockEndpoint;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointFileConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointMQConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfigurationImpl;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.mq.enqueue.EnqueueHandler;
import com.lannezo.wms.integration.messagehandler.endpoint.mq.enqueue.EnqueueHandlerFactory;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the dequeuers once; their controllers wait a minute before they take the first message.
 */
public class DequeueControllerManagerTest {

	/**
	 * The root element has no mapped class, so processing fails with "no class mapped". The %s
	 * takes the message id, so each queue's failed row can be found by id.
	 */
	private static final String BAD = "<wo:Unmapped xmlns:wo=\"urn:x\"><wo:Header><wo:MessageId>%s</wo:MessageId></wo:Header></wo:Unmapped>";

	/**
	 * Number of live controller threads right after start. It is captured before the stop test
	 * ends any of them.
	 */
	private static int started;

	@BeforeClass
	public static void startAllDequeuersAndWait() throws Exception {
		// Deactivates every event already in the database, so the dequeuers started here belong
		// only to the events configured below.
		update("UPDATE EVENT SET ACTIVE = 0");
		TestDb.mapWorkOrderReport();
		event(501, "QUEUE_FILE_EVENT", "THROW");
		endpoint(501, 501, "IN", "FL", "QUEUE.FILE.IN", "MOCK", "Y", REPORT_FILE);
		// Two controllers each read the same REPORT_FILE, so message M-1 ends up logged twice; the
		// first test expects that count of 2.
		update("UPDATE ENDPOINT SET NUM_OF_DEQUEUE_CTRL = 2 WHERE ENDPOINT_ID = 501");
		for (String strategy : new String[] { "THROW", "CONTINUE" }) {
			// Each event shares its id with its endpoint: 502 for THROW, 503 for CONTINUE.
			int id = strategy.equals("THROW") ? 502 : 503;
			event(id, "QUEUE_AQ_" + strategy, strategy);
			endpoint(id, id, "IN", "MQ", "QUEUE.AQ." + strategy, "ORACLE", "Y", null);
			EnqueueHandler enqueuer = EnqueueHandlerFactory.getInstance().getEnqueueHandler(
					new EventConfigurationImpl("QUEUE_AQ_" + strategy).getEndpoint());
			// The bad message goes first, so the good one is dequeued after the failure. The gap
			// between their log times shows whether the controller paused.
			enqueuer.sendMessage(new Message(String.format(BAD, "BAD-" + strategy)));
			// REPORT with its message id M-1 replaced, giving GOOD-THROW and GOOD-CONTINUE.
			enqueuer.sendMessage(new Message(REPORT.replace("M-1", "GOOD-" + strategy)));
		}

		DequeueControllerManager.getInstance().startAllDequeuers();
		started = controllers();
		// Waits up to 120 seconds for four finished IN rows on QUEUE.* endpoints: two from the
		// file endpoint plus the two good AQ messages. The bad messages never get a LOG_END_DATE.
		// If the count is not reached, the loop simply ends and the tests assert on whatever was
		// logged.
		for (int i = 0; i < 120 && !"4".equals(value("SELECT COUNT(*) FROM MESSAGE_LOG WHERE DIRECTION = 'IN' AND LOG_END_DATE IS NOT NULL "
				+ "AND ENDPOINT_NAME LIKE 'QUEUE.%'")); i++) {
			Thread.sleep(1000);
		}
	}

	private static int controllers() {
		int n = 0;
		// Scans every thread in the JVM, so a controller is counted only because it is a
		// DequeueController thread that is still alive.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			n += thread instanceof DequeueController && thread.isAlive() ? 1 : 0;
		}
		return n;
	}

	private static String in(String column, String messageId) throws Exception {
		return value("SELECT " + column + " FROM MESSAGE_LOG WHERE DIRECTION = 'IN' AND MESSAGE_ID = ?", messageId);
	}

	@Test
	public void eachInEndpointsMessagesAreProcessedAndLogged() throws Exception {
		assertEquals("one controller a message file", "2", value("SELECT COUNT(*) FROM MESSAGE_LOG WHERE ENDPOINT_NAME = 'QUEUE.FILE.IN' "
				+ "AND DIRECTION = 'IN' AND MESSAGE_ID = 'M-1' AND CASE_ID = 'T-100' AND LOG_END_DATE IS NOT NULL"));
		// The first row by LOG_ID for GOOD-THROW is the OUT row written when it was enqueued; the
		// IN row from dequeuing follows it.
		assertEquals("OUT", value("SELECT DIRECTION FROM MESSAGE_LOG WHERE MESSAGE_ID = 'GOOD-THROW' AND ENDPOINT_NAME = 'QUEUE.AQ.THROW' "
				+ "ORDER BY LOG_ID"));
		assertEquals("T-100", in("CASE_ID", "GOOD-THROW"));
		assertTrue(in("LOG_END_DATE", "GOOD-THROW") != null);
		// The report's delivery sites DS-1 and DS-2 become detail rows of the IN log row.
		assertEquals("DS-1 DS-2", value("SELECT GROUP_CONCAT(DISTINCT INSTALLATION_ID ORDER BY INSTALLATION_ID SEPARATOR ' ') "
				+ "FROM MESSAGE_LOG_DETAILS WHERE LOG_ID = ?", in("LOG_ID", "GOOD-THROW")));
		// The test expects no row left in JMS_QUEUE once the queues have been read.
		assertNull("taken off the queue", value("SELECT MSG_ID FROM JMS_QUEUE"));
	}

	@Test
	public void throwBacksOffAfterAFailureAndContinueGoesOn() throws Exception {
		for (String strategy : new String[] { "THROW", "CONTINUE" }) {
			assertTrue(in("EXCEPTION", "BAD-" + strategy).contains("There is no class mapped to this format: [Unmapped]"));
			assertNull(in("LOG_END_DATE", "BAD-" + strategy));
		}
		// Seconds between the IN rows of the bad and the good message on the same queue.
		String pause = "SELECT TIMESTAMPDIFF(SECOND, b.LOGDATE, g.LOGDATE) FROM MESSAGE_LOG b, MESSAGE_LOG g WHERE b.DIRECTION = 'IN' "
				+ "AND g.DIRECTION = 'IN' AND b.MESSAGE_ID = ? AND g.MESSAGE_ID = ?";
		// THROW waits at least 3 seconds after the failure before taking the next message;
		// CONTINUE goes on in under 3.
		assertTrue(Integer.parseInt(value(pause, "BAD-THROW", "GOOD-THROW")) >= 3);
		assertTrue(Integer.parseInt(value(pause, "BAD-CONTINUE", "GOOD-CONTINUE")) < 3);
	}

	@Test
	public void stopsOneEndpointsControllersThenAll() throws Exception {
		// 2 controllers for the file endpoint plus 1 for each AQ endpoint gives 4.
		assertEquals("two for QUEUE.FILE.IN, one for each AQ endpoint", 4, started);
		DequeueControllerManager.getInstance().stopDequeuer("QUEUE.FILE.IN");
		// Gives the stopped threads time to end before they are counted.
		Thread.sleep(500);
		assertEquals(2, controllers());
		DequeueControllerManager.getInstance().stopAllDequeuers();
		Thread.sleep(500);
		assertEquals(0, controllers());
	}

	@Test
	public void theMockClassServesMockEndpointsWhenItIsSet() throws Exception {
		EndpointFileConfiguration mock = new EndpointFileConfiguration();
		mock.setFramework("MOCK");
		mock.setFileName(REPORT_FILE);
		// With the property unset, a MOCK endpoint gets MockDequeueImpl for dequeuing and null for
		// enqueuing. Once the property names a class, both factories return an instance of that
		// class.
		assertTrue(DequeueHandlerFactory.getInstance().getDequeueHandler(mock) instanceof MockDequeueImpl);
		assertNull(EnqueueHandlerFactory.getInstance().getEnqueueHandler(mock));
		System.setProperty("messagehandling.mockImplementationClassName", TestMockEndpoint.class.getName());
		try {
			assertTrue(DequeueHandlerFactory.getInstance().getDequeueHandler(mock) instanceof TestMockEndpoint);
			assertTrue(EnqueueHandlerFactory.getInstance().getEnqueueHandler(mock) instanceof TestMockEndpoint);
		} finally {
			// Cleared in finally so the later tests see the default mock again.
			System.clearProperty("messagehandling.mockImplementationClassName");
		}
	}

	@Test(expected = NoMessageAvailableException.class)
	public void anEmptyOracleQueueHasNoMessage() throws Exception {
		EndpointMQConfiguration aq = new EndpointMQConfiguration();
		aq.setFramework("ORACLE");
		aq.setEndpointName("QUEUE.AQ.EMPTY");
		// No message was ever enqueued on this queue name.
		DequeueHandlerFactory.getInstance().getDequeueHandler(aq).receiveMessage();
	}

	@Test
	public void ibmMqWithoutQueueManagerEndsInTheCodesOwnExceptions() throws Exception {
		EndpointConfiguration ibm = new EndpointMQConfiguration();
		ibm.setFramework("IBM");
		ibm.setHostName("localhost");
		// Port 0 picks a free port, and the socket closes at the end of the try. Nothing listens
		// there afterwards, so the connection attempt fails.
		try (ServerSocket free = new ServerSocket(0)) {
			ibm.setPort(free.getLocalPort());
		}
		ibm.setChannel("SYSTEM.DEF.SVRCONN");
		ibm.setQueueManager("QM1");
		ibm.setEndpointName("WMS.QUEUE");
		ibm.setUserName("mquser");
		try {
			DequeueHandlerFactory.getInstance().getDequeueHandler(ibm).receiveMessage();
			fail();
		} catch (Exception e) {
			// The exact message text the dequeue path puts on its own exception.
			assertEquals("Kunde inte h\u00e4mta meddelandet fr\u00e5n CBus", e.getMessage());
		}
		try {
			EnqueueHandlerFactory.getInstance().getEnqueueHandler(ibm).sendMessage(new Message("<Out/>"));
			fail();
		} catch (ApplicationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not send the message to IBM MQ, ") && e.getMessage().contains("2538"));
		}
		// MQEnvironment fields are static and shared by every IBM connection in the JVM. Both
		// failed handlers must leave hostname and userID null.
		assertNull("no settings left for the other endpoints' connections", MQEnvironment.hostname);
		assertNull(MQEnvironment.userID);
	}
}
