/*
 * Builds the SQL text to drop a table only if that table exists.
 */
package com.talvaren.client.util;

import android.text.TextUtils;

public class SQLiteBuilder {
	
	/**
	 * A null or empty name throws instead of returning a statement with no table.
	 */
	public static String dropIfExists(String tableName) {
		if (TextUtils.isEmpty(tableName))
			throw new RuntimeException("Cannot take null argument");
		
		return "DROP TABLE IF EXISTS " + tableName;
	}
}
