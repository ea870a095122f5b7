/*
 * Keeps one shared manager that starts and stops the DequeueController threads of configured
 * events. startAllDequeuers reads event names from the AmmArendeDB database and calls
 * startDequeuer for each, which loads that event's configuration and starts one or more
 * controllers per inbound endpoint. The started threads are kept in endpointRefs by endpoint name,
 * which stopDequeuer and stopAllDequeuers walk to signal and drop them.
 */
package com.lannezo.wms.integration.messagehandler.endpoint.mq.dequeue;

import com.lannezo.exception.ClientException;
import com.lannezo.exception.LogicException;
import com.lannezo.util.ConnectionFactory;
import com.lannezo.util.ConnectionFactoryException;
import com.lannezo.util.XDINCommonLogHandler;
import com.lannezo.util.XDINLogger;
import com.lannezo.util.XDINUtil;
import com.lannezo.wms.integration.messagehandler.dao.EventConfigurationDAO;
import com.lannezo.wms.integration.messagehandler.dao.OracleEventConfigurationDAO;
import com.lannezo.wms.integration.messagehandler.data.configuration.EndpointConfiguration;
import com.lannezo.wms.integration.messagehandler.data.configuration.EventConfiguration;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class DequeueControllerManager {

	public boolean instantiated = false;
	/**
	 * Set true only when every event started without an exception; stopAllDequeuers clears it only
	 * if at least one endpoint is registered.
	 */
	public boolean dequeuersStarted = false;
	private static DequeueControllerManager controller = null;
	private static final String DIRECTION_IN = "IN";
	
	/**
	 * Endpoint name to a Vector of its DequeueController threads; keys stay after their threads
	 * are stopped.
	 */
	private HashMap endpointRefs  = new HashMap();
	
	/**
	 * If construction throws, the failure is logged and null is returned, so a later call tries
	 * again.
	 */
	public static synchronized DequeueControllerManager getInstance() {
		if (controller == null) {
			try {
				controller = new DequeueControllerManager();
			} catch (Exception e) {
				XDINCommonLogHandler.debug("com.lannezo.wms.amm.integration.mq.dequeue.DequeueControllerManager",true, XDINUtil.getDateTimeAsString() + " " + "DequeueControllerManager.getInstance " + e.getMessage());
				controller = null;
			}
		}
		return controller;
	}
	
	public void startAllDequeuers()  throws Exception {
		Connection conn   = null;
		XDINLogger logger = null;
		try {
			logger = XDINCommonLogHandler.getLogger(this.getClass(),"startAllDequeuers");
			ConnectionFactory connFact = ConnectionFactory.getFactory();
			conn = connFact.getConnection("AmmArendeDB");
			EventConfigurationDAO dao = new OracleEventConfigurationDAO();
			Iterator eventIter = dao.loadEvents(conn).iterator();
			while (eventIter.hasNext()) {
				// A failure in one event stops the loop, leaving earlier events' threads running
				// and dequeuersStarted false.
				startDequeuer((String)eventIter.next());
				logger.debug("-------------------------------------------------------------");
			}
			dequeuersStarted = true;
		} catch (ConnectionFactoryException cfe) {
			logger.error("ConnectionFactoryException: " + cfe.toString());				
			throw new ClientException("Systemet kunde inte komma åt Ärendedatabasen.", "Applikationsfel", this.getClass().getName() + ".startAllDequeuers()", "Ärendedatabasen", cfe);	
		} catch (Exception e) {
			logger.error("Exception: " + e.toString());
			throw e;
		} finally {
			// Close failures are ignored so they cannot replace the exception being thrown.
			try {
				if (conn != null) {
					conn.close();
				}
				
			} catch (Exception ignore) {}
		}	
	}
	
	public void stopAllDequeuers() throws Exception {
		XDINLogger logger = null;
		String endpointName = null;
		try {
			logger = XDINCommonLogHandler.getLogger(this.getClass(),"stopAllDequeuers");
			Iterator endpointRefIter = endpointRefs.keySet().iterator();
			while (endpointRefIter.hasNext()) {
				endpointName = (String) endpointRefIter.next();
				// stopDequeuer removes threads from the Vector but not the key, so the key set is
				// not changed while it is being iterated.
				stopDequeuer(endpointName);
				dequeuersStarted = false;
			}
		} catch (Exception e) {
			logger.error("Exception: " + e.toString());
			throw e;
		}		
	}
	
	public void stopDequeuer(String endpointName) throws Exception {
		XDINLogger logger      = null;
		DequeueController controller  = null;
		try {
			logger = XDINCommonLogHandler.getLogger(this.getClass(),"stopDequeuer");
			// An endpoint name with no entry gives a null Vector, so the iterator call throws
			// NullPointerException, which is logged and rethrown.
			Iterator threadRefIter = ((Vector) endpointRefs.get(endpointName)).iterator();
			while (threadRefIter.hasNext()) {
				controller = (DequeueController) threadRefIter.next();
				// The flag ends the polling loop and the interrupt breaks any current sleep; the
				// method does not wait for the threads to finish.
				controller.stop = true;	
				
				controller.interrupt();
				
				threadRefIter.remove();
			}			
		} catch (Exception e) {
			logger.error("Exception: " + e.toString());
			throw e;
		} catch (Throwable t) {
			logger.error("Exception: " + t.toString());
		}
	}
	
	public void startDequeuer(String eventName) throws Exception {
		EventConfiguration eventConfig    = null;
		Connection conn                   = null;
		XDINLogger logger                 = null;
		int numOfDequeueControllers;
		Vector threadRefVect              = null;
		EndpointConfiguration endpointConfig;
		DequeueController controller = null;
		try {
			logger = XDINCommonLogHandler.getLogger(this.getClass(),"startDequeuer");
			ConnectionFactory connFact = ConnectionFactory.getFactory();
			// Each call opens its own connection and closes it in finally.
			conn = connFact.getConnection("AmmArendeDB");
			EventConfigurationDAO dao = new OracleEventConfigurationDAO();
	        eventConfig = dao.loadConfiguration(eventName, conn);
	        if (eventConfig == null) throw new LogicException("Could not find any configuration for event " + eventName);
			logger.debug("EVENT: " + eventName);
	        Iterator endpointIter = eventConfig.getEndpoints().iterator();
	
	        while (endpointIter.hasNext()) {

				// A fresh Vector per endpoint; its size argument is only an initial capacity.
				threadRefVect = new Vector(eventConfig.getEndpoints().size());	        	
	        	endpointConfig = (EndpointConfiguration) endpointIter.next();

	        	// Only endpoints whose direction is IN get controllers.
	        	if (endpointConfig.getDirection().equals(DIRECTION_IN)) {
					logger.debug("ENDPOINT: " + endpointConfig.getEndpointName());
					logger.debug("THREDS: " + endpointConfig.getNumOfDequeueCtrl());
					// A count of zero or less still starts one controller: 0 gives 1, 4 gives 4.
					numOfDequeueControllers = endpointConfig.getNumOfDequeueCtrl() > 0 ? endpointConfig.getNumOfDequeueCtrl(): 1; 
					for(int i = 0; i<numOfDequeueControllers;i++)
			        {
	        			controller = new DequeueController(eventConfig, endpointConfig, i+1);
			        	controller.start();
	        			threadRefVect.add(controller);        	
			        }
		        	// put replaces any earlier Vector for the same endpoint name, so controllers
		        	// started before for it are no longer reached by stopDequeuer.
		        	endpointRefs.put(endpointConfig.getEndpointName(), threadRefVect);
				}			
		    }

		} catch (ConnectionFactoryException cfe) {
			logger.error("ConnectionFactoryException: " + cfe.toString());				
			throw new ClientException("Systemet kunde inte komma åt Ärendedatabasen.", "Applikationsfel", this.getClass().getName() + ".startDequeuer()", "Ärendedatabasen", cfe);
		} catch (Exception e) {
			logger.error("Exception: " + e.toString());
			throw e;		
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				
			} catch (Exception ignore) {}
		}
	}

}
