/*
 * Checks that Message drops a leading UTF-8 byte order mark, given as bytes or as the character
 * U+FEFF, and leaves other text unchanged.
 */
package com.lannezo.wms.integration.messagehandler.data.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageTest {

	private static final byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	@Test
	public void removesTheUtf8ByteOrderMark() throws Exception {
		// Three mark bytes followed by the four bytes of "<a/>", each one byte in UTF-8.
		byte[] bytes = new byte[BOM.length + 4];
		System.arraycopy(BOM, 0, bytes, 0, BOM.length);
		System.arraycopy("<a/>".getBytes("UTF-8"), 0, bytes, BOM.length, 4);
		assertEquals("<a/>", new Message(bytes).getMessageAsString());
		assertEquals("<a/>", new Message("\uFEFF<a/>", "EVENT").getMessageAsString());
	}

	@Test
	public void keepsTextWithoutByteOrderMark() throws Exception {
		// A non-ASCII character, to show that it is kept.
		assertEquals("<\u00e5/>", new Message("<\u00e5/>").getMessageAsString());
		assertEquals("<b/>", new Message("<b/>".getBytes("UTF-8"), "EVENT").getMessageAsString());
	}
}
