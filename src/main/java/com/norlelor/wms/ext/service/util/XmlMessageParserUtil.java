package com.norlelor.wms.ext.service.util;

import com.lannezo.wms.integration.messagehandler.data.mapping.Header;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the fields that the message handler needs from a WMS message. Elements are found by their local
 * names, whatever their prefix.
 */
public class XmlMessageParserUtil {

	/**
	 * @return every DeliverySiteId of the message, in order; an empty list when there is none or the
	 *         message is not XML
	 */
	public static List<String> unmarshalDeliverySiteIds(Message message) {
		// Any failure below, including a message that is not XML, lands in the catch, so the
		// caller gets an empty list, never an exception.
		List<String> deliverySiteIds = new ArrayList<String>();
		try {
			// The wildcard namespace matches DeliverySiteId under any prefix or none. This works
			// only because parse makes the builder namespace aware.
			NodeList nodes = parse(new StringReader(message.getMessageAsString())).getElementsByTagNameNS("*", "DeliverySiteId");
			for (int i = 0; i < nodes.getLength(); i++) {
				deliverySiteIds.add(nodes.item(i).getTextContent());
			}
		} catch (Exception notXml) {
			// no delivery sites
		}
		return deliverySiteIds;
	}

	/**
	 * @return the first TaskId, or null
	 */
	public static String unmarshalTaskId(Reader reader) throws Exception {
		return text(parse(reader), "TaskId");
	}

	/**
	 * @return the ResponseReasonId child of the root element, or null
	 */
	public static String unmarshalResponseReasonId(Reader reader) throws Exception {
		// Only a direct child of the root counts. text(Element, String) would instead search the
		// whole subtree.
		return text(child(parse(reader), "ResponseReasonId"));
	}

	/**
	 * @return the ResponseReasonId of the AcknowledgeTask element, or null
	 */
	public static String unmarshalResponseReasonIdFromAcknowledgeTask(Reader reader) throws Exception {
		// Takes the first AcknowledgeTask anywhere in the document. With none, null is returned
		// without looking for a child.
		Element acknowledgeTask = (Element) parse(reader).getElementsByTagNameNS("*", "AcknowledgeTask").item(0);
		return acknowledgeTask != null ? text(child(acknowledgeTask, "ResponseReasonId")) : null;
	}

	/**
	 * @return the Header of the message, or null when it has none
	 */
	public static Header unmarshalHeader(Reader reader) throws Exception {
		Element header = (Element) parse(reader).getElementsByTagNameNS("*", "Header").item(0);
		if (header == null) {
			return null;
		}
		return new Header(text(header, "MessageId"), text(header, "CorrelationId"), text(header, "RequestingUser"));
	}

	/**
	 * @param prefix the namespace prefix of the endpoint
	 * @return the name of the root element without "prefix:"
	 */
	public static String unmarshalRootNamespace(Reader reader, String prefix) throws Exception {
		// getNodeName keeps the prefix. For example, "wo:WorkOrderReport" with prefix "wo" gives
		// "WorkOrderReport". A name with another prefix, or none, is returned as it stands.
		String name = parse(reader).getNodeName();
		if (prefix != null && name.startsWith(prefix + ":")) {
			return name.substring(prefix.length() + 1);
		}
		return name;
	}

	private static Element parse(Reader reader) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getLocalName returns null, and every "*" lookup and child()
		// would find nothing.
		factory.setNamespaceAware(true);
		// a message's document type may not read other files or addresses
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A new factory and builder on each call, so no parser is shared between calls.
		return factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
	}

	private static Element child(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String text(Element parent, String localName) {
		// Searches all descendants in document order, so the first element of that name wins,
		// however deeply it is nested.
		return text((Element) parent.getElementsByTagNameNS("*", localName).item(0));
	}

	private static String text(Element element) {
		return element != null ? element.getTextContent() : null;
	}
}
