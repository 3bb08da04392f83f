/*
 * Holds one search result's thread, address, body, type, date and id fields, of which only the
 * type and id are readable.
 */
package com.talvaren.client.ui.adapter.entity;

public class SearchItem {

	private long mThreadID;

	private String mAddress;

	private String mBody;

	private int mType;

	private long mDate;

	private long _ID;

	private boolean isSMS;

	public int getMessageType() {
		return mType;
	}

	public long getMessageID() {
		return _ID;
	}

}
