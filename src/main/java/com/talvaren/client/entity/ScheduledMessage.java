/*
 * Holds one message queued for later sending: recipient, text, send time, scheduled id and session
 * id, plus creation and update times.
 */
package com.talvaren.client.entity;

public class ScheduledMessage {
    protected String mAddress;
    protected String mText;
    protected long mDateToSend;
    protected long mScheduledID;
    protected long mSessionID;
    protected long msts_created;
    protected long mDateUpdated;
    
    /**
     * All Long arguments are unboxed into primitive fields, so none may be null.
     */
    public ScheduledMessage(Long sms_id, String to, Long date_to_send, String text,
            Long dateCreated, Long dateUpdated, Long session_id) {
        mScheduledID = sms_id;
        mAddress = to;
        mDateToSend = date_to_send;
        mText = text;

        msts_created = dateCreated;
        mDateUpdated = dateUpdated;
        mSessionID = session_id;
    }

    /**
     * Leaves the session id and both timestamps at 0.
     */
    public ScheduledMessage(Long sms_id, String to, Long date_to_send, String text) {
        mScheduledID = sms_id;
        mAddress = to;
        mDateToSend = date_to_send;
        mText = text;
    }
    
    /**
     * Takes primitives, so there are no nulls to unbox; creation and update times stay 0.
     */
    public ScheduledMessage(long sessionID, long scheduledID, String address, long dateToSend, String body) {
        mSessionID = sessionID;
        mScheduledID = scheduledID;
        mAddress = address;
        mDateToSend = dateToSend;
        mText = body;
    }

    @Override
    public String toString() {
        // Prints one labelled field per line; session id and timestamps are left out.
        return "sms_id: " + mScheduledID + "\nto: " + mAddress + "\ndate: "
                + mDateToSend + "\ntext: " + mText;
    }
    
    public long getSessionID() {
        return mSessionID;
    }

    public String getText() {
        return mText;
    }

    public long getDateToSend() {
        return mDateToSend;
    }

    public String getTo() {
        return mAddress;
    }

    public long getScheduledID() {
        return mScheduledID;
    }

    public long getDateUpdated() {
        return mDateUpdated;
    }
}
