package com.lannezo.wms.integration.messagehandler;

/**
 * The tests' own bean for the message type WorkOrderReport (the WMS maps its generated classes).
 */
public class WorkOrderReport {
}
