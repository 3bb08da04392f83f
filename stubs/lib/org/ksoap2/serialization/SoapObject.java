/*
 * Replacement of the ksoap2 library (org.ksoap2), written for this app from its callers.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a SOAP message: an ordered list of named properties (names may repeat). A value
 * is a SoapObject (a nested element), a primitive (written as text; read back as a String) or
 * null. Name lookups use the first property of that name.
 */
public class SoapObject {

	final String namespace;
	final String name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * A SoapObject added under the name "" is written under its own name.
	 */
	public void addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
	}

	public void addSoapObject(SoapObject soapObject) {
		addProperty(soapObject.name, soapObject);
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/**
	 * null for a null value.
	 */
	public String getPropertyAsString(int index) {
		Object value = values.get(index);
		return value == null ? null : value.toString();
	}

	public boolean hasProperty(String name) {
		return names.indexOf(name) != -1;
	}

	/**
	 * Throws a RuntimeException when the property is absent; null for a null value.
	 */
	public String getPropertyAsString(String name) {
		return getPropertyAsString(indexOf(name));
	}

	/**
	 * Throws a RuntimeException when the property is absent; "" for a nested object, null for a
	 * null value.
	 */
	public String getPrimitivePropertyAsString(String name) {
		return getPrimitivePropertyAsString(indexOf(name));
	}

	/**
	 * "" for a nested object, null for a null value.
	 */
	public String getPrimitivePropertyAsString(int index) {
		Object value = values.get(index);
		if (value instanceof SoapObject) {
			return "";
		}
		return value == null ? null : value.toString();
	}

	/**
	 * "" when the property is absent, null or a nested object.
	 */
	public String getPrimitivePropertySafelyAsString(String name) {
		int index = names.indexOf(name);
		String value = index == -1 ? null : getPrimitivePropertyAsString(index);
		return value == null ? "" : value;
	}

	/**
	 * "" when the property is absent or null.
	 */
	public String getPropertySafelyAsString(String name) {
		int index = names.indexOf(name);
		String value = index == -1 ? null : getPropertyAsString(index);
		return value == null ? "" : value;
	}

	/**
	 * null when the property is absent.
	 */
	public Object getPropertySafely(String name) {
		return getPropertySafely(name, null);
	}

	public Object getPropertySafely(String name, Object defaultValue) {
		int index = names.indexOf(name);
		return index == -1 ? defaultValue : values.get(index);
	}

	private int indexOf(String name) {
		int index = names.indexOf(name);
		if (index == -1) {
			throw new RuntimeException("illegal property: " + name);
		}
		return index;
	}

	/**
	 * The name and the properties, as in {@code anyType{id=3; name=x; }}; an empty element read
	 * from a reply gives {@code anyType{}}.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
