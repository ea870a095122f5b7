/*
 * Runs the logger through the container-backed message service. Before the tests, embedded OpenEJB
 * becomes the initial context, a DataSource is defined from WMSConfig's database settings, and
 * server.jee6Container is set so MessageServiceFactory returns a service other than the internal
 * one. The tests log, update, end and record an exception for a message through that service, load
 * an event configuration, and check that a failing DAO comes back as DAOException.
 */
package com.norlelor.wms.ext.service.messagehandling.impl;

import static com.lannezo.wms.integration.messagehandler.TestDb.REPORT;
import static com.lannezo.wms.integration.messagehandler.TestDb.endpoint;
import static com.lannezo.wms.integration.messagehandler.TestDb.event;
import static com.lannezo.wms.integration.messagehandler.TestDb.fileEndpoint;
import static com.lannezo.wms.integration.messagehandler.TestDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lannezo.exception.DAOException;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfigurationImpl;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;
import com.lannezo.wms.integration.messagehandler.monitor.logging.MessageLogger;
import com.lannezo.wms.properties.WMSConfig;
import com.norlelor.wms.ext.service.messagehandling.MessageServiceFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The message service in the JEE6 container: embedded OpenEJB standing in for TomEE.
 */
public class MessageServiceImplTest {

	@BeforeClass
	public static void startContainer() {
		System.setProperty("java.naming.factory.initial", "org.apache.openejb.core.LocalInitialContextFactory");
		// Declares a DataSource resource under the JNDI name; the next properties give its driver,
		// URL and credentials.
		System.setProperty("jdbc/AmmArendeDBCore", "new://Resource?type=DataSource");
		System.setProperty("jdbc/AmmArendeDBCore.JdbcDriver", "org.mariadb.jdbc.Driver");
		System.setProperty("jdbc/AmmArendeDBCore.JdbcUrl", WMSConfig.getProperty("jdbc/AmmArendeDBCore.url"));
		System.setProperty("jdbc/AmmArendeDBCore.UserName", WMSConfig.getProperty("jdbc/AmmArendeDBCore.user"));
		System.setProperty("jdbc/AmmArendeDBCore.Password", WMSConfig.getProperty("jdbc/AmmArendeDBCore.password"));
		// The data source is not JTA-managed, so the container does not enlist it in its
		// transactions.
		System.setProperty("jdbc/AmmArendeDBCore.JtaManaged", "false");
		System.setProperty("server.jee6Container", "true");
	}

	@AfterClass
	public static void leaveContainer() {
		// Only the container flag is cleared. The naming and data source properties stay set for
		// the rest of the JVM.
		System.clearProperty("server.jee6Container");
	}

	@Test
	public void logsAndLoadsThroughTheContainer() throws Exception {
		// Confirms that the container path, not the internal service, was chosen.
		assertFalse(MessageServiceFactory.getMessageService() instanceof MessageServiceInternalImpl);
		EndpointConfiguration endpoint = fileEndpoint("EJB.IN", true, null);
		MessageLogger logger = EndpointHandler.getLogger();
		Message message = logger.log(endpoint, "IN", new Message(REPORT, "EJB_EVENT"));
		String logId = message.getLogId();
		assertEquals("M-1", value("SELECT MESSAGE_ID FROM MESSAGE_LOG WHERE LOG_ID = ? AND ENDPOINT_NAME = 'EJB.IN'", logId));
		// Two detail rows, one for each delivery site in REPORT.
		assertEquals("2", value("SELECT COUNT(*) FROM MESSAGE_LOG_DETAILS WHERE LOG_ID = ?", logId));

		message.setCaseId("T-EJB");
		logger.updateLog(endpoint, message);
		logger.updateLogEndDate(endpoint, message);
		logger.logException(endpoint, message, new Exception("container failure"));
		assertEquals("T-EJB", value("SELECT CASE_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", logId));
		assertNotNull(value("SELECT LOG_END_DATE FROM MESSAGE_LOG WHERE LOG_ID = ?", logId));
		assertTrue(value("SELECT EXCEPTION FROM MESSAGE_LOG WHERE LOG_ID = ?", logId).contains("container failure"));

		// The event is configured only after logging, and its configuration is then loaded through
		// the same service.
		event(601, "EJB_EVENT", "CONTINUE");
		endpoint(601, 601, "IN", "FL", "EJB.FILE.IN", "MOCK", "Y", null);
		assertEquals("EJB.FILE.IN", new EventConfigurationImpl("EJB_EVENT").getEndpoint().getEndpointName());
	}

	@Test
	public void aFailingCallComesBackAsAnException() throws Exception {
		try {
			// The third argument names a DAO class that does not exist. The test expects a
			// DAOException whose cause is ClassNotFoundException.
			EndpointHandler.getLogger().log(fileEndpoint("EJB.BROKEN", true, "com.example.NoSuchDAO"), "IN", new Message("<a/>"));
			fail();
		} catch (DAOException e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
	}
}
