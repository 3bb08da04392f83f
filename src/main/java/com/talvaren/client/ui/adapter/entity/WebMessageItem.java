/*
 * Holds one message row from the web message store as a MessageDescription, so it can be handled
 * like other message sources. Most accessors return stored fields. getStatus maps the numeric type
 * and desc codes onto TelephonyWrapper.Sms status constants, and getAddress picks the sender or
 * the recipient by direction. delete, markAsRead and markAsDeleted act on the database helper or
 * the offline list, keyed by the message ID. Items travel as a Parcelable, and writeToParcel and
 * the private Parcel constructor share one fixed field order.
 */
package com.talvaren.client.ui.adapter.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvaren.client.conversation.WebConversation;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.HolaUtils;

public class WebMessageItem implements MessageDescription {

    /**
     * Server-side message ID, replaceable through setMessageID. It is the key for deleting, for
     * marking as read and for the offline deleted list.
     */
    private long mWebSMSID;
    private long mWebThreadID;
    private String mAddressTo;
    private String mAddressFrom;
    private String mBody;
    private long mDate = 0;
    private int mType;
    /**
     * Delivery code that getStatus reads. setStatus writes the raw argument here, not a
     * TelephonyWrapper status.
     */
    private int mDesc;
    /**
     * Stored as 1 for read and 0 for unread. isRead treats any value other than 1 as unread.
     */
    private int mRead;
    private int mSendingMethod;
    private long mOwnerID;
    /**
     * The public constructor does not set this, so it stays 0 until setDateSent is called or a
     * Parcel supplies it.
     */
    private long mDateSent;


    /**
     * Copies each argument straight into its field. mDateSent is left at 0.
     */
    public WebMessageItem(long webSMSID, long webThreadID, long ownerDeviceID, long date, String addressFrom, String addressTo, String body, int type, int desc, int read, int sendingMethod) {
        mWebSMSID = webSMSID;
        mWebThreadID = webThreadID;
        mDate = date;
        mAddressTo = addressTo;
        mAddressFrom = addressFrom;
        mBody = body;
        mRead = read;
        mDesc = desc;
        mOwnerID = ownerDeviceID;
        mType = type;
        mSendingMethod = sendingMethod;
    }

    public long getOwnerDeviceID() {
        return mOwnerID;
    }

    @Override
    public void setMessageID(long messageID) {
        mWebSMSID = messageID;
    }

    @Override
    public long getMessageID() {
        return mWebSMSID;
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
        int status;
        // Only type 2 takes a status from mDesc; every other type reports STATUS_NONE. With type
        // 2, desc 1 gives STATUS_COMPLETE, desc 16 gives STATUS_FAILED, and desc 7 falls to the
        // default and gives STATUS_NONE.
        if (mType != 2) {
            status = TelephonyWrapper.Sms.STATUS_NONE;
        } else {
            switch (mDesc) {
                case 1:
                    status = TelephonyWrapper.Sms.STATUS_COMPLETE;
                    break;
                case 2:
                case 16:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                    status = TelephonyWrapper.Sms.STATUS_FAILED;
                    break;
                default:
                    status = TelephonyWrapper.Sms.STATUS_NONE;
                    break;
            }
        }
        return status;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public long getDate() {
        return mDate;
    }

    @Override
    public int getSource() {
        return WebConversation.CONV_TYPE;
    }

    @Override
    public boolean isIncoming() {
        // Only type 1 counts as incoming; any other value, including 2, is treated as outgoing.
        return mType == 1;
    }

    @Override
    public String getAddress() {
        // An incoming item reports who sent it and any other item reports where it went, so a type
        // 1 message returns mAddressFrom.
        return isIncoming()?mAddressFrom:mAddressTo;
    }

    @Override
    public boolean delete(Context context) {
        // Removes the rows whose sms_id column matches this item's message ID and returns the
        // helper's result.
        return HolaDBHelper.getHelper(context).removeWebMessages("sms_id", getMessageID());
    }

    @Override
    public void markAsDeleted(Context context) {
        // Records the server ID in the offline deleted list without touching the local row.
        HolaUtils.addOfflineDeletedServerIDs(context, getMessageID());
    }

    @Override
    public void setType(int val) {
        mType = val;
    }

    @Override
    public void setStatus(int status) {
        // Stores the value as the desc code, so a later getStatus maps it through the same switch.
        mDesc = status;
    }

    @Override
    public void setRead(boolean read) {
        mRead = read? 1 : 0;
    }

    @Override
    public boolean isRead() {
        return mRead == 1;
    }

    @Override
    public boolean markAsRead(Context context) {
        // Updates the stored row only; the in-memory mRead field is left unchanged.
        return HolaDBHelper.getHelper(context).markWebMessagesAsRead(getMessageID());
    }

    @Override
    public String toString() {
        return "WebMessageItem{" +
                "address='" + getAddress() + '\'' +
                ", '" + mBody+ '\''+
                ", mWebSMSID=" + mWebSMSID +
                ", mWebThreadID=" + mWebThreadID +
                ", mSendingMethod=" + mSendingMethod +
                '}';
    }

    @Override
    public long getDateSent() {
        return mDateSent;
    }

    @Override
    public void setDateSent(long date) {
        mDateSent = date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the Parcel constructor exactly. Adding or
        // reordering a field in only one of them shifts every later value.
        dest.writeLong(mWebSMSID);
        dest.writeLong(mWebThreadID);
        dest.writeLong(mDate);
        dest.writeString(mAddressTo);
        dest.writeString(mAddressFrom);
        dest.writeString(mBody);
        dest.writeInt(mType);
        dest.writeInt(mRead);
        dest.writeInt(mDesc);
        dest.writeInt(mSendingMethod);
        dest.writeLong(mOwnerID);
        dest.writeLong(mDateSent);
    }

    private WebMessageItem(Parcel in) {
        mWebSMSID = in.readLong();
        mWebThreadID = in.readLong();
        mDate = in.readLong();
        mAddressTo = in.readString();
        mAddressFrom = in.readString();
        mBody = in.readString();
        mType = in.readInt();
        mRead = in.readInt();
        mDesc = in.readInt();
        mSendingMethod = in.readInt();
        mOwnerID = in.readLong();
        mDateSent = in.readLong();
    }

    /**
     * Creator required by the Parcelable framework to rebuild items from a Parcel and to allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<WebMessageItem> CREATOR = new Parcelable.Creator<WebMessageItem>() {
        public WebMessageItem createFromParcel(Parcel in) {
            return new WebMessageItem(in);
        }

        public WebMessageItem[] newArray(int size) {
            return new WebMessageItem[size];
        }
    };
}
