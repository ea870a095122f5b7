package com.lannezo.wms.integration.messagehandler.data.configuration;

/**
 * An endpoint on a file (ENDPOINT_TYPE FL).
 */
public class EndpointFileConfiguration extends BaseEndpointConfiguration {
}
