/*
 * Static logging facade in which every call returns without writing anything: log(Exception) only
 * forwards to the two-argument overload with false, and all other methods, that overload included,
 * have empty bodies.
 */
package com.talvaren.client.util;

public class Logger {

	private static final boolean SHOW_LOGS = false;

	public static void log(final Exception e) {
		log(e, false);
	}

    public static void log(final Exception e, boolean logToBugsense) {
    }
	
	public static void v(final String tag, final String text) {
	}

	public static void i(final String tag, final String text) {
	}

	public static void w(final String tag, final String text) {
	}
	
	public static void e(final String tag, final String text) {
	}

    public static void d(final String tag, final String text) {
    }
	
	public static void dLarge(final String tag, final String text) {
	}

    public static void log(Throwable e) {
    }
}
