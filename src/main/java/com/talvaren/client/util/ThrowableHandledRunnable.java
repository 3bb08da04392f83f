package com.talvaren.client.util;

import android.util.Log;

/**
 * This class simply is a regular runnable that in case
 * of an error is able to report it to its provided listener.
 */
public abstract class ThrowableHandledRunnable implements Runnable {
	
	/*
	 * Used for debugging only
	 */
	private static final String TAG	= "ThrowableHandledRunnable";
	private static boolean debug	= false;
	/*
	 * Common fields
	 */
	private ExceptionCaughtListener listener;
	private int cause;

	public ThrowableHandledRunnable(
			ExceptionCaughtListener exceptionExporterListener, int cause) {		
		this.listener = exceptionExporterListener;
		this.cause = cause;
	}

	/**
	 * Catches Throwable, so Errors as well as exceptions never leave run(); the failure goes to
	 * the listener tagged with the cause code given at construction.
	 */
	public void run() {
		try {
			wrappedRun();
		}
		// Handle report
		catch (Throwable e) {
			// With no listener the failure is swallowed, and it is logged only when debug is true.
			if (listener != null)
				listener.notifyThatExceptionHappened(e, cause);
			else if (debug)
				Log.e(TAG, "not a listener", e);
			
		}
	}
	
	/**
	 * Subclasses put their work here and may throw anything; run() handles the report.
	 */
	public abstract void wrappedRun() throws Throwable;
	
	public interface ExceptionCaughtListener {
		void notifyThatExceptionHappened(Throwable e, int cause);
	}

}
