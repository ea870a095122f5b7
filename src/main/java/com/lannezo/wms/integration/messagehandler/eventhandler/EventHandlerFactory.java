package com.lannezo.wms.integration.messagehandler.eventhandler;

import com.lannezo.exception.ApplicationException;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfigurationImpl;

import java.util.Iterator;

public class EventHandlerFactory {

    private static EventHandlerFactory instance = null;

    /** Creates a new instance of EventHandlerFactory */
    private EventHandlerFactory() {
    }

    /**
     * Gives the instance of EventHandlerFactory
     *
     * @return the instance of the class.
     */
    public static EventHandlerFactory getInstance() {
        // Created lazily on first call. setInstance can replace the instance, for example with a
        // subclass.
        if (instance == null) {
            synchronized (EventHandlerFactory.class) {
                if (instance == null) {
                    instance = new EventHandlerFactory();
                }
            }
        }

        return instance;
    }

    /**
     * Sets the instance of the class.
     *
     * @param instance
     */
    public static void setInstance(EventHandlerFactory instance) {
        EventHandlerFactory.instance = instance;
    }

    // Method for retrieving the XML configuration
    private EventConfiguration getConfiguration(String eventName) throws Exception {

        // Every call builds a new configuration for the event, so handlers never share
        // configuration objects.
        return new EventConfigurationImpl(eventName);

    }

    /**
     * Create the class that handles the event
     *
     * @param config the configuration
     *
     * @return an eventHandler
     *
     * @throws java.lang.Exception
     */
    private EventHandler createClass(EventConfiguration config) throws Exception {

        Class homeClass = Class.forName(config.getHomeClass());
        Class[] paramList = {EventConfiguration.class};
        Object[] paramValues = {config};

        // The home class must have a public constructor that takes an EventConfiguration.
        // getConstructor finds only public ones.
        return (EventHandler) homeClass.getConstructor(paramList).newInstance(paramValues);
    }

    /**
     * Creates the specific event class
     *
     * @param eventName the event
     * @param endpointName the endpoint to set on the configuration
     *
     * @return the eventHandler for the specific event
     *
     * @throws ApplicationException
     */
    public EventHandler getEventHandler(String eventName, String endpointName) throws ApplicationException {
        EventHandler eventHandler = null;
        EventConfiguration config = null; // current eventconfiguration
        EndpointConfiguration endpoint = null; // current endpoint

        try {
            config = getConfiguration(eventName);

            Iterator iter = config.getEndpoints().iterator();

            // The loop does not stop at the first match, so the last endpoint with the given name
            // wins. With no match, setEndpoint is never called.
            while (iter.hasNext()) {
                endpoint = (EndpointConfiguration) iter.next();
                if (endpoint.getEndpointName().equals(endpointName)) {
                    config.setEndpoint(endpoint);
                }
            }
            eventHandler = createClass(config);
            return eventHandler;
        } catch (Exception e) {
            // Only the cause's toString text is kept here, while the one-argument overload wraps
            // the exception itself.
            throw new ApplicationException(e.toString());
        }
    }

    /**
     * 
     *
     * @param eventName the event
     *
     * @return the correct eventHandler
     */
    public EventHandler getEventHandler(String eventName) throws ApplicationException {
        EventConfiguration config = null;
        EventHandler eventHandler = null;

        try {
            config = getConfiguration(eventName);

            eventHandler = createClass(config);
        } catch (Exception e) {
            throw new ApplicationException(e);
        }

        return eventHandler;
    }
}
