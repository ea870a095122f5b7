/*
 * Picks the DequeueHandler implementation for an endpoint from the configuration's type and
 * framework value, through one lazily created shared factory. MQ configurations get the IBM or
 * Oracle implementation, and file configurations with the MOCK framework get either a class named
 * by the message-handling property, loaded by reflection, or MockDequeueImpl. Any other
 * combination, or a failed reflective load, returns null.
 */
package com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue;

import com.lannezo.util.XDINCommonLogHandler;
import com.lannezo.util.XDINLogger;
import com.lannezo.wms.integration.messagehandler.constants.EventHandlerConstants;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointFileConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointMQConfiguration;
import com.lannezo.wms.properties.WMSConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DequeueHandlerFactory {
	private static DequeueHandlerFactory instance = null;

	private DequeueHandlerFactory() {
	}

	public static DequeueHandlerFactory getInstance() {
		if (instance == null) {
			synchronized (DequeueHandlerFactory.class) {
				// The second test under the class lock stops a thread that waited for the lock
				// from creating another instance.
				if (instance == null) {
					instance = new DequeueHandlerFactory();
				}
			}
		}
		return instance;
	}

	public DequeueHandler getDequeueHandler(EndpointConfiguration config){
		DequeueHandler dequeueHandler = null;
		XDINLogger logger = XDINCommonLogHandler.getLogger(this.getClass(),"getDequeueHandler");
		if (config instanceof EndpointMQConfiguration) {
			if (config.getFramework().equals(EventHandlerConstants.FRAMEWORK_IBM)) {
				dequeueHandler = new IBMWebSphereMQDequeueImpl((EndpointMQConfiguration)config);
			} else if (config.getFramework().equals(EventHandlerConstants.FRAMEWORK_ORACLE)) {
				dequeueHandler = new OracleMQDequeueImpl((EndpointMQConfiguration)config);
			}
		} else if (config instanceof EndpointFileConfiguration) {
			if (config.getFramework().equals(EventHandlerConstants.MOCK)) {
				// When the property is active the mock class comes from configuration; the
				// reflection errors caught below are only logged and leave the handler null.
				if(WMSConfig.isMessageHandlingropertyActive()) {
					try {
						dequeueHandler = createClass(WMSConfig.getMessageHandlingProperty().getMockImplementationClassName(),config);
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
					dequeueHandler = new MockDequeueImpl((EndpointFileConfiguration)config);
				}
			}
		}
		return dequeueHandler;
	}

	/**
	 * The named class needs a public constructor taking exactly EndpointFileConfiguration; an
	 * exception inside it arrives wrapped in InvocationTargetException, and a class that is not a
	 * DequeueHandler fails the cast with ClassCastException, which the caller does not catch.
	 */
	private static DequeueHandler createClass(String className, EndpointConfiguration config) 
	throws 
	ClassNotFoundException, 
	NoSuchMethodException, 
	IllegalAccessException, 
	InvocationTargetException, InstantiationException { 
		Class clazz = Class.forName(className); 
		Object[] args =  {config} ;
		Class[] paramTypes = {EndpointFileConfiguration.class}; 
		Constructor cons = clazz.getConstructor(paramTypes); 
		return (DequeueHandler) cons.newInstance(args);
	}

}
