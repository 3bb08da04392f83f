/*
 * Keeps an in-memory cache of conversations, grouped into ConversationContainer objects inside one
 * ConversationList. The cache is filled from three sources: web threads in the app's own SQLite
 * database, the phone's thread table read through a content provider, and scheduled-message
 * sessions. init creates the singleton and loads all three sources on a low-priority background
 * thread. The get, refresh and ensure methods then find containers by thread ID, web thread ID,
 * session ID or recipient list, and build missing entries from cursors or provider queries. Cache
 * access locks on mConversations, while the load flag and the background delete and refresh
 * workers lock on the singleton itself.
 */
package com.talvaren.client.conversation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.App;
import com.talvaren.client.conversation.com.talvaren.client.conversation.util.ConversationList;
import com.talvaren.client.conversation.com.talvaren.client.conversation.util.ScheduledMessagesUtils;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.data.DraftCache;
import com.talvaren.client.data.RecipientIdCache;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.entity.ScheduledRecipientList;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ConversationsManager {
    /**
     * Singleton, set by init or created lazily by getInstance; it is also the lock object for the
     * load flag and the worker threads, so the instance must exist before loadingThreads, evict or
     * dumpContainers run, because synchronizing on null throws.
     */
    private static ConversationsManager sInstance;
    private static final String TAG = ConversationsManager.class.getSimpleName();
    /**
     * Guards against two full cache loads running at once; cacheAllConversations checks and sets
     * it inside a block locked on sInstance.
     */
    private boolean sLoadingThreads = false;
    public static final String ADDRESS_SEPARATOR = ";";

    /**
     * Runs on mHandler and polls once per second while DraftCache reports a draft save in
     * progress, so the obsolete-thread delete starts only after the save ends.
     */
    private Runnable mDeleteObseleteRunnable = new Runnable() {
        public void run() {
            if (DraftCache.getInstance().getSavingDraft()) {
                // Postpone obsolete thread deletion while a draft is being saved.
                mHandler.postDelayed(mDeleteObseleteRunnable, 1000L);
            } else {
                deleteObseleteAsync();
            }
        }
    };
    /**
     * Each flag is set on the posting thread and cleared by its worker thread inside a lock on the
     * singleton; while a flag is true, another call to the matching async method logs and returns.
     */
    private boolean isDeletingObselete = false;
    private boolean isRefresingConversations = false;
    /**
     * While a refresh worker is still running, reposts itself every 3000 ms (300 * 10) instead of
     * starting a second worker.
     */
    private Runnable mRefreshingConversationsRunnable = new Runnable() {
        public void run() {
            if (isRefresingConversations) {
                mHandler.postDelayed(mRefreshingConversationsRunnable, 300 * 10L);
            } else {
                refreshConversationsAsync();
            }
        }
    };


    /**
     * The single cache of containers; every lookup, add and remove in this class locks on this
     * object.
     */
    private final ConversationList mConversations = new ConversationList();

    /**
     * The index constants must follow the PROJECTION order, for example RECIPIENT_IDS = 3 reads
     * the fourth projected column, TelephonyWrapper.Threads.RECIPIENT_IDS.
     */
    public static final class DiskConversationQuery {
        public static final int ID = 0, DATE = 1, MESSAGE_COUNT = 2, RECIPIENT_IDS = 3, SNIPPET = 4,
                SNIPPET_CHARSET = 5, READ = 6, ERROR = 7,
                HAS_ATTACHMENT = 8;

        public static Uri CONTENT_URI = TelephonyWrapper.Threads.CONTENT_URI_SIMPLE;

        public static String[] PROJECTION = {"_id", // 0
                TelephonyWrapper.Threads.DATE, // 1
                TelephonyWrapper.Threads.MESSAGE_COUNT, // 2
                TelephonyWrapper.Threads.RECIPIENT_IDS, // 3
                TelephonyWrapper.Threads.SNIPPET, // 4
                TelephonyWrapper.Threads.SNIPPET_CHARSET, // 5
                TelephonyWrapper.Threads.READ, // 6
                TelephonyWrapper.Threads.ERROR, // 7
                TelephonyWrapper.Threads.HAS_ATTACHMENT // 8
        };

        /**
         * Null selection and arguments mean the bulk load reads every thread, and SORT_ORDER
         * returns the newest first.
         */
        public static String SELECTION = null;
        public static String[] SELECT_ARGS = null;

        public static String SORT_ORDER = TelephonyWrapper.Threads.DATE + " DESC";
    }

    /**
     * Column names and indices for the raw web-conversation query, which is read by cursor column
     * lookup rather than by fixed position.
     */
    public static final class WebConversationQuery {
        public static final String DATE = "tDate";
        public static final String MSG_COUNT = "msg_count";
        
        /**
         * For each web thread, the derived table takes max(msts) as tDate, the correlated subquery
         * picks the text of the message with that timestamp as the snippet, and count(sms_id)
         * gives msg_count; rows come out newest first.
         */
        private static final String SQL_QUERY_WEB_CONVERSATIONS = "SELECT addresses, tDate ,(SELECT text FROM web_smss inner_smss WHERE inner_smss.web_thread_id = web_smss.web_thread_id AND inner_smss.msts = tDate)AS text, count(sms_id) as msg_count,web_smss.web_thread_id FROM web_smss , web_threads , (SELECT max(msts) as tDate ,web_thread_id as tmpweb_thread_id FROM web_smss GROUP BY web_thread_id) WHERE web_threads.web_thread_id = web_smss.web_thread_id AND web_smss.web_thread_id = tmpweb_thread_id GROUP BY web_smss.web_thread_id ORDER BY tDate DESC;";

        /**
         * Static and -1 until init resolves them, so the lookup happens once per process and every
         * later cursor is read with the same indices.
         */
        public static int INDEX_THREAD_ID = -1, INDEX_DATE = -1, INDEX_SNIPPET = -1,
                INDEX_MSG_COUNT = -1, INDEX_ADDRESS = -1;

        /**
         * Acts only on the first call that has a non-null cursor; for example, columns in the
         * order addresses, tDate, text, msg_count, web_thread_id give INDEX_THREAD_ID = 4 and
         * INDEX_ADDRESS = 0.
         */
        public static void init(Cursor cur) {
            if (WebConversationQuery.INDEX_THREAD_ID == -1 && cur != null) {
                WebConversationQuery.INDEX_THREAD_ID = cur
                        .getColumnIndex("web_thread_id");
                WebConversationQuery.INDEX_DATE = cur.getColumnIndex(DATE);
                WebConversationQuery.INDEX_SNIPPET = cur
                        .getColumnIndex("text");
                WebConversationQuery.INDEX_MSG_COUNT = cur
                        .getColumnIndex(MSG_COUNT);
                WebConversationQuery.INDEX_ADDRESS = cur
                        .getColumnIndex("addresses");
            }
        }
    }

    /**
     * The scheduled query groups by session_id, so it gives one row per session ordered by
     * session_id and then date_updated; the INDEX constants map to the first three PROJECTION
     * columns.
     */
    public static final class ScheduledConvQuery {
        public static final String TABLE_NAME = "scheduled";
        public static final int INDEX_SESSION_ID = 0, INDEX_DATE_UPDATED = 1, INDEX_TEXT = 2;

        public static String[] PROJECTION = {"session_id",
                "date_updated", "text",
                "date_to_send"};

        public static final String GROUP_BY = "session_id",
                ORDER_BY = GROUP_BY + ",date_updated ASC";

    }

    public static final boolean DEBUG = false;
    private static final String TAG_DUMP = "Conv/Dump";

    /**
     * Created with no explicit Looper, so it posts to the Looper of the thread that constructs the
     * manager.
     */
    private Handler mHandler = new Handler();

    /**
     * Replaces any existing instance and fills the cache on a minimum-priority thread named
     * "Conversation.init", so get calls can run while the cache is still partly loaded.
     */
    public static void init(final Context context) {
        sInstance = new ConversationsManager();
        Thread t = new Thread(new Runnable() {
            public void run() {
                sInstance.cacheAllConversations(context);
            }
        }, "Conversation.init");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private ConversationsManager() {
    }

    /**
     * Runs the web query synchronously through the app's database helper; the caller must close
     * the returned cursor.
     */
    public static Cursor queryWebConversations(Context context) {
        return HolaDBHelper.getHelper(context).rawQuerySync(WebConversationQuery.SQL_QUERY_WEB_CONVERSATIONS,
                null);
    }

    /**
     * Reads the load flag under the same lock that cacheAllConversations uses to set it.
     */
    public boolean loadingThreads() {
        synchronized (sInstance) {
            return sLoadingThreads;
        }
    }

    public void keepIDs(List<Long> freshWebIDs, List<Long> freshDiskIDs, List<Long> freshSessionIDs) {
    }

    private void dumpContainers() {
        synchronized (sInstance) {
            Log.v(TAG_DUMP, "--- Dumping Cache ---");
            Log.v(TAG_DUMP, mConversations.toString());
            Log.v(TAG_DUMP, "--- Done Dumping Cache---");
        }
    }

    public static ConversationsManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConversationsManager();
        }
        return sInstance;
    }

    /**
     * Empties the cache; containers that callers already hold are not changed.
     */
    public void evict() {
        synchronized (sInstance) {
            mConversations.clear();
        }
    }

    /**
     * Loads web threads, then disk threads, then scheduled sessions, in that order, merging each
     * row into the cache through the get and refresh methods. It returns at once if another load
     * is running, and the check and set share one lock so two callers cannot both start.
     */
    private void cacheAllConversations(Context context) {
        synchronized (sInstance) {
            if (sLoadingThreads) {
                return;
            }
            sLoadingThreads = true;
        }
        Cursor c = null;
        try {
            c = queryWebConversations(context);
            WebConversationQuery.init(c);
            // Each row goes through refreshWebConversation, which creates the conversation or
            // updates the cached one.
            while (c.moveToNext()) {
                long webThreadID = c.getLong(WebConversationQuery.INDEX_THREAD_ID);
                getInstance().refreshWebConversation(c, webThreadID);
            }
        } catch (SQLiteException e) {
            Logger.log(e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        c = null;
        try {
            // The provider may return a null cursor, which is skipped; any exception is logged and
            // the scheduled phase still runs.
            c = context.getContentResolver().query(
                    DiskConversationQuery.CONTENT_URI,
                    DiskConversationQuery.PROJECTION,
                    DiskConversationQuery.SELECTION,
                    DiskConversationQuery.SELECT_ARGS,
                    DiskConversationQuery.SORT_ORDER);
            if (c != null) {
                while (c.moveToNext()) {
                    // getDiskContainer merges the row into the container already holding this
                    // thread ID, or creates a new one.
                    getDiskContainer(context, c, c.getLong(DiskConversationQuery.ID));
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        // Built before the query so each session row can be matched to its recipients; a session
        // missing from the map passes null addresses on to the new ScheduledConversation.
        HashMap<Long, ScheduledRecipientList> sessionAddresses = ScheduledMessagesUtils
                .buildSessionAddresses(context);
        SQLiteDatabase db = HolaDBHelper.getHelper(context).getDB();
        c = null;
        try {
            c = db.query(ScheduledConvQuery.TABLE_NAME,
                    ScheduledConvQuery.PROJECTION, null, null,
                    ScheduledConvQuery.GROUP_BY, null, ScheduledConvQuery.ORDER_BY);
            while (c.moveToNext()) {
                long session_id = c.getLong(ScheduledConvQuery.INDEX_SESSION_ID);
                ScheduledRecipientList addresses = sessionAddresses.get(session_id);
                getScheduledContainer(context, c, session_id, addresses);

            }
        } catch (SQLiteException e) {
            Logger.log(e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        // Cleared after all three phases so that a later load can run.
        sLoadingThreads = false;
    }

    /**
     * A null URI gives an empty container. A URI whose second path segment parses as a long is
     * treated as a thread ID, for example .../threads/42 gives 42. Otherwise the recipients are
     * taken from the scheme-specific part.
     */
    public ConversationContainer get(Context context, Uri uri) {
        if (uri == null) {
            return new ConversationContainer();
        }

        if (uri.getPathSegments().size() >= 2) {
            try {
                long threadId = Long.parseLong(uri.getPathSegments().get(1));
                return get(context, threadId);
            } catch (NumberFormatException exception) {
                Log.e(TAG, "Invalid URI: " + uri);
            }
        }
        String recipients = getRecipients(uri);
        // Splits on ";" so a part such as "555;666" becomes two numbers, which then resolve to one
        // container for both recipients.
        String[] recps = recipients.trim().split(ADDRESS_SEPARATOR);
        List<String> numbers = Arrays.asList(recps);

        return get(context, numbers);
    }

    /**
     * Returns the cached container for the thread; only when it is missing and allowQuery is true
     * does it query the provider and add the result. It returns null if the thread is not found.
     */
    public ConversationContainer get(Context context, long threadId, boolean allowQuery) {
        synchronized (mConversations) {
            ConversationContainer container = mConversations.getFromThreadID(threadId);
            if (container == null && allowQuery) {
                DiskConversation newConv = conversationFromQuery(context, threadId);
                if (newConv != null) {
                    container = mConversations.addConversation(newConv);
                }

            }
            return container;
        }

    }

    /**
     * For a cached thread, this always updates the message count and snippet, but calls
     * onConversationUpdated only when the date changed. A row whose date is unchanged therefore
     * triggers no update callback.
     */
    public ConversationContainer getDiskContainer(Context context, Cursor c, long threadID) {
        synchronized (mConversations) {
            ConversationContainer container = mConversations.getFromThreadID(threadID);
            if (container == null) {
                DiskConversation newConv = diskConversationFromCursor(c);
                if (newConv != null) {
                    container = mConversations.addConversation(newConv);
                }
            } else {
                // The container was found by this thread ID, so getByThreadID is expected to
                // return its DiskConversation.
                DiskConversation conv = container.getByThreadID(threadID);
                conv.setMessageCount(c.getInt(DiskConversationQuery.MESSAGE_COUNT));
                conv.setSnippet(c.getString(DiskConversationQuery.SNIPPET));
                long new_Date = c.getLong(DiskConversationQuery.DATE);
                if (conv.getDate() != new_Date) {
                    conv.setDate(new_Date);
                    container.onConversationUpdated();
                }
            }
            return container;
        }
    }

    /**
     * Unlike getDiskContainer, this returns the conversation and not its container, and it calls
     * onConversationUpdated on every call, even when nothing changed.
     */
    public DiskConversation refreshDiskConversation(Cursor c, long threadID) {
        synchronized (mConversations) {
            ConversationContainer container = mConversations.getFromThreadID(threadID);
            DiskConversation conv;
            if (container == null) {
                conv = diskConversationFromCursor(c);
                if (conv != null) {
                    mConversations.addConversation(conv);
                }
            } else {
                conv = container.getByThreadID(threadID);
                conv.setMessageCount(c.getInt(DiskConversationQuery.MESSAGE_COUNT));
                conv.setSnippet(c.getString(DiskConversationQuery.SNIPPET));
                conv.setDate(c.getLong(DiskConversationQuery.DATE));
                container.onConversationUpdated();
            }

            return conv;

        }

    }

    /**
     * Same create-or-update logic as refreshDiskConversation, keyed by web thread ID and read with
     * the indices resolved by WebConversationQuery.init.
     */
    public WebConversation refreshWebConversation(Cursor c, long webThreadID) {
        synchronized (mConversations) {
            ConversationContainer container = mConversations.getFromWebID(webThreadID);
            WebConversation conv;
            if (container == null) {
                conv = webConversationFromCursor(c);
                if (conv != null) {
                    mConversations.addConversation(conv);
                }
            } else {
                conv = container.getByWebThreadID(webThreadID);
                conv.setMessageCount(c.getInt(WebConversationQuery.INDEX_MSG_COUNT));
                conv.setSnippet(c.getString(WebConversationQuery.INDEX_SNIPPET));
                conv.setDate(c.getLong(WebConversationQuery.INDEX_DATE));
                container.onConversationUpdated();
            }

            return conv;

        }

    }

    /**
     * Calls init itself so the indices are resolved even when a caller skipped it.
     */
    private WebConversation webConversationFromCursor(Cursor c) {
        WebConversationQuery.init(c);
        long threadID = c.getLong(WebConversationQuery.INDEX_THREAD_ID);
        long date = c.getLong(WebConversationQuery.INDEX_DATE);
        String snippet = c.getString(WebConversationQuery.INDEX_SNIPPET);
        int msgCount = c.getInt(WebConversationQuery.INDEX_MSG_COUNT);
        // Here the addresses column is split on commas, not on ADDRESS_SEPARATOR; for example
        // "555,666" gives two PhoneContacts.
        String[] addresses = c.getString(WebConversationQuery.INDEX_ADDRESS).split(",");
        List<PhoneContact> recipient = new ArrayList<PhoneContact>();
        for (String address : addresses) {
            recipient.add(new PhoneContact(address));
        }
        return new WebConversation(threadID, date, snippet, recipient,
                msgCount);
    }

    /**
     * A new session gets a ScheduledConversation built from currAddresses, which may be null. A
     * cached session always gets the new snippet but calls onConversationUpdated only when
     * date_updated changed.
     */
    public ConversationContainer getScheduledContainer(Context context, Cursor c, long sessionID,
            ScheduledRecipientList currAddresses) {
        synchronized (mConversations) {
            ConversationContainer container = mConversations.getFromSessionID(sessionID);
            long dateUpdated = c.getLong(ScheduledConvQuery.INDEX_DATE_UPDATED);
            String snippet = c.getString(ScheduledConvQuery.INDEX_TEXT);
            if (container == null) {
                ScheduledConversation newConv = new ScheduledConversation(sessionID, currAddresses,
                        dateUpdated, snippet);
                container = mConversations.addConversation(newConv);
            } else {
                ScheduledConversation conv = container.getBySessionID(sessionID);
                conv.setSnippet(snippet);
                if (conv.getDate() != dateUpdated) {
                    conv.setDate(dateUpdated);
                    container.onConversationUpdated();
                }
            }
            return container;
        }
    }

    /**
     * Same as getScheduledContainer, but it returns the conversation and always sets the date and
     * calls onConversationUpdated.
     */
    public ScheduledConversation refreshScheduledConversation(Cursor c, long sessionID,
            ScheduledRecipientList currAddresses) {
        synchronized (mConversations) {
            ConversationContainer container = mConversations.getFromSessionID(sessionID);
            long dateUpdated = c.getLong(ScheduledConvQuery.INDEX_DATE_UPDATED);
            String snippet = c.getString(ScheduledConvQuery.INDEX_TEXT);
            ScheduledConversation conv;
            if (container == null) {
                conv = new ScheduledConversation(sessionID, currAddresses, dateUpdated, snippet);
                mConversations.addConversation(conv);
            } else {
                conv = container.getBySessionID(sessionID);
                conv.setSnippet(snippet);
                conv.setDate(dateUpdated);
                container.onConversationUpdated();
            }
            return conv;
        }
    }

    /**
     * Thread-ID lookup that is allowed to fall back to a provider query.
     */
    private ConversationContainer get(Context context, long threadId) {
        return get(context, threadId, true);
    }

    /**
     * Drops any query string, so "smsto:555;666?body=hi" gives "555;666".
     */
    public static String getRecipients(Uri uri) {
        String base = uri.getSchemeSpecificPart();
        int pos = base.indexOf('?');
        return (pos == -1) ? base : base.substring(0, pos);
    }

    /**
     * An empty or null list gives a new empty container that is not cached. Otherwise the lookup
     * and insert run under one lock, so concurrent callers with the same recipients get the same
     * container. A new container gets contacts resolved through ContactsManager.
     */
    public ConversationContainer get(Context context, List<String> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            Logger.w(TAG, "Returning empty conversation");
            return new ConversationContainer();
        }
        synchronized (mConversations) { // ensure only one conversation object
            // is made
            ConversationContainer result = mConversations.getFromRecipients(PhoneContact
                    .toPhoneContacts(addresses));

            if (result == null) {
                ArrayList<PhoneContact> recipients = new ArrayList<PhoneContact>(addresses.size());

                for (String address : addresses) {
                    recipients.add(new PhoneContact(ContactsManager.getInstance(context).getContact(
                            address), address));
                }

                result = new ConversationContainer(recipients);
                mConversations.add(result);
            }
            return result;
        }
    }

    public long getOrCreateThreadID(Context context, String address) {
        List<String> numbers = new ArrayList<String>(1);
        numbers.add(address);
        return getOrCreateThreadID(context, numbers);
    }

    /**
     * Skips empty entries, trims the rest, keeps email addresses as they are and formats phone
     * numbers; the HashSet then removes duplicates, so " 555 " and "555" count once.
     */
    public long getOrCreateThreadID(Context context, Iterable<String> numbers) {
        HashSet<String> recipients = new HashSet<String>();

        for (String number : numbers) {
            if (TextUtils.isEmpty(number)) {
                continue; // skip empty recipients
            }

            number = number.trim();
            if (TelephonyWrapper.Mms.isEmailAddress(number)) {
                recipients.add(number);
            } else {
                recipients.add(PhoneNumberUtils.formatNumber(number));
            }
        }
        // The provider call holds the singleton lock, so thread creation never overlaps the delete
        // and refresh workers, which hold the same lock.
        synchronized (ConversationsManager.getInstance()) {
            return TelephonyWrapper.Threads.getOrCreateThreadId(context, recipients);

        }
    }

    /**
     * Converts the contacts to phone numbers and uses the recipient-list lookup.
     */
    public ConversationContainer get(Context context, List<PhoneContact> recipients,
            boolean createConversation) {
        return get(context, PhoneContact.getPhoneNumbers(recipients));
    }

    /**
     * The selection is built from a long, so it holds only a number. This returns null when no row
     * matches or when the query throws, because the exception is discarded.
     */
    private DiskConversation conversationFromQuery(Context context, long threadID) {
        Cursor c = null;
        DiskConversation conv = null;
        try {
            c = context.getContentResolver().query(
                    DiskConversationQuery.CONTENT_URI,
                    DiskConversationQuery.PROJECTION,
                    "_id = " + threadID,
                    null,
                    DiskConversationQuery.SORT_ORDER);

            if (c != null && c.moveToFirst()) {
                conv = diskConversationFromCursor(c);

            }
        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return conv;
    }

    private DiskConversation diskConversationFromCursor(Cursor c) {
        long threadID = c.getLong(DiskConversationQuery.ID);

        // The recipient IDs come as one space-separated string, which RecipientIdCache resolves
        // into entries whose numbers become PhoneContacts.
        String spaceSepIds = c.getString(DiskConversationQuery.RECIPIENT_IDS); // 3
        long date = c.getLong(DiskConversationQuery.DATE);
        String snippet = c.getString(DiskConversationQuery.SNIPPET);
        List<RecipientIdCache.Entry> entries = RecipientIdCache.getAddresses(spaceSepIds);
        List<PhoneContact> recipients = new ArrayList<PhoneContact>();
        for (RecipientIdCache.Entry entry : entries) {

            PhoneContact contact = new PhoneContact(entry.number);
            recipients.add(contact);
        }
        int messageCount = c.getInt(DiskConversationQuery.MESSAGE_COUNT);
        return new DiskConversation(threadID, date, snippet, recipients, messageCount);
    }

    /**
     * Scans every container with containsThreadID and returns the first match, or null; this is
     * linear in the cache size.
     */
    public ConversationContainer getDiskConversationContainer(long threadId) {
        synchronized (mConversations) {
            int length = mConversations.size();
            ConversationContainer container;
            for (int i = 0; i < length; i++) {
                container = mConversations.get(i);
                if (container.containsThreadID(threadId)) {
                    return container;
                }
            }
            return null;
        }
    }

    /**
     * Same scan as getDiskConversationContainer, matching web thread IDs.
     */
    public ConversationContainer getWebConversationContainer(long threadId) {
        synchronized (mConversations) {
            int length = mConversations.size();
            ConversationContainer container;
            for (int i = 0; i < length; i++) {
                container = mConversations.get(i);
                if (container.containsWebThreadID(threadId)) {
                    return container;
                }
            }
            return null;
        }
    }

    /**
     * Wraps one address in a list and uses the recipient lookup, so it can create and cache a new
     * container.
     */
    public ConversationContainer getContainer(Context context, String strAddress) {
        List<String> mList = new ArrayList<String>(1);
        mList.add(strAddress);
        return get(context, mList);
    }

    /**
     * Runs on the Handler thread, so the flag check and set are not contended there. The worker
     * deletes through OBSOLETE_THREADS_URI under the singleton lock, logs any failure, and clears
     * the flag inside the same lock.
     */
    private void deleteObseleteAsync() {
        if (isDeletingObselete) {
            Log.w(TAG, "Was already removing obsolete");
            return;
        }
        isDeletingObselete = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                synchronized (getInstance()) {
                    try {
                        App.getContext()
                                .getContentResolver()
                                .delete(
                                        TelephonyWrapper.Threads.OBSOLETE_THREADS_URI,
                                        null, null);
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                    isDeletingObselete = false;
                }
            }
        });
        t.start();
    }

    /**
     * Only posts the runnable; the delete itself runs later on a worker thread, after any draft
     * save has finished.
     */
    public void removeObseleteThreads(Context context) {
        mHandler.post(mDeleteObseleteRunnable);
    }

    public void appendConversation(AbstractConversation conversations) {
        List<AbstractConversation> conv = new ArrayList<AbstractConversation>(1);
        conv.add(conversations);
        appendConversations(conv);
    }

    /**
     * Adds every conversation under one lock, so a reader that takes the lock sees either none of
     * the batch or all of it.
     */
    public void appendConversations(List<? extends AbstractConversation> conversations) {
        synchronized (mConversations) {
            int count = conversations.size();
            for (int i = 0; i < count; i++) {
                mConversations.addConversation(conversations.get(i));
            }
        }
    }

    /**
     * Returns the first DiskConversation of the recipients' container when it has any. Otherwise
     * it gets or creates the provider thread, loads it and adds it to the container, so the result
     * can be null if that query fails.
     */
    public DiskConversation getDiskConversation(Context context, List<String> addresses) {
        DiskConversation result;
        ConversationContainer container = get(context, addresses);
        ArrayList<DiskConversation> convs = container.getDiskConversations();

        if (convs != null) {
            result = convs.get(0);
        } else {
            long threadID = getOrCreateThreadID(context, addresses);

            result = conversationFromQuery(context, threadID);
            container.addConversation(result);
        }
        return result;
    }

    public DiskConversation getDiskConversation(Context context, String strAddress) {
        List<String> addresses = new ArrayList<String>();
        addresses.add(strAddress);
        return getDiskConversation(context, addresses);
    }

    /**
     * Checks if a message thread exists and creates it if needed. WARNING: may
     * be blocking
     * 
     * @param context
     * @return ConversationContainer containing the thread, or null if it could not be loaded
     */
    public ConversationContainer ensureDiskConversation(Context context, List<String> addresses) {
        // The thread ID is resolved before taking the cache lock, so the possibly blocking
        // provider call does not hold up other cache users.
        long threadID = getOrCreateThreadID(context, addresses);

        synchronized (mConversations) {
            // Any cached conversation for the thread is removed and then reloaded from the
            // provider. If the reload returns null, the method returns null and the old entry
            // stays removed.
            ConversationContainer container = mConversations.getFromThreadID(threadID);
            if (container != null) {
                mConversations.removeConversation(container
                        .getByThreadID(threadID));
            }

            DiskConversation newConv = conversationFromQuery(context, threadID);
            if (newConv != null) {
                container = mConversations.addConversation(newConv);
            } else {
                container = null;
            }

            return container;
        }
    }

    /**
     * Returns the live cache list, not a copy, so later changes made by this manager are visible
     * through the reference.
     */
    public ConversationList getCache() {
        synchronized (mConversations) {
            return mConversations;
        }
    }

    private void refreshConversationsAsync() {
        if (isRefresingConversations) {
            Log.w(TAG, "Was already refreshing conversations");
            return;
        }
        isRefresingConversations = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                synchronized (getInstance()) {
                    Logger.w(TAG, "--- Refreshing conversations ---");
                    App.getContext()
                            .getContentResolver()
                            .delete(Uri.parse("content://sms/conversations/-1"), null,
                                    null);
                    Logger.d(TAG, "Done refreshing conversations");
                    isRefresingConversations = false;
                }
            }
        });
        t.start();
    }

    /**
     * Only posts; if a refresh is already running, the runnable keeps reposting every 3 s until it
     * ends.
     */
    public void refreshAllConversations() {
        mHandler.post(mRefreshingConversationsRunnable);
    }

    /**
     * Returns only the IDs that were found in the cache and removed; for example [1, 2] with only
     * session 2 cached gives [2].
     */
    public List<Long> removeSessionIDs(Iterable<Long> sessionIDs) {
        synchronized (mConversations) {
            List<Long> removed_session_IDs = new ArrayList<Long>();
            ConversationContainer conv;
            for (Long sessionID : sessionIDs) {
                conv = mConversations.getFromSessionID(sessionID);
                if (conv != null) {
                    conv.removeConversationBySessionID(sessionID);
                    removed_session_IDs.add(sessionID);
                }
            }
            return removed_session_IDs;
        }
    }

    /**
     * Reads the same load flag as loadingThreads, but without taking the lock.
     */
    public boolean isInitialising() {
        return sLoadingThreads;
    }
}
