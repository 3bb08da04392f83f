/*
 * Resolves the library settings (limited API key, environment, optional custom receiver class,
 * debug flag) and persists them through Save. init reads manifest meta-data first and falls back
 * to values given through the static setters only when the manifest supplies neither key nor
 * environment, so setters must run before init. check validates a candidate set and returns either
 * INITIALIZE_OK, INITIALIZE_PENDING or an error message, which init turns into
 * PMANotInitializedException. A valid set is written to the statics and then saved.
 */
package com.wellevik.gcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellevik.gcm.exception.PMANotInitializedException;

import gr.valnedor.utils.Retriever;

public class ConfigLib {

	public static final String BUNDLEKEY_LIMITED_API_KEY = "com.wellevik.gcm.limited_api_key";
	public static final String BUNDLEKEY_ENVIRONMENT = "com.wellevik.gcm.environment";
	public static final String BUNDLEKEY_CUSTOM_CLASS_RECEIVER = "com.wellevik.gcm.custom_class_receiver";
	public static final String BUNDLEKEY_DEBUG = "com.wellevik.gcm.debug";
	
	public static final String BUNDLEKEY_NOT_SUPPORTED_LIB = "com.wellevik.gcm.lib_not_supported";
	
	
	/**
	 * check results are either one of these two markers or a human-readable error message.
	 */
	private static final String INITIALIZE_OK = "INITIALIZE_OK";
	private static final String INITIALIZE_PENDING = "INITIALIZE_PENDING";
	
	private static String pma_limited_api_key = null;
	private static PMAEnvironment pma_environment = PMAEnvironment.UNDEFINED;
	private static String pma_custom_receiver_classname = null;
	private static boolean pma_is_debug = false;
	
	public static void setLimitedAPIKey(String key) {
		pma_limited_api_key = key;
	}
	
	public static void setEnvironment(PMAEnvironment environment) {
		pma_environment = environment;
	}
	
	public static void setCustomReceiverClassName(String classname) {
		pma_custom_receiver_classname = classname;
	}
	
	public static void setDebugMode(boolean debug) {
		pma_is_debug = debug;
	}
	
	/**
	 * Manifest values win when they pass check. When the manifest lacks both key and environment,
	 * the setter values are checked instead, and in that case the manifest debug flag and receiver
	 * name are not applied. A partial manifest, such as a key without an environment, throws
	 * without falling back to the setter values.
	 */
	public static void init(Context context) throws PMANotInitializedException {
		String tmp_api_key = null;
		PMAEnvironment tmp_environment = PMAEnvironment.UNDEFINED;
		String tmp_custom_receiver_classname = null;
		boolean tmp_debug = false;
		
		Bundle bundle = Retriever.getMetaData(context);
		if(bundle != null) {
			if(bundle.containsKey(BUNDLEKEY_LIMITED_API_KEY)) {
				tmp_api_key = bundle.getString(BUNDLEKEY_LIMITED_API_KEY);
			}
			if(bundle.containsKey(BUNDLEKEY_ENVIRONMENT)) {
				String value = bundle.getString(BUNDLEKEY_ENVIRONMENT);
				tmp_environment = PMAEnvironment.getEnum(value);
			}
			if(bundle.containsKey(BUNDLEKEY_DEBUG)) {
				tmp_debug = bundle.getBoolean(BUNDLEKEY_DEBUG);
			}
			if(bundle.containsKey(BUNDLEKEY_CUSTOM_CLASS_RECEIVER)) {
				tmp_custom_receiver_classname = bundle.getString(BUNDLEKEY_CUSTOM_CLASS_RECEIVER);
			}
		}
		
		String checkResult = check(tmp_api_key, tmp_environment, tmp_custom_receiver_classname);
		if(INITIALIZE_OK.equals(checkResult)) {
			pma_limited_api_key = tmp_api_key;
			pma_environment =tmp_environment;
			pma_custom_receiver_classname = tmp_custom_receiver_classname;
			pma_is_debug = tmp_debug;
			save(context);
		} else if(INITIALIZE_PENDING.equals(checkResult)) {
			checkResult = check(pma_limited_api_key, pma_environment, pma_custom_receiver_classname);
			if(INITIALIZE_OK.equals(checkResult)) {
				save(context);
			} else if(INITIALIZE_PENDING.equals(checkResult)) {
				String message = "Read Instractions for initialization.\nAttention: \n - for manifest initialization meta-data must be inside \"application\" tag.\n - for code initialization values should be set before the call on init function.\n\nSet Limited API Key | Environment | (custom classname) | (debug mode)";
				throw new PMANotInitializedException(message);
			} else {
				throw new PMANotInitializedException(checkResult);
			}
		} else {
			throw new PMANotInitializedException(checkResult);
		}
	}
	
	/**
	 * PENDING only when the key is null and the environment is UNDEFINED; an empty key "" with
	 * UNDEFINED gives the key error instead. Key and environment are copied into the statics
	 * before the receiver class is looked up, so they stay set even when that lookup fails.
	 */
	private static String check(String tmp_api_key, PMAEnvironment tmp_environment, String tmp_custom_receiver_classname) {
		String result = null;
		
		if(tmp_api_key == null && tmp_environment == PMAEnvironment.UNDEFINED) {
			result = INITIALIZE_PENDING;
		} else if(TextUtils.isEmpty(tmp_api_key)) {
			result = "Limited API KEY cannot be null or empty, check initialization settings";
		} else if(tmp_environment == PMAEnvironment.UNDEFINED) {
			result = "Environment is UNDEFINED, check initialization settings";
		} else {
			pma_limited_api_key = tmp_api_key;
			pma_environment =tmp_environment;
			
			// receiver validate
			if(tmp_custom_receiver_classname != null) {
				if(exists(tmp_custom_receiver_classname)) {
					pma_custom_receiver_classname = tmp_custom_receiver_classname;
				} else {
					return "Class " + tmp_custom_receiver_classname + " not found!";
				}
			}
			result = INITIALIZE_OK;
		}
		return result;
	}
	
	/**
	 * The receiver class name is saved even when null, which GCMBroadcastReceiver reads as "use
	 * the default service".
	 */
	private static void save(Context context) {
		Save.limitedApiKey(context, pma_limited_api_key);
		Save.environment(context, pma_environment.name());
		Save.debugMode(context, pma_is_debug);
		Save.customReceiverClassname(context, pma_custom_receiver_classname);
	}
	
	/**
	 * Class.forName also initializes the class. Only ClassNotFoundException maps to false; any
	 * other error from loading propagates.
	 */
	private static boolean exists(String className) {
		boolean condition = false;
		try {
			Class.forName(className);
			condition = true;
		} catch (ClassNotFoundException e) {
		}
		return condition;
	}
}
