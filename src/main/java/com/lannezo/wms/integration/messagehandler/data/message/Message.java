/*
 * Carries one integration message: the payload as text and, from some paths, as the raw object,
 * plus tracking fields such as ids, event name and requesting user and system. Payload
 * constructors turn a String or byte[] into text by taking its UTF-8 bytes, dropping a leading
 * UTF-8 byte order mark and decoding the rest. Metadata comes from the constructors or the setters
 * afterwards.
 */
package com.lannezo.wms.integration.messagehandler.data.message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class Message implements Serializable {

	/**
	 * Raw payload; set only by the Object constructor or setMessageAsObject, never by the String
	 * and byte[] constructors.
	 */
	protected Object objMessage = null;

	protected String strMessage = null;

	/**
	 * False after the no-argument constructor; every other constructor and setMessageAsObject set
	 * it true, and nothing sets it back.
	 */
	protected boolean hasMessage = false;

	protected String logId = null;

	protected String messageId = null;

	protected String correlationId = null;

	protected String eventName = null;

	protected String caseId = null;

	protected String batchId = null;

	protected String installationId = null;

	protected String requestingUser = null;

	protected String requestingSystem = null;

	protected String responseReasonId = null;

	protected String actionTypeId = null;

	/**
	 * Field initializers run before constructor bodies, so the constructors always decode with
	 * UTF-8; calling setEncoding later does not re-decode strMessage.
	 */
	private String encoding = "UTF-8";

	public Message() { 
	}
	
	/**
	 * String and byte[] payloads also get a text form; any other type, including null, is stored
	 * only as the object, leaving strMessage null while hasMessage is still set.
	 */
	public Message(Object objMessage) throws IOException {
		if(objMessage instanceof String){
			this.strMessage = new String(getCleanedFromUTF8BOM((String)objMessage), encoding);
		} else if(objMessage instanceof byte[]){
			try {
				this.strMessage = new String(getCleanedFromUTF8BOM((byte[])objMessage), encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		this.objMessage = objMessage;
		hasMessage = true;
	}
	
	public Message(byte[] strMessage, String eventName) throws IOException {
		this.strMessage = new String(getCleanedFromUTF8BOM(strMessage), encoding);
		this.eventName = eventName;
		hasMessage = true;
	}

	public Message(String strMessage, String eventName) throws IOException {
		this.strMessage = new String(getCleanedFromUTF8BOM(strMessage), encoding);
		this.eventName = eventName;
		hasMessage = true;
	}

	public Message(String strMessage, String eventName, String messageId, String caseId, String installationId, String batchId, String responseReasonId) throws IOException {
		this.strMessage = new String(getCleanedFromUTF8BOM(strMessage), encoding);
		this.eventName = eventName;
		this.messageId = messageId;
		this.caseId = caseId;
		this.installationId = installationId;
		this.batchId = batchId;
		this.responseReasonId = responseReasonId;
		hasMessage = true;
	}

	public String getMessageAsString() {
		return strMessage;
	}

	public Object getMessageAsObject() {
		return objMessage;
	}

	public boolean hasMessage() {
		return hasMessage;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getCaseId() {
		return caseId;
	}

	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getInstallationId() {
		return installationId;	
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;	
	}

	public String getRequestingUser() {
		return requestingUser;
	}

	public void setRequestingUser(String requestingUser) {
		this.requestingUser = requestingUser;
	}

	public String getRequestingSystem() {
		return requestingSystem;
	}

	public void setRequestingSystem(String requestingSystem) {
		this.requestingSystem= requestingSystem;
	}

	/**
	 * Replaces only the object form; strMessage keeps whatever a constructor decoded.
	 */
	public void setMessageAsObject(Object messageAsObject) {
		objMessage = messageAsObject;
		hasMessage = true;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getResponseReasonId() {
		return responseReasonId;
	}

	public void setResponseReasonId(String responseReasonId) {
		this.responseReasonId = responseReasonId;
	}

	public String getActionTypeId() {
		return actionTypeId;
	}

	public void setActionTypeId(String actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	/**
	 * Reports only the four tracking ids, with unset ones printed as null; the payload is left
	 * out.
	 */
	public String toString()
	{
		return	"logId: " + this.logId + ", " +
				"messageId: " + this.messageId + ", " +
				"correlationId: " + this.correlationId + ", " +
				"eventName: " + this.eventName;
	}
	
	
	/**
	 * Always encodes with UTF-8 whatever the encoding field holds, and returns null for a null
	 * string.
	 */
	private byte[] getCleanedFromUTF8BOM(String messageXML) throws IOException{
		if (messageXML != null) {
			return getCleanedFromUTF8BOM(messageXML.getBytes("UTF-8"));
		}
		return null;
	}
	
	/**
	 * Probes up to the first four bytes for the byte order mark, then copies everything after the
	 * skipped bytes into a new array; an empty input matches nothing and yields an empty array.
	 */
	private byte[] getCleanedFromUTF8BOM(byte[] original) throws IOException{
			
		int BOM_SIZE = 4;
		byte[] bom = new byte[BOM_SIZE];
		int n = 0;
		int unread = 0;
		ByteArrayInputStream inputSR = new ByteArrayInputStream(original);
		n = inputSR.read(bom, 0, bom.length);
		// UTF-8 byte order mark: EF BB BF
		if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB)
				&& (bom[2] == (byte) 0xBF)) {
			// With at least four bytes available n is 4, so unread is 3, the mark's length; a
			// 5-byte input starting EF BB BF gives a 2-byte result.
			unread = n - 1;
		}
		
		byte[] cleanedBuffer =  new byte[original.length-unread];
		
		
		// A fresh stream is needed because the first one has already consumed the probed bytes.
		inputSR = new ByteArrayInputStream(original);
		
		for(int i = 0; i < unread;i++){
			inputSR.read();
		}
		// A ByteArrayInputStream holds every byte in memory, so this single read fills the whole
		// buffer, whose length equals the bytes left after skipping.
		inputSR.read(cleanedBuffer);
		
		return cleanedBuffer;
	}
}
