/*
 * Runs as a thread that polls one inbound endpoint and hands each received message to the event's
 * handler. The constructor resolves the event handler once and applies MQ tracing settings; run
 * then gets a dequeue handler from DequeueHandlerFactory, waits a minute, and loops until stop is
 * set or the thread is interrupted. Empty polls sleep the endpoint's configured time, failed polls
 * back off by how many errors came in a row, and an MQ connection pool token is held for the
 * thread's whole life.
 */
package com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQPoolToken;
import com.ibm.mq.constants.MQConstants;
import com.lannezo.exception.ApplicationException;
import com.lannezo.util.XDINCommonLogHandler;
import com.lannezo.util.XDINLogger;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfiguration;
import com.lannezo.wms.integration.messagehandler.data.message.Message;
import com.lannezo.wms.integration.messagehandler.endpoint.EndpointHandler;
import com.lannezo.wms.integration.messagehandler.eventhandler.EventHandler;
import com.lannezo.wms.integration.messagehandler.eventhandler.EventHandlerFactory;
import com.lannezo.wms.integration.messagehandler.monitor.logging.MessageLogger;
import com.lannezo.wms.integration.messagehandler.utils.MessageUtils;

public class DequeueController extends Thread {

	protected static final String EXCEPTION_STRATEGY_THROW = "THROW";
	protected static final String EXCEPTION_STRATEGY_CONTINUE = "CONTINUE";

	private EventConfiguration eventConfig = null;
	private EndpointConfiguration endpointConfig = null;
	private EventHandler messageHandler = null;
	/**
	 * Volatile so a stop set by another thread is seen here; it is checked only between polls, so
	 * a sleeping thread also needs an interrupt to end promptly.
	 */
	volatile boolean stop = false;
	private final XDINLogger logger;

	public DequeueController(EventConfiguration eventConfig, EndpointConfiguration endpointConfig, int controllerNumber) throws ApplicationException {
		this.logger = XDINCommonLogHandler.getLogger(getClass(), "run(" + controllerNumber + ")");
		this.eventConfig = eventConfig;
		this.endpointConfig = endpointConfig;

		init();
	}

	private void init() throws ApplicationException {

		logger.debug("Load message handler " + eventConfig.getHomeClass());
		messageHandler = EventHandlerFactory.getInstance().getEventHandler(eventConfig.getEventName(), endpointConfig.getEndpointName());

		// no message available, not worth logging
		MQException.logExclude(MQConstants.MQRC_NO_MSG_AVAILABLE);

		// The property must be an integer: 0 to 5, such as 3, enable MQ tracing at that level, any
		// other number such as 9 disables it, and a non-numeric value makes the Integer
		// constructor throw.
		if (System.getProperty("enableTracing") != null) {
			Integer enableTracing = new Integer(System.getProperty("enableTracing"));
			if (enableTracing.intValue() > -1 && enableTracing.intValue() < 6) {
				MQEnvironment.enableTracing(enableTracing);
			} else {
				MQEnvironment.disableTracing();
			}
		}
	}

	public void run() {
		MQPoolToken token = null;
		int numOfMessages = 0;
		int numOfConsecutiveErrors = 0;
		try {
			token = MQEnvironment.addConnectionPoolToken();
			DequeueHandler dequeueHandler = DequeueHandlerFactory.getInstance().getDequeueHandler(endpointConfig);
			logger.debug("Waiting 1 minute before starting dequeue.");
			// An interrupt during this initial wait ends the thread before any poll.
			Thread.sleep(60000);
			logger.debug("Starting dequeue now.");
			while (!stop) {
				try {
					Message message = dequeueHandler.receiveMessage();
					if (message != null) {
						numOfMessages++;
						String messageId = null;
						try {
							// The id only feeds the log line; a parse failure is logged and
							// processing goes on with a null id.
							messageId = MessageUtils.unmarshalMessageId(message);							
						} catch (Exception e) {
							logger.error("Cannot get/parse the message id.",e);
						}
						logger.debug(endpointConfig.getEndpointName() + ": PROCESS MESSAGE " +  messageId + " (" + numOfMessages + ")");
						processMessage(message);
						// Reset only after processMessage returns, which with the CONTINUE
						// strategy includes swallowed handler failures.
						numOfConsecutiveErrors = 0;
					} else {
						noMessageSleep(logger);
					}
				} catch (NoMessageAvailableException nmae) {
					noMessageSleep(logger);
				} catch (InterruptedException ie) {
					throw ie;
				} catch (Exception e) {
					numOfConsecutiveErrors++;
					logger.error("Exception trying to get messages from queue " + endpointConfig.getEndpointName() + ".", e);

					// back off longer the more errors occur in a row
					long sleepTime;
					// Consecutive errors 1-9 wait 3 s, 10-19 wait 30 s, 20-29 wait 60 s, 30 or
					// more wait 30 minutes; the 12th failure in a row sleeps 30 s.
					if (numOfConsecutiveErrors < 10) {
						sleepTime = 3;
					} else if (numOfConsecutiveErrors < 20) {
						sleepTime = 30;
					} else if (numOfConsecutiveErrors < 30) {
						sleepTime = 60;
					} else {
						sleepTime = 30 * 60;
					}

					logger.warn("Warning " + numOfConsecutiveErrors + " errors in a row while trying to get messages from queue " + endpointConfig.getEndpointName() + ", sleeping " + sleepTime + " secs");

					// An interrupt here is thrown from inside the catch block, so it skips the
					// sibling catches and reaches the outer InterruptedException handler.
					Thread.sleep(sleepTime * 1000);
				}
			}
		} catch (InterruptedException ie) {
			logger.debug(this.getName() + " Interrupted!");
		} catch (Exception e) {
			logger.debug("Exception: " + e.toString());
			logger.error("Thread die! Stacktrace", e);
		} finally {
			MQEnvironment.removeConnectionPoolToken(token);
		}
	}

	private void noMessageSleep(XDINLogger logger) throws InterruptedException {
		logger.debug(endpointConfig.getEndpointName() + ": No message");
		// The configured sleep time is taken as milliseconds.
		Thread.sleep(endpointConfig.getSleepTime());
	}

	private void processMessage(Message message) throws Exception {
		try {
			messageHandler.processMessage(message);

			MessageLogger msgLogger = EndpointHandler.getLogger();
			// The log end date is recorded only when the handler succeeds.
			msgLogger.updateLogEndDate(endpointConfig, message);

		} catch (Exception e) {
			// Only the exact value CONTINUE swallows a processing failure; any other strategy,
			// including null, rethrows it into run's error back-off.
			if (!EXCEPTION_STRATEGY_CONTINUE.equals(eventConfig.getExceptionStrategy())) {
				logger.debug("ExceptionStrategy: THROW");
				throw e;
			} else {
				logger.debug("ExceptionStrategy: CONTINUE");
				logger.debug("Exception (" + endpointConfig.getEndpointName() + "): " + e.getMessage());
				logger.error("Stacktrace", e);
			}
		}
	}

}
