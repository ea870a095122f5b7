/*
 * Implements the message-logging service as a stateless EJB in which every database operation runs
 * inside a ManualConnectionHandler built on the injected data source. In each one, runDAOCalls
 * receives a connection, asks LoggerDAOHandler for the DAO named by the endpoint's logger class
 * and calls it, and runQuery starts that work. Checked exceptions from the DAOs are wrapped in
 * DAOException because runDAOCalls may only declare that type. Each handler is a separate run, so
 * compound calls such as log or addMessageLogDetail span several database operations rather than
 * one shared connection. Some operations commit explicitly inside runDAOCalls, and the rest call
 * no commit themselves.
 */
package com.norlelor.wms.ext.service.messagehandling.impl;

import com.norlelor.wms.core.service.internal.dao.util.ManualConnectionHandler;
import com.norlelor.wms.core.util.StringUtil;
import com.norlelor.wms.ext.service.messagehandling.MessageService;
import com.norlelor.wms.ext.service.util.XmlMessageParserUtil;
import com.lannezo.exception.ApplicationException;
import com.lannezo.exception.DAOException;
import com.lannezo.wms.integration.messagehandler.dao.EventConfigurationDAO;
import com.lannezo.wms.integration.messagehandler.dao.LoggerDAOHandler;
import com.lannezo.wms.integration.messagehandler.dao.MessageLoggerDAO;
import com.lannezo.wms.integration.messagehandler.dao.OracleEventConfigurationDAO;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfiguration;
import com.lannezo.wms.integration.messagehandler.data.logging.MessageLogData;
import com.lannezo.wms.integration.messagehandler.data.message.Message;

import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.sql.DataSource;

@Stateless(name = "ejb3/MessageService")
public class MessageServiceImpl extends MessageServiceBase implements MessageService
{

	/**
	 * Injected by the container from the named resource; every handler in this class draws its
	 * connections from it.
	 */
	@Resource(name = "jdbc/AmmArendeDBCore")
	DataSource dataSource;


	@Override
	public EventConfiguration loadConfiguration(final String eventName) throws Exception
	{
		return new ManualConnectionHandler<EventConfiguration>(dataSource)
		{
			@Override
			public EventConfiguration runDAOCalls(Connection conn) throws DAOException
			{
				try
				{
					final EventConfigurationDAO dao = new OracleEventConfigurationDAO();
					return dao.loadConfiguration(eventName, conn);
				} catch (ApplicationException e)
				{
					// Only ApplicationException is wrapped, because runDAOCalls can only declare
					// DAOException; runtime exceptions pass through unwrapped.
					throw new DAOException(e);
				}

			}
		}.runQuery();
	}

	@Override
	public Message log(final EndpointConfiguration endpointConfig, final String direction, final Message message) throws Exception
	{
		// When the endpoint disables logging, the message comes back untouched with no database
		// access and no detail rows.
		if (endpointConfig.doLog())
		{
			// The result of this run is discarded. The loop below reads the log ID from the same
			// message instance, so detail rows are added only if that instance carries a non-empty
			// log ID after dao.log.
			new ManualConnectionHandler<Message>(dataSource)
			{
				@Override
				public Message runDAOCalls(Connection conn) throws DAOException
				{
					try
					{
						MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
						dao.log(endpointConfig, direction, message, conn);
						return message;
					} catch (Exception e)
					{
						throw new DAOException(e);
					}
				}
			}.runQuery();

			// Each delivery site ID parsed from the message gets its own addMessageLogDetail call,
			// with its own handler runs. Null IDs are skipped, and nothing is added when the log
			// ID is null or empty. Example: sites A, null and B with a log ID set give two calls,
			// for A and B.
			List l = XmlMessageParserUtil.unmarshalDeliverySiteIds(message);
			for(Iterator deliverySiteIter = l.iterator(); deliverySiteIter.hasNext();) {
        String delSiteId = (String)deliverySiteIter.next();
        if (message.getLogId() != null && !message.getLogId().equals(""))
        {
          if (delSiteId != null) addMessageLogDetail(endpointConfig, message, delSiteId, null);
        }
			}
		}

		return message;
	}

	@Override
	public void updateLog(final EndpointConfiguration endpointConfiguration, final Message message) throws Exception
	{
		new ManualConnectionHandler<Message>(dataSource)
		{
			@Override
			public Message runDAOCalls(Connection conn) throws DAOException
			{
				try
				{
					MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfiguration.getLoggerClass());
					dao.updateLog(message, conn);
					// Commits explicitly before returning, as do updateLogEndDate,
					// addDeliverySiteToMessageLog, the array form of addMessageLogDetail and
					// logException; log and the single-site detail operations call no commit.
					conn.commit();
					return message;
				} catch (Exception e)
				{
					throw new DAOException(e);
				}
			}
		}.runQuery();
	}

	@Override
	public void updateLogEndDate(final EndpointConfiguration endpointConfig, final Message message) throws Exception
	{
		new ManualConnectionHandler<Message>(dataSource)
		{
			@Override
			public Message runDAOCalls(Connection conn) throws DAOException
			{
				try
				{
					MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
					dao.updateLogEndDate(message, conn);
					conn.commit();
					return message;
				} catch (Exception e)
				{
					throw new DAOException(e);
				}
			}
		}.runQuery();
	}

	@Override
	public void addMessageLogDetail(final EndpointConfiguration endpointConfig, final Message message, final String deliverySiteId, final String caseId) throws Exception
	{

		// A null endpoint or disabled logging makes this a no-op. Otherwise the detail rows
		// matching the message, site and case are read in one handler run, and then a new row is
		// inserted or the matching rows are updated in further runs, so the read and the writes do
		// not share a connection.
		if (endpointConfig != null && endpointConfig.doLog())
		{
			Collection<MessageLogData> loggedDetails = new ManualConnectionHandler<Collection<MessageLogData>>(dataSource)
			{
				@Override
				public Collection<MessageLogData> runDAOCalls(Connection conn) throws DAOException
				{
					try
					{
						MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
						return dao.getMessageLogDetailsForUpdate(message, deliverySiteId, caseId, conn);
					} catch (Exception e)
					{
						throw new DAOException(e);
					}
				}
			}.runQuery();

			// No matching row, so a single detail is inserted for the given site and case.
			if (loggedDetails.isEmpty())
			{
				new ManualConnectionHandler<Message>(dataSource)
				{
					@Override
					public Message runDAOCalls(Connection conn) throws DAOException
					{
						try
						{
							MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
							dao.addMessageLogDetail(message,deliverySiteId,caseId,conn);
							return message;
						} catch (Exception e)
						{
							throw new DAOException(e);
						}
					}
				}.runQuery();
			} else
			{
        // One handler instance is reused for every row, and its fields are overwritten before each
        // runQuery.
        UpdateMessageLogDetailConnectionHandler daoHandler = new UpdateMessageLogDetailConnectionHandler(dataSource);

        			for (MessageLogData loggedDetail : loggedDetails)
			{
				// Rows that already have both a case ID and an installation ID are left alone;
				// only rows missing either one are updated. Example: rows (C1, I1), (blank, I2)
				// and (C3, blank) give two updates, for the second and third rows.
				if (!StringUtil.isBlank(loggedDetail.getCaseId()) && !StringUtil.isBlank(loggedDetail.getInstallationId()))
				{
					continue;
				}

        daoHandler.setLogId(loggedDetail.getLogId());
        daoHandler.setDeliverySiteId(deliverySiteId);
        daoHandler.setCaseId(caseId);
        daoHandler.setLoggerClass(endpointConfig.getLoggerClass());
        daoHandler.runQuery();


			}
		}
		}
	}

	/**
	 * Updates the detail row identified by the log ID of messageLogData with the given site and
	 * case; the message returned from runDAOCalls is not passed back to the caller.
	 */
	public void updateMessageLogDetail(final MessageLogData messageLogData, final EndpointConfiguration endpointConfig, final Message message, final String deliverySiteId, final String caseId) throws Exception
	{

		new ManualConnectionHandler<Message>(dataSource)
		{
			@Override
			public Message runDAOCalls(final Connection conn) throws DAOException
			{
				try
				{
					MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
					dao.updateMessageLogDetail(messageLogData.getLogId(),deliverySiteId, caseId,conn);
					return message;
				} catch (Exception e)
				{
					throw new DAOException(e);
				}
			}
		}.runQuery();
	}

	@Override
	public void addDeliverySiteToMessageLog(final EndpointConfiguration endpointConfig, final Message message, final String[] deliverySiteIds) throws Exception
	{
		new ManualConnectionHandler<Message>(dataSource)
		{
			@Override
			public Message runDAOCalls(Connection conn) throws DAOException
			{
				try
				{
					final MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfig.getLoggerClass());
					dao.addMessageLogDetail(message, deliverySiteIds, conn);
					conn.commit();
					return message;
				} catch (Exception e)
				{
					throw new DAOException(e);
				}
			}
		}.runQuery();
	}

	@Override
	public void addMessageLogDetail(final EndpointConfiguration endpoint, final Message message, final String[] deliverySiteIds, final String[] caseIds) throws Exception
	{
		new ManualConnectionHandler<Message>(dataSource)
		{
			@Override
			public Message runDAOCalls(Connection conn) throws DAOException
			{
				try
				{
					final MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpoint.getLoggerClass());
					dao.addMessageLogDetail(message, deliverySiteIds, caseIds, conn);
					conn.commit();
					return message;
				} catch (Exception e)
				{
					throw new DAOException(e);
				}
			}
		}.runQuery();
	}

	@Override
	public void logException(final EndpointConfiguration endpointConfiguration, final Message message, final Exception exception) throws Exception
	{
		// This method has no doLog check, and neither do updateLog, updateLogEndDate or the array
		// detail methods, so they write whatever the endpoint's logging flag is.
		new ManualConnectionHandler<Message>(dataSource)
		{

			@Override
			public Message runDAOCalls(Connection conn) throws DAOException
			{
				try
				{
					MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(endpointConfiguration.getLoggerClass());
					dao.logException(message, exception, conn);
					conn.commit();
					return message;
				} catch (Exception e)
				{
					throw new DAOException(e);
				}

			}
		}.runQuery();
	}


	/**
	 * Named handler that keeps its parameters in mutable fields so addMessageLogDetail can reuse
	 * one instance across rows. All four fields must be set before each runQuery, since values
	 * from the previous row otherwise stay in place.
	 */
	class UpdateMessageLogDetailConnectionHandler extends ManualConnectionHandler<Message>
	{

    private String logId;
    private String caseId;
    private String deliverySiteId;
    private String loggerClass;

    public UpdateMessageLogDetailConnectionHandler(DataSource dataSource) {
      super(dataSource);
    }

    public void setLogId (String logId) {this.logId = logId;}
    public void setCaseId(String caseId) {this.caseId = caseId;}
    public void setDeliverySiteId(String deliverySiteId) {this.deliverySiteId = deliverySiteId;}
    public void setLoggerClass(String loggerClass) {this.loggerClass = loggerClass;}

		@Override
		public Message runDAOCalls(final Connection conn) throws DAOException
		{
			try
			{
        MessageLoggerDAO dao = LoggerDAOHandler.getLoggerDAO(loggerClass);
        dao.updateMessageLogDetail(logId,deliverySiteId, caseId,conn);
        // Returns null because the caller ignores the result.
        return null;
			} catch (Exception e)
			{
				throw new DAOException(e);
			}
		}

  }


}
