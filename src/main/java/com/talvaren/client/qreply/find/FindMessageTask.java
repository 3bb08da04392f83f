package com.talvaren.client.qreply.find;

import android.content.Context;
import android.database.Cursor;

import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.conversation.WebConversation;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.adapter.entity.IMessage;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.SerialOperationAsyncTask;

/**
 * Find the message id for an incoming message and update it accordingly. Then run the after runnable
 */
public final class FindMessageTask extends SerialOperationAsyncTask<IMessage, Void, Boolean> {

    private static final String TAG = FindMessageTask.class.getSimpleName();
    private static final boolean DEBUG = false;
    
    /**
     * Newest first, so when several inbox rows match, the most recent row's ID is used.
     */
    private static final String 
        INCOMING_SORT_ORDER = TelephonyWrapper.Sms.Inbox.DATE + " DESC";
    
    private static final String[] INCOMING_PROJECTION = {
        "_id"
    };

    public static final long HEADSTART = 1000L;

    /**
     * Defaults for the disk lookup: at most LOOKUP_TRIES lookups, each with a pause of
     * LOOKUP_INTERVALS ms.
     */
    private static final long LOOKUP_INTERVALS = 500L;
    private static final int LOOKUP_TRIES = 3;

    private final Runnable mAfterRunnable; //The runnable to execute after we find the messageID
    private Context mContext;
    
    /**
     * With this constructor there is no after-runnable, so a finished task runs nothing.
     */
    public FindMessageTask() {
        mAfterRunnable = null;
        mContext = null;
    }
    
    public FindMessageTask( Context context, Runnable afterTask) {
        mAfterRunnable = afterTask;
        mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(IMessage... params) {
        boolean found = false;
        // Only the first message is used, and calling with no messages throws.
        IMessage incomeMessage = params[0];
        if (incomeMessage.getMessageID() != -1L) {
            found = true;
        }
        
        if (!found) {
            //if this is a webMessage, no need to search the disk...
            if (incomeMessage.getSource() == WebConversation.CONV_TYPE) {
                found = true;
            }
            else if (incomeMessage.getSource() == DiskConversation.CONV_TYPE) {
                long foundID = searchForDiskMessage(mContext, incomeMessage);
                if (foundID == -1L) {
                    found = false;
                }
                else {
                    found = true;
                    // The ID is written into the message itself, so the after-runnable sees it.
                    incomeMessage.setMessageID(foundID);
                }
            }
            else {
                found = false; //This type of source hasn't been implemented yet!
            }
        }
        
        return found;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Runs on the UI thread. The after-runnable runs only when an ID is known or the message
        // is a web message.
        if (aBoolean && mAfterRunnable != null) {
            mAfterRunnable.run();
        }
        mContext = null; //free context
    }
    
    /**
     * locate the id of a message on disk
     * @param context
     * @param message
     */
    private static long searchForDiskMessage(Context context, IMessage message) {
        //Find the message id by searching the disk for a message
        return lookupIncomingMessage(context, message, LOOKUP_TRIES, LOOKUP_INTERVALS);
    }
    
    /**
     * This methods lookups up the incoming underlying ID for a message. Since we may get notified of incoming messages before the system Database
     * we have to wait certain amount of time for the message to be written to the system DB. What we do here is we lookup the message, sleep for a couple 
     * of ticks if we can't find it and then try again.
     * @param context
     * @param lookupMessage
     * @param maxTriesNo
     * @param maxBackoffLengthInMS
     */
    public static long lookupIncomingMessage(Context context, IMessage lookupMessage, int maxTriesNo, long maxBackoffLengthInMS) {
        //wait until this messageposted is written to disk because we need the DBID to write the correct address later
        int tryNo = 0; //actual try number
        long _ID = -1L;
        // Stops at the first ID found or after maxTriesNo lookups, whichever comes first, and
        // returns -1L if nothing matched.
        while (true) {
            ++tryNo;
            if (tryNo > 1) {
                //TODO: implement expontential backoff algorithm instead of just waiting for a minimum!
                pauseThread(maxBackoffLengthInMS);
            }
            _ID = lookupMessageIDInternal(context, lookupMessage);
            if (_ID != -1L || tryNo >= maxTriesNo) {
                break;
            }
        }
        return _ID;
    }
    
    private static void pauseThread(long time) {
        Logger.v(TAG, "Halting work for " + time + "ms");
        // An interrupt is logged and swallowed, so the lookup carries on with the next try.
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            Logger.log(e);
        }
    }
    
    /**
     * Open up a Cursor and look for the ID for a given message. Return -1L if the message can't be found
     * @param context The context to lookup by...
     * @param lookupMessage The raw incoming message
     */
    public static long lookupMessageIDInternal(Context context, IMessage lookupMessage) {
        if (lookupMessage == null) {
            Logger.e(TAG, "I can't lookup a null message...");
            return -1L;
        }
        
        // A match needs the same address, the exact body, and a date at or after the message's own
        // date.
        final String[] selectionArgs = new String[] { lookupMessage.getAddress(), String.valueOf(lookupMessage.getDate()), lookupMessage.getBody() };
        final String INCOMING_SELECTION = 
                TelephonyWrapper.Sms.Inbox.ADDRESS + " = ? AND " +
                TelephonyWrapper.Sms.Inbox.DATE + " >= ? " +
                " AND " + TelephonyWrapper.Sms.Inbox.BODY + " = ?";
        Cursor cur = null;
        long messageID = -1L;
        try {
            //TODO: extract this as something we can reuse
            cur = context.getContentResolver().query(
                    TelephonyWrapper.Sms.Inbox.CONTENT_URI, 
                    INCOMING_PROJECTION, 
                    INCOMING_SELECTION,
                    selectionArgs,
                    INCOMING_SORT_ORDER);
            // A null cursor, an empty result and a query exception all yield -1L.
            if (cur != null) {
                final int colID = cur.getColumnIndex("_id");
                if (cur.moveToFirst()) {
                    messageID = cur.getLong(colID);
                }
            }
        }
        catch (Exception ex) {
            Logger.log(ex);
        }
        finally {
            // The cursor is closed on every path, including after an exception.
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return messageID;
    }

}
