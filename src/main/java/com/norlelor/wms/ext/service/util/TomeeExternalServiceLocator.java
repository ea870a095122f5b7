package com.norlelor.wms.ext.service.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Finds the services that TomEE runs. An EJB named ejb3/NAME has its remote view at ejb3/NAMERemote; the
 * InitialContext's environment comes from jndi.properties or the System properties of the installation.
 */
public class TomeeExternalServiceLocator {

	/**
	 * @param serviceInterface the remote interface of the service, such as MessageService
	 * @return the service
	 * @throws IllegalStateException when the service cannot be found
	 */
	public static <T> T getService(Class<T> serviceInterface) {
		String name = "ejb3/" + serviceInterface.getSimpleName() + "Remote";
		try {
			return serviceInterface.cast(new InitialContext().lookup(name));
		} catch (NamingException e) {
			throw new IllegalStateException("Could not find the service " + name, e);
		}
	}
}
