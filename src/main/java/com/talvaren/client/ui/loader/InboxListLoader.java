package com.talvaren.client.ui.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.conversation.ConversationsManager.DiskConversationQuery;
import com.talvaren.client.conversation.ConversationsManager.ScheduledConvQuery;
import com.talvaren.client.conversation.ConversationsManager.WebConversationQuery;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.conversation.ScheduledConversation;
import com.talvaren.client.conversation.WebConversation;
import com.talvaren.client.conversation.com.talvaren.client.conversation.util.ConversationList;
import com.talvaren.client.conversation.com.talvaren.client.conversation.util.ScheduledMessagesUtils;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.ScheduledRecipientList;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Merges web, disk and scheduled conversations into one sorted list, and reloads on changes to the
 * threads URI or on two local broadcasts.
 */
public class InboxListLoader extends AsyncTaskLoader<List<ConversationContainer>> {

    private static final String TAG = InboxListLoader.class.getSimpleName();
    private final static String TAG_CHANGED = TAG + "/changes";

    private static final boolean DEBUG = false;
    private List<ConversationContainer> mConversations;
    private boolean isListeningToChanges = true;
    private boolean mQueryDeviceMessages = false;
    private ScheduledMessagesUpdatedReceiver mReceiver;
    private ThreadObserver mObserver;

    private InboxListLoader() {super(null);}

    public InboxListLoader(Context context) {
        super(context);
        // Both register themselves in their constructors, so listening starts at construction
        // rather than at onStartLoading. They are removed in onAbandon or onReset.
        mReceiver = new ScheduledMessagesUpdatedReceiver();
        mObserver = new ThreadObserver();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        if (mReceiver != null) {
            mReceiver.unregister();
        }
        if (mObserver != null) {
            mObserver.unregister();
        }
    }

    /**
     * While false, notifications from the observer and receiver are dropped, not flagged, so
     * takeContentChanged will not see them later.
     */
    public void listenToChanges(boolean value) {
        if (isListeningToChanges != value) {
            isListeningToChanges = value;
        }
    }

    public boolean isListeningToChanges() {
        return isListeningToChanges;
    }

    @Override
    public List<ConversationContainer> loadInBackground() {
        ConversationList conversations = new ConversationList();

        List<Long> freshWebIDs = new ArrayList<>();
        List<Long> freshDiskIDs = new ArrayList<>();
        List<Long> freshSessionIDs = new ArrayList<>();

        Cursor curWebMessages = null;
        // Each source has its own try block, so one failing source does not stop the others. A
        // failing source keeps whatever it added before the exception.
        try {

            //------------------Web Conversation------------------------
            if (DEBUG) Logger.w(TAG, "[WEB]loadInBackground query threads");
            curWebMessages = ConversationsManager.queryWebConversations(getContext());
            WebConversationQuery.init(curWebMessages);

            WebConversation webConversation;
            while (curWebMessages.moveToNext()) {
                long webThreadID = curWebMessages
                        .getLong(WebConversationQuery.INDEX_THREAD_ID);

                webConversation = ConversationsManager.getInstance().refreshWebConversation(curWebMessages, webThreadID);

                // Null or empty conversations are left out of both the list and the ID list passed
                // to keepIDs.
                if (webConversation == null || webConversation.getMessageCount() == 0) {
                    Logger.w(TAG, "Skipping empty web conversation " + webConversation);
                } else {
                    conversations.addConversation(webConversation);
                    freshWebIDs.add(webThreadID);
                }
            }
            if (DEBUG) Logger.w(TAG, "[WEB]conversations=" + conversations);

        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (curWebMessages != null && !curWebMessages.isClosed()) {
                curWebMessages.close();
            }
        }
        //----------------Disk Conversation -----------------------------------
        Cursor mCursor = null;
        try {
            if (DEBUG) Logger.w(TAG, "[DISK]loadInBackground query threads");
            // Get all threads
            mCursor = getContext().getContentResolver().query(
                    DiskConversationQuery.CONTENT_URI,
                    DiskConversationQuery.PROJECTION,
                    DiskConversationQuery.SELECTION,
                    null,
                    DiskConversationQuery.SORT_ORDER);
            DiskConversation diskConversation;

            while (mCursor.moveToNext()) {
                // Column 0 is read as the thread id, so it must stay first in
                // DiskConversationQuery.PROJECTION.
                long threadID = mCursor.getLong(0);

                diskConversation = ConversationsManager.getInstance().refreshDiskConversation(mCursor, threadID);

                if (diskConversation == null || diskConversation.getMessageCount() == 0) {
                    Logger.w(TAG, "Skipping empty disk conversation " + diskConversation);
                } else {
                    conversations.addConversation(diskConversation);
                    freshDiskIDs.add(threadID);
                }
            }
            if (DEBUG) Logger.w(TAG, "[DISK]conversations=" + conversations);
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
        }

        //----------------- Scheduled Conversation ------------------------
        if (DEBUG) Logger.w(TAG, "[SCHEDULED]loadInBackground query threads");
        // Get all scheduled messages reduced by session ID

        HashMap<Long, ScheduledRecipientList> scheduledRecipients = ScheduledMessagesUtils.buildSessionAddresses(getContext());

        SQLiteDatabase db = HolaDBHelper.getHelper(getContext()).getDB();

        Cursor curScheduled = null;
        try {
            // Grouping by session_id gives one row per session, ordered by session_id and then
            // date_updated.
            curScheduled = db.query("scheduled",
                    ScheduledConvQuery.PROJECTION,
                    null, null, "session_id", null, "session_id,date_updated ASC");
            if (curScheduled != null) {
                int SESSION_COL_ID = 0;
                while (curScheduled.moveToNext()) {

                    long session_id = curScheduled.getLong(SESSION_COL_ID);
                    freshSessionIDs.add(session_id);

                    // A session with no entry in the map passes a null address through unchanged.
                    ScheduledRecipientList address = scheduledRecipients.get(session_id);
                    ScheduledConversation scheduledConv = ConversationsManager.getInstance()
                            .refreshScheduledConversation(curScheduled, session_id, address);

                    // Scheduled conversations are added without the empty check used for web and
                    // disk.
                    conversations.addConversation(scheduledConv);
                }
            }

            if (DEBUG) Logger.w(TAG, "[SCHEDULED]conversations=" + conversations);

        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (curScheduled != null && !curScheduled.isClosed()) {
                curScheduled.close();
            }
        }

        // Runs after all three sources, with the IDs of the non-empty web and disk conversations
        // and of the scheduled sessions found in this load.
        ConversationsManager.getInstance().keepIDs(freshWebIDs, freshDiskIDs, freshSessionIDs);

        // The order comes from ConversationContainer's natural ordering.
        Collections.sort(conversations);
        if (DEBUG) Logger.w(TAG, "finish load conversations=" + conversations);
        return conversations;
    }

    /**
     * Called when there is new data to deliver to the client. The super class will take care of
     * delivering it; the implementation here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<ConversationContainer> convs) {
        if (DEBUG) Logger.w(TAG + "/delivery", "deliverResult");

        if (isReset()) {
            if (DEBUG) Logger.w(TAG + "/delivery", "deliverResult >> A filer background query came in while the loader is stopped.");
            // A filer background query came in while the loader is stopped.
            onReleaseResources(convs);
        }

        // Hold a reference to the old data so it doesn't get garbage collected
        List<ConversationContainer> oldData = mConversations;
        mConversations = convs;

        if (isStarted()) {
            if (DEBUG) Logger.w(TAG + "/delivery", "deliverResult >> isStarted");
            super.deliverResult(convs);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null) {
            if (DEBUG) Logger.w(TAG + "/delivery", "deliverResult >> oldData != null");
            onReleaseResources(oldData);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (DEBUG) Logger.w(TAG, "onStartLoading");
        if (mConversations != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mConversations);
        }

        // Any cached list is delivered first, then a reload runs only if nothing is cached or a
        // change was flagged.
        if (mConversations == null || takeContentChanged()) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        if (DEBUG) Logger.w(TAG, "onStopLoading");
        // Attempt to cancel the current load task if possible.
        cancelLoad();

    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<ConversationContainer> data) {
        if (DEBUG) Logger.w(TAG, "onCanceled");

        // A canceled result still reaches a started client rather than being dropped, so the list
        // shown stays the most recent one loaded.
        if (data != null && isStarted()) {
            deliverResult(data);
        }

        super.onCanceled(data);
        // At this point we can release the resources associated with 'data' if
        // needed.
        onReleaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        if (DEBUG) Logger.w(TAG, "onReset");
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mReceiver != null) {
            mReceiver.unregister();
        }
        if (mObserver != null) {
            mObserver.unregister();
        }

        // At this point we can release the resources associated with 'data'
        // if needed.
        if (mConversations != null) {
            onReleaseResources(mConversations);
            mConversations = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void onReleaseResources(List<ConversationContainer> apps) {
        // Only logs, so releasing a list frees nothing; the list is simply dereferenced.
        if (DEBUG) Logger.w(TAG, "onReleaseResources");
    }

    public void notifyChange() {
        if (isListeningToChanges) {
            // onContentChanged forces a load while started. Otherwise it flags the change for the
            // next onStartLoading.
            onContentChanged();
        }
    }

    private class ThreadObserver extends ContentObserver {

        public ThreadObserver() {
            // Handler() binds to the constructing thread's Looper, and onChange runs on that
            // thread. The thread must have a Looper.
            super(new Handler());
            // With notifyForDescendants false, only notifications for this exact URI are received.
            getContext().getContentResolver().registerContentObserver(
                    TelephonyWrapper.Threads.CONTENT_URI_SIMPLE, false, this);
            if (DEBUG) Logger.w(TAG_CHANGED, "[DISK]ThreadObserver created, " + this.hashCode());
        }

        public void unregister() {
            getContext().getContentResolver().unregisterContentObserver(this);
            if (DEBUG) Logger.w(TAG_CHANGED, "[DISK]ThreadObserver destroyed, " + this.hashCode());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes this observer itself triggers are not reported back to it.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (DEBUG) Logger.w(TAG_CHANGED, String.format("+[DISK]ThreadObserver: onChange, self=%s,\n         isStarted=%s, isListeningToChanges=%s",
                    selfChange,
                    isStarted(), isListeningToChanges));
            notifyChange();
        }
    }

    // watches for scheduled and web message updates
    private class ScheduledMessagesUpdatedReceiver extends BroadcastReceiver {

        ScheduledMessagesUpdatedReceiver() {
            IntentFilter mIFilter = new IntentFilter();
            mIFilter.addAction("com.talvaren.client.scheduled_messages_updated");
            mIFilter.addAction("com.talvaren.client.web_msg_updated");

            // LocalBroadcastManager delivers only broadcasts sent within this process.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(this, mIFilter);
        }

        void unregister() {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Any intent with one of the two registered actions triggers a change; the action
                // value itself is not checked further.
                if (action != null) {
                    if (DEBUG) Logger.w(TAG_CHANGED, "onReceive intent: " + action);
                    notifyChange();
                }

            }
        }
    }
}
