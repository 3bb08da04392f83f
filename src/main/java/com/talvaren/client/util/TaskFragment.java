/*
 * A retained fragment that collects work items in a set and hands them, in batches, to a subclass
 * on an AsyncTask worker thread. addWork queues each new item and either starts a task or flags
 * the running one to go again. Each run snapshots and clears the queue, then passes the snapshot
 * to onNextWaveReady. When a run finishes on the main thread, it starts another run if items or a
 * flag are pending; otherwise it calls onWorkComplete with the object given to setObject.
 */
package com.talvaren.client.util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashSet;
import java.util.Set;

public abstract class TaskFragment<Data> extends Fragment {
	private static final String TAG = TaskFragment.class.getSimpleName();
	private Object mObject;

	private static final boolean DEBUG = false;

	/**
	 * Created in onCreate, so addWork, clearQueue and cancelWork need onCreate to have run. Every
	 * access synchronizes on this set because doInBackground drains it on a worker thread.
	 */
	private Set<Data> queue;

	private AsynchronousTask mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Make sure instance data is kept across change across orientations */
		setRetainInstance(true);
		queue = new HashSet<Data>();
	}

	protected void setObject(Object object){
		mObject = object;
	}
	/** Clears the queue and cancels the running task, if any. */
	public void cancelWork() {
		clearQueue();
		if (mTask != null && !mTask.isCancelled()) {
			mTask.cancel(true);
		}
	}

	protected void onWorkStarting() {

	}

	/**
	 * While a live task is running, this only flags that task to run again when it finishes. The
	 * force flag is needed from onPostExecute because the finishing task still reports RUNNING at
	 * that point.
	 */
	private void startWork(boolean force) {
		if (!force
				&& (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING
						&& !mTask.isCancelled())) {
			/* Signal that after the current async operation is done, restart. */
			mTask.addNewOrder(true);
			return;
		}
		mTask = new AsynchronousTask();
		mTask.execute();
	}

	public void addWork(Data uri) {
		if (uri != null) {
			synchronized (queue) {
				// add returns false for an item already waiting, so a duplicate neither queues
				// twice nor triggers startWork.
				if (queue.add(uri)) {
					startWork(false);
				}
			}
		}
	}

	public void clearQueue() {
		synchronized (queue) {
			queue.clear();
		}
	}

	protected abstract void onNextWaveReady(Set<Data> workingUris);
	protected abstract void onWorkComplete(Object object);

	private class AsynchronousTask extends AsyncTask<Void, Void, Void> {
		private boolean newOrderArrived = false;

		@Override
		protected void onPreExecute() {
			newOrderArrived = false;
			onWorkStarting();
		}

		public void addNewOrder(boolean restart) {
			this.newOrderArrived = restart;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Set<Data> workingUris;
			synchronized (queue) {
				// Copying and clearing under the lock gives this wave its own snapshot; items
				// added afterward wait for the next wave.
				workingUris = new HashSet<Data>(queue);
				queue.clear();
			}

			if (!isCancelled()) {
				onNextWaveReady(workingUris);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A cancelled task never reaches onWorkComplete, and anything left in the queue waits
			// until the next addWork starts a task.
			if (!isCancelled()) {
				synchronized (queue) {
					// The non-empty check also catches items added after the snapshot when the
					// flag was never set.
					newOrderArrived = newOrderArrived || !queue.isEmpty();
				}

				// Check if I need to do ANOTHER then run again
				if (newOrderArrived) {
					startWork(true);
				} else {
					onWorkComplete(mObject);
				}
			} 
		}
	}
}
