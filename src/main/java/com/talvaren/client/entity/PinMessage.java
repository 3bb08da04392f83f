package com.talvaren.client.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvaren.client.qreply.entity.QuickReplyMessage;

public class PinMessage extends QuickReplyMessage {

	private static final long serialVersionUID = 6334857930408544757L;
	
	public String pin;

	/**
	 * Its own creator, so a PinMessage read back from an intent is still a PinMessage (the pin
	 * itself is not carried).
	 */
	public static final Parcelable.Creator<PinMessage> CREATOR = new Parcelable.Creator<PinMessage>() {
		public PinMessage createFromParcel(Parcel p) {
			QuickReplyMessage m = QuickReplyMessage.CREATOR.createFromParcel(p);
			return new PinMessage(m.getAddress(), m.getDate(), m.getBody());
		}

		public PinMessage[] newArray(int size) {
			return new PinMessage[size];
		}
	};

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
