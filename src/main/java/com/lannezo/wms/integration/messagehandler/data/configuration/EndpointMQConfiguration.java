package com.lannezo.wms.integration.messagehandler.data.configuration;

/**
 * An endpoint on a message queue (ENDPOINT_TYPE MQ): IBM MQ or Oracle AQ by its framework.
 */
public class EndpointMQConfiguration extends BaseEndpointConfiguration {
}
