package com.talvaren.client.push;

import com.talvaren.client.connect.entity.ISerializable;

import org.ksoap2.serialization.SoapObject;

/**
 * A received push, reported back to the backend by Connector.pushesReceived.
 */
public class PushMessage implements ISerializable {

	private static final long serialVersionUID = 3514061782943172745L;

	private static final String KEY_PUSH = "push";
	private static final String KEY_ID = "id";

	private String id;

	public PushMessage(String id) {
		this.id = id;
	}

	@Override
	public SoapObject toSoapObject() {
		SoapObject push = new SoapObject("", KEY_PUSH);
		push.addProperty(KEY_ID, id);
		return push;
	}
}
