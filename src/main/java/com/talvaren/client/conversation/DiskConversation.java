/*
 * Models one system SMS/MMS thread, identified by its thread ID, on top of the telephony provider.
 * Marking as read and removing act only when the app is the default SMS app, and each then updates
 * the app's own database. Marking as read sets the dirty value to 1 on synced rows matched by
 * device SMS ID. Removing records the thread's synced server IDs as deleted offline. Unread counts
 * and drafts come from shared caches keyed by the same ID, and message rows are read through the
 * thread's content URI.
 */
package com.talvaren.client.conversation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talvaren.client.App;
import com.talvaren.client.data.DraftCache;
import com.talvaren.client.data.UnreadCountCache;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.sync.utils.SyncedAssociationList;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.MessageColumnMap;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.NotificationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class that represents an SMS/MMS conversation
 */
public final class DiskConversation extends AbstractConversation {

    /**
     * Type tag taken from the hash of the simple class name; ConversationList joins it with the
     * ID, as in this value followed by "/42", to look up a thread's container.
     */
    public static final int CONV_TYPE = DiskConversation.class.getSimpleName()
            .hashCode();

    private static final String[] PROJECTION = MessageColumnMap
            .buildConversationProjection();

    /** The number of messages in the conversation. */
    private int mMessageCount;

    @Override
    public int getConversationType() {
        return CONV_TYPE;
    }

    public DiskConversation(long threadID, long date, String snippet,
            List<PhoneContact> participants, int messageCount) {

        mID = threadID;
        mDate = date;
        mSnippet = snippet;
        mMessageCount = messageCount;
        mParticipants = participants;
    }

    public long getThreadID() {
        return mID;
    }

    @Override
    public int getMessageCount() {
        return mMessageCount;
    }

    /**
     * Looks up the shared draft cache by thread ID, so the answer reflects whatever that cache
     * currently holds.
     */
    public boolean hasDraft() {
        return DraftCache.getInstance().hasDraft(mID);
    }

    public void setMessageCount(int messageCount) {
        mMessageCount = messageCount;
    }

    @Override
    public int getUnreadMessageCount() {
        return UnreadCountCache.getInstance().getDeviceUnread(mID);
    }

    @Override
    public boolean markAsRead(Context context) {
        // Without the default-SMS-app role the provider rows cannot be changed, so nothing is
        // touched and false is returned.
        if (!MessagingUtils.isDefaultSmsApp(context)) return false;

        boolean updateAllNotifications = false;

        Cursor cursor = null;

        List<Long> messageIDs = null;

        try {
            cursor = context.getContentResolver().query(
                    this.getConversationURI(), UnreadQuery.PROJECTION,
                    UnreadQuery.SELECTION, null, null);

            if (cursor == null) {
                return false;
            }

            // The cursor count sizes the list up front, but only unread SMS IDs are added to it.
            messageIDs = new ArrayList<Long>(cursor.getCount());

            while (cursor.moveToNext()) {

                // The selection may also match rows that are unseen but already read; those fail
                // this check and are skipped.
                boolean seen = (cursor.getInt(UnreadQuery.INDEX_READ) == 1);
                boolean mms = (cursor.getString(
                        UnreadQuery.INDEX_TYPE_DISCR)
                        .equalsIgnoreCase(
                                "mms"));

                // MMS rows are left out because the dirty update below matches on the device SMS
                // ID column only.
                if (!seen && !mms) {
                    messageIDs.add(cursor
                            .getLong(UnreadQuery.INDEX_ID));
                }
            }
            // Any matching row, even an MMS or already-read one, triggers the seen update and
            // notification refresh. A query that throws before this line leaves the flag false, so
            // the method returns false.
            updateAllNotifications = (cursor.getCount() > 0);
        } catch (Exception e) {
            // Any failure while reading, such as a null type value, is logged here and the method
            // carries on to return false.
            Logger.log(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (updateAllNotifications) {
            // The provider is marked seen before notifications are rebuilt, so the refresh no
            // longer counts this thread.
            TelephonyWrapper.Threads.markConversationAsSeen(
                    context.getContentResolver(), this.getConversationURI());

            NotificationHandler.forIncomingMessages(context, false);

            // The result depends on the app database: true only when at least one synced row was
            // flagged, so a thread with only MMS unread returns false.
            if (!messageIDs.isEmpty()) {
                int updated = HolaDBHelper
                        .getHelper(context)
                        .updateSyncedMessagesDirtyValue(
                                "device_sms_id", messageIDs, 1);

                return updated > 0;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes the MMS/SMS conversation in the system and records the server
     * IDs of its synced messages as deleted offline.
     *
     * @return true if the conversation was deleted successfully, false
     *         otherwise
     */
    @Override
    public boolean removeConversation(Context context) {
        int removed = 0;

        if (!MessagingUtils.isDefaultSmsApp(context)) return false;

        long id = this.getThreadID();

        // The provider delete runs first; the synced associations are looked up only after it has
        // removed at least one row.
        int deleted = TelephonyWrapper.MmsSms.deleteMMSSMSConversation(
                App.getContext(),
                id);

        if (deleted > 0) {
            removed += deleted;
            SyncedAssociationList association = HolaDBHelper
                    .getHelper(context)
                    .getSyncedAssociationsFromThreadID(id);

            // A thread with no synced messages yields no association, so no server IDs are queued.
            if (association != null) {
                HolaUtils.addOfflineDeletedServerIDs(
                        App.getContext(), association
                                .serverIDs());
            }
        }
        return removed > 0;
    }

    /**
     * ID 0 gives no URI, and onQueryCursor then returns null. Thread 42 gives the threads content
     * URI with "/42" appended.
     */
    public Uri getConversationURI() {
        return (mID == 0) ? null
        : Uri.withAppendedPath(TelephonyWrapper.Threads.CONTENT_URI,
                String.valueOf(mID));
    }

    public void updateConversation(Context context) {
        // An ID of -1 is treated as no thread and skipped.
        if (mID != -1L)
            TelephonyWrapper.Threads.updateConversation(context, mID);
    }

    @Override
    protected Cursor onQueryCursor(Context context) {

        Uri uri = getConversationURI();

        if (uri != null) {
            return context.getContentResolver().query(uri, PROJECTION, null,
                    null, null);
        }
        return null;
    }

    /**
     * Column order in PROJECTION must match the INDEX constants: _id 0, read 1, type discriminator
     * 2.
     */
    private static class UnreadQuery {
        // The projection to use in the query for getting unread messages
        protected static final String[] PROJECTION = {
            "_id", TelephonyWrapper.Sms.READ, TelephonyWrapper.MmsSms.TYPE_DISCRIMINATOR_COLUMN
        };

        // The column indices for the query for getting unread messages
        static final int INDEX_ID = 0;
        static final int INDEX_READ = 1;
        static final int INDEX_TYPE_DISCR = 2;

        // The selection statement for querying for the unread messages
        private static String SELECTION;

        static {
            // Chosen once when the class loads. Where the seen column is supported, a row matches
            // if it is unseen or unread; otherwise only unread rows match.
            if (TelephonyWrapper.Compatibility.supportsSeen()) {
                SELECTION = TelephonyWrapper.Sms.SEEN + "= 0 OR " + TelephonyWrapper.Sms.READ + "= 0";
            }
            else {
                SELECTION = TelephonyWrapper.Sms.READ + "= 0";
            }
        }
    }
}
