package com.talvaren.client.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.adapter.entity.IMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * Batches message URIs in mMessageQueue and marks them read on a background task, then requests a
 * sync.
 */
public class MessageReader {
	
	private static final String TAG = MessageReader.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static MessageReader sInstance;
    private final Context mContext;
    private AsynchronousTask mTask;
    private final Set<Uri> mMessageQueue = new HashSet<Uri>();

    private MessageReader(final Context context) {
    	// The application context is kept so the reader holds no reference to an Activity.
    	mContext = context.getApplicationContext();
    }
    
    public void addMessage(IMessage message) {
    	// Always throws.
    	throw new UnsupportedOperationException();
    }

    /**
     * Marks each given message as read (and seen, where supported) in the
     * provider and flags it as dirty in the local db when the update succeeded.
     *
     * @param workingMessageSet The URIs of the messages to mark as read
     */
    public void markMessagesAsRead(Set<Uri> workingMessageSet) {
        for (final Uri uri : workingMessageSet) {
            boolean providedUpdated;

            ContentValues values = new ContentValues(2);
            values.put(TelephonyWrapper.Sms.READ, Integer.valueOf(1));
            if (TelephonyWrapper.Compatibility.supportsSeen()) {
                values.put(TelephonyWrapper.Sms.SEEN, Integer.valueOf(1));
            }

            try {
                // Provider errors are logged and counted as not updated, so one failing URI does
                // not stop the rest of the set.
                providedUpdated = mContext.getContentResolver().update(uri, values, null, null) == 1;
            } catch (Exception e) {
                Logger.log(e, true);
                providedUpdated = false;
            }
            
            if (providedUpdated) {

                final HolaDBHelper dbhelper = HolaDBHelper.getHelper(mContext);
                final long messageID = ContentUris.parseId(uri);
                // The local dirty flag is set only after the provider accepted the change.
                dbhelper.updateSyncedMessagesDirtyValues("device_sms_id", messageID, 1);

                Logger.i(TAG, "Marked " + messageID + " as read and updated in the db");
            }
        }
    }

    private void startWork(boolean newMessages) {
        // A new task starts when asked for, when none exists yet, or when the last one is no
        // longer running. Otherwise the running task is flagged to start again when it finishes.
        if (newMessages || mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = new AsynchronousTask();
            mTask.execute();
        } else {//it will currently "debounce" any other task prior it's work is done
            mTask.addNewOrder(true);
        }
    }

    /**
     * Marks all of the unread messages in the queue as read then requests a
     * Sync.
     */
    private class AsynchronousTask extends AsyncTask<Void, Void, Void> {
        private boolean newOrderArrived = false;

        protected void onPreExecute() {
            // Clears any flag set before this run begins.
            this.newOrderArrived = false;
        }

        public void addNewOrder(boolean b) {
            this.newOrderArrived = b;
        }

        @Override
        protected Void doInBackground(Void... unused) {
        	final Set<Uri> workingMessageSet;
        	//add a mutex to prevent changs while copying
        	synchronized (MessageReader.this.mMessageQueue) {
        		workingMessageSet = new HashSet<Uri>(MessageReader.this.mMessageQueue);
				MessageReader.this.mMessageQueue.clear();
			}
        	
            // A cancelled task has already taken its URIs out of the queue and does not mark them.
            if (!isCancelled()) 
            	markMessagesAsRead(workingMessageSet);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (!isCancelled()) {
            	//also enclose this with mutex 
                synchronized (MessageReader.this.mMessageQueue) {
                    // The task reruns if it was flagged or the queue refilled. The sync is
                    // requested only when no work is left, so a burst of reads ends in one sync.
                    newOrderArrived = newOrderArrived || (mMessageQueue.isEmpty() == false);
				}
                if (newOrderArrived) 
                	startWork(true);
                else 
                	SyncoService.startSync(mContext, 1, false, "MessagesReader read some messages");
            }
        }
    }
}
