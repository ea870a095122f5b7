/*
 * Holds the three FRAMEWORK values as upper-case strings; the example endpoint row uses MOCK.
 */
package com.lannezo.wms.integration.messagehandler.constants;

/**
 * The values of ENDPOINT.FRAMEWORK.
 */
public class EventHandlerConstants {

	public static final String FRAMEWORK_IBM = "IBM";

	public static final String FRAMEWORK_ORACLE = "ORACLE";

	public static final String MOCK = "MOCK";
}
