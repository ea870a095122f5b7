/*
 * Holds the settings for a "WS" endpoint built by the configuration DAO. It keeps the channel and
 * adds a queue name that is not part of the interface. It accepts the queue, polling, logging and
 * file settings but discards them.
 */
package com.lannezo.wms.integration.messagehandler.data.configuration;

import java.io.Serializable;

public class EndpointWSConfiguration extends BaseEndpointConfiguration  implements Serializable {
   /**
    * The configuration DAO never sets queueName, so it stays null unless other code assigns it.
    */
   protected String queueName;
   protected String channel;

   public EndpointWSConfiguration() {
   }

   public String getQueueName() {
      return queueName;

   }

   public void setQueueName(String queueName) {
      this.queueName = queueName;

   }

   public String getChannel() {
      return channel;
   }

   public void setChannel(String channel) {
      this.channel = channel;
   }

   /**
    * This setter and the five that follow discard their argument. The matching getters return
    * fixed values (null, 0 or false), so values the DAO reads for these columns are not kept for
    * "WS" endpoints.
    */
   public void setQueueManager(String queueManager) {
   }

   public String getQueueManager() {
      return null;
   }

   public int getNumOfDequeueCtrl() {
      return 0;

   }

   public void setNumOfDequeueCtrl(int numOfDequeueCtrl) {
   }

   public int getSleepTime() {
      return 0;
   }

   public void setSleepTime(int sleepTime) {
   }

   public boolean doLog() {
      return false;
   }

   public void doLog(boolean doLog) {
   }

   public String getFileName() {
      return null;
   }

   public void setFileName(String fileName) {
   }
}
