package com.talvaren.client.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class ConnectionUtils {
	private static final String TAG = ConnectionUtils.class.getSimpleName();

	private static final long ALLOWED_TIME_DIFFERENCE = 1000;

	public static final double SERVER_TIMESTAMP_DIFFERENCE = ALLOWED_TIME_DIFFERENCE;

	private ConnectionUtils() {
	}

	/**
	 * Always call this method to convert device unix time (milliseconds) to server's unix time (seconds).
	 * 
	 * @param a_DeviceTimestamp
	 *            A nullable unix time value in milliseconds.
	 * @return The server-compatible unix time in seconds, or {@code null} if {@code a_DeviceTimestamp} is
	 *         {@code null}.
	 */
	public static Double toServerDate(Long a_DeviceTimestamp) {
		return (a_DeviceTimestamp == null) ? null : a_DeviceTimestamp / SERVER_TIMESTAMP_DIFFERENCE;
	}

	/**
	 * Always call this method to convert server's unix time (seconds) to device unix time (milliseconds). Useful for
	 * SQLite database, UI dates or whatnot.
	 * 
	 * @param a_ServerTimestamp
	 *            Nullable, server-compatible unix time value in seconds.
	 * @return A nullable unix time value in milliseconds.
	 */
	public static Long toDeviceDate(Double a_ServerTimestamp) {
		if (a_ServerTimestamp == null) {
			return null;
		}

		return Math.round(a_ServerTimestamp * SERVER_TIMESTAMP_DIFFERENCE);
	}

	/**
	 * Always call this method to convert server's timestamp Double to String.
	 * 
	 * @param a_ServerTimestamp
	 *            May be {@code null}. The date and time Double to convert
	 * @return {@code null} if {@code a_ServerTimestamp} is {@code null}. Otherwise, the corresponding string
	 */
	@SuppressLint("DefaultLocale")
	public static String doubletoString(Double a_ServerTimestamp) {
		return (a_ServerTimestamp == null) ? null : String.format(Locale.US, "%.3f", a_ServerTimestamp);
	}

	/**
	 * Adds a property to a {@link SoapObject} if and only if the value is not null or empty.
	 * 
	 * @param a_Object
	 * @param a_Name
	 * @param a_Value
	 */
	public static void addPropertySafely(SoapObject a_Object, String a_Name, Object a_Value) {
		if (a_Value != null) {
			String value = sanitizeXml(a_Value);

			if (!TextUtils.isEmpty(value)) {
				a_Object.addProperty(a_Name, value);
			}
		}
	}

	public static final String horriblyhorribleInvalidCharFix(String text) {
		String finalText = new String(text);

		for (char c : text.toCharArray()) {
			boolean isKnownValid = c == 0x9 || c == 0xA || c == 0xD || c == '&' || c == '<' || c == '>';
			boolean isAlsoVaild = c >= 0x20 && c <= 0xD7FF;
			boolean isAlsoAlsoValid = c >= 0xE000 && c <= 0xFFFD;
			boolean isValid = isKnownValid || isAlsoVaild || isAlsoAlsoValid;
			if (!isValid) {
				finalText = finalText.replace(c, '?');
			}
		}

		return finalText;
	}

	/**
	 * Replaces every character that is invalid in XML with a space.
	 * 
	 * @param obj Convert string to sanitized XML
	 * @return The sanitized String.
	 */
	public static String sanitizeXml(Object obj) {
		if (obj == null) {
			return null;
		}

		return String.valueOf(obj).replaceAll("[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD]", " ");
	}

}
