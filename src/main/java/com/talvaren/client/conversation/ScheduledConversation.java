package com.talvaren.client.conversation;

import android.content.Context;
import android.database.Cursor;

import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.util.Utils;

import java.util.List;

/**
 * Represents a conversation that has, at least one message that was scheduled to
 * be sent at a specific point in the future and that message hasn't been sent
 * yet.
 */
public final class ScheduledConversation extends AbstractConversation {

    /**
     * Hash of the simple name; it is the prefix of this type's keys in ConversationList.
     */
    public static final int CONV_TYPE = ScheduledConversation.class
            .getSimpleName()
            .hashCode();

    /**
     * conv_type is a numeric literal that tags every row with this type; "*" adds all real columns
     * after the aliases.
     */
    private static final String[] PROJECTION = {
        "'_id' as _id",
        CONV_TYPE + " as conv_type",
        "*"
    };

    @Override
    public int getConversationType() {
        return CONV_TYPE;
    }

    public ScheduledConversation(long sessionID,
            List<PhoneContact> recipients, long dateUpdated, String snippet) {

        mID = sessionID;
        mDate = dateUpdated;
        mParticipants = recipients;
        mSnippet = snippet;
    }

    @Override
    public long getDate() {
        return super.getDate();
    }

    /**
     * Pending scheduled messages are neither counted nor unread, so this and the unread count are
     * always 0.
     */
    @Override
    public int getMessageCount() {
        return 0;
    }

    @Override
    public int getUnreadMessageCount() {
        return 0;
    }

    @Override
    public boolean markAsRead(Context context) {
        return false;
    }

    /**
     * Attempts to cancel all the scheduled messages in this session.
     */
    @Override
    public boolean removeConversation(Context context) {
        List<Long> futureScheduled = HolaDBHelper.getHelper(context)
                .getScheduledMessageIds(getSessionID());

        // Needs both the stored IDs and a connection. Offline, nothing is sent and false is
        // returned.
        if (futureScheduled != null && Utils.isOnline(context)) {
            boolean canceled = false;

            try {
                // A SOAP fault leaves canceled false, so the local rows are kept and false is
                // returned below.
                canceled = Connector.cancelScheduled(context, futureScheduled);
            } catch (SoapFaultException e) {
            }

            if (canceled) {
                HolaDBHelper.getHelper(context).removeCanceledScheduled(
                        futureScheduled);
            }
            return canceled;
        }
        return false;
    }

    public long getSessionID() {
        return mID;
    }

    @Override
    protected Cursor onQueryCursor(Context context) {
        // Earliest send date first.
        return HolaDBHelper.getHelper(context).getDB()
                .query("scheduled", PROJECTION,
                        "session_id = " + getSessionID(),
                        null, null, null,
                        "date_to_send ASC");
    }
}
