package com.lannezo.wms.properties;

import com.norlelor.wms.core.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The WMS settings, read from wms.properties on the class path. A System property of the same name wins.
 */
public class WMSConfig {

	private static final Properties properties = load();

	private static Properties load() {
		Properties props = new Properties();
		try (InputStream in = WMSConfig.class.getResourceAsStream("/wms.properties")) {
			if (in != null) {
				props.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not read wms.properties", e);
		}
		return props;
	}

	/**
	 * @return the setting, or null when it is not set
	 */
	public static String getProperty(String name) {
		return System.getProperty(name, properties.getProperty(name));
	}

	public static ServerProperty getServerProperty() {
		return new ServerProperty();
	}

	public static MessageHandlingProperty getMessageHandlingProperty() {
		return new MessageHandlingProperty();
	}

	/**
	 * @return true when a mock implementation class is configured for the message handling
	 */
	public static boolean isMessageHandlingropertyActive() {
		return StringUtil.isNotBlank(getMessageHandlingProperty().getMockImplementationClassName());
	}

	public static class ServerProperty {

		/**
		 * @return true when the services run in the JEE6 container (server.jee6Container)
		 */
		public boolean isJee6Container() {
			return Boolean.parseBoolean(getProperty("server.jee6Container"));
		}
	}

	public static class MessageHandlingProperty {

		/**
		 * @return the class serving the MOCK endpoints (messagehandling.mockImplementationClassName)
		 */
		public String getMockImplementationClassName() {
			return getProperty("messagehandling.mockImplementationClassName");
		}
	}
}
