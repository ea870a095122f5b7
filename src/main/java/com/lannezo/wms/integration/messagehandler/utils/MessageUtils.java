package com.lannezo.wms.integration.messagehandler.utils;

import com.lannezo.wms.integration.messagehandler.data.mapping.Header;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.norlelor.wms.ext.service.util.XmlMessageParserUtil;

import java.io.StringReader;

/**
 * Message helpers.
 */
public class MessageUtils {

	/**
	 * @return the MessageId of the message's Header, or null when it has no Header
	 * @throws Exception when the message is not XML
	 */
	public static String unmarshalMessageId(Message message) throws Exception {
		Header header = XmlMessageParserUtil.unmarshalHeader(new StringReader(message.getMessageAsString()));
		return header != null ? header.getMessageId() : null;
	}
}
