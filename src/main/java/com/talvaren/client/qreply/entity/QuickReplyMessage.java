/*
 * Holds one incoming text message for the quick reply flow and applies read and delete actions to
 * the store its source names: the telephony content provider row for DiskConversation.CONV_TYPE,
 * or the app database through HolaDBHelper for WebConversation.CONV_TYPE. Date, address, body and
 * source are fixed at construction, while the message ID and read flag can change, as when
 * FindMessageTask fills in the ID after searching the inbox. Instances travel between components
 * as a Parcel.
 */
package com.talvaren.client.qreply.entity;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.conversation.WebConversation;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.sync.SyncedAssociation;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.adapter.entity.IMessage;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class QuickReplyMessage implements Parcelable, IMessage {

    private final long mDate;
    private final String mAddress;
    private final String mBody;
    private final int mSource;
    /**
     * -1L marks an ID that is not yet known; FindMessageTask treats any other value as already
     * found and skips the inbox search.
     */
    private long mMessageID = -1L;
    private boolean mRead;
    private boolean mHasGivenUpTrying;

    /** This class needs to be Parcelable. Unless otherwise specified, these methods are boilerplate */
    public static final Parcelable.Creator<QuickReplyMessage> CREATOR = new Parcelable.Creator<QuickReplyMessage>() {
        public QuickReplyMessage createFromParcel(Parcel p) {
            return new QuickReplyMessage(p);
        }

        public QuickReplyMessage[] newArray(int size) {
            return new QuickReplyMessage[size];
        }
    };
    
    public QuickReplyMessage (long smsID, long date, String address, 
            String body, int source) {
        mMessageID = smsID;
        mDate = date;
        mAddress  = address;
        mBody = body;
        mSource = source;
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later value; booleans travel as ints and only 1 becomes true.
     */
    private QuickReplyMessage(Parcel p) {
        mMessageID = p.readLong();
        mDate = p.readLong();
        mAddress = p.readString();
        mBody = p.readString();
        mSource = p.readInt();
        mRead = (p.readInt() == 1) ? true : false;
        mHasGivenUpTrying = (p.readInt() == 1) ? true : false;
    }

    @Override
    public String getAddress() { return mAddress; }

    @Override
    public void setType(int s) { }

    @Override
    public void setStatus(int s) { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mMessageID);
        out.writeLong(mDate);
        out.writeString(mAddress);
        out.writeString(mBody);
        out.writeInt(mSource);
        out.writeInt((mRead) ? 1 : 0);
        out.writeInt((mHasGivenUpTrying) ? 1 : 0);
    }

    @Override
    public long getDate() {
        return mDate;
    }

    @Override
    public int getSource() {
        return mSource;
    }

    @Override
    public boolean isIncoming() {
        return true;
    }

    @Override
    public void setMessageID(long id) {
        mMessageID = id;
    }

    @Override
    public long getMessageID() {
        return mMessageID;
    }

    @Override
    public String getBody() {
        return mBody;
    }

    @Override
    public boolean containsMultimedia() {
        return false;
    }

    @Override
    public int getStatus() {
        return TelephonyWrapper.Sms.STATUS_NONE;
    }

    @Override
    public int getType() {
        return 1;
    }
    
    @Override
    public boolean isRead() {
        return mRead;
    }

    /**
     * Returns true only when this call moved the message from unread to read: an unread web
     * message becomes read and gives true, an already read message gives false, and a disk message
     * whose provider update changes zero rows stays unread and gives false.
     */
    @Override
    public boolean markAsRead(Context context) {
        boolean prevRead = isRead();
        if (!prevRead) {
            int source = getSource();
            if (source == DiskConversation.CONV_TYPE) {
                Uri uri = getTelephonyMessageUri();
                // A disk message is marked read in the provider only if exactly one provider row
                // was updated. Otherwise it stays unread and false is returned.
                if (context.getContentResolver().update(uri, TelephonyWrapper.sREAD_VALUES, null, null) == 1) {
                    setRead(true);
                }
            }
            else {
                // Every source other than disk takes this path, and the read flag is set without
                // checking the database result.
                HolaDBHelper.getHelper(context).markWebMessagesAsRead(getMessageID());
                setRead(true); 
            }
        }
        return prevRead == isRead() ? false : true;
    }

    /**
     * A disk message counts as deleted only if exactly one provider row goes, with any exception
     * logged and turned into false; a web message returns the helper's result; any other source
     * returns false.
     */
    @Override
    public boolean delete(Context context) {
        int source = getSource();
        if (source == DiskConversation.CONV_TYPE) {
            try {
                return context.getContentResolver().delete(getTelephonyMessageUri(), null, null) == 1;
            } catch (Exception ex) {
                Logger.log(ex);
            }
        }
        else if (source == WebConversation.CONV_TYPE) {
            return HolaDBHelper.getHelper(context).removeWebMessages("sms_id", getMessageID());
        }
        return false;
    }

    /**
     * Records the deletion for the server instead of removing local data: a disk message queues
     * the server ID of its synced association, only if one exists, and a web message queues its
     * own message ID as the server ID.
     */
    @Override
    public void markAsDeleted(Context context) {
        int source = getSource();
        if (source == DiskConversation.CONV_TYPE) {
            try {
                if (!containsMultimedia()) { 
                    HolaDBHelper holahelper = HolaDBHelper.getHelper(context);
                    SyncedAssociation assosiation = holahelper.getSyncedAssociationsFrom("device_sms_id", getMessageID());
                    if (assosiation != null) {
                        holahelper.deleteSyncedMessagesByID("device_sms_id", getMessageID());
                        HolaUtils.addOfflineDeletedServerIDs(context, Long.valueOf(assosiation.getServerID()));
                    }
                }
            } catch (Exception ex) {
                Logger.log(ex);
            }
        }
        else if (source == WebConversation.CONV_TYPE) {
            HolaUtils.addOfflineDeletedServerIDs(context, Long.valueOf(getMessageID()));
        }
    }

    @Override
    public void setRead(boolean read) {
        mRead = read;
    }

    /**
     * Get a hash unique to the body, address and date of this message -  for fast lookups
     */
    public int toUniqueHash() {
        // Messages with equal address, body and date hash alike even when their IDs, source or
        // read state differ.
        return new HashCodeBuilder(7, 25).append(this.mAddress).append(mBody).append(mDate).toHashCode();
    }
    
    /**
     * Use this methods to get a content URI for this message
     */
    private Uri getTelephonyMessageUri() {
        // containsMultimedia returns false, so this always builds the SMS URI; ID 42 gives the Sms
        // content URI with 42 appended.
        return Uri.withAppendedPath(containsMultimedia() ? TelephonyWrapper.Mms.CONTENT_URI : TelephonyWrapper.Sms.CONTENT_URI, String.valueOf(getMessageID()));
    }
}
