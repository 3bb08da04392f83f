package com.talvaren.client.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Like AsyncTask, but every task of this kind runs on one thread of its own, one after the other,
 * so a long task never holds up AsyncTask's shared executor.
 */
public abstract class SerialOperationAsyncTask<Params, Progress, Result> {

	private static final Executor sSerialExecutor = Executors.newSingleThreadExecutor();
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * Runs on the serial thread.
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * Runs on the UI thread with the result of doInBackground.
	 */
	protected void onPostExecute(Result result) {
	}

	/**
	 * Queues the task behind the ones already started and returns at once.
	 */
	public final SerialOperationAsyncTask<Params, Progress, Result> execute(final Params... params) {
		sSerialExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
