/*
 * Replacement of the ksoap2 library (org.ksoap2), written for this app from its callers.
 */
package org.ksoap2;

/**
 * One HTTP header line, name and value.
 */
public class HeaderProperty {

	private final String key;
	private final String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
