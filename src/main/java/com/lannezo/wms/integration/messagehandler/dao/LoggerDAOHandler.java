package com.lannezo.wms.integration.messagehandler.dao;

import com.norlelor.wms.core.util.StringUtil;

/**
 * Gives the message logger DAO that an endpoint names in its LOGGER_CLASS.
 */
public class LoggerDAOHandler {

	/**
	 * @param loggerClass the class name of the DAO; blank for the Oracle DAO
	 * @return a new DAO of that class
	 * @throws Exception when the class cannot be made
	 */
	public static MessageLoggerDAO getLoggerDAO(String loggerClass) throws Exception {
		if (StringUtil.isBlank(loggerClass)) {
			return new OracleBaseMessageLoggerDAO();
		}
		return (MessageLoggerDAO) Class.forName(loggerClass).newInstance();
	}
}
