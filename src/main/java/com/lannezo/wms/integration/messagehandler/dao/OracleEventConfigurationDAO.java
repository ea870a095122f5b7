/*
 * Reads an event's runtime configuration from database tables through a JDBC connection the caller
 * supplies and does not close. loadConfiguration works in three steps: it reads the active
 * message-type-to-bean-class mappings, then the named active event joined to its endpoint links,
 * then the active endpoints linked to that event. It builds one typed endpoint object per endpoint
 * row. loadEvents lists the distinct active event names that have an inbound link. Each statement
 * and result set is closed in a finally block, and SQL failures are wrapped in DAOException.
 */
package com.lannezo.wms.integration.messagehandler.dao;

import com.lannezo.ejb.dao.BaseDAO;
import com.lannezo.exception.DAOException;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointFileConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointMQConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointWSConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfigurationImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OracleEventConfigurationDAO extends BaseDAO
		implements
			EventConfigurationDAO {

	/**
	 * Returns null when no active event with this name has an endpoint link. Otherwise the result
	 * carries the mappings, the endpoint list and, when exactly one endpoint row was found, that
	 * endpoint as the single endpoint.
	 */
	public EventConfiguration loadConfiguration(String eventName, Connection arende_conn)
			throws DAOException {

		PreparedStatement stmt_event = null;
		Statement stmt_endpoint = null;
		Statement stmt_MTMappings = null;

		ResultSet rs_event = null;
		ResultSet rs_endpoint = null;
		ResultSet rs_MTMappings = null;

		EventConfiguration eventConfig = null;
		EndpointConfiguration endpointConfig = null;

		String endpointType = null;

		Vector endpoints = null;
		HashMap mappings = null;

		int i;

		try {

			stmt_MTMappings = arende_conn.createStatement();

			// The mappings are loaded before the event lookup, so this query runs even when the
			// event turns out not to exist. The same map object is later handed to the event
			// configuration.
			mappings = new HashMap();

			try {

				rs_MTMappings = stmt_MTMappings
						.executeQuery("select message_type, bean_class from MESSAGE_TYPE_MAPPING where ACTIVE = 1 ");

				while (rs_MTMappings.next()) {

					// If two active rows share a message_type, the row read later replaces the
					// earlier bean class in the map.
					mappings.put(rs_MTMappings.getString(1),
							rs_MTMappings.getString(2));

				}

			} catch (SQLException sqlEx) {

				throw new DAOException(
						"An error occurred when a messagetype mappings was about to be loaded.",
						sqlEx.getMessage(), getClass().getName()
								+ ".loadConfiguration()", "AmmArendeDB", sqlEx);

			}

			// The join returns one row per endpoint link of the event, but only the first returned
			// row is read. The direction is therefore taken from that one link.
			StringBuffer sqlEvent = new StringBuffer(
					"select e.event_id, e.event_name, e.event_initiator, e.home_class, ");

			sqlEvent.append("e.exception_strategy, ee.direction ");

			sqlEvent.append("from EVENT_ENDPOINT ee, EVENT e ");
			sqlEvent.append("where ee.EVENT_ID = e.EVENT_ID ");
			sqlEvent.append("and e.ACTIVE = 1 ");
			sqlEvent.append("and e.EVENT_NAME = ? ");

			stmt_event = arende_conn.prepareStatement(sqlEvent.toString());

			try {

				stmt_event.setString(1, eventName);
				rs_event = stmt_event.executeQuery();

				if (rs_event.next()) {

					// i is a column cursor. Each getString(++i) in a condition moves to the next
					// column, and the true branch reads the same column again through i. For
					// example, the first pair reads column 1 (event_id), and a SQL NULL there
					// becomes "".
					i = 0;
					eventConfig = new EventConfigurationImpl();

					eventConfig
							.setEventId(rs_event.getString(++i) != null ? rs_event
									.getString(i)
									: "");
					eventConfig.setEventName((rs_event.getString(++i) != null) ? rs_event
							.getString(i)
							: "");
					eventConfig
							.setEventInitiator(rs_event.getString(++i) != null ? rs_event
									.getString(i)
									: "");
					eventConfig.setHomeClass((rs_event.getString(++i) != null) ? rs_event
							.getString(i)
							: "");
					eventConfig
							.setExceptionStrategy(rs_event.getString(++i) != null ? rs_event
									.getString(i)
									: "");
					eventConfig.setDirection((rs_event.getString(++i) != null) ? rs_event
							.getString(i)
							: "");

					eventConfig.setMessageTypeMappings(mappings);

				}

			} catch (SQLException sqlEx) {

				throw new DAOException(
						"An error occurred when a new event was about to be loaded.",
						sqlEx.getMessage(), getClass().getName()
								+ ".loadConfiguration()", "AmmArendeDB", sqlEx);

			}

			if (eventConfig != null) {

				StringBuffer sqlEndpoint = new StringBuffer(
						"select ep.endpoint_type, ep.endpoint_id, ");

				sqlEndpoint
						.append("endpoint_name, direction, num_of_dequeue_ctrl, host_name, ");
				sqlEndpoint
						.append("port, channel, queue_manager, framework, sleep_time, ");
				sqlEndpoint
						.append("logging, filename, logger_class, namespace_prefix, username, password ");
				sqlEndpoint.append("from EVENT_ENDPOINT ee, ENDPOINT ep ");
				sqlEndpoint.append("where ee.ENDPOINT_ID = ep.ENDPOINT_ID ");
				sqlEndpoint.append("and ep.ACTIVE = 1 ");
				// The endpoint rows are filtered by the event id read just above, so this query
				// depends on the event row having been found first.
				sqlEndpoint.append("and ee.EVENT_ID = "
						+ eventConfig.getEventId());

				stmt_endpoint = arende_conn.createStatement();

				try {

					endpoints = new Vector();
					String doLog;
					rs_endpoint = stmt_endpoint
							.executeQuery(sqlEndpoint.toString());

					while (rs_endpoint.next()) {

						i = 0;
						// The first column picks the concrete configuration class: "MQ", "WS" or
						// "FL". Every later column is read by the shared interface setters,
						// whatever the type.
						endpointType = rs_endpoint.getString(++i);

						if (endpointType.equals("MQ")) {

							endpointConfig = new EndpointMQConfiguration();

						} else if (endpointType.equals("WS")) {

							endpointConfig = new EndpointWSConfiguration();

						} else if (endpointType.equals("FL")) {

							endpointConfig = new EndpointFileConfiguration();

						}

						endpointConfig
								.setEndpointId(rs_endpoint.getString(++i) != null ? rs_endpoint
										.getString(i)
										: "");
						endpointConfig
								.setEndpointName((rs_endpoint.getString(++i) != null) ? rs_endpoint
										.getString(i)
										: "");
						endpointConfig
								.setDirection((rs_endpoint.getString(++i) != null) ? rs_endpoint
										.getString(i)
										: "");
						// For integer columns, getString is used only to detect NULL, because
						// getInt would return 0 for it. The defaults are 0 dequeue controls, port
						// -1 and a sleep time of 10000.
						endpointConfig
								.setNumOfDequeueCtrl(rs_endpoint.getString(++i) != null ? rs_endpoint
										.getInt(i)
										: 0);
						endpointConfig
								.setHostName(rs_endpoint.getString(++i) != null ? rs_endpoint
										.getString(i)
										: "");
						endpointConfig
								.setPort((rs_endpoint.getString(++i) != null) ? rs_endpoint
										.getInt(i)
										: -1);
						endpointConfig
								.setChannel(rs_endpoint.getString(++i) != null ? rs_endpoint
										.getString(i)
										: "");
						endpointConfig
								.setQueueManager(rs_endpoint.getString(++i) != null ? rs_endpoint
										.getString(i)
										: "");
						endpointConfig
								.setFramework((rs_endpoint.getString(++i) != null) ? rs_endpoint
										.getString(i)
										: "");
						endpointConfig
								.setSleepTime((rs_endpoint.getString(++i) != null) ? rs_endpoint
										.getInt(i)
										: 10000);

						// Logging is switched on only by the exact value "Y". NULL, "y" or any
						// other text leaves it off.
						doLog = (rs_endpoint.getString(++i) != null ? rs_endpoint
								.getString(i)
								: "");

						endpointConfig.doLog((doLog.equals("Y")));
						endpointConfig
								.setFileName((rs_endpoint.getString(++i) != null) ? rs_endpoint
										.getString(i)
										: "");
						endpointConfig
								.setLoggerClass((rs_endpoint.getString(++i) != null) ? rs_endpoint
										.getString(i)
										: "");
						endpointConfig
								.setNamespacePrefix(rs_endpoint.getString(++i) != null ? rs_endpoint
										.getString(i)
										: "");
						endpointConfig
								.setUserName((rs_endpoint.getString(++i) != null) ? rs_endpoint
										.getString(i)
										: "");
						endpointConfig
								.setPassword((rs_endpoint.getString(++i) != null) ? rs_endpoint
										.getString(i)
										: "");

						endpoints.add(endpointConfig);

					}

				} catch (SQLException sqlEx) {

					throw new DAOException(
							"An error occurred when endpoints was about to be loaded.",
							sqlEx.getMessage(), getClass().getName()
									+ ".loadConfiguration()", "AmmArendeDB",
							sqlEx);

				}

				// Even when no endpoint rows match, an empty list is stored, not null.
				eventConfig.setEndpoints(endpoints);

				if (endpoints != null && endpoints.size() == 1) {

					// After a single-row loop, endpointConfig still refers to that only object, so
					// the same instance is both the list's only element and the single endpoint.
					eventConfig.setEndpoint(endpointConfig);

				}

			}

		} catch (SQLException sqlEx) {

			throw new DAOException(
					"An error occurred when endpoints was about to be loaded.",
					sqlEx.getMessage(), getClass().getName()
							+ ".loadConfiguration()", "AmmArendeDB", sqlEx);

		} catch (Exception e) {

			throw new DAOException(
					"An error occurred when endpoints was about to be loaded.",
					e.getMessage(), getClass().getName()
							+ ".loadConfiguration()", "AmmArendeDB", e);

		} finally {

			// Each close sits in its own try, so a failure while closing one resource does not
			// stop the others from being closed.
			try {
				if (rs_MTMappings != null) {
					rs_MTMappings.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (stmt_MTMappings != null) {
					stmt_MTMappings.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (rs_event != null) {
					rs_event.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (stmt_event != null) {
					stmt_event.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (rs_endpoint != null) {
					rs_endpoint.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (stmt_endpoint != null) {
					stmt_endpoint.close();
				}
			} catch (Exception ignore) {
			}

		}

		return eventConfig;

	}

	/**
	 * Returns the names in the order the database yields them. The list is empty when no active
	 * event has an endpoint link with direction 'IN'.
	 */
	public List loadEvents(Connection arende_conn) throws DAOException {

		Statement stmt = null;
		ResultSet rs = null;
		List events = null;

		try {

			StringBuffer sqlEvent = new StringBuffer(
					"select distinct event_name ");
			sqlEvent.append("from EVENT e, EVENT_ENDPOINT ee ");
			sqlEvent.append("where e.EVENT_ID = ee.EVENT_ID ");
			sqlEvent.append("and e.ACTIVE = 1 ");
			sqlEvent.append("and ee.DIRECTION = 'IN' ");

			stmt = arende_conn.createStatement();
			rs = stmt.executeQuery(sqlEvent.toString());
			// The list is created only after the query succeeds, so on failure an exception is
			// thrown and no list is returned.
			events = new Vector();

			while (rs.next()) {

				events.add(rs.getString(1));

			}

		} catch (SQLException sqlEx) {

			throw new DAOException(
					"An error occurred when endpoints was about to be loaded.",
					sqlEx.getMessage(), getClass().getName()
							+ ".loadConfiguration()", "AmmArendeDB", sqlEx);

		} catch (Exception e) {

			throw new DAOException(
					"An error occurred when endpoints was about to be loaded.",
					e.getMessage(), getClass().getName()
							+ ".loadConfiguration()", "AmmArendeDB", e);

		} finally {

			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}

		}

		return events;

	}

	/**
	 * Returns a fixed set of pairs "message type - bean class name".
	 *
	 * @return The map of pairs "Message type - bean name".
	 */

	private Map getMessageTypeMappings() {

		// A new map is built on each call from hard-coded class names. It is independent of the
		// table-driven mappings that loadConfiguration reads.
		HashMap mappings = new HashMap();

		mappings
				.put(
						"AcknowledgeWorkOrder",
						"com.lannezo.wms.amm.data.generated.xml.acknowledgeworkorder.AcknowledgeWorkOrder");
		mappings
				.put(
						"WorkOrderReport",
						"com.lannezo.wms.amm.data.generated.xml.workorderreport.WorkOrderReport");
		mappings
				.put(
						"WorkOrderRequest",
						"com.lannezo.wms.amm.data.generated.xml.workorderrequest.WorkOrderRequest");
		mappings
				.put(
						"IncidentWorkOrderReport",
						"com.lannezo.wms.amm.data.generated.xml.incidentworkorderreport.IncidentWorkOrderReport");

		return mappings;

	}

}
