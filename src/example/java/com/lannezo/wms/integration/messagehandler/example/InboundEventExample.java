/*
 * Writes a WorkOrderReport message to a temporary file, then registers an inbound event, a file
 * endpoint whose FILENAME is that file, and a bean mapping in the database, and only then starts
 * the dequeuers. It polls MESSAGE_LOG until a row for the endpoint has an end date, stops the
 * dequeuers and prints the log and detail rows. The process exits 0 only when the message was both
 * logged and finished. The print helper serves both the polling and the listing.
 */
package com.lannezo.wms.integration.messagehandler.example;

import com.lannezo.util.ConnectionFactory;
import com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue.DequeueControllerManager;
import com.lannezo.wms.integration.messagehandler.eventhandler.DefaultEventHandler;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * Does the part of the WMS around the message handler for one inbound event: configures it, with a file
 * endpoint standing in for its queue, starts all dequeuers, waits until the message is processed and prints
 * what was logged.
 */
public class InboundEventExample {

	private static final String ENDPOINT = "EXAMPLE.WORKORDERREPORT.IN";

	/**
	 * The wo prefix matches the endpoint's NAMESPACE_PREFIX, and the root element name matches the
	 * MESSAGE_TYPE mapped below.
	 */
	private static final String MESSAGE = "<wo:WorkOrderReport xmlns:wo=\"urn:wms:workorderreport\">\n"
			+ "  <wo:Header><wo:MessageId>EX-1</wo:MessageId><wo:CorrelationId>EX-C-1</wo:CorrelationId>\n"
			+ "    <wo:RequestingUser>planner1</wo:RequestingUser></wo:Header>\n"
			+ "  <wo:TaskId>T-200</wo:TaskId>\n"
			+ "  <wo:AcknowledgeTask><wo:ResponseReasonId>8</wo:ResponseReasonId></wo:AcknowledgeTask>\n"
			+ "  <wo:DeliverySiteId>DS-10</wo:DeliverySiteId><wo:DeliverySiteId>DS-20</wo:DeliverySiteId>\n"
			+ "</wo:WorkOrderReport>\n";

	/**
	 * The example's own bean for the message type WorkOrderReport
	 */
	public static class WorkOrderReport {
	}

	public static void main(String[] args) throws Exception {
		File messageFile = File.createTempFile("workorderreport", ".xml");
		Files.write(messageFile.toPath(), MESSAGE.getBytes("UTF-8"));

		try (Connection conn = ConnectionFactory.getFactory().getConnection("AmmArendeDB")) {
			update(conn, "INSERT INTO EVENT (EVENT_ID, EVENT_NAME, HOME_CLASS, EXCEPTION_STRATEGY, ACTIVE) VALUES (900, "
					+ "'EXAMPLE_WORKORDERREPORT', ?, 'THROW', 1)", DefaultEventHandler.class.getName());
			// FRAMEWORK MOCK is EventHandlerConstants.MOCK, and FILENAME is the path of the
			// temporary file written above.
			update(conn, "INSERT INTO ENDPOINT (ENDPOINT_ID, ENDPOINT_TYPE, ENDPOINT_NAME, FRAMEWORK, LOGGING, FILENAME, "
					+ "NAMESPACE_PREFIX, SLEEP_TIME, ACTIVE) VALUES (900, 'FL', ?, 'MOCK', 'Y', ?, 'wo', 1000, 1)",
					ENDPOINT, messageFile.getPath());
			// The shared id 900 links the event row and the endpoint row, in the IN direction.
			update(conn, "INSERT INTO EVENT_ENDPOINT (EVENT_ID, ENDPOINT_ID, DIRECTION) VALUES (900, 900, 'IN')");
			// Deleting any earlier mapping first leaves just this run's row for WorkOrderReport.
			update(conn, "DELETE FROM MESSAGE_TYPE_MAPPING WHERE MESSAGE_TYPE = 'WorkOrderReport'");
			update(conn, "INSERT INTO MESSAGE_TYPE_MAPPING (MESSAGE_TYPE, BEAN_CLASS, ACTIVE) VALUES ('WorkOrderReport', ?, 1)",
					WorkOrderReport.class.getName());

			System.out.println("Starting the dequeuers; they wait a minute before they take the first message.");
			DequeueControllerManager.getInstance().startAllDequeuers();
			String processed = "SELECT LOG_ID FROM MESSAGE_LOG WHERE ENDPOINT_NAME = ? AND LOG_END_DATE IS NOT NULL";
			// Checks at most 120 times, one second apart, and leaves as soon as a finished log row
			// appears; with false, print only tests for rows.
			for (int i = 0; i < 120 && !print(conn, processed, false); i++) {
				Thread.sleep(1000);
			}
			DequeueControllerManager.getInstance().stopAllDequeuers();

			System.out.println("MESSAGE_LOG:");
			boolean logged = print(conn, "SELECT LOG_ID, MESSAGE_ID, DIRECTION, EVENT_NAME, CORRELATION_ID, ENDPOINT_NAME, CASE_ID, "
					+ "RESPONSE_REASON_ID, LOGDATE, LOG_END_DATE, EXCEPTION FROM MESSAGE_LOG WHERE ENDPOINT_NAME = ?", true);
			System.out.println("MESSAGE_LOG_DETAILS:");
			print(conn, "SELECT d.LOG_DETAILS_ID, d.LOG_ID, d.INSTALLATION_ID, d.CASE_ID FROM MESSAGE_LOG_DETAILS d, MESSAGE_LOG l "
					+ "WHERE d.LOG_ID = l.LOG_ID AND l.ENDPOINT_NAME = ? ORDER BY d.LOG_DETAILS_ID", true);
			// The processed check runs again because the loop may have ended after 120 tries
			// without a finished row.
			System.exit(logged && print(conn, processed, false) ? 0 : 1);
		}
	}

	/**
	 * Binds each argument as a string to the placeholder at the same position, starting at 1, so
	 * the count must match the placeholders; with no arguments the SQL runs as is.
	 */
	private static void update(Connection conn, String sql, String... args) throws Exception {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				stmt.setString(i + 1, args[i]);
			}
			stmt.executeUpdate();
		}
	}

	/**
	 * Runs the query for the example's endpoint, printing its rows if asked
	 *
	 * @return true when it found a row
	 */
	private static boolean print(Connection conn, String sql, boolean printRows) throws Exception {
		boolean found = false;
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			// Every query passed here must have exactly one placeholder: the endpoint name.
			stmt.setString(1, ENDPOINT);
			try (ResultSet rs = stmt.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					found = true;
					StringBuilder row = new StringBuilder(" ");
					// printRows is part of the loop test, so with false no column is read and the
					// row only counts; a null column prints as null.
					for (int i = 1; printRows && i <= meta.getColumnCount(); i++) {
						row.append(' ').append(meta.getColumnName(i)).append('=').append(rs.getString(i));
					}
					if (printRows) {
						System.out.println(row);
					}
				}
			}
		}
		return found;
	}
}
