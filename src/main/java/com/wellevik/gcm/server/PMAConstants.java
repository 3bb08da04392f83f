/*
 * Two public intent action string constants in the library's com.wellevik.gcm.intent namespace.
 */
package com.wellevik.gcm.server;

public final class PMAConstants {
	
	public static final String INTENT_FROM_PMA_LIBRARY_RETRY = "com.wellevik.gcm.intent.RETRY";
	public static final String INTENT_FROM_PMA_REGISTRATION_CALLBACK = "com.wellevik.gcm.intent.REGISTRATION";
}
