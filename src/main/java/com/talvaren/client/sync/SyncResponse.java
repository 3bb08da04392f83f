/*
 * Collects the result of one download step of a sync: conversation threads keyed by thread ID with
 * their messages, the earliest and latest message dates, and the server IDs the response refers
 * to. It also holds server-to-device ID associations, scheduled messages, deleted server IDs,
 * canceled scheduled IDs and the covered time window. A thread must be added through
 * addConversation before its messages, because addMessage looks the thread up by web thread ID and
 * otherwise skips and counts the message. Each list and the thread map stay null until their first
 * add, and the getters return the stored objects.
 */
package com.talvaren.client.sync;

import android.support.v4.util.LongSparseArray;

import com.talvaren.client.entity.ScheduledMessage;
import com.talvaren.client.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SyncResponse {
    private static final String TAG = SyncResponse.class.getSimpleName();

    private LongSparseArray<WebThread> mThreads;

    //Extra Information
    private List<SyncedAssociation> mAssociations;
    private List<ScheduledMessage> mScheduled;

    /**
     * Number of messages dropped because their web thread ID matched no added thread.
     */
    private int skipped = 0;
    /**
     * Start at the opposite extremes so the first message added sets both minDate and maxDate.
     */
    private long minDate = Long.MAX_VALUE;
    private long maxDate = Long.MIN_VALUE;

    private boolean hasMoreData = false;
    private List<Long> mDeletedServerIDs;
    private List<Long> mCanceledScheduledIDs;

    private List<Long> mReferencedServerIDs;

    private long from;
    private long to;
    private final int mPhase;

    public SyncResponse(int phase){
        this.mPhase = phase;
    }

    /**
     * A null thread is refused; a second thread with the same ID replaces the first, along with
     * any messages already attached to it.
     */
    public boolean addConversation(WebThread thread){
        if(thread == null) {
            return false;
        } else {
            if(mThreads == null) {
                mThreads = new LongSparseArray<WebThread>();
            }
            mThreads.put(thread.getThreadID(), thread);
            return true;
        }
    }

    /**
     * Returns true only for an added message whose date is not above the current maximum. A new
     * maximum, a null message, no threads yet or an unknown thread all give false. Dates 100, 50
     * and 100 added in turn yield false, true and true, leaving minDate 50 and maxDate 100. Only
     * the unknown-thread case raises the skipped count.
     */
    public boolean addMessage(WebMessage message){
        boolean result = false;

        if(mThreads != null && message != null){
            WebThread conv = mThreads
                    .get(message.getWebThreadID());

            if(conv == null) {
                skipped++;
                Logger.e(TAG, "Tried to add " + message
                        + " to an unknown threadID " +
                        message.getWebThreadID() + ". Skipped");
            } else {
                conv.addMessage(message);

                addReferencedServerID(message.getWebSMSID());

                long date = message.getDate();
                if(date < minDate) {
                    minDate = date;
                }
                if(date > maxDate){
                    maxDate = date;
                    result = false;
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * The linear contains check keeps each server ID once; addMessage and addAssoc both feed this
     * list.
     */
    private void addReferencedServerID(long serverID){
        if(mReferencedServerIDs == null) {
            mReferencedServerIDs = new ArrayList<Long>();
        }
        if(!mReferencedServerIDs.contains(serverID)) {
            mReferencedServerIDs.add(serverID);
        }
    }

    public List<Long> getReferencedServerIDs() {
        return this.mReferencedServerIDs;
    }

    /**
     * hasMessages looks at threads, not messages: with no threads this gives 0, but with threads
     * and no added message it returns the Long.MIN_VALUE start value.
     */
    public long getMaxMessageDate() {
        return !hasMessages() ? 0l : maxDate;
    }

    /**
     * Same rule as the maximum, with Long.MAX_VALUE as the start value.
     */
    public long getMinMessageDate() {
        return !hasMessages() ? 0l : minDate;
    }

    public void addScheduled(ScheduledMessage scheduledMessage) {
        if(mScheduled == null) {
            mScheduled = new ArrayList<ScheduledMessage>();
        }
        mScheduled.add(scheduledMessage);
    }

    /**
     * No duplicate check here, unlike the referenced server IDs.
     */
    public void addDeletedServerID(long serverID){
        if(mDeletedServerIDs == null) {
            mDeletedServerIDs = new ArrayList<Long>();
        }
        mDeletedServerIDs.add(Long.valueOf(serverID));
    }

    public void addCanceledScheduled(long scheduledID){
        if(mCanceledScheduledIDs == null) {
            mCanceledScheduledIDs = new ArrayList<Long>();
        }
        mCanceledScheduledIDs.add(scheduledID);
    }

    /**
     * Each association also marks its server ID as referenced.
     */
    public void addAssoc(long serverID, long deviceID){
        if(mAssociations== null){
            mAssociations = new ArrayList<SyncedAssociation>();
        }

        mAssociations.add(new SyncedAssociation(serverID, deviceID));
        addReferencedServerID(serverID);
    }

    public void setDates(long from_time, long to_time){
        this.from = from_time;
        this.to = to_time;
    }

    public boolean hasMoreData() {
        return hasMoreData;
    }

    public void setMoreDataPending(boolean value) {
        this.hasMoreData = value;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        int threadSize = getWebThreadCount();
        str.append("Thread count: " + threadSize);
        str.append("\nTotal Message Count: " + getTotalMessageCount());
        if(mThreads != null) {
            str.append("\n");
            str.append("---");
            str.append("\n");

            // Walks threads by position, which is ascending thread ID order.
            for (int i = 0; i < threadSize; i++) {
                WebThread light = mThreads.get(mThreads.keyAt(i));
                str.append("ID: " + light.getThreadID() +
                        " Count: " + light.getMessageCount());
                str.append("\n");
                str.append("to : " + light.getAddresses());
                str.append("\n");
                str.append("---");
                str.append("\n");
            }
        }
        return str.toString();
    }

    public boolean hasAssosiations() {
        return mAssociations != null && !mAssociations.isEmpty();
    }

    public List<SyncedAssociation> getAssosiations() {
        return this.mAssociations;
    }

    /**
     * True once any thread is held, even if no message was added to it.
     */
    public boolean hasMessages() {
        return mThreads != null && mThreads.size() > 0;
    }

    public boolean hasDeletedMessages() {
        return mDeletedServerIDs != null && !mDeletedServerIDs.isEmpty();
    }

    public List<Long> getDeletedServerIDs() {
        return mDeletedServerIDs;
    }

    public boolean hasDeletedScheduled() {
        return mCanceledScheduledIDs != null && !mCanceledScheduledIDs.isEmpty();
    }

    public boolean hasScheduledMessages() {
        return mScheduled != null && !mScheduled.isEmpty();
    }

    public List<Long> getDeletedScheduledIDs() {
        return mCanceledScheduledIDs;
    }

    public List<ScheduledMessage> getScheduledMessages() {
        return mScheduled;
    }

    /**
     * A negative bound reads back as 0; the same holds for getFromTime.
     */
    public long getToTime() {
        return to >= 0 ? to : 0;
    }

    public long getFromTime() {
        return from >= 0 ? from : 0;
    }

    public LongSparseArray<WebThread> getWebThreads() {
        return mThreads;
    }

    public int getWebThreadCount(){
        return mThreads == null ? 0 : mThreads.size();
    }

    /**
     * Sums the message count of every held thread.
     */
    public int getTotalMessageCount() {
        int threadSize = getWebThreadCount();
        int count = 0;
        for(int i = 0; i < threadSize; i++){
            count += mThreads.get(mThreads
                    .keyAt(i)).getMessageCount();
        }

        return count;
    }

    public int getDeletedServerIDsCount(){
        return mDeletedServerIDs == null ? 0 : mDeletedServerIDs.size();
    }

    public int getCanceledScheduledCount(){
        return mCanceledScheduledIDs == null ? 0 :
                mCanceledScheduledIDs.size();
    }

    public int getScheduledMessagesCount() {
        return mScheduled == null ? 0 : mScheduled.size();
    }

    public int getAssosiationsCount(){
        return mAssociations == null ?
                0 : mAssociations.size();
    }

    public int getSkippedCount(){
        return skipped;
    }

    public int getPhase() {
        return this.mPhase;
    }
}
