/*
 * Models one SMS as a message entity that UI adapters read through IMessage and that Android
 * components can pass to each other as a Parcelable. Instances come from the constructors, from a
 * cursor row whose column positions the caller supplies, or from querying a single content URI.
 * Each route fills a different subset of the id, thread, address, type, status, read and date
 * fields inherited from AbstractMessage. When parceled, null boxed fields are flattened to
 * sentinel values. getUri and getContact turn the stored id and address back into provider
 * lookups.
 */
package com.talvaren.client.entity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.telephony.TelephonyWrapper.Compatibility;
import com.talvaren.client.telephony.TelephonyWrapper.Sms;
import com.talvaren.client.ui.adapter.entity.IMessage;
import com.talvaren.client.util.ContactUtils;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.ksoap2.serialization.SoapObject;

public class ShortMessage extends AbstractMessage implements Parcelable, IMessage {

    private static final long serialVersionUID = -3178112426602289953L;

    public String body;

    /**
     * Stays null unless a cursor or provider row supplies it; writeToParcel stores null as 0, so a
     * parceled copy reads back 0 instead.
     */
    public Long date_sent;

    public static final Parcelable.Creator<ShortMessage> CREATOR = new Parcelable.Creator<ShortMessage>() {
        @Override
        public ShortMessage createFromParcel(Parcel pc) {
            return new ShortMessage(pc);
        }

        @Override
        public ShortMessage[] newArray(int size) {
            return new ShortMessage[size];
        }
    };

    @Override
    public SoapObject toSoapObject() {

        throw new RuntimeException("Not yet implemented!");
    }

    public ShortMessage(String address, Long date, String body) {
        this.address = address;
        this.date = date;
        this.body = body;
    }

    /**
     * Used only by from(Context, Uri), which fills the fields one at a time after the query
     * succeeds.
     */
    private ShortMessage() {
    }

    public ShortMessage(long _ID, String address, String body, int type, int status, long date) {

        this._ID = _ID;

        this.address = address;
        this.body = body;
        this.type = type;
        this.status = status;
        this.date = date;
    }

    public ShortMessage(long _ID, long threadID, String address, String body, long date,
            int status) {
        this._ID = _ID;
        this.threadID = threadID;
        this.address = address;
        this.body = body;
        this.date = date;
        this.status = status;
    }

    public ShortMessage(long _ID, long threadID, long date) {
        this._ID = _ID;
        this.threadID = threadID;
        this.date = date;

    }


    public ShortMessage(Long _id, Long threadID, Integer type, String address, String body,
            Long date, Integer status, Integer read) {
        this._ID = _id;
        this.threadID = threadID;
        this.type = type;
        this.address = address;
        this.body = body;
        this.date = date;
        this.status = status;
        this.read = read;
    }

    @Override
    public String toString() {
        return "_ID: " + _ID + "\naddress: " + address + "\nbody: " + body + "\ndate(full): "
                + date + "\nstatus: " + status;
    }

    /**
     * Mixes only _ID, body and address, seeded with HashCodeBuilder's odd pair 131 and 167, so two
     * messages that differ only in date or status produce the same value.
     */
    public int toUniqueHash() {
        return new HashCodeBuilder(131, 167).append(_ID).append(body).append(address).toHashCode();
    }


    /**
     * True only when type equals Sms.MESSAGE_TYPE_INBOX; every other type counts as not incoming.
     */
    @Override
    public boolean isIncoming() {
        return type.equals(Sms.MESSAGE_TYPE_INBOX);

    }

    /**
     * Make sure you include the required columns correctly in the cursor.
     * 
     * @param cursor
     * @param idx column indexes [_ID, DATE, READ, STATUS, BODY, TYPE, ADDRESS,
     *        DATE_SENT]; DATE_SENT may be -1 if not available
     */
    public static ShortMessage from(Cursor cursor, int[] idx) {
        // format "_id", "date", "read", "status", "body", "type",
        // "address", "date_sent"
        ShortMessage msg = new ShortMessage(cursor.getLong(idx[INDEX_SMS_ID]),
                cursor.getString(idx[INDEX_SMS_ADDRESS]), cursor.getString(idx[INDEX_SMS_BODY]),
                cursor.getInt(idx[INDEX_SMS_TYPE]), cursor.getInt(idx[INDEX_SMS_STATUS]),
                cursor.getLong(idx[INDEX_SMS_DATE]));

        // Read is set after construction because the constructor used above has no read parameter;
        // each idx slot holds a real cursor column, e.g. idx[INDEX_SMS_READ] is idx[2].
        msg.read = cursor.getInt(idx[INDEX_SMS_READ]);
        // A -1 in slot 7 leaves date_sent null rather than reading a column the cursor lacks.
        if (idx[INDEX_SMS_DATE_SENT] != -1)
            msg.date_sent = cursor.getLong(idx[INDEX_SMS_DATE_SENT]);
        return msg;
    }
    
    /**
     * Appends the id to the SMS content URI, e.g. _ID 42 gives CONTENT_URI/42; without an id there
     * is no row to address, so null is returned.
     */
    public Uri getUri()
    {
        if(_ID == null)
            return null;
        return Uri.withAppendedPath(Sms.CONTENT_URI, String.valueOf(_ID));
    }
    
    public PhoneContact getContact(Context context)
    {
    	return ContactUtils.addressToContact(context.getContentResolver(), address, true);
    }

    /**
     * These are slots in the idx array passed to from(Cursor, int[]), not cursor columns; the
     * caller puts the matching column position in each slot.
     */
    private static final int INDEX_SMS_ID = 0;
    private static final int INDEX_SMS_DATE = 1;
    private static final int INDEX_SMS_READ = 2;
    private static final int INDEX_SMS_STATUS = 3;
    private static final int INDEX_SMS_BODY = 4;
    private static final int INDEX_SMS_TYPE = 5;
    private static final int INDEX_SMS_ADDRESS = 6;
    private static final int INDEX_SMS_DATE_SENT = 7;

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Null boxed fields become sentinels: -1 for ids, 0 for dates, MESSAGE_TYPE_ALL,
        // STATUS_NONE and read 1, so a message with unknown read state comes back as read.
        dest.writeLong(_ID == null ? -1 : _ID);
        dest.writeLong(threadID != null ? threadID : -1);
        dest.writeLong(date == null ? 0 : date);
        dest.writeString(address);
        dest.writeInt(type == null ? Sms.MESSAGE_TYPE_ALL : type);
        dest.writeInt(status == null ? Sms.STATUS_NONE : status);
        dest.writeInt(read == null ? 1 : read);
        dest.writeLong(date_sent != null ? date_sent : 0);
        dest.writeString(body);
    }

    /**
     * Must read in the same order writeToParcel writes: three longs, address, three ints, a long,
     * then body; a mismatch shifts every later field.
     */
    public ShortMessage(Parcel pc) {
        _ID = pc.readLong();
        threadID = pc.readLong();
        date = pc.readLong();
        address = pc.readString();
        type = pc.readInt();
        status = pc.readInt();
        read = pc.readInt();
        date_sent = pc.readLong();
        body = pc.readString();
    }

    /**
     * Queries all columns of the URI and builds a message from the first row only; returns null
     * when the cursor is null or empty or when any read throws, and the finally block closes the
     * cursor either way.
     */
    public static ShortMessage from(Context context, Uri uri) {

        Cursor cur_message_info = null;
        ShortMessage sms = null;
        try {
            cur_message_info = context.getContentResolver().query(uri, null, null, null, null);

            if (cur_message_info != null && cur_message_info.moveToFirst()) {
                sms = new ShortMessage();

                sms._ID = cur_message_info.getLong(cur_message_info.getColumnIndex("_id"));
                sms.read = cur_message_info.getInt(cur_message_info.getColumnIndex(Sms.READ));
                sms.status = cur_message_info.getInt(cur_message_info.getColumnIndex(Sms.STATUS));
                sms.body = cur_message_info.getString(cur_message_info.getColumnIndex(Sms.BODY));
                sms.address = cur_message_info.getString(cur_message_info
                        .getColumnIndex(Sms.ADDRESS));
                // date_sent is read only when Compatibility reports the column is supported;
                // otherwise it stays null.
                if (Compatibility.supportsDateSent())
                    sms.date_sent = cur_message_info.getLong(cur_message_info
                            .getColumnIndex(Sms.DATE_SENT));
                sms.threadID = cur_message_info.getLong(cur_message_info
                        .getColumnIndex(Sms.THREAD_ID));
            }
        } catch (Exception e) {
            sms = null;
        } finally {
            if (cur_message_info != null) {
                if (!cur_message_info.isClosed()) {
                    cur_message_info.close();
                }
            }
        }
        return sms;
    }

    /**
     * Both id getters expose the provider row id, returning -1 for a message that has none.
     */
    public long getDeviceSMSID() {

        return _ID == null ? -1 : _ID;
    }

    @Override
    public long getMessageID() {

        return _ID == null ? -1 : _ID;
    }

    @Override
    public String getBody() {

        return this.body;
    }

    @Override
    public boolean containsMultimedia() {

        return false;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getDate() {
        return date;
    }

    /**
     * Tags every SMS with the DiskConversation source type.
     */
    @Override
    public int getSource() {
        return DiskConversation.CONV_TYPE;
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Returns false without touching the provider, so callers see the delete as not done.
     */
    @Override
    public boolean delete(Context c) {
        return false;
    }

    @Override
    public void markAsDeleted(Context c) {

    }

	@Override
	public void setMessageID(long messageID) {
		
	}

	@Override
	public void setType(int type) {
    		this.type=type;
		
	}

    @Override
    public void setStatus(int status) {

        this.status = status;
    }
    
    @Override
    public void setRead(boolean value) {

        // Stored as 1 or 0; isRead treats only 1 as read.
        this.read = value ? 1 : 0;
    }

    @Override
    public boolean isRead() {
        return read == 1;
    }

	@Override
	public boolean markAsRead(Context c) {
		return false;
	}


}
