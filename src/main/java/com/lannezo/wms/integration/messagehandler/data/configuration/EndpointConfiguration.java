/*
 * Defines the endpoint settings that the configuration DAO fills from one endpoint row: identity,
 * direction, connection details, polling, logging, file name, credentials and namespace prefix.
 * Each concrete endpoint type may keep or ignore each setting.
 */
package com.lannezo.wms.integration.messagehandler.data.configuration;

import java.io.Serializable;

public interface EndpointConfiguration extends Serializable {
	String getEndpointId();

	void setEndpointId(String endpointId);

	String getEndpointName();

	void setEndpointName(String endpointName);

	String getDirection();

	void setDirection(String direction);

	String getHostName();

	void setHostName(String hostName);

	/**
	 * The DAO stores -1 here when the port column is NULL.
	 */
	int getPort();

	void setPort(int port);

	String getChannel();

	void setChannel(String channel);

	String getQueueManager();

	void setQueueManager(String queueManager);

	int getNumOfDequeueCtrl();

	void setNumOfDequeueCtrl(int numOfDequeueCtrl);

	String getFramework();

	void setFramework(String framework);

	int getSleepTime();

	void setSleepTime(int sleepTime);

	/**
	 * doLog is overloaded: with no argument it reads the logging flag, and with a boolean argument
	 * it sets it.
	 */
	boolean doLog();

	void doLog(boolean doLog);

	String getFileName();

	void setFileName(String fileName);

	void setLoggerClass(String loggerClass);

	String getLoggerClass();

	String getNamespacePrefix();

	void setNamespacePrefix(String namespacePrefix);

	void setUserName(String userName);

	String getUserName();

	void setPassword(String password);

	String getPassword();

}
