package com.norlelor.wms.core.service.internal.dao.util;

import com.lannezo.exception.DAOException;
import com.lannezo.util.ConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Runs DAO calls on a connection of its own from the data source, and always closes it.
 *
 * @param <T> what the DAO calls return
 */
public abstract class ManualConnectionHandler<T> {

	private final DataSource dataSource;

	public ManualConnectionHandler(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * The DAO calls to run on the connection.
	 */
	public abstract T runDAOCalls(Connection conn) throws DAOException;

	/**
	 * Gets a connection, runs the DAO calls on it and closes it.
	 *
	 * @return what the DAO calls returned
	 */
	public T runQuery() throws DAOException {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			return runDAOCalls(conn);
		} catch (SQLException e) {
			throw new DAOException(e);
		} finally {
			ConnectionFactory.closeConnection(conn);
		}
	}
}
