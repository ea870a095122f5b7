/*
 * Records integration messages in Oracle log tables through a JDBC connection that the caller
 * supplies. log must run first: it draws ids from sequences, stores the new log id on the Message
 * and inserts a MESSAGE_LOG row plus a MESSAGE_LOG_FILESTORE row holding the UTF-8 bytes of the
 * message text. updateLog, updateLogEndDate, logException and updateMessageActionType then amend
 * that row by its log id. The addMessageLogDetail overloads attach installation and case rows in
 * message_log_details, which getMessageLogDetailsForUpdate reads back and updateMessageLogDetail
 * rewrites. Each method closes the statements, result sets and streams it opens, and none commits
 * or closes the connection.
 */
package com.lannezo.wms.integration.messagehandler.dao;

import com.norlelor.wms.core.util.StringUtil;
import com.lannezo.ejb.dao.BaseDAO;
import com.lannezo.exception.DAOException;
import com.lannezo.util.XDINUtil;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.logging.MessageLogData;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * <p>
 * The DAO for message logging
 * </p>
 */
public class OracleBaseMessageLoggerDAO extends BaseDAO implements MessageLoggerDAO {

	/**
	 * Log incoming message
	 * 
	 * @param endpointConfig
	 *            endpoint configuration
	 * @param direction
	 *            message direction [IN|OUT]
	 * @param message
	 *            incoming message object
	 * @param conn
	 *            incoming connection
	 */
	public Message log(EndpointConfiguration endpointConfig, String direction, Message message, Connection conn) throws Exception {
		PreparedStatement stmt = null;
		PreparedStatement stmtStoreFile = null;
		DataInputStream in = null;
		try {
			// The length is the UTF-8 byte count, not the character count, because setBinaryStream
			// below needs the exact number of bytes the stream holds; "é" is one char but two
			// bytes.
			int length = message.getMessageAsString().getBytes("UTF-8").length;
			InputStream inputstream = new ByteArrayInputStream(message.getMessageAsString().getBytes("UTF-8"));
			in = new DataInputStream(inputstream);
			// The log id is set on the message before any insert, so both inserts share it and
			// later update calls can find the row through the returned message.
			message.setLogId(getLogIdSeqNr(conn));
			String fileStoreId = getFileStoreId(conn);
			//Log to MESSAGE_LOG table
			stmt = conn.prepareStatement("INSERT INTO MESSAGE_LOG(LOG_ID, MESSAGE_ID, FILESTORE_ID, DIRECTION, EVENT_NAME, CORRELATION_ID, ENDPOINT_NAME, CASE_ID, BATCH_ID, LOGDATE) VALUES (?,?,?,?,?,?,?,?,?,?) ");
			stmt.setString(1, message.getLogId());
			String messageId = message.getMessageId();
            // A blank id falls back to scanning the message text, which yields "unknown" when
            // nothing usable is found.
            if (StringUtil.isBlank(messageId)) {
                messageId = extractMessageIdFromMessageObject(message.getMessageAsString());
            }
            stmt.setString(2, messageId);
			stmt.setString(3, fileStoreId);
			stmt.setString(4, direction);
			stmt.setString(5, message.getEventName());
			stmt.setString(6, NVL(message.getCorrelationId()));
			stmt.setString(7, endpointConfig.getEndpointName());
			stmt.setString(8, NVL(message.getCaseId()));
			stmt.setString(9, NVL(message.getBatchId()));
			stmt.setTimestamp(10, XDINUtil.getCurrentTimestampSQL());
			stmt.executeUpdate();
			//Log to MESSAGE_LOG_FILESTORE table
			stmtStoreFile = conn.prepareStatement("INSERT INTO MESSAGE_LOG_FILESTORE(LOG_ID, MESSAGE, FILESTORE_ID) VALUES (?,?,?) ");
			stmtStoreFile.setString(1, message.getLogId());
			// The stream is read by the driver during executeUpdate, so it is closed only in the
			// finally block afterwards.
			stmtStoreFile.setBinaryStream(2, in, length);
			stmtStoreFile.setString(3, fileStoreId);
			stmtStoreFile.executeUpdate();
			return message;
		} finally {
			closeSocket(stmt);
			closeSocket(stmtStoreFile);
			closeSocket(in);
		}
	}

    /**
     * Extract the message ID from a message object
     */
    private String extractMessageIdFromMessageObject(String message) {
        // Takes the text between the first "MessageId>" and the next "<" after it. For
        // "<a><MessageId>42</MessageId>", start is 4, the value begins at 14, end is 16, giving
        // "42". A match at index 0 or none at all (-1) fails start > 0. A null message throws
        // inside the try and so also yields "unknown".
        try {
            String attribute = "MessageId>";
            int start = message.indexOf(attribute);
            int end = message.indexOf("<", start);
            if (start > 0 && end > 0) {
                String messageId = message.subSequence(start + attribute.length(), end).toString();
                return !StringUtil.isBlank(messageId) ? messageId : "unknown";
            }
            return "unknown";
        } catch (Throwable e) {
            return "unknown";
        }
    }
	
	/**
	 * Returns the next MESSAGE_LOG_FILESTORE_SEQ value as a string; if the query returns no row
	 * the method throws instead of returning null.
	 */
	protected String getFileStoreId(Connection conn) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		boolean found = false;
		try {
			stmt = conn.createStatement();
			String sql = "select MESSAGE_LOG_FILESTORE_SEQ.nextval FROM DUAL";
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				return rs.getString(1);
			}
		} finally {
			closeSocket(rs, stmt);
		}
		throw new Exception("Unable to retrive sequencenumber");

	}

	/**
	 * Builds the SET clause in two passes that must test the same conditions in the same order, so
	 * that the placeholder indexes line up. With only a correlation id and an event name present,
	 * the SQL gets MESSAGE_ID, CORRELATION_ID and EVENT_NAME at indexes 1 to 3 and LOG_ID at 4.
	 * Null or empty optional fields leave their columns unchanged.
	 */
	public void updateLog(Message message, Connection conn) throws Exception {
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder();
		int i = 0;
		try {
			sql.append("UPDATE MESSAGE_LOG SET MESSAGE_ID=?");
			if (message.getCorrelationId() != null && !message.getCorrelationId().equals("")) {
				sql.append(",CORRELATION_ID=? ");
			}
			if (message.getCaseId() != null && !message.getCaseId().equals("")) {
				sql.append(",CASE_ID=? ");
			}
			if (message.getEventName() != null && !message.getEventName().equals("")) {
				sql.append(",EVENT_NAME=? ");
			}
			if (message.getResponseReasonId() != null && !message.getResponseReasonId().equals("")) {
				sql.append(",RESPONSE_REASON_ID=? ");
			}
			if (message.getActionTypeId() != null && !message.getActionTypeId().equals("")) {
				sql.append(",ACTION_TYPE_ID=? ");
			}
			sql.append(" WHERE LOG_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			i++;
			// MESSAGE_ID is always written, whatever value the message holds.
			stmt.setString(i, message.getMessageId());
			if (message.getCorrelationId() != null && !message.getCorrelationId().equals("")) {
				i++;
				stmt.setString(i, message.getCorrelationId());
			}
			if (message.getCaseId() != null && !message.getCaseId().equals("")) {
				i++;
				stmt.setString(i, message.getCaseId());
			}
			if (message.getEventName() != null && !message.getEventName().equals("")) {
				i++;
				stmt.setString(i, message.getEventName());
			}
			if (message.getResponseReasonId() != null && !message.getResponseReasonId().equals("")) {
				i++;
				stmt.setString(i, message.getResponseReasonId());
			}
			if (message.getActionTypeId() != null && !message.getActionTypeId().equals("")) {
				i++;
				stmt.setString(i, message.getActionTypeId());
			}
			//save the log id
			i++;
			// The log id always binds to the last placeholder, after however many optional columns
			// were added.
			stmt.setString(i, message.getLogId());
			stmt.executeUpdate();
		} finally {
			closeSocket(stmt);
		}
	}

	/**
	 * Stamps LOG_END_DATE on the row identified by the message's log id.
	 */
	public void updateLogEndDate(Message message, Connection conn) throws Exception {
		PreparedStatement stmt = null;
		int i = 0;
		try {
			String sql = "UPDATE MESSAGE_LOG SET LOG_END_DATE = ?  WHERE LOG_ID = ? ";
			stmt = conn.prepareStatement(sql);
			i++;
			stmt.setTimestamp(i, XDINUtil.getCurrentTimestampSQL());
			i++;
			stmt.setString(i, message.getLogId());
			stmt.executeUpdate();
		} finally {
			closeSocket(stmt);
		}
	}

	/**
	 * A null exception stores an empty string in EXCEPTION.
	 */
	public void logException(Message message, Exception exception, Connection conn) throws Exception {
		PreparedStatement stmt = null;
		DataInputStream in = null;
		try {
			stmt = conn.prepareStatement("UPDATE MESSAGE_LOG SET EXCEPTION=? WHERE LOG_ID = ? ");
			String exceptionStr = "";

			if (exception != null) {
				exceptionStr = ExceptionUtils.getStackTrace(exception);
				// Only the first 1999 characters of the stack trace are kept; a 5000-character
				// trace is stored as characters 0 to 1998.
				if (exceptionStr != null && exceptionStr.length() > 1999) {
					exceptionStr = exceptionStr.substring(0, 1999);
				}
			}
			stmt.setString(1, exceptionStr);
			stmt.setString(2, message.getLogId());
			stmt.executeUpdate();
		} finally {
			closeSocket(in);
			closeSocket(stmt);
		}
	}

	/**
	 * Returns the detail rows for the message's log id that match either the installation id or
	 * the case id, or an empty list if none match.
	 */
	public Collection<MessageLogData> getMessageLogDetailsForUpdate(Message message, 
	    String installationId, String caseId, Connection conn) throws Exception {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Collection<MessageLogData> result = new ArrayList<>();
        String sql = "SELECT log_details_id, case_id, installation_id FROM message_log_details " 
                + "WHERE log_id = ? AND (installation_id = ? OR case_id = ?)";
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, message.getLogId());
            stmt.setString(2, installationId);
            stmt.setString(3, caseId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                MessageLogData data = new MessageLogData();
                // setLogId here receives log_details_id, not MESSAGE_LOG's LOG_ID;
                // updateMessageLogDetail takes that detail id.
                data.setLogId(rs.getString(1));
                data.setCaseId(rs.getString(2));
                data.setInstallationId(rs.getString(3));
                result.add(data);
            }
            return result;
        } finally {
            closeSocket(rs, stmt);
        }
	}

	/**
	 * Each matching row overwrites the previous one, so the result is the last row the query
	 * returns (the query has no ORDER BY), or null when none match. Null columns become empty
	 * strings, and LOGDATE arrives already formatted as text.
	 */
	public MessageLogData getMessageLogByCorrelationId(String correlationId, Connection conn) throws Exception {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		MessageLogData row = null;
		int i;
		try {
			String sql = "select l.LOG_ID, l.MESSAGE_ID, l.DIRECTION, l.CORRELATION_ID, l.ENDPOINT_NAME, l.CASE_ID, l.BATCH_ID, to_char(l.LOGDATE,'YYYY-MM-DD HH24:MI:SS'), l.EXCEPTION, l.EVENT_NAME from MESSAGE_LOG_VIEW l where l.CORRELATION_ID = ? ";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, correlationId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				i = 0;
				row = new MessageLogData();
				// ++i moves to the next column and the second getString(i) reads that same column
				// again, so the columns map in select order.
				row.setLogId(rs.getString(++i) != null ? rs.getString(i) : "");
				row.setMessageId(rs.getString(++i) != null ? rs.getString(i) : "");
				row.setDirection(rs.getString(++i) != null ? rs.getString(i) : "");
				row.setCorrelationId(rs.getString(++i) != null ? rs.getString(i) : "");
				row.setEndpointName(rs.getString(++i) != null ? rs.getString(i) : "");
				row.setCaseId(rs.getString(++i) != null ? rs.getString(i) : "");
				row.setBatchId(rs.getString(++i) != null ? rs.getString(i) : "");
				row.setLogDate(rs.getString(++i) != null ? rs.getString(i) : "");
				row.setException(rs.getString(++i) != null ? rs.getString(i) : "");
				row.setEventName(rs.getString(++i) != null ? rs.getString(i) : "");
			}
		} finally {
			closeSocket(rs, stmt);
		}
		return row;
	}

	/**
	 * The loop returns on the first row, so it acts as a single if; with no row it throws.
	 */
	protected String getLogIdSeqNr(Connection conn) throws Exception {
		String sql = "select log_id_seq.nextval FROM DUAL";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				return rs.getString(1);
			}
		} finally {
			closeSocket(rs, stmt);
		}
		throw new Exception("Unable to retrive log_id_seq sequencenumber");
	}

	/**
	 * Supplies the key for each message_log_details row; every call runs one query.
	 */
	protected String getMessageLogDetailsIdSeqNr(Connection conn) throws Exception {
		String sql = "select message_log_details_seq.nextval FROM DUAL";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				return rs.getString(1);
			}
		} finally {
			closeSocket(rs, stmt);
		}
		throw new Exception("Unable to retrive log_id_seq sequencenumber");
	}

    /**
     * SQL errors, including those from the sequence lookup, are wrapped in DAOException; the plain
     * Exception thrown when the sequence returns no row passes through unwrapped.
     */
    public void addMessageLogDetail(Message message, String deliverySiteId, 
        String caseId, Connection conn) throws Exception {
        PreparedStatement stmt = null;
        try {
            String sql = "INSERT INTO message_log_details (log_details_id, " 
                + "log_id, installation_id, case_id) VALUES (?, ?, ?, ?)";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, getMessageLogDetailsIdSeqNr(conn));
            stmt.setString(2, message.getLogId());
            stmt.setString(3, deliverySiteId);
            stmt.setString(4, caseId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new DAOException(e);
        } finally {
            closeSocket(stmt);
        }
    }
    
    /**
     * Overwrites both case_id and installation_id with whatever values are passed.
     */
    public void updateMessageLogDetail(String logDetailsId, String deliverySiteId,
        String caseId, Connection conn) throws Exception {
        PreparedStatement stmt = null;
        try {
            String sql = "UPDATE message_log_details SET case_id = ?, "
                + "installation_id = ? WHERE log_details_id = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, caseId);
            stmt.setString(2, deliverySiteId);
            stmt.setString(3, logDetailsId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new DAOException(e);
        } finally {
            closeSocket(stmt);
        }
    }

	
	/**
	 * Adds one batched row per delivery site, with case_id left NULL. Each row fetches its own
	 * sequence value before the batch runs, so n sites cost n extra queries. An empty array
	 * executes an empty batch.
	 */
	public void addMessageLogDetail(Message message, String[] deliverySiteIds, 
	    Connection conn) throws Exception {
		PreparedStatement stmt = null;
		try {
			String sql = "INSERT INTO message_log_details (log_details_id, " 
			    + "log_id, installation_id, case_id) VALUES (?, ?, ?, null)";
			stmt = conn.prepareStatement(sql);
			for (String deliverySiteId : deliverySiteIds) {
				stmt.setString(1, getMessageLogDetailsIdSeqNr(conn));
				stmt.setString(2, message.getLogId());
				stmt.setString(3, deliverySiteId);
				stmt.addBatch();
			}
			stmt.executeBatch();
		} catch (SQLException e) {
			throw new DAOException(e);
	    } finally {
	      closeSocket(stmt);
	    }
	}
	
	
	/**
	 * Case ids are paired with delivery sites by position. Extra case ids are ignored, and a
	 * shorter caseIds array throws ArrayIndexOutOfBoundsException, which is not caught as a
	 * SQLException.
	 */
	public void addMessageLogDetail(Message message, String[] deliverySiteIds, 
	    String[] caseIds, Connection conn) throws Exception {
		PreparedStatement stmt = null;
		try {
			String sql = "INSERT INTO MESSAGE_LOG_DETAILS (log_details_id, " 
			    + "log_id, installation_id, case_id) VALUES (?, ?, ?, ?)";
			stmt = conn.prepareStatement(sql);
			int i = 0;
			for (String deliverySiteId : deliverySiteIds) {
				String caseId = caseIds[i++];
				stmt.setString(1, getMessageLogDetailsIdSeqNr(conn));
				stmt.setString(2, message.getLogId());
				stmt.setString(3, deliverySiteId);
				stmt.setString(4, caseId);
				stmt.addBatch();
			}
			stmt.executeBatch();
		} catch (SQLException e) {
			throw new DAOException(e);
	    } finally {
	      closeSocket(stmt);
	    }
	}
	
	/**
	 * The action type id is parsed as an int. A non-numeric or null value makes parseInt throw,
	 * and that is wrapped by the generic catch, while SQL failures carry both ids in the message.
	 */
	public void updateMessageActionType(MessageLogData logData, Connection conn) throws Exception {
		PreparedStatement stmt = null;
		try {
			String sql = "UPDATE MESSAGE_LOG SET ACTION_TYPE_ID = ?  WHERE LOG_ID = ? ";
			stmt = conn.prepareStatement(sql);
			int i = 0;
			i++;
			stmt.setInt(i, Integer.parseInt(logData.getMessageActionTypeId()));
			i++;
			stmt.setString(i, logData.getLogId());
			stmt.executeUpdate();
		} catch (SQLException sqlEx) {
			throw new DAOException("getMessageActionTypeId:"+logData.getMessageActionTypeId() + " - getLogId:"+logData.getLogId(), sqlEx);
		} catch (Exception e) {
			throw new DAOException(e);
		} finally {
			closeSocket(stmt);
		}
	}
	
	/**
	 * Closes the stream, skipping null and ignoring any failure, so cleanup in a finally block
	 * cannot hide the original exception.
	 */
	private void closeSocket(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Throwable e) {
				//we ignore this
			}
		}
	}
}
