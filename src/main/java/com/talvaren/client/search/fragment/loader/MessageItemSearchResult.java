/*
 * Holds one message search hit as a participant and its body text; the constructor stores both as
 * given.
 */
package com.talvaren.client.search.fragment.loader;

import com.talvaren.client.entity.PhoneContact;

@SuppressWarnings("unused")
public class MessageItemSearchResult
{
	private PhoneContact mParticipant;
	private String mBody;
	
	public MessageItemSearchResult(PhoneContact address, String body)
	{
		mParticipant = address;
		mBody = body;
	}
}
