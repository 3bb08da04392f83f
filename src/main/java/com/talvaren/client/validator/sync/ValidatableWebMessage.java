/*
 * Holds one SMS as seen by the sync validator, identified by its device message id. It also
 * carries the thread, timestamp and server id, and the server id is -1 when it is unknown.
 * hasBeenModified compares the device id, thread and timestamp but never the server id, so a
 * device row and its stored copy match even though only the stored copy has a server id.
 */
package com.talvaren.client.validator.sync;

import com.talvaren.client.util.Utils;
import com.talvaren.client.validator.AbstractValidator;

public class ValidatableWebMessage implements AbstractValidator.Validatable {
	private long mServerID;
	private long mThreadID;
	private long mDeviceID;
	private long mTimestamp;

	public ValidatableWebMessage(long threadID, long deviceID, long timestamp) {
		this(-1, threadID, deviceID, timestamp);
	}

	public ValidatableWebMessage(long serverID, long threadID, long deviceID, long timestamp) {
		mServerID = serverID;
		mThreadID = threadID;
		mDeviceID = deviceID;
		mTimestamp = timestamp;
	}

	@Override
	public long getUniqueID() {
		return mDeviceID;
	}

	public long getDeviceID() {
		return mDeviceID;
	}

	public long getServerID() {
		return mServerID;
	}

	@Override
	public boolean hasBeenModified(AbstractValidator.Validatable value) {
		// A null argument, or any value for which Utils.as yields null, ends in a
		// NullPointerException.
		ValidatableWebMessage message = Utils.as(ValidatableWebMessage.class, value);
		if (message == null) {
			throw new NullPointerException();
		}

		return !(mDeviceID == message.mDeviceID && mThreadID == message.mThreadID && mTimestamp == message.mTimestamp);
	}

	@Override
	public String toString() {
		// For example, device id 42 with no server id prints "42(-1)".
		return mDeviceID + "(" + mServerID + ")";
	}
}
