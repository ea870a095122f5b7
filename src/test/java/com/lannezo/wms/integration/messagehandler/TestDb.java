package com.lannezo.wms.integration.messagehandler;

import com.lannezo.util.ConnectionFactory;
import com.lannezo.util.StringUtil;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointFileConfiguration;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: configuration rows and queries on the database stand-in.
 */
public final class TestDb {

	/** A WorkOrderReport message: root WorkOrderReport (prefix wo), MessageId M-1, delivery sites DS-1 and DS-2 */
	public static final String REPORT_FILE = TestDb.class.getResource("/workorderreport.xml").getPath();

	/**
	 * Both constants are computed at class load. A missing or unreadable resource fails class
	 * initialization, and with it every test that uses TestDb.
	 */
	public static final String REPORT = read(REPORT_FILE);

	public static final String HOME_CLASS = "com.lannezo.wms.integration.messagehandler.eventhandler.DefaultEventHandler";

	/**
	 * Each call opens its own connection and closes it with the statement, even when the update
	 * throws.
	 */
	public static void update(String sql, Object... args) throws Exception {
		try (Connection conn = ConnectionFactory.getFactory().getConnection("AmmArendeDB");
				PreparedStatement stmt = prepare(conn, sql, args)) {
			stmt.executeUpdate();
		}
	}

	/** @return the rows, each its columns */
	public static List<Object[]> rows(String sql, Object... args) throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		try (Connection conn = ConnectionFactory.getFactory().getConnection("AmmArendeDB");
				PreparedStatement stmt = prepare(conn, sql, args); ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				// JDBC columns are numbered from 1, hence i + 1 into the 0-based row.
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** @return the first column of the first row as a string, or null */
	public static String value(String sql, Object... args) throws Exception {
		List<Object[]> rows = rows(sql, args);
		// Gives null both for no rows and for a SQL NULL in the first column, so callers cannot
		// tell the two apart. A count comes back as text, such as "3".
		return rows.isEmpty() || rows.get(0)[0] == null ? null : rows.get(0)[0].toString();
	}

	/** An active event handled by DefaultEventHandler */
	public static void event(int id, String name, String exceptionStrategy) throws Exception {
		// ACTIVE is always 1 and HOME_CLASS is always DefaultEventHandler. Only the exception
		// strategy varies.
		update("INSERT INTO EVENT (EVENT_ID, EVENT_NAME, HOME_CLASS, EXCEPTION_STRATEGY, ACTIVE) VALUES (?,?,?,?,1)",
				id, name, HOME_CLASS, exceptionStrategy);
	}

	/** An active endpoint of the event */
	public static void endpoint(int eventId, int id, String direction, String type, String name, String framework,
			String logging, String fileName) throws Exception {
		// Every endpoint gets namespace prefix wo and sleep time 1000. Its direction is stored on
		// the EVENT_ENDPOINT link row, not on ENDPOINT.
		update("INSERT INTO ENDPOINT (ENDPOINT_ID, ENDPOINT_TYPE, ENDPOINT_NAME, FRAMEWORK, LOGGING, FILENAME, "
				+ "NAMESPACE_PREFIX, SLEEP_TIME, ACTIVE) VALUES (?,?,?,?,?,?,'wo',1000,1)", id, type, name, framework, logging, fileName);
		update("INSERT INTO EVENT_ENDPOINT (EVENT_ID, ENDPOINT_ID, DIRECTION) VALUES (?,?,?)", eventId, id, direction);
	}

	/** Maps the message type WorkOrderReport to the tests' own bean */
	public static void mapWorkOrderReport() throws Exception {
		// The row is deleted before it is inserted, so several test classes can call this without
		// leaving duplicate mappings.
		update("DELETE FROM MESSAGE_TYPE_MAPPING WHERE MESSAGE_TYPE = 'WorkOrderReport'");
		update("INSERT INTO MESSAGE_TYPE_MAPPING (MESSAGE_TYPE, BEAN_CLASS, ACTIVE) VALUES ('WorkOrderReport', ?, 1)",
				WorkOrderReport.class.getName());
	}

	/** A file endpoint configured in code, as the callers of the logger hand it in */
	public static EndpointConfiguration fileEndpoint(String name, boolean doLog, String loggerClass) {
		EndpointConfiguration endpoint = new EndpointFileConfiguration();
		endpoint.setEndpointName(name);
		endpoint.doLog(doLog);
		endpoint.setLoggerClass(loggerClass);
		return endpoint;
	}

	public static String read(String fileName) {
		try {
			return StringUtil.toString(new File(fileName));
		} catch (Exception e) {
			// Unchecked, so the method can initialize the static fields above.
			throw new IllegalStateException(e);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... args) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			// Parameters are numbered from 1. setObject leaves the SQL type to the driver.
			stmt.setObject(i + 1, args[i]);
		}
		return stmt;
	}
}
