package com.talvaren.client.entity;

import com.talvaren.client.qreply.entity.QuickReplyMessage;

public class PinMessage extends QuickReplyMessage {

	private static final long serialVersionUID = 6334857930408544757L;
	
	public String pin;

	/**
	 * Passes -1 for both numeric arguments of the parent constructor. pin stays null until setPin
	 * is called.
	 */
	public PinMessage(String address, long date, String body) {
		super(-1L, date, address, body, -1);
	}
	
	public PinMessage(String address, long date, String body, String pin) {
		super(-1L, date, address, body, -1);

		this.pin = pin;
	}
	
	public void setPin(String pin) {
		this.pin = pin;
	}
	
}
