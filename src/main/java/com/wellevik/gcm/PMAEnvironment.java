package com.wellevik.gcm;

/**
 * Server environment of the library, set by the meta-data "com.wellevik.gcm.environment" or
 * {@link ConfigLib#setEnvironment(PMAEnvironment)}.
 */
public enum PMAEnvironment {
	UNDEFINED, AUTOMATIC, DEVELOPMENT, PRODUCTION;
	
	/**
	 * Matches the name ignoring case, e.g. "production" gives PRODUCTION. Null or an unknown
	 * value gives UNDEFINED.
	 */
	public static PMAEnvironment getEnum(String value) {
		if (value != null) {
			for (PMAEnvironment env : values()) {
				if (env.name().equalsIgnoreCase(value)) {
					return env;
				}
			}
		}
		return UNDEFINED;
	}
}
