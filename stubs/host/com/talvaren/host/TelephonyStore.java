/*
 * Stand-in for the host: the phone's SMS/MMS store, the telephony provider behind the authorities
 * sms, mms and mms-sms. A plain SQLite store answering the URIs the app uses; threads (recipients,
 * date, message count, snippet, read) follow the stored messages. Registered for a run or a test
 * through Robolectric (register()), never in the app's manifest.
 */
package com.talvaren.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TelephonyStore extends ContentProvider {
    public static final String AUTHORITIES = "sms;mms;mms-sms";

    private static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");

    private static final int SMS_ALL = 1, SMS_ID = 2, SMS_CONVERSATION = 3;
    /** Plus the message type of the box. */
    private static final int SMS_BOX = 10;
    private static final int MMS_ALL = 20, MMS_ID = 21, MMS_ADDR = 22, MMS_MSG_PART = 23,
            MMS_PART = 24, MMS_PART_ID = 25;
    /** Plus the msg_box of the box. */
    private static final int MMS_BOX = 30;
    private static final int CONVERSATIONS = 40, CONVERSATION_ID = 41, OBSOLETE = 42,
            THREAD_ID = 43, CANONICAL_ADDRESSES = 44;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS_ALL);
        MATCHER.addURI("sms", "inbox", SMS_BOX + 1);
        MATCHER.addURI("sms", "sent", SMS_BOX + 2);
        MATCHER.addURI("sms", "draft", SMS_BOX + 3);
        MATCHER.addURI("sms", "outbox", SMS_BOX + 4);
        MATCHER.addURI("sms", "failed", SMS_BOX + 5);
        MATCHER.addURI("sms", "queued", SMS_BOX + 6);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "conversations/*", SMS_CONVERSATION);
        MATCHER.addURI("mms", null, MMS_ALL);
        MATCHER.addURI("mms", "inbox", MMS_BOX + 1);
        MATCHER.addURI("mms", "sent", MMS_BOX + 2);
        MATCHER.addURI("mms", "drafts", MMS_BOX + 3);
        MATCHER.addURI("mms", "outbox", MMS_BOX + 4);
        MATCHER.addURI("mms", "part", MMS_PART);
        MATCHER.addURI("mms", "part/#", MMS_PART_ID);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "#/addr", MMS_ADDR);
        MATCHER.addURI("mms", "#/part", MMS_MSG_PART);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/obsolete", OBSOLETE);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION_ID);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
    }

    /** The messages of one thread, SMS and MMS, without drafts; MMS dates stay in seconds. */
    private static final String CONVERSATION_UNION = "SELECT 'sms' AS transport_type, _id, thread_id,"
            + " address, body, date, date AS normalized_date, date_sent, read, seen, type, status,"
            + " locked, error_code, NULL AS sub, NULL AS sub_cs, NULL AS m_size, NULL AS m_type,"
            + " NULL AS msg_box, NULL AS d_rpt, NULL AS rr, NULL AS err_type, NULL AS st,"
            + " NULL AS text_only, NULL AS exp, NULL AS m_id, NULL AS ct_l, NULL AS tr_id"
            + " FROM sms WHERE thread_id = ? AND type != ?"
            + " UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, date, date * 1000, date_sent,"
            + " read, seen, NULL, NULL, locked, NULL, sub, sub_cs, m_size, m_type, msg_box, d_rpt,"
            + " rr, NULL, st, text_only, exp, m_id, ct_l, tr_id"
            + " FROM pdu WHERE thread_id = ? AND msg_box != ? AND m_type IN (?, ?, ?)";

    private SQLiteOpenHelper mHelper;

    /**
     * Registers a new, empty store for the three authorities.
     */
    public static TelephonyStore register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITIES;
        return Robolectric.buildContentProvider(TelephonyStore.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "mmssms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER,"
                        + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                        + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                        + " service_center TEXT, locked INTEGER DEFAULT 0,"
                        + " error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                        + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT,"
                        + " m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER,"
                        + " rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                        + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
                        + " read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER,"
                        + " d_rpt INTEGER, locked INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                        + " text_only INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER,"
                        + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER,"
                        + " cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
                        + " _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                        + " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                        + " read INTEGER DEFAULT 1, type INTEGER DEFAULT 0,"
                        + " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " address TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        Cursor c;
        switch (match) {
            case SMS_ALL:
            case SMS_ID:
            case SMS_BOX + 1: case SMS_BOX + 2: case SMS_BOX + 3:
            case SMS_BOX + 4: case SMS_BOX + 5: case SMS_BOX + 6:
            case MMS_ALL:
            case MMS_ID:
            case MMS_BOX + 1: case MMS_BOX + 2: case MMS_BOX + 3: case MMS_BOX + 4:
            case MMS_ADDR:
            case MMS_MSG_PART:
            case MMS_PART:
            case MMS_PART_ID:
            case CANONICAL_ADDRESSES: {
                String[] where = restriction(uri, match);
                String table = table(match);
                if (sortOrder == null && (table.equals("sms") || table.equals("pdu"))) {
                    sortOrder = "date DESC";
                }
                c = db.query(table, projection, DatabaseUtils.concatenateWhere(where[0], selection),
                        args(where, selectionArgs), null, null, sortOrder);
                break;
            }
            case CONVERSATIONS:
                c = db.query("threads", projection, selection, selectionArgs, null, null,
                        sortOrder == null ? "date DESC" : sortOrder);
                break;
            case CONVERSATION_ID: {
                String threadId = uri.getLastPathSegment();
                String sql = SQLiteQueryBuilder.buildQueryString(false, "(" + CONVERSATION_UNION + ")",
                        projection, selection, null, null,
                        sortOrder == null ? "normalized_date ASC" : sortOrder, null);
                String[] unionArgs = {
                        threadId, "3", threadId, "3", "128", "130", "132"
                };
                c = db.rawQuery(sql, join(unionArgs, selectionArgs));
                break;
            }
            case THREAD_ID: {
                long threadId = getOrCreateThread(db, uri.getQueryParameters("recipient"));
                MatrixCursor ids = new MatrixCursor(new String[] {
                    "_id"
                }, 1);
                ids.addRow(new Object[] {
                    threadId
                });
                return ids;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        int match = MATCHER.match(uri);
        Uri result;
        db.beginTransaction();
        try {
            switch (match) {
                case SMS_ALL:
                case SMS_BOX + 1: case SMS_BOX + 2: case SMS_BOX + 3:
                case SMS_BOX + 4: case SMS_BOX + 5: case SMS_BOX + 6: {
                    if (match != SMS_ALL) {
                        values.put("type", match - SMS_BOX);
                    } else if (values.getAsInteger("type") == null) {
                        values.put("type", 1);
                    }
                    if (values.getAsLong("date") == null) {
                        values.put("date", System.currentTimeMillis());
                    }
                    // Only received messages arrive unread.
                    if (values.getAsInteger("type") != 1) {
                        if (!values.containsKey("read")) {
                            values.put("read", 1);
                        }
                        if (!values.containsKey("seen")) {
                            values.put("seen", 1);
                        }
                    }
                    Long threadId = values.getAsLong("thread_id");
                    String address = values.getAsString("address");
                    if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
                        values.put("thread_id", getOrCreateThread(db, Collections.singletonList(address)));
                    }
                    long id = db.insert("sms", null, values);
                    if (id <= 0) {
                        return null;
                    }
                    updateThread(db, values.getAsLong("thread_id"));
                    result = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
                    break;
                }
                case MMS_ALL:
                case MMS_BOX + 1: case MMS_BOX + 2: case MMS_BOX + 3: case MMS_BOX + 4: {
                    if (match != MMS_ALL) {
                        values.put("msg_box", match - MMS_BOX);
                    }
                    if (values.getAsLong("date") == null) {
                        values.put("date", System.currentTimeMillis() / 1000L);
                    }
                    long id = db.insert("pdu", null, values);
                    if (id <= 0) {
                        return null;
                    }
                    updateThread(db, values.getAsLong("thread_id"));
                    result = ContentUris.withAppendedId(Uri.parse("content://mms"), id);
                    break;
                }
                case MMS_ADDR: {
                    values.put("msg_id", uri.getPathSegments().get(0));
                    long id = db.insert("addr", null, values);
                    result = ContentUris.withAppendedId(uri, id);
                    break;
                }
                case MMS_MSG_PART: {
                    values.put("mid", uri.getPathSegments().get(0));
                    // Text and layout stay in the row; any other content goes to a file.
                    String contentType = values.getAsString("ct");
                    if (!"text/plain".equals(contentType) && !"application/smil".equals(contentType)) {
                        File dir = getContext().getDir("parts", Context.MODE_PRIVATE);
                        values.put("_data", File.createTempFile("PART_", null, dir).getPath());
                    }
                    long id = db.insert("part", null, values);
                    result = ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        int count;
        db.beginTransaction();
        try {
            switch (match) {
                case SMS_ALL:
                case SMS_ID:
                case SMS_BOX + 1: case SMS_BOX + 2: case SMS_BOX + 3:
                case SMS_BOX + 4: case SMS_BOX + 5: case SMS_BOX + 6:
                case MMS_ALL:
                case MMS_ID:
                case MMS_BOX + 1: case MMS_BOX + 2: case MMS_BOX + 3: case MMS_BOX + 4: {
                    String[] where = restriction(uri, match);
                    String table = table(match);
                    String whereClause = DatabaseUtils.concatenateWhere(where[0], selection);
                    String[] whereArgs = args(where, selectionArgs);
                    Set<Long> threads = threadsOf(db, table, whereClause, whereArgs);
                    count = db.update(table, values, whereClause, whereArgs);
                    if (values.getAsLong("thread_id") != null) {
                        threads.add(values.getAsLong("thread_id"));
                    }
                    for (Long threadId : threads) {
                        updateThread(db, threadId);
                    }
                    break;
                }
                case MMS_PART_ID: {
                    String[] where = restriction(uri, match);
                    count = db.update("part", values, DatabaseUtils.concatenateWhere(where[0], selection),
                            args(where, selectionArgs));
                    break;
                }
                case CONVERSATION_ID: {
                    String[] where = {
                            "thread_id = ?", uri.getLastPathSegment()
                    };
                    String whereClause = DatabaseUtils.concatenateWhere(where[0], selection);
                    String[] whereArgs = args(where, selectionArgs);
                    count = db.update("sms", values, whereClause, whereArgs)
                            + db.update("pdu", values, whereClause, whereArgs);
                    updateThread(db, Long.parseLong(where[1]));
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        int count;
        db.beginTransaction();
        try {
            switch (match) {
                case SMS_ALL:
                case SMS_ID:
                case SMS_BOX + 1: case SMS_BOX + 2: case SMS_BOX + 3:
                case SMS_BOX + 4: case SMS_BOX + 5: case SMS_BOX + 6:
                case MMS_ALL:
                case MMS_ID:
                case MMS_BOX + 1: case MMS_BOX + 2: case MMS_BOX + 3: case MMS_BOX + 4: {
                    String[] where = restriction(uri, match);
                    String table = table(match);
                    String whereClause = DatabaseUtils.concatenateWhere(where[0], selection);
                    String[] whereArgs = args(where, selectionArgs);
                    Set<Long> threads = threadsOf(db, table, whereClause, whereArgs);
                    count = db.delete(table, whereClause, whereArgs);
                    for (Long threadId : threads) {
                        updateThread(db, threadId);
                    }
                    break;
                }
                case MMS_PART_ID: {
                    String[] where = restriction(uri, match);
                    count = db.delete("part", DatabaseUtils.concatenateWhere(where[0], selection),
                            args(where, selectionArgs));
                    break;
                }
                case SMS_CONVERSATION:
                case CONVERSATION_ID: {
                    // Deleting nothing still has the thread recomputed; thread -1 stands for all.
                    long threadId = Long.parseLong(uri.getLastPathSegment());
                    String[] where = {
                            "thread_id = ?", String.valueOf(threadId)
                    };
                    String whereClause = DatabaseUtils.concatenateWhere(where[0], selection);
                    String[] whereArgs = args(where, selectionArgs);
                    count = db.delete("sms", whereClause, whereArgs);
                    if (match == CONVERSATION_ID) {
                        count += db.delete("pdu", whereClause, whereArgs);
                    }
                    if (threadId < 0) {
                        updateAllThreads(db);
                    } else {
                        updateThread(db, threadId);
                    }
                    break;
                }
                case CONVERSATIONS:
                    count = db.delete("sms", selection, selectionArgs)
                            + db.delete("pdu", selection, selectionArgs);
                    updateAllThreads(db);
                    break;
                case OBSOLETE:
                    count = db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms"
                            + " WHERE thread_id IS NOT NULL UNION SELECT thread_id FROM pdu"
                            + " WHERE thread_id IS NOT NULL)", null);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // The addresses and parts of deleted MMS go with them.
            db.delete("addr", "msg_id NOT IN (SELECT _id FROM pdu)", null);
            db.delete("part", "mid NOT IN (SELECT _id FROM pdu)", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The data of an MMS part, in the file its row names.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != MMS_PART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        return openFileHelper(uri, mode);
    }

    private static String table(int match) {
        if (match == SMS_ALL || match == SMS_ID || (match > SMS_BOX && match <= SMS_BOX + 6)) {
            return "sms";
        }
        switch (match) {
            case MMS_ADDR:
                return "addr";
            case MMS_MSG_PART:
            case MMS_PART:
            case MMS_PART_ID:
                return "part";
            case CANONICAL_ADDRESSES:
                return "canonical_addresses";
            default:
                return "pdu";
        }
    }

    /**
     * The part of the where clause the URI gives, and its argument; both null for a whole table.
     */
    private static String[] restriction(Uri uri, int match) {
        switch (match) {
            case SMS_ID:
            case MMS_ID:
            case MMS_PART_ID:
                return new String[] {
                        "_id = ?", uri.getLastPathSegment()
                };
            case MMS_ADDR:
                return new String[] {
                        "msg_id = ?", uri.getPathSegments().get(0)
                };
            case MMS_MSG_PART:
                return new String[] {
                        "mid = ?", uri.getPathSegments().get(0)
                };
            default:
                if (match > SMS_BOX && match <= SMS_BOX + 6) {
                    return new String[] {
                            "type = ?", String.valueOf(match - SMS_BOX)
                    };
                }
                if (match > MMS_BOX && match <= MMS_BOX + 4) {
                    return new String[] {
                            "msg_box = ?", String.valueOf(match - MMS_BOX)
                    };
                }
                return new String[] {
                        null, null
                };
        }
    }

    private static String[] args(String[] restriction, String[] selectionArgs) {
        if (restriction[1] == null) {
            return selectionArgs;
        }
        return join(new String[] {
            restriction[1]
        }, selectionArgs);
    }

    /**
     * The URI's arguments first, as their clause comes first.
     */
    private static String[] join(String[] uriArgs, String[] selectionArgs) {
        if (selectionArgs == null) {
            return uriArgs;
        }
        return DatabaseUtils.appendSelectionArgs(uriArgs, selectionArgs);
    }

    private static Set<Long> threadsOf(SQLiteDatabase db, String table, String where, String[] args) {
        Set<Long> threads = new HashSet<Long>();
        Cursor c = db.query(true, table, new String[] {
            "thread_id"
        }, where, args, null, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    threads.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return threads;
    }

    /**
     * The thread of exactly these recipients, made if needed. Its recipient_ids are the sorted
     * canonical address ids.
     */
    private synchronized long getOrCreateThread(SQLiteDatabase db, List<String> recipients) {
        TreeSet<Long> addressIds = new TreeSet<Long>();
        for (String recipient : recipients) {
            addressIds.add(getOrCreateAddressId(db, recipient));
        }
        String recipientIds = TextUtils.join(" ", addressIds);

        Cursor c = db.query("threads", new String[] {
            "_id"
        }, "recipient_ids = ?", new String[] {
            recipientIds
        }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }

        ContentValues values = new ContentValues(3);
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        values.put("message_count", 0);
        return db.insert("threads", null, values);
    }

    /**
     * Phone numbers match loosely (separators and country code aside), emails ignoring case,
     * anything else exactly.
     */
    private static long getOrCreateAddressId(SQLiteDatabase db, String address) {
        boolean isPhone = isPhoneNumber(address);
        Cursor c = db.query("canonical_addresses", new String[] {
                "_id", "address"
        }, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                String known = c.getString(1);
                boolean same;
                if (isPhone) {
                    same = isPhoneNumber(known) && PhoneNumberUtils.compare(address, known);
                } else {
                    same = address.equalsIgnoreCase(known);
                }
                if (same) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues(1);
        values.put("address", address);
        return db.insert("canonical_addresses", null, values);
    }

    private static boolean isPhoneNumber(String address) {
        return address != null && Patterns.PHONE.matcher(address).matches();
    }

    private static void updateAllThreads(SQLiteDatabase db) {
        Cursor c = db.query("threads", new String[] {
            "_id"
        }, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                updateThread(db, c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Recomputes the thread from its messages: the newest one gives date and snippet, drafts do
     * not count, any unread message makes it unread. A thread left without messages is removed.
     */
    private static void updateThread(SQLiteDatabase db, Long threadId) {
        if (threadId == null) {
            return;
        }
        String id = String.valueOf(threadId);
        ContentValues values = new ContentValues(5);
        Cursor c = db.rawQuery("SELECT date, snippet, snippet_cs FROM (SELECT date * 1000 AS date,"
                + " sub AS snippet, sub_cs AS snippet_cs FROM pdu WHERE thread_id = ? UNION ALL"
                + " SELECT date, body, 0 FROM sms WHERE thread_id = ?) ORDER BY date DESC LIMIT 1",
                new String[] {
                        id, id
                });
        try {
            if (!c.moveToFirst()) {
                db.delete("threads", "_id = ?", new String[] {
                    id
                });
                return;
            }
            values.put("date", c.getLong(0));
            values.put("snippet", c.getString(1));
            values.put("snippet_cs", c.getInt(2));
        } finally {
            c.close();
        }
        long count = DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type != ?", new String[] {
                        id, "3"
                })
                + DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM pdu WHERE thread_id = ?"
                        + " AND msg_box != ? AND m_type IN (?, ?, ?)", new String[] {
                        id, "3", "128", "130", "132"
                });
        long unread = DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sms WHERE thread_id = ? AND read = ?", new String[] {
                        id, "0"
                })
                + DatabaseUtils.longForQuery(db,
                        "SELECT COUNT(*) FROM pdu WHERE thread_id = ? AND read = ?", new String[] {
                                id, "0"
                        });
        values.put("message_count", count);
        values.put("read", unread == 0 ? 1 : 0);
        db.update("threads", values, "_id = ?", new String[] {
            id
        });
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(CONVERSATIONS_URI, null);
    }
}
