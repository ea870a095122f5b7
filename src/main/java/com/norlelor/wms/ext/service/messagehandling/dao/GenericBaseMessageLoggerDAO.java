/*
 * Supplies log, log-detail and file-store ids to the inherited message logger, each taken as the
 * next value of its own database sequence. All three overridden hooks pass their sequence name to
 * one helper. The helper runs a nextSequenceValue query, returns the first column as a string, and
 * throws if no row comes back.
 */
package com.norlelor.wms.ext.service.messagehandling.dao;

import com.lannezo.wms.integration.messagehandler.dao.OracleBaseMessageLoggerDAO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class GenericBaseMessageLoggerDAO extends OracleBaseMessageLoggerDAO {

  private static String SEQUENCE_NAME_LOG = "LOG_ID_SEQ";
  private static String SEQUENCE_NAME_LOG_DETAILS = "MESSAGE_LOG_DETAILS_SEQ";
  private static String SEQUENCE_NAME_LOG_FILESTORE = "MESSAGE_LOG_FILESTORE_SEQ";
  
	@Override
	protected String getLogIdSeqNr(Connection conn) throws Exception {
		return getIdFromSequence(conn, SEQUENCE_NAME_LOG);
	}

	@Override
	protected String getMessageLogDetailsIdSeqNr(Connection conn) throws Exception {
		return getIdFromSequence(conn, SEQUENCE_NAME_LOG_DETAILS);
	}

  @Override
  protected String getFileStoreId(Connection conn) throws Exception {
      return getIdFromSequence(conn, SEQUENCE_NAME_LOG_FILESTORE);
  }

  private String getIdFromSequence(Connection conn, String sequenceName) throws Exception {
    String sql = "select nextSequenceValue('" + sequenceName + "', 1);";
    Statement stmt = null;
    ResultSet rs = null;
    try{
        stmt = conn.createStatement();
        rs = stmt.executeQuery(sql);
        if (rs.next()) {
            return String.valueOf(rs.getLong(1));
        }
    }finally{
        // Runs whether the method returns or throws, so the result set and statement are released
        // through the inherited helper even when the query fails.
        closeSocket(rs, stmt);
    }
    throw new Exception("Unable to retrive log_id_seq sequencenumber");
  }
}
