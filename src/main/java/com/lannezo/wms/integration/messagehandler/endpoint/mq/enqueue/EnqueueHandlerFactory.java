package com.lannezo.wms.integration.messagehandler.endpoint.mq.enqueue;

import com.lannezo.util.XDINCommonLogHandler;
import com.lannezo.util.XDINLogger;
import com.lannezo.wms.integration.messagehandler.constants.EventHandlerConstants;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointFileConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointMQConfiguration;
import com.lannezo.wms.properties.WMSConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * 
 * Factory for creating handlers
 * 
 */
public class EnqueueHandlerFactory {

	/**
	 * 
	 * The instance
	 * 
	 */
	private static EnqueueHandlerFactory instance = null;

	/**
	 * 
	 * Constructor
	 * 
	 */
	private EnqueueHandlerFactory() {
	}

	/**
	 * 
	 * Returns the instance
	 * 
	 * @return The instance
	 * 
	 */
	public static EnqueueHandlerFactory getInstance() {

		if (instance == null) {
			synchronized (EnqueueHandlerFactory.class) {
				// The second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				if (instance == null) {
					instance = new EnqueueHandlerFactory();
				}
			}
		}

		return instance;

	}

	/**
	 * 
	 * Method to get the right queuehandler
	 * 
	 * @param config
	 * @return the handler, or null if none matches
	 * 
	 */
	public EnqueueHandler getEnqueueHandler(EndpointConfiguration config) {

		EnqueueHandler enqueueHandler = null;

		XDINLogger logger = XDINCommonLogHandler.getLogger(getClass(), "getEnqueueHandler");

		// Null is returned for an MQ configuration whose framework matches neither constant, and
		// for a file configuration whose framework is not MOCK. A null framework throws from
		// equals().
		if (config instanceof EndpointMQConfiguration) {
			if (config.getFramework().equals(EventHandlerConstants.FRAMEWORK_IBM))
				enqueueHandler = new IBMWebSphereMQEnqueueImpl((EndpointMQConfiguration) config);
			else if (config.getFramework().equals(EventHandlerConstants.FRAMEWORK_ORACLE))
				enqueueHandler = new OracleMQEnqueueImpl((EndpointMQConfiguration) config);

		} else if (config instanceof EndpointFileConfiguration && config.getFramework().equals(EventHandlerConstants.MOCK)) {

			if (WMSConfig.isMessageHandlingropertyActive()) {
				try {
					// Using the reflection to be able to read the name of the class from properties specified in the properties-file
					enqueueHandler = createClass(WMSConfig.getMessageHandlingProperty().getMockImplementationClassName(), config);

				} catch (ClassNotFoundException e) {
					logger.error("Trying to initate MockImplementationClass", e);

				} catch (NoSuchMethodException e) {
					logger.error("Trying to initate MockImplementationClass", e);

				} catch (IllegalAccessException e) {
					logger.error("Trying to initate MockImplementationClass", e);

				} catch (InvocationTargetException e) {
					logger.error("Trying to initate MockImplementationClass", e);

				} catch (InstantiationException e) {
					logger.error("Trying to initate MockImplementationClass", e);

				}

			} else {
				// If mockImplementation is not active return enqueueHandler = null
				enqueueHandler = null;
			}

		}
		return enqueueHandler;
	}

	/**
	 * This method takes the string with the class name as input, initate the class and return it
	 * 
	 * @param className
	 *          The className as a string
	 * @param config
	 *          The file configuration passed to the constructor
	 * @return the created handler
	 * @throws InstantiationException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws ClassNotFoundException
	 */
	private static EnqueueHandler createClass(String className, EndpointConfiguration config) throws ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {

		// The class must have a public constructor taking exactly EndpointFileConfiguration. The
		// caller's instanceof check guarantees config is of that type. A class that does not
		// implement EnqueueHandler fails the cast with an unchecked ClassCastException that the
		// caller does not catch.
		Class clazz = Class.forName(className);
		Object[] args = { config };
		Class[] paramTypes = { EndpointFileConfiguration.class };
		Constructor cons = clazz.getConstructor(paramTypes);
		return (EnqueueHandler) cons.newInstance(args);
	}
}
