package com.talvaren.client.conversation.com.talvaren.client.conversation.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.entity.ScheduledRecipientList;

import java.util.HashMap;

/**
 * Helper class for scheduled messages
 */
public class ScheduledMessagesUtils {

    /**
     * Query data from sqlite for all scheduled messages
     * Returns the mapping between the session id and the set of the message corresponding addresses.
     * Returns {@code null} if the query could not be run; a database error while reading
     * returns the entries collected so far.
     *
     * @param context The current application context instance
     * @return the mapping between the session id and the set of the message corresponding addresses
     */
    public static HashMap<Long, ScheduledRecipientList> buildSessionAddresses(Context context) {
        HolaDBHelper helper = null;
        // Locks the helper instance, so this read is serialized with other code that synchronizes
        // on the same helper.
        synchronized (helper = HolaDBHelper.getHelper(context)) {
            SQLiteDatabase db = helper.getDB();
            Cursor cur = null;
            HashMap<Long, ScheduledRecipientList> data = null;

            try {
                cur = db.query("scheduled",
                        new String[] {
                            "session_id",
                            "address"
                        },
                        null,
                        null,
                        null,
                        null,
                        "session_id ASC");
                // A null cursor falls through to return null.
                if (cur != null) {
                    // Row count is an upper bound on the number of sessions.
                    data = new HashMap<Long, ScheduledRecipientList>(cur.getCount());
                    int colAddress = cur.getColumnIndex("address");
                    int colSessionID = cur.getColumnIndex("session_id");
                    while (cur.moveToNext()) {
                        long sessionID = cur.getLong(colSessionID);
                        String address = cur.getString(colAddress);
                        // Rows with a null address are skipped. A session whose rows all lack an
                        // address is absent from the map.
                        if (address != null) {
                            // Grouping goes through the map, so it does not depend on the
                            // session_id ordering.
                            ScheduledRecipientList session = data.get(sessionID);
                            if (session == null) {
                                session = new ScheduledRecipientList(sessionID);
                                data.put(sessionID, session);
                            }
                            session.add(new PhoneContact(address));
                        }
                    }

                    return data;
                }
            } catch (SQLiteException e) {
                // Null if the query itself failed, or else the sessions read before the error.
                return data;
            } finally {
                if (cur != null && !cur.isClosed()) cur.close();
            }
        }
        return null;
    }
}
