/*
 * Supplies a MessageService whose implementation is chosen by whether the server runs in a JEE6
 * container.
 */
package com.norlelor.wms.ext.service.messagehandling;

import com.norlelor.wms.ext.service.messagehandling.impl.MessageServiceInternalImpl;
import com.norlelor.wms.ext.service.util.TomeeExternalServiceLocator;
import com.lannezo.wms.properties.WMSConfig;

public class MessageServiceFactory {

	public static MessageService getMessageService() {
		if (WMSConfig.getServerProperty().isJee6Container()) {
			return TomeeExternalServiceLocator.getService(MessageService.class);
		} else {
			// Outside a container, each call creates a new local instance, and nothing is cached.
			return new MessageServiceInternalImpl();
		}
	}

}
