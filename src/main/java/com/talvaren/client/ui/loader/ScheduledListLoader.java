/*
 * Builds a list of scheduled messages for one conversation container on a worker thread. For each
 * scheduled conversation of the container, it queries that conversation's content cursor and turns
 * the first row into a ScheduledMessage. The list therefore holds at most one message per
 * scheduled conversation.
 */
package com.talvaren.client.ui.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.conversation.ScheduledConversation;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.ScheduledMessage;
import com.talvaren.client.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * List of messages in a scheduled session
 *
 */
public class ScheduledListLoader extends AbstractSimpleLoader<ScheduledMessage> {
    /**
     * Must be non-null, because loadInBackground calls it without a check.
     */
    private ConversationContainer mContainer;

    public ScheduledListLoader(Context ctx, ConversationContainer conversationContainer) {
        super(ctx);
        mContainer = conversationContainer;
    }

    @Override
    public List<ScheduledMessage> loadInBackground() {
        List<ScheduledMessage> mData;
        ArrayList<ScheduledConversation> schConvs = mContainer.getScheduledConversations();
        // Having no scheduled conversations, or no database, gives an empty list rather than null.
        if (schConvs == null) {
            mData = new ArrayList<>(1);
        } else {
            if (HolaDBHelper.getHelper(getContext()).getDB() == null) {
                mData = new ArrayList<>(1);// do nothing
            } else {
                Cursor cursor;

                mData = new ArrayList<>();
                int scheduledSize = schConvs.size();
                for (int i = 0; i < scheduledSize; i++) {
                    ScheduledConversation conversation = schConvs.get(i);

                    cursor = null;
                    try {
                        cursor = conversation.queryContentsCursor(getContext());
                        // Column indexes are looked up by name for each cursor, since each
                        // conversation's query returns its own cursor.
                        int colTo = cursor.getColumnIndex("address");
                        int colID = cursor.getColumnIndex("_id");
                        int colBody = cursor.getColumnIndex("text");
                        int colDate = cursor.getColumnIndex("date_to_send");
                        int colSessionID = cursor.getColumnIndex("session_id");

                        // Only the first row is read: moveToNext on a fresh cursor moves to row 0,
                        // and an empty cursor adds nothing.
                        if (cursor.moveToNext()) {
                            long sms_id = cursor.getLong(colID);
                            String to = cursor.getString(colTo);
                            String body = cursor.getString(colBody);
                            long dateToSend = cursor.getLong(colDate);
                            long sessionID = cursor.getLong(colSessionID);

                            mData.add(new ScheduledMessage(sessionID, sms_id, to, dateToSend, body));
                        }
                    } catch (SQLiteException e) {
                        Logger.log(e);
                    } finally {
                        // Closing in finally frees each cursor, whether the read worked or threw.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return mData;
    }
}
