/*
 * Models a conversation of messages sent through the front end, identified by a web thread ID and
 * stored in the local web_smss table. Its unread count comes from a shared cache. Marking as read
 * and removal go through the database helper, with removal first queuing the messages' server IDs
 * as deleted offline. The read flag is kept separately and is changed only through setRead.
 */
package com.talvaren.client.conversation;

import android.content.Context;
import android.database.Cursor;

import com.talvaren.client.App;
import com.talvaren.client.data.DraftCache;
import com.talvaren.client.data.UnreadCountCache;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.util.HolaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation that holds messages that have been sent through the
 * front-end.
 */
public final class WebConversation extends AbstractConversation {

    public static final int CONV_TYPE = WebConversation.class
            .getSimpleName()
            .hashCode();

    /**
     * The sms_id is aliased as _id and the type tag is added as a quoted string column named
     * conv_type ahead of all table columns.
     */
    private static final String[] PROJECTION = {
        "sms_id as _id", "'" + CONV_TYPE + "'" + " as conv_type", "*"
    };

    /**
     * The number of messages contained in this conversation.
     */
    private int mMessageCount;

    /**
     * Whether or not this web conversation has been seen.
     */
    private boolean mRead;

    @Override
    public int getConversationType() {
        return CONV_TYPE;
    }

    public WebConversation(long webThreadID, long date, String snippet,
            List<PhoneContact> recipients, int messageCount) {

        mID = webThreadID;
        mDate = date;
        mSnippet = snippet;
        mMessageCount = messageCount;
        // The participants are copied into a new list, so a null argument gives an empty list and
        // later changes to the caller's list do not reach this object.
        mParticipants = new ArrayList<PhoneContact>();

        if (recipients != null)
            mParticipants.addAll(recipients);
    }

    public long getWebThreadID() {
        return mID;
    }

    @Override
    public int getMessageCount() {
        return mMessageCount;
    }

    @Override
    public int getUnreadMessageCount() {
        return UnreadCountCache.getInstance().getWebUnread(mID);
    }

    @Override
    public boolean markAsRead(Context context) {
        return HolaDBHelper
                .getHelper(context)
                .markIncomingWebMessagesAsRead(this.getWebThreadID());
    }

    @Override
    public boolean removeConversation(Context context) {
        // A null result means the lookup failed and nothing is changed. An empty list still
        // returns true.
        List<Long> webSMSIds = HolaDBHelper
                .getHelper(context)
                .getWebSMSfromThread(getWebThreadID());

        if (webSMSIds != null) {
            // The server IDs are queued as deleted offline before the local rows are removed,
            // using the same ID list for both.
            HolaUtils.addOfflineDeletedServerIDs(App.getContext(), webSMSIds);
            HolaDBHelper.getHelper(App.getContext()).removeWebMessages(
                    "sms_id",
                    webSMSIds);
            return true;
        }
        return false;
    }

    public boolean hasDraft() {
        return DraftCache.getInstance()
                .hasDraft(mID);
    }

    public void setMessageCount(int messageCount) {
        mMessageCount = messageCount;
    }

    /**
     * This flag is independent of markAsRead and getUnreadMessageCount; neither of them reads or
     * updates it.
     */
    public void setRead(boolean read) {
        mRead = read;
    }

    public boolean getRead() {
        return mRead;
    }

    @Override
    protected Cursor onQueryCursor(Context context) {
        // The rows are ordered by msts ascending.
        String selection = "web_thread_id = " + mID;

        return HolaDBHelper.getHelper(context).getDB()
                .query("web_smss", PROJECTION, selection, null, null,
                        null, "msts ASC");
    }
}
