/*
 * Checks XmlMessageParserUtil and MessageUtils.unmarshalMessageId against the shared REPORT. It
 * covers the root name, the header fields, the task id, the response reason ids from the root and
 * from AcknowledgeTask, and the delivery site ids. Missing elements give null or an empty list,
 * and text that is not XML gives no delivery sites, yet reading its message id throws.
 */
package com.norlelor.wms.ext.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannezo.wms.integration.messagehandler.TestDb;
import com.lannezo.wms.integration.messagehandler.data.mapping.Header;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.utils.MessageUtils;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class XmlMessageParserUtilTest {

	private static final String REPORT = TestDb.REPORT;

	@Test
	public void readsTheFieldsOfTheMessageFormat() throws Exception {
		// When the given prefix matches the root's prefix "wo", the local name comes back; with
		// any other prefix the qualified name is kept.
		assertEquals("WorkOrderReport", XmlMessageParserUtil.unmarshalRootNamespace(new StringReader(REPORT), "wo"));
		assertEquals("wo:WorkOrderReport", XmlMessageParserUtil.unmarshalRootNamespace(new StringReader(REPORT), "ns"));
		Header header = XmlMessageParserUtil.unmarshalHeader(new StringReader(REPORT));
		assertEquals("M-1", header.getMessageId());
		assertEquals("C-1", header.getCorrelationId());
		assertEquals("planner1", header.getRequestingUser());
		assertEquals("T-100", XmlMessageParserUtil.unmarshalTaskId(new StringReader(REPORT)));
		assertEquals("7", XmlMessageParserUtil.unmarshalResponseReasonId(new StringReader(REPORT)));
		// The report holds two response reason ids: 7 directly under the root and 8 inside
		// AcknowledgeTask.
		assertEquals("8", XmlMessageParserUtil.unmarshalResponseReasonIdFromAcknowledgeTask(new StringReader(REPORT)));
		assertEquals(Arrays.asList("DS-1", "DS-2"), XmlMessageParserUtil.unmarshalDeliverySiteIds(new Message(REPORT)));
		assertEquals("M-1", MessageUtils.unmarshalMessageId(new Message(REPORT)));
	}

	@Test
	public void missingElementsGiveNull() throws Exception {
		String ack = "<a:Ack xmlns:a=\"urn:a\"><a:AcknowledgeTask><a:ResponseReasonId>8</a:ResponseReasonId></a:AcknowledgeTask></a:Ack>";
		// This message has ResponseReasonId only inside AcknowledgeTask, so the root-level lookup
		// finds nothing.
		assertNull("only the root's own child counts", XmlMessageParserUtil.unmarshalResponseReasonId(new StringReader(ack)));
		assertNull(XmlMessageParserUtil.unmarshalHeader(new StringReader(ack)));
		assertNull(MessageUtils.unmarshalMessageId(new Message(ack)));
		assertNull(XmlMessageParserUtil.unmarshalTaskId(new StringReader(ack)));
		assertNull(XmlMessageParserUtil.unmarshalResponseReasonIdFromAcknowledgeTask(new StringReader("<Ack/>")));
		assertTrue(XmlMessageParserUtil.unmarshalDeliverySiteIds(new Message(ack)).isEmpty());
	}

	@Test
	public void textThatIsNotXmlHasNoDeliverySites() throws Exception {
		// Delivery-site parsing gives an empty list for text that is not XML, while reading the
		// message id from the same text throws, as the next test expects.
		assertTrue(XmlMessageParserUtil.unmarshalDeliverySiteIds(new Message("not xml")).isEmpty());
	}

	@Test(expected = Exception.class)
	public void textThatIsNotXmlHasNoMessageId() throws Exception {
		MessageUtils.unmarshalMessageId(new Message("not xml"));
	}
}
