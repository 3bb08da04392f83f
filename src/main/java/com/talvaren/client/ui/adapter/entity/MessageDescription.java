/*
 * Adds a sent-date getter and setter to IMessage and requires messages to be parcelable.
 */
package com.talvaren.client.ui.adapter.entity;

import android.os.Parcelable;

public interface MessageDescription extends IMessage, Parcelable {
	long getDateSent();

	void setDateSent(long date);
}
