package com.norlelor.wms.ext.service.messagehandling.impl;

/**
 * Common implementation for JEE6 and internal integration point
 */
public class MessageServiceBase {




}
