/*
 * Holds one endpoint's settings in protected mutable fields, with plain getters and setters that
 * keep values as given and make no checks. Until set, strings are null, port, numOfDequeueCtrl and
 * sleepTime are 0, and doLog is false.
 */
package com.lannezo.wms.integration.messagehandler.data.configuration;

/**
 * The properties of an endpoint, as the ENDPOINT table holds them.
 */
public class BaseEndpointConfiguration implements EndpointConfiguration {

   /**
    * Kept as a string, although the example stores the number 900 in ENDPOINT_ID.
    */
   protected String endpointId;
   protected String endpointName;
   protected String direction;
   protected String hostName;
   protected int port;
   protected String channel;
   protected String queueManager;
   protected int numOfDequeueCtrl;
   /**
    * Holds the ENDPOINT.FRAMEWORK value, one of the strings in EventHandlerConstants such as MOCK.
    */
   protected String framework;
   protected int sleepTime;
   protected boolean doLog;
   /**
    * The example's FL endpoint stores the path of its temporary message file in FILENAME.
    */
   protected String fileName;
   /**
    * This is a class name of the kind that LoggerDAOHandler.getLoggerDAO accepts; a blank value
    * there gives the Oracle DAO.
    */
   protected String loggerClass;
   /**
    * Set to wo in the example, the prefix its XML message uses.
    */
   protected String namespacePrefix;
   protected String userName;
   protected String password;

   public String getEndpointId() {
      return endpointId;
   }

   public void setEndpointId(String endpointId) {
      this.endpointId = endpointId;
   }

   public String getEndpointName() {
      return endpointName;
   }

   public void setEndpointName(String endpointName) {
      this.endpointName = endpointName;
   }

   public String getDirection() {
      return direction;
   }

   public void setDirection(String direction) {
      this.direction = direction;
   }

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public String getChannel() {
      return channel;
   }

   public void setChannel(String channel) {
      this.channel = channel;
   }

   public String getQueueManager() {
      return queueManager;
   }

   public void setQueueManager(String queueManager) {
      this.queueManager = queueManager;
   }

   public int getNumOfDequeueCtrl() {
      return numOfDequeueCtrl;
   }

   public void setNumOfDequeueCtrl(int numOfDequeueCtrl) {
      this.numOfDequeueCtrl = numOfDequeueCtrl;
   }

   public String getFramework() {
      return framework;
   }

   public void setFramework(String framework) {
      this.framework = framework;
   }

   public int getSleepTime() {
      return sleepTime;
   }

   public void setSleepTime(int sleepTime) {
      this.sleepTime = sleepTime;
   }

   /**
    * The getter and setter share the name doLog and differ only by parameter, so bean tools that
    * look for is, get and set prefixes see no doLog property.
    */
   public boolean doLog() {
      return doLog;
   }

   public void doLog(boolean doLog) {
      this.doLog = doLog;
   }

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public String getLoggerClass() {
      return loggerClass;
   }

   public void setLoggerClass(String loggerClass) {
      this.loggerClass = loggerClass;
   }

   public String getNamespacePrefix() {
      return namespacePrefix;
   }

   public void setNamespacePrefix(String namespacePrefix) {
      this.namespacePrefix = namespacePrefix;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }
}
