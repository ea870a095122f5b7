package com.lannezo.util;

import com.lannezo.wms.properties.WMSConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Gives JDBC connections by connection name; wms.properties holds NAME.url, NAME.user and NAME.password.
 */
public class ConnectionFactory {

	private static final ConnectionFactory factory = new ConnectionFactory();

	private ConnectionFactory() {
	}

	public static ConnectionFactory getFactory() {
		return factory;
	}

	/**
	 * @param name the connection name, such as jdbc/AmmArendeDBCore
	 * @return a new connection
	 * @throws ConnectionFactoryException when the connection cannot be opened
	 */
	public Connection getConnection(String name) throws ConnectionFactoryException {
		try {
			return DriverManager.getConnection(WMSConfig.getProperty(name + ".url"),
					WMSConfig.getProperty(name + ".user"), WMSConfig.getProperty(name + ".password"));
		} catch (SQLException e) {
			throw new ConnectionFactoryException("Could not connect to " + name, e);
		}
	}

	/**
	 * Rolls the connection back, ignoring any error.
	 */
	public static void rollbackConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Closes the connection, ignoring any error.
	 */
	public static void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception ignore) {
			}
		}
	}
}
