/*
 * Holds the multimedia data carried in an intent's extras: transaction id, PDU type, raw bytes and
 * content-type parameters. Instances come only from getMMsFromIntent, as the constructor is
 * private, and the extra keys are public constants for whoever fills the intent.
 */
package com.talvaren.client.entity;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class MmsMessage {

	public static final String EXTRA_HEADER = "header";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_PDUTYPE = "pduType";
	public static final String EXTRA_TRANSACTION_ID = "transactionId";
	public static final String EXTRA_CONTENT_TYPE_PARAM = "contentTypeParameters";
	
	private Integer pduType;
	private Integer transactionId;
	private byte[] data;
	private HashMap<String, String> contentTypeParameters;
	
	
	private MmsMessage(Integer transcationID, Integer pduType, byte []data, HashMap<String, String> contentTypeParameters) {
		this.transactionId = transcationID;
		this.pduType = pduType;
		this.data = data;
		this.contentTypeParameters = contentTypeParameters;
	}
	
	public Integer getTransactionId() {
		return transactionId;
	}
	
	public Integer getPduType() {
		return pduType;
	}
	
	public byte[] getData() {
		return data;
	}

	public HashMap<String, String> getContentTypeParameters() {
		return contentTypeParameters;
	}

	public void setContentTypeParameters(
			HashMap<String, String> contentTypeParameters) {
		this.contentTypeParameters = contentTypeParameters;
	}
	
	public static MmsMessage getMMsFromIntent(Intent intent){
		Bundle bundle=intent.getExtras();
		// Bundle.getInt returns 0 when a key is missing, so an absent transaction id or PDU type
		// shows up as 0, not null.
		Integer transcId = bundle.getInt(EXTRA_TRANSACTION_ID);
		Integer pduType = bundle.getInt(EXTRA_PDUTYPE);
		byte[] data = (byte[]) bundle.get(EXTRA_DATA);
		// Fails here if the extra is not a HashMap; the types of its entries are not checked by
		// the cast.
		HashMap<String, String> contentTypeParameters = (HashMap<String, String>) bundle.get(EXTRA_CONTENT_TYPE_PARAM);
		
		return new MmsMessage(transcId, pduType, data, contentTypeParameters);
	}
	
}
