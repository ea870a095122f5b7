/*
 * Calls MessageLoggerBean directly, without a container. log writes an OUT row whose message id is
 * read from the XML, and updateLog and logException change that same row. A failing insert ends in
 * EJBException with no row left behind.
 */
package com.lannezo.wms.integration.messagehandler.monitor.logging;

import static com.lannezo.wms.integration.messagehandler.TestDb.fileEndpoint;
import static com.lannezo.wms.integration.messagehandler.TestDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

import javax.ejb.EJBException;

import org.junit.Test;

public class MessageLoggerBeanTest {

	@Test
	public void logsUpdatesAndLogsAnException() throws Exception {
		MessageLoggerBean bean = new MessageLoggerBean();
		EndpointConfiguration endpoint = fileEndpoint("BEAN.OUT", true, null);
		Message message = bean.log(endpoint, "OUT", new Message("<Out><MessageId>B-1</MessageId></Out>", "BEAN_EVENT"));
		String logId = message.getLogId();
		assertEquals("B-1", value("SELECT MESSAGE_ID FROM MESSAGE_LOG WHERE LOG_ID = ? AND DIRECTION = 'OUT'", logId));

		message.setMessageId("B-1");
		message.setCaseId("T-B");
		bean.updateLog(endpoint, message);
		assertEquals("T-B", value("SELECT CASE_ID FROM MESSAGE_LOG WHERE LOG_ID = ?", logId));

		bean.logException(endpoint, message, new Exception("bean failure"));
		// The stored exception text contains the exception's message.
		assertTrue(value("SELECT EXCEPTION FROM MESSAGE_LOG WHERE LOG_ID = ?", logId).contains("bean failure"));
	}

	@Test
	public void aFailureRollsBackAndThrowsEJBException() throws Exception {
		EndpointConfiguration endpoint = fileEndpoint("BEAN.BROKEN", true, null);
		// A 3000-character body and a 200-character message id; the test expects logging this
		// message to fail.
		Message message = new Message(new String(new char[3000]).replace('\0', 'x'), "BEAN_EVENT");
		message.setMessageId(new String(new char[200]).replace('\0', 'm'));
		try {
			new MessageLoggerBean().log(endpoint, "IN", message);
			fail();
		} catch (EJBException e) {
			// No row for the endpoint remains, so nothing from the failed call was committed.
			assertEquals("0", value("SELECT COUNT(*) FROM MESSAGE_LOG WHERE ENDPOINT_NAME = 'BEAN.BROKEN'"));
		}
	}
}
