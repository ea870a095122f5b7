/*
 * Writes message-log entries through a DAO picked per endpoint, and each call runs in its own
 * connection and transaction. log, logException and updateLog all follow one pattern: when the
 * endpoint's doLog() is false they do nothing. Otherwise they get a connection from the named JDBC
 * data source with auto-commit off, look up the DAO from the endpoint's logger class, make one DAO
 * call and commit. Any exception rolls the work back and is rethrown wrapped in EJBException. The
 * connection is closed on every path.
 */
package com.lannezo.wms.integration.messagehandler.monitor.logging;

import com.lannezo.util.ConnectionFactory;
import com.lannezo.wms.integration.messagehandler.dao.LoggerDAOHandler;
import com.lannezo.wms.integration.messagehandler.dao.MessageLoggerDAO;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean that writes the message log through the DAO configured for the endpoint,
 * each call in its own transaction.
 */
public class MessageLoggerBean implements SessionBean {
  /**
   * Context handed in by the container through setSessionContext; none of the methods here read
   * it.
   */
  public SessionContext sessionContext;

  public Message log(EndpointConfiguration endpointConfig, String direction, Message messageObject) {
    Connection conn = null;
    try {
      if (endpointConfig.doLog()) {
        conn = ConnectionFactory.getFactory()
            .getConnection("jdbc/AmmArendeDBCore");
        // With auto-commit off, the DAO's statements become visible only at the commit below, and
        // they roll back together if any step throws.
        conn.setAutoCommit(false);
        MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
        // The DAO may return a different Message than it was given. The caller gets the DAO's
        // result, or its own unchanged object when doLog() is false.
        messageObject = dao.log(endpointConfig, direction, messageObject, conn);
        conn.commit();
      }
    } catch (Exception ce) {
      // Also reached when getting the connection or looking up the DAO fails, so conn may still be
      // null here.
      ConnectionFactory.rollbackConnection(conn);
      throw new EJBException(ce);
    } finally {
      ConnectionFactory.closeConnection(conn);
    }
    return messageObject;
  }

  public void logException(EndpointConfiguration endpointConfig, Message messageObject,
      Exception exception) {
    Connection conn = null;
    try {
      if (endpointConfig.doLog()) {
        conn = ConnectionFactory.getFactory()
            .getConnection("jdbc/AmmArendeDBCore");
        conn.setAutoCommit(false);
        MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
        dao.logException(messageObject, exception, conn);
        conn.commit();
      }
    } catch (Exception ce) {
      ConnectionFactory.rollbackConnection(conn);
      throw new EJBException(ce);
    } finally {
      ConnectionFactory.closeConnection(conn);
    }
  }

  public void updateLog(EndpointConfiguration endpointConfig, Message messageObject) {
    Connection conn = null;
    try {
      if (endpointConfig.doLog()) {
        conn = ConnectionFactory.getFactory()
            .getConnection("jdbc/AmmArendeDBCore");
        conn.setAutoCommit(false);
        MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
        dao.updateLog(messageObject, conn);
        conn.commit();
      }
    } catch (Exception ce) {
      ConnectionFactory.rollbackConnection(conn);
      throw new EJBException(ce);
    } finally {
      ConnectionFactory.closeConnection(conn);
    }
  }

  public void ejbActivate() throws EJBException, RemoteException
  {
  }

  public void ejbPassivate() throws EJBException, RemoteException
  {
  }

  public void ejbRemove() throws EJBException, RemoteException
  {
  }

  public void setSessionContext(SessionContext sessionContext) throws EJBException,
      RemoteException
  {
    this.sessionContext = sessionContext;
  }

}
