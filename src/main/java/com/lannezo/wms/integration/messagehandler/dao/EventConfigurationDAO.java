package com.lannezo.wms.integration.messagehandler.dao;

import com.lannezo.exception.DAOException;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfiguration;

import java.sql.Connection;
import java.util.List;

/**
 * The DAO for the event configuration
 */
public interface EventConfigurationDAO {

	/**
	 * @return the configuration of the active event with its active endpoints, or null when there is none
	 */
	EventConfiguration loadConfiguration(String eventName, Connection conn) throws DAOException;

	/**
	 * @return the names of the active events that have an IN endpoint
	 */
	List loadEvents(Connection conn) throws DAOException;
}
