package com.talvaren.client.connect;

import com.talvaren.client.ErrorItem;

/**
 * For local errors that have to do with the Device/app ...
 *
 */
public class DeviceError extends ErrorItem {

	private static final long serialVersionUID = 3479341038403811644L;

	public static final int ERROR_NOT_DEFAULT = 0;
	public static final int ERROR_PROVIDER_DIED = 1;
	
	public DeviceError(int id) {
		// Local device errors carry only an id, never a description.
		super(id, null);
	}
}
