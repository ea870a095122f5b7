/*
 * Tests two file-writing handlers, each built from a file name and an endpoint configuration. A
 * plain write replaces the file's content, and a write passed true appends to it. Non-ASCII text
 * must read back unchanged. An endpoint with logging on gets one OUT row in MESSAGE_LOG per write,
 * and a write that cannot reach its path fails with ApplicationException.
 */
package com.lannezo.wms.integration.messagehandler.endpoint.fl;

import static com.lannezo.wms.integration.messagehandler.TestDb.fileEndpoint;
import static com.lannezo.wms.integration.messagehandler.TestDb.read;
import static com.lannezo.wms.integration.messagehandler.TestDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lannezo.exception.ApplicationException;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

import java.io.File;

import org.junit.Test;

public class FileHandlerTest {

	/**
	 * The element content is non-ASCII, so a write in a charset that cannot hold it would fail the
	 * round trip through read.
	 */
	private static final String TEXT = "<Fil>\u00e5\u00e4\u00f6</Fil>";

	private static String tempFile() throws Exception {
		File file = File.createTempFile("filehandler", ".xml");
		// createTempFile leaves an empty file at the path, which the handler then overwrites or
		// appends to.
		file.deleteOnExit();
		return file.getPath();
	}

	private static String logged(String endpointName) throws Exception {
		// Only OUT rows count, and only for the named endpoint, so rows from other tests sharing
		// the database do not interfere.
		return value("SELECT COUNT(*) FROM MESSAGE_LOG WHERE ENDPOINT_NAME = ? AND DIRECTION = 'OUT'", endpointName);
	}

	@Test
	public void writesInUtf8AppendingWhereAskedAndLogsOut() throws Exception {
		String fileName = tempFile();
		FileHandler handler = new FileHandler(fileName, fileEndpoint("FILE.OUT", true, null));
		handler.write(new Message(TEXT, "FILE_EVENT"));
		// Passing true appends, so the file holds TEXT twice. The next call has no flag and
		// overwrites it back to one copy. All three writes are logged, giving the count of 3.
		handler.write(new Message(TEXT, "FILE_EVENT"), true);
		assertEquals(TEXT + TEXT, read(fileName));
		handler.write(new Message(TEXT, "FILE_EVENT"));
		assertEquals(TEXT, read(fileName));
		assertEquals("3", logged("FILE.OUT"));

		// The false second argument turns logging off for this endpoint: the file is still
		// written, but no log row is added.
		new FileHandler(fileName, fileEndpoint("FILE.SILENT", false, null)).write(new Message("<a/>", "FILE_EVENT"));
		assertEquals("<a/>", read(fileName));
		assertEquals("0", logged("FILE.SILENT"));
	}

	@Test
	public void theEventHandlersFileHandlerWritesAndLogsOut() throws Exception {
		String fileName = tempFile();
		new com.lannezo.wms.integration.messagehandler.eventhandler.FileHandler(fileName,
				fileEndpoint("EVENTFILE.OUT", true, null)).write(new Message(TEXT, "FILE_EVENT"));
		assertEquals(TEXT, read(fileName));
		assertEquals("1", logged("EVENTFILE.OUT"));
	}

	@Test
	public void aWriteThatFailsIsThrown() throws Exception {
		// The temp path is an existing regular file, so no file can be created beneath it and both
		// handlers' writes fail.
		String inAFile = tempFile() + "/message.xml";
		try {
			new FileHandler(inAFile, fileEndpoint("FILE.FAILED", true, null)).write(new Message(TEXT, "FILE_EVENT"));
			fail();
		} catch (ApplicationException expected) {
		}
		try {
			new com.lannezo.wms.integration.messagehandler.eventhandler.FileHandler(inAFile,
					fileEndpoint("FILE.FAILED", true, null)).write(new Message(TEXT, "FILE_EVENT"));
			fail();
		} catch (ApplicationException expected) {
		}
	}
}
