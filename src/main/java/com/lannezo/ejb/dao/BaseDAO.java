package com.lannezo.ejb.dao;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Base class of the DAOs, with helpers for closing JDBC resources.
 */
public class BaseDAO {

	/**
	 * Closes the result set and the statement, ignoring any error.
	 */
	protected void closeSocket(ResultSet rs, Statement stmt) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception ignore) {
			}
		}
		closeSocket(stmt);
	}

	/**
	 * Closes the statement, ignoring any error.
	 */
	protected void closeSocket(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * @return the value, or an empty string when it is null
	 */
	protected String NVL(String value) {
		return value != null ? value : "";
	}
}
