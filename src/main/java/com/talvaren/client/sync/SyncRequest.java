/*
 * Gathers what one upload step of a sync sends: device-side messages keyed by device SMS ID,
 * web-side messages keyed by web SMS ID, server IDs to delete and conversation threads, along with
 * the start timestamp, phase and hard/forced flags. addMessage routes each message and records its
 * ID in a matching ID set, and those sets drive isEmpty and the has-checks. buildSyncedThreads and
 * buildWebThreads turn the thread IDs of the collected messages into WebThread sets. They read
 * these from the phone's thread provider or from the local database. The batch limit is taken from
 * SyncConfig at construction.
 */
package com.talvaren.client.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.data.RecipientIdCache;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.AwesomeStringBuilder;
import com.talvaren.client.util.ConnectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncRequest {

    private long syncFrom = 0;
    /**
     * Batch limit fixed at construction; hasReachedCapacity and getSMSLimitOff compare against it.
     */
    private final int mSMSLimit;
    // Flag that says if we checked if there are more messages in DB that
    // could be attached to request but limit was reached
    private boolean moreToUpload = false;

    private List<Long> mDeletedServerIDs;
    private LongSparseArray<WebMessage> mSyncedMessages;
    private LongSparseArray<WebMessage> mWebMessages;
    private List<WebMessage> mAllMessages;

    private Set<Long> mDeviceIDs;
    private Set<Long> mWebIDs;
    private Set<WebThread> mWebThreads;

    private boolean isHardSync = false;

    private boolean isForceSync = false;
    private int mPhase = 0;

    /**
     * Reads the limit from the SyncConfig singleton on each call instead of from mSMSLimit; both
     * come from the same instance.
     */
    public int getSMSLimit(){ return SyncConfig.getInstance().getSyncLimit();
    }

    /**
     * CTOR for New Sync Request Object
     * @param syncFrom - Initial sync timestamp
     */
    public SyncRequest(Context context, long syncFrom, int syncPhase,
                       boolean hardSync, boolean forceSync) {
        this.syncFrom = syncFrom;
        this.mPhase = syncPhase;
        mSMSLimit = SyncConfig.getInstance().getSyncLimit();
        this.isForceSync = forceSync;
        this.isHardSync = hardSync;
    }

    public boolean hasMoreToUpload() {
        return moreToUpload;
    }

    public void setHasMoreToUpload(boolean value){
        moreToUpload = value;
    }

    public long getSyncFrom() {
        return syncFrom;
    }

    /**
     * Converts syncFrom with ConnectionUtils.toServerDate and formats the resulting Double with
     * doubletoString.
     */
    public String getServerPrecisionSyncFrom(){

        Double time = ConnectionUtils
                .toServerDate(this.syncFrom);
        String reqDate = ConnectionUtils
                .doubletoString(time);

        return reqDate;
    }

    public List<Long> getDeletedServerIDs() {
        return mDeletedServerIDs;
    }

    public void setDeletedIDs(List<Long> deletedIDs){
        this.mDeletedServerIDs = deletedIDs;
    }

    /**
     * Skips a server ID already in the list; the contains check scans the whole list, so each add
     * costs time in proportion to its length.
     */
    public void addDeletedID(Long serverID) {
        if (this.mDeletedServerIDs == null) {
            mDeletedServerIDs = new ArrayList<Long>();
        }
        if (!mDeletedServerIDs.contains(serverID)) {
            mDeletedServerIDs
                    .add(serverID);
        }
    }

    /**
     * Unlike the single-ID overload, this appends every element without checking for duplicates.
     */
    public void addDeletedID(List<Long> remainingServerIDs) {
        if (mDeletedServerIDs == null) {
            mDeletedServerIDs = new ArrayList<Long>();
        }
        mDeletedServerIDs.addAll(remainingServerIDs);
    }

    /**
     * Messages count here only through mDeviceIDs and mWebIDs, so a message whose ID is negative
     * but not -1 fills a map while the request still reports empty.
     */
    public boolean isEmpty() {
        return !hasDeletedServerIDs()
                && !hasSyncedMessages() && !hasWebMessages();
    }

    /**
     * Clears deleted IDs, synced messages and device IDs only; web messages, web IDs, threads and
     * mAllMessages keep their contents, so isEmpty can still be false afterwards.
     */
    public void clearAll() {
        if (mDeletedServerIDs != null) {
            mDeletedServerIDs.clear();
        }
        if (mSyncedMessages != null) {
            mSyncedMessages.clear();
        }
        if (mDeviceIDs != null) {
            mDeviceIDs.clear();
        }
    }

    public boolean containsSyncedMessage(long _ID) {
        return mSyncedMessages != null
                && mSyncedMessages.indexOfKey(_ID) >= 0;
    }

    /**
     * A device SMS ID other than -1 takes priority, and the web SMS ID is used only when the
     * device ID is -1. A message with both IDs at -1 lands only in mAllMessages. A repeated key
     * replaces the map entry while mAllMessages gains a second copy, so adding two messages with
     * device ID 5 gives a synced count of 1 but an all-messages list of 2.
     */
    public void addMessage(WebMessage message) {
        if (message.getDeviceSMSID() != -1) {
            if (mSyncedMessages == null) {
                mSyncedMessages = new LongSparseArray<WebMessage>();
            }
            mSyncedMessages.put(message.getDeviceSMSID(), message);
            addReferencedDeviceID(message.getDeviceSMSID());
        } else if (message.getWebSMSID() != -1) {
            if (mWebMessages == null) {
                mWebMessages = new LongSparseArray<WebMessage>();
            }
            mWebMessages.put(message.getWebSMSID(), message);
            addReferencedWebID(message.getWebSMSID());
        }
        if(mAllMessages == null) {
            mAllMessages = new ArrayList<WebMessage>();
        }
        mAllMessages.add(message);

    }

    public void addAllMessages(List<WebMessage> messages){
        if(messages != null) {
            for (WebMessage message : messages) {
                addMessage(message);
            }
        }
    }

    /**
     * Negative IDs stay out of the set, so they never make hasSyncedMessages true.
     */
    private void addReferencedDeviceID(long deviceSMSID){
        if(deviceSMSID >= 0) {
            if (mDeviceIDs == null) {
                mDeviceIDs = new HashSet<Long>();
            }
            mDeviceIDs.add(deviceSMSID);
        }
    }


    private void addReferencedWebID(long webSMSID){
        if(webSMSID >= 0){
            if (mWebIDs == null) {
                mWebIDs = new HashSet<Long>();
            }
            mWebIDs.add(webSMSID);
        }
    }

    public boolean hasSyncedMessages() {
        return (mDeviceIDs != null && !mDeviceIDs
                .isEmpty());
    }

    public boolean hasWebMessages() {
        return (mWebIDs != null && !mWebIDs
                .isEmpty());
    }

    public Set<Long> getReferencedDeviceMessages(){
        return mDeviceIDs;
    }

    public Set<Long> getReferencedWebMessages() {
        return this.mWebIDs;
    }

    /**
     * Needs a non-null set on the first call, since its size sizes the new HashSet; returns true
     * when at least one thread was new to the set.
     */
    public boolean addConversations(Set<WebThread> conversations){
        if(mWebThreads == null) {
            mWebThreads = new HashSet<WebThread>(conversations.size());
        }
         return mWebThreads.addAll(conversations);
    }

    public List<WebMessage> getAllMessages(){
        return mAllMessages;
    }

    public Set<WebThread> getWebThreads(){
        return mWebThreads;
    }

    /**
     * Returns null when no synced message is held, when no thread ID was collected or when the
     * provider gives no cursor.
     */
    public Set<WebThread> buildSyncedThreads(Context context) {

        if(!hasSyncedMessages()){
            return null;
        }

        // The set keeps each thread ID once even when several messages share a thread.
        Set<Long> threadIDsSet = new HashSet<Long>();

        final int count = mSyncedMessages.size();
        for (int i = 0 ; i < count; i++) {
            long key = mSyncedMessages.keyAt(i);
            WebMessage message = mSyncedMessages.get(key);
            threadIDsSet.add(message.getDeviceThreadID());
        }

        if (threadIDsSet.isEmpty()) {
            return null;
        }

        // For thread IDs 3 and 7 this yields "_id IN (3,7)", the numbers joined by commas.
        String selection
                = "_id"
                + " IN ("
                + TextUtils.join(",", threadIDsSet)
                + ")";

        Cursor cur = null;
        Set<WebThread> threads = null;
        try {
            cur = context.getContentResolver()
                    .query(ThreadQuery.CONTENT_URI,
                            ThreadQuery.PROJECTION,
                            selection,
                            null,
                            ThreadQuery.SORT_ORDER);

            if (cur == null) {
                return null;
            }

            threads = new HashSet<WebThread>();

            while (cur.moveToNext()) {
                long _ID = cur.getLong(ThreadQuery.INDEX_ID);
                // Only rows whose _id was requested become WebThread objects.
                if (threadIDsSet.contains(_ID)) {
                    String recipiends = cur.getString(ThreadQuery.INDEX_REC_IDS);
                    List<String> adss = new ArrayList<String>();
                    // Resolves the row's recipient ID string through RecipientIdCache and keeps
                    // each entry's number as the thread's address list.
                    for (RecipientIdCache.Entry k : RecipientIdCache.getAddresses(recipiends)) {
                        adss.add(k.number);
                    }

                    threads.add(new WebThread(_ID, adss));
                }
            }//end while

            return threads;

        } catch(Exception ex) {
            // On a failure while reading, the threads read so far are returned
            Log.e("SyncRequest", "Failed to build synced threads", ex);
        } finally {
            // Runs on every path, including the early null-cursor return and the exception path.
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return threads;
    }

    /**
     * Collects the distinct web thread IDs of the web-side messages and lets
     * HolaDBHelper.queryWebThreads load them; returns null when there is nothing to look up.
     */
    public Set<WebThread> buildWebThreads(Context context){
        if(hasWebMessages()){

            Set<Long> threadIDsSet = new HashSet<Long>();
            final int count = mWebMessages.size();
            for(int i = 0; i < count; i++) {
                long key = mWebMessages.keyAt(i);
                WebMessage message = mWebMessages.get(key);
                threadIDsSet.add(message.getWebThreadID());
            }

            if(!threadIDsSet.isEmpty()) {
                return HolaDBHelper.getHelper(context)
                            .queryWebThreads(threadIDsSet);
            }
        }
        return null;
    }

    public LongSparseArray<WebMessage> getSyncedMessages(){
        return this.mSyncedMessages;
    }

    public LongSparseArray<WebMessage> getWebMessages() {
        return this.mWebMessages;
    }

    public boolean isHardSync() {
        return this.isHardSync;
    }

    public boolean isForcedSync() {
        return this.isForceSync;
    }

    public int getPhase() {
        return this.mPhase;
    }

    public boolean hasDeletedServerIDs() {
        return mDeletedServerIDs != null && !mDeletedServerIDs.isEmpty();
    }

    /**
     * Counts map entries, so a message replaced under a repeated key, or one with both IDs at -1,
     * is left out here but still appears in getAllMessages.
     */
    public int getTotalMessageCount(){
        return getSyncedMessageCount() + getWebMessageCount();
    }

    public int getSyncedMessageCount() {
        return this.mSyncedMessages == null ? 0 : this.mSyncedMessages.size();
    }

    public int getWebMessageCount() {
        return this.mWebMessages == null ? 0 : this.mWebMessages.size();
    }

    public int getDeletedServerIDsCount(){
        return mDeletedServerIDs == null ? 0 : mDeletedServerIDs.size();
    }

    public long getTimestamp() {
        return syncFrom;
    }

    /**
     * Function that returns the absolute allowed
     * limit of SMSes in the SyncRequest object.
     */
    public int getSMSLimitOff(){
        // With a limit of 1000 this returns 1001, the first total at which hasReachedCapacity
        // turns true.
        return mSMSLimit + 1;
    }

    /**
     * True only once the total exceeds the limit: with a limit of 1000, a total of 1000 gives
     * false and a total of 1001 gives true.
     */
    public boolean hasReachedCapacity(){
        return getTotalMessageCount() > this.mSMSLimit;
    }

    @Override
    public String toString() {
        AwesomeStringBuilder sb = new AwesomeStringBuilder();
        sb.appendln("Message Count: " + getTotalMessageCount())
                .appendlnCount("WebMessageCount", getWebMessageCount())
                .appendlnCount("SyncedMessageCount", getSyncedMessageCount())
                .appendlnCount("Deleted Server IDs Count:", getDeletedServerIDsCount())
                .appendlnCount("SMS Limit:", getSMSLimit())
                .appendln("Has more to upload: " + hasMoreToUpload());
        return sb.toString();
    }

    public boolean hasConversations() {
        return mWebThreads != null && !mWebThreads.isEmpty();
    }

    /**
     * Picks the i-th synced message by position in ascending key order; requires at least one
     * synced message and 0 <= i < getSyncedMessageCount().
     */
    public WebMessage getMessage(int i) {
        return mSyncedMessages.get(mSyncedMessages.keyAt(i));
    }

    /**
     * Column layout for the thread provider query. INDEX_ID and INDEX_REC_IDS are positions in
     * PROJECTION, so reordering that array means changing them too. The snippet column is fetched
     * but no index here reads it.
     */
    private static final class ThreadQuery {
        private static final String SORT_ORDER = "_id" + " ASC";
        private static final String[] PROJECTION = new String[] {
                "_id",
                TelephonyWrapper.Threads.RECIPIENT_IDS,
                TelephonyWrapper.Threads.SNIPPET
        };

        private static final Uri CONTENT_URI = TelephonyWrapper.Threads.CONTENT_URI_SIMPLE;
        private static final int INDEX_ID   = 0;
        private static final int INDEX_REC_IDS    = 1;
    }
}
