/*
 * Writes one set of configuration rows before the tests, then checks how EventConfigurationImpl
 * and OracleEventConfigurationDAO turn them into endpoint objects, message type mappings and the
 * list of events to listen on. Event 101 has an MQ IN endpoint with every column set, a file OUT
 * endpoint and a WS OUT endpoint. Events 104 and 105 exist only to show what loadEvents leaves
 * out.
 */
package com.lannezo.wms.integration.messagehandler.data.configuration;

import static com.lannezo.wms.integration.messagehandler.TestDb.endpoint;
import static com.lannezo.wms.integration.messagehandler.TestDb.event;
import static com.lannezo.wms.integration.messagehandler.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lannezo.exception.LogicException;
import com.lannezo.util.ConnectionFactory;
import com.lannezo.wms.integration.messagehandler.TestDb;
import com.lannezo.wms.integration.messagehandler.dao.OracleEventConfigurationDAO;

import java.sql.Connection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventConfigurationImplTest {

	@BeforeClass
	public static void configure() throws Exception {
		event(101, "CONFIG_EVENT", "CONTINUE");
		// Written by hand because TestDb.endpoint has no columns for the dequeue control count,
		// host, port, channel, queue manager, logger class or credentials, and fixes the sleep
		// time at 1000.
		update("INSERT INTO ENDPOINT (ENDPOINT_ID, ENDPOINT_TYPE, ENDPOINT_NAME, NUM_OF_DEQUEUE_CTRL, HOST_NAME, PORT, "
				+ "CHANNEL, QUEUE_MANAGER, FRAMEWORK, SLEEP_TIME, LOGGING, LOGGER_CLASS, NAMESPACE_PREFIX, USERNAME, "
				+ "PASSWORD, ACTIVE) VALUES (101, 'MQ', 'CONFIG.MQ.IN', 3, 'mqhost', 1414, 'CH1', 'QM1', 'IBM', 500, 'Y', "
				+ "'x.Dao', 'wo', 'mquser', 'secret', 1)");
		update("INSERT INTO EVENT_ENDPOINT (EVENT_ID, ENDPOINT_ID, DIRECTION) VALUES (101, 101, 'IN')");
		// LOGGING N here is expected to read back as doLog false.
		endpoint(101, 102, "OUT", "FL", "CONFIG.FL.OUT", "MOCK", "N", "/tmp/out.xml");
		// An empty framework and no file name; only the endpoint's class is checked.
		endpoint(101, 103, "OUT", "WS", "CONFIG.WS.OUT", "", "Y", null);
		update("INSERT INTO MESSAGE_TYPE_MAPPING (MESSAGE_TYPE, BEAN_CLASS, ACTIVE) VALUES ('ConfigReport', 'x.ConfigReport', 1)");
		// ACTIVE 0, so this mapping must be missing from the loaded mappings.
		update("INSERT INTO MESSAGE_TYPE_MAPPING (MESSAGE_TYPE, BEAN_CLASS, ACTIVE) VALUES ('OldReport', 'x.OldReport', 0)");
		// not listed by loadEvents: an inactive event with an IN endpoint, an active one with an OUT endpoint only
		update("INSERT INTO EVENT (EVENT_ID, EVENT_NAME, HOME_CLASS, ACTIVE) VALUES (104, 'CONFIG_INACTIVE', 'x', 0)");
		endpoint(104, 104, "IN", "FL", "CONFIG.INACTIVE.IN", "MOCK", "N", null);
		event(105, "CONFIG_OUT_ONLY", "THROW");
		endpoint(105, 105, "OUT", "FL", "CONFIG.OUT_ONLY.OUT", "MOCK", "N", null);
	}

	@Test
	public void loadsTheEventWithItsEndpointsAndMappings() throws Exception {
		// The constructor loads the configuration itself; no connection is handed in.
		EventConfiguration config = new EventConfigurationImpl("CONFIG_EVENT");
		assertEquals(TestDb.HOME_CLASS, config.getHomeClass());
		assertEquals("101", config.getEventId());
		assertEquals("CONTINUE", config.getExceptionStrategy());
		// The event's direction is IN, the direction of its MQ endpoint, although two of its three
		// endpoints are OUT.
		assertEquals("IN", config.getDirection());
		assertEquals(3, config.getEndpoints().size());

		// The indexes 0, 1 and 2 expect the endpoints in the order of their ids 101, 102 and 103.
		EndpointConfiguration mq = (EndpointConfiguration) config.getEndpoints().get(0);
		// ENDPOINT_TYPE picks the class: MQ gives EndpointMQConfiguration, FL
		// EndpointFileConfiguration and WS EndpointWSConfiguration.
		assertTrue(mq instanceof EndpointMQConfiguration);
		// Ids come back as strings, while the dequeue control count, port and sleep time come back
		// as ints.
		assertEquals("101", mq.getEndpointId());
		assertEquals("CONFIG.MQ.IN", mq.getEndpointName());
		assertEquals("IN", mq.getDirection());
		assertEquals(3, mq.getNumOfDequeueCtrl());
		assertEquals("mqhost", mq.getHostName());
		assertEquals(1414, mq.getPort());
		assertEquals("CH1", mq.getChannel());
		assertEquals("QM1", mq.getQueueManager());
		assertEquals("IBM", mq.getFramework());
		assertEquals(500, mq.getSleepTime());
		// LOGGING Y reads as doLog true.
		assertTrue(mq.doLog());
		assertEquals("x.Dao", mq.getLoggerClass());
		assertEquals("wo", mq.getNamespacePrefix());
		assertEquals("mquser", mq.getUserName());
		assertEquals("secret", mq.getPassword());

		EndpointConfiguration fl = (EndpointConfiguration) config.getEndpoints().get(1);
		assertTrue(fl instanceof EndpointFileConfiguration);
		assertEquals("OUT", fl.getDirection());
		assertEquals("/tmp/out.xml", fl.getFileName());
		assertFalse(fl.doLog());
		assertTrue(config.getEndpoints().get(2) instanceof EndpointWSConfiguration);

		assertEquals("x.ConfigReport", config.getMessageTypeMappings().get("ConfigReport"));
		assertFalse(config.getMessageTypeMappings().containsKey("OldReport"));
	}

	@Test
	public void anUnknownEventFails() throws Exception {
		try {
			new EventConfigurationImpl("NO_SUCH_EVENT");
			fail();
		} catch (LogicException e) {
			// The whole message is compared, so a change to its wording breaks this test.
			assertEquals("Could not find any configuration for event NO_SUCH_EVENT", e.getMessage());
		}
	}

	@Test
	public void loadEventsListsTheActiveEventsWithAnInEndpoint() throws Exception {
		try (Connection conn = ConnectionFactory.getFactory().getConnection("AmmArendeDB")) {
			List events = new OracleEventConfigurationDAO().loadEvents(conn);
			// contains is used because other tests' events may also be listed.
			assertTrue(events.contains("CONFIG_EVENT"));
			// Left out as inactive although it has an IN endpoint.
			assertFalse(events.contains("CONFIG_INACTIVE"));
			// Left out as it has only an OUT endpoint, although it is active.
			assertFalse(events.contains("CONFIG_OUT_ONLY"));
		}
	}
}
