/*
 * Defines bit flags for MQTT push and sync, and reports both together as this device's capability
 * mask.
 */
package com.talvaren.client.connect;

public class DeviceCapabilities {
	
	private final static boolean DEBUG = false;
	
	public static final int CAPABILITY_MQTT_PUSH = 1 << 0;
	public static final int CAPABILITY_MQTT_SYNC = 1 << 1;

	
	public static int getDeviceCapabilities() {
		return CAPABILITY_MQTT_PUSH | CAPABILITY_MQTT_SYNC;
	}

}
