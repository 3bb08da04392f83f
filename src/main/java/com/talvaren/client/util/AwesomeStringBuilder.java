/*
 * Joins non-empty lines with newlines and no leading newline; every method returns this for
 * chaining.
 */
package com.talvaren.client.util;

import android.text.TextUtils;

public class AwesomeStringBuilder {

	private StringBuilder mBuilder;

	public AwesomeStringBuilder() {
		mBuilder = new StringBuilder();
	}

	/**
	 * Adds label plus count, e.g. "Unread: " and 3 give "Unread: 3"; a count of zero or below adds
	 * nothing.
	 */
	public AwesomeStringBuilder appendlnCount(String string, int totalMessageCount) {
		if (totalMessageCount > 0) {
			appendln(string + totalMessageCount);
		}
		return this;
	}

	public AwesomeStringBuilder appendln(String string) {
		if (!TextUtils.isEmpty(string)) {
			if (mBuilder.length() != 0) {
				mBuilder.append("\n");
			}
			mBuilder.append(string);
		}
		return this;
	}

	@Override
	public String toString() {
		return mBuilder.toString();
	}

}
