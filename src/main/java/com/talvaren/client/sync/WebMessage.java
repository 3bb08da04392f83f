/*
 * Models one SMS as known both to the device and to the web service, with separate device and web
 * IDs, the two addresses, body, date, a web type code, a read flag and a delivery status code.
 * Instances come from two factories: buildDeviceMessage maps a device SMS row's telephony type and
 * status onto web codes, and buildWebMessage takes web values directly. Both factories go through
 * the private constructor, which decodes HTML entities in the body. toSoapObject writes the
 * message into an "sms" SOAP object, while getDeviceType and getDeviceStatus map the web codes
 * back to telephony constants. equals and hashCode use the ID pair, whereas equalsAsDuplicate
 * matches on content and a date window.
 */
package com.talvaren.client.sync;

import android.content.Context;
import android.net.Uri;

import com.talvaren.client.Prefs;
import com.talvaren.client.connect.entity.ISerializable;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.ConnectionUtils;
import com.talvaren.client.util.Utils;

import org.ksoap2.serialization.SoapObject;

public class WebMessage implements ISerializable{

	public static final int DESC_PENDING_1 = 0; // the first pending type
	public static final int DESC_PENDING_2 = 4; // the second pending type
	public static final int DESC_PENDING_3 = 8; // the third pending type

	public static final int DESC_DELIVERED = 1;

	/**
	 * Every code from here through DESC_NOT_DELIVERED_10, plus DESC_EXPIRED and
	 * DESC_INVALID_MSISDN, makes getDeviceStatus report STATUS_FAILED for a sent message.
	 */
	public static final int DESC_NOT_DELIVERED_1 = 2; // the following mean all
														// the same (not
														// delivered);
	public static final int DESC_NOT_DELIVERED_2 = 16;
	public static final int DESC_NOT_DELIVERED_3 = 43;
	public static final int DESC_NOT_DELIVERED_4 = 44;
	public static final int DESC_NOT_DELIVERED_5 = 45;
	public static final int DESC_NOT_DELIVERED_6 = 46;
	public static final int DESC_NOT_DELIVERED_7 = 47;
	public static final int DESC_NOT_DELIVERED_8 = 48;
	public static final int DESC_NOT_DELIVERED_9 = 49;
	public static final int DESC_NOT_DELIVERED_10 = 50;

	public static final int DESC_EXPIRED = 42;
	public static final int DESC_INVALID_MSISDN = 41;

	/**
	 * Soap
	 */
	private static final String KEY_SMS = "sms";
	private static final String KEY_READ = "read";
	private static final String KEY_DEVICE_SMS_ID = "device_sms_id";
	private static final String KEY_SMS_TYPE_ID = "sms_type_id";

	private static final String KEY_TO = "to";
	private static final String KEY_FROM = "from";
	private static final String KEY_THREAD_ID = "thread_id";
	private static final String KEY_ID = "id";
	private static final String KEY_MSTS = "msts";	
	private static final String KEY_DESC = "desc";
	private static final String KEY_TEXT = "text";	

	/**
	 * Sending methods
	 */
	public static final int SENDING_METHOD_UKNOWN = 0;
	public static final int SENDING_METHOD_HOLA = 1;
	public static final int SENDING_METHOD_FREE = 2;
	public static final int SENDING_METHOD_REMOTE_SIM = 3;

	private static final long serialVersionUID = 4206141095687467946L;

	protected WebMessage() {
	}

	/**
	 * The body must be non-null because fixEscapeCharacters dereferences it; the web ID, owner and
	 * web thread ID keep their -1 defaults unless set afterwards.
	 */
	private WebMessage(long deviceID, long deviceThreadId, long date, String from,
			String to, String text, int type, int status, int read) {
		this.mDeviceSMSID = deviceID;		
		this.mDeviceThreadID= deviceThreadId;
		this.mDate = date;
		this.mAddressFrom = from;
		this.mAddressTo = to;
		this.mBody = text;
		this.mType = type;
		this.mDesc = status;
		this.mRead = read;

		fixEscapeCharacters();
	}

	/** The data */
	private long mWebSMSID = -1;
	/**
	 * -1 marks an unknown ID for toString and getDeviceMessageUri, while toSoapObject sends an ID
	 * only when it is positive, so 0 is also left out there.
	 */
	private long mDeviceSMSID = -1;
	private long mDeviceThreadID = -1;
	private long mWebThreadID = -1; // thread_id
	private String mAddressFrom;
	private String mAddressTo;
	private String mBody;
	private long mDate = 0;
	private int mType; // kind of message..(inbox, outbox, sent, send ,draft)
	private int mRead;
	private int mDesc;// status
	private long mOwnerID=-1;
	private int mSendingMethod = SENDING_METHOD_UKNOWN;
	private long mDateSent;

	/**
	 * Only sent messages map to a real status: DESC_DELIVERED gives STATUS_COMPLETE, and any
	 * failure code gives STATUS_FAILED. Pending or unlisted codes, and every other type, fall
	 * through to STATUS_NONE. For example, type 2 with desc 44 gives STATUS_FAILED, while type 1
	 * with desc 1 gives STATUS_NONE.
	 */
	public int getDeviceStatus() {
		switch (mType) {

		case MESSAGE_TYPE_SENT: {
			switch (mDesc) {
			case WebMessage.DESC_DELIVERED:
				return TelephonyWrapper.Sms.STATUS_COMPLETE;
			case WebMessage.DESC_NOT_DELIVERED_1:
			case DESC_NOT_DELIVERED_2:
			case DESC_EXPIRED:
			case DESC_INVALID_MSISDN:
			case DESC_NOT_DELIVERED_3:
			case DESC_NOT_DELIVERED_4:
			case DESC_NOT_DELIVERED_5:
			case DESC_NOT_DELIVERED_6:
			case DESC_NOT_DELIVERED_7:
			case DESC_NOT_DELIVERED_8:
			case DESC_NOT_DELIVERED_9:
			case DESC_NOT_DELIVERED_10:
				return TelephonyWrapper.Sms.STATUS_FAILED;
			}
		}
		}
		return TelephonyWrapper.Sms.STATUS_NONE;
	}

	/** get the Device URI */
	public Uri getDeviceMessageUri() {
		// Yields null for web-only messages, whose device ID buildWebMessage sets to -1; otherwise
		// the device ID is appended to the SMS content URI.
		return getDeviceSMSID() != -1 ? Uri.withAppendedPath(
				TelephonyWrapper.Sms.CONTENT_URI, String.valueOf(getDeviceSMSID())) : null;
	}

	/**
	 * Web message types
	 */
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;
	public static final int MESSAGE_TYPE_DRAFT = 3;
	public static final int MESSAGE_TYPE_OUTBOX = 4;
	public static final int MESSAGE_TYPE_FAILED = 5;

	/********************* SOAP SERVICE METHODS **********************************/

	public void setWebSMSID(long id) {
		this.mWebSMSID = id;
	}

	@Override
	public SoapObject toSoapObject() {
		SoapObject children = new SoapObject("", KEY_SMS);

		// id and device_sms_id are included only when positive, so a message the server has not
		// assigned an ID yet is sent without them.
		if (mWebSMSID > 0) {
			ConnectionUtils.addPropertySafely(children, KEY_ID, mWebSMSID);
		}
		
		// The web thread ID wins; the device thread ID goes under the same key only when no
		// positive web ID is set. For example, web -1 and device 12 sends thread_id 12.
		if (mWebThreadID > 0) {
			ConnectionUtils.addPropertySafely(children, KEY_THREAD_ID, mWebThreadID);
		} else if (
				mDeviceThreadID> 0) {
			ConnectionUtils.addPropertySafely(children, KEY_THREAD_ID, mDeviceThreadID);
		}
		ConnectionUtils.addPropertySafely(children, KEY_SMS_TYPE_ID, mType);
		ConnectionUtils.addPropertySafely(children, KEY_FROM, mAddressFrom);
		ConnectionUtils.addPropertySafely(children, KEY_TO, mAddressTo);
		ConnectionUtils.addPropertySafely(children, KEY_TEXT, mBody);
		ConnectionUtils.addPropertySafely(children, KEY_READ, mRead);
		ConnectionUtils.addPropertySafely(children, KEY_DESC, mDesc);
	 
		// Convert the time to server time
		ConnectionUtils.addPropertySafely(children, KEY_MSTS,
				ConnectionUtils.doubletoString(ConnectionUtils.toServerDate(mDate)));
		
		if (mDeviceSMSID > 0) {
			ConnectionUtils.addPropertySafely(children, KEY_DEVICE_SMS_ID,
					mDeviceSMSID);
		}

		return children;
	}

	public long getDeviceSMSID() {
		return mDeviceSMSID;
	}

	public void setDateSent(long date) {
		mDateSent = date;
	}

	public long getDeviceThreadID() {
		return mDeviceThreadID;
	}

	public long getWebThreadID() {
		return this.mWebThreadID;
	}

	public long getDate() {
		return mDate;
	}

	public void setOwnerID(long ownerID) {
		this.mOwnerID = ownerID;
	}

	public long getWebSMSID() {
		return mWebSMSID;
	}

	public long getOwnerID() {
		return mOwnerID;
	}

	public String getAddressFrom() {
		return mAddressFrom;
	}

	public String getAddressTo() {
		return mAddressTo;
	}

	/**
	 * Returns the other party: the sender for inbox messages, the recipient for every other type,
	 * including drafts, outbox and failed.
	 */
	public String getAddress() {
		if (this.isIncoming()) {
			return mAddressFrom;
		} else {
			return mAddressTo;
		}
	}

	/**
	 * The body must not be null, since every call below dereferences it. The patterns are regexes,
	 * and "\\<", "\\>" and "\\&" are escaped replacement strings that yield "<", ">" and "&".
	 * "&amp;" is decoded last so that "&amp;lt;" becomes the literal "&lt;" rather than "<".
	 */
	private void fixEscapeCharacters() {
		// Decode the HTML entities in the body
		this.mBody = mBody.replaceAll("&quot;", "\"");
		mBody = mBody.replaceAll("&apos;", "'");
		mBody = mBody.replaceAll("&lt;", "\\<");
		mBody = mBody.replaceAll("&gt;", "\\>");
		mBody = mBody.replaceAll("&amp;", "\\&");

	}

	public boolean isIncoming() {
		return mType == MESSAGE_TYPE_INBOX;
	}

	public String getBody() {
		return mBody;
	}

	public int getRead() {
		return mRead;
	}

	public int getType() {
		return mType;
	}

	public int getDesc() {
		return mDesc;
	}

	public boolean isRead() {
		return mRead == 1;
	}

	@Override
	public String toString() {

		StringBuilder b = new StringBuilder();
		if (this.mDeviceSMSID != -1) {
			b.append("[D:").append(this.mDeviceSMSID).append("] ");
		}

		if (this.mWebSMSID != -1) {
			b.append("[W:").append(this.mWebSMSID).append("] ");
		}

		// For example, a message with both IDs prints as "[D:5] [W:9] " followed by the address
		// and the quoted body.
		b.append(getAddress()).append("'").append(this.getBody()).append("'");

		return b.toString();
	}

	public void setRead(boolean b) {
		this.mRead = b ? 1 : 0;
	}

	public void setDeviceThreadID(long id) {
		this.mDeviceThreadID= id;
	}

	public void setWebThreadID(long webThreadId) {
		this.mWebThreadID = webThreadId;
	}

	/**
	 * False when Prefs has no device ID; otherwise the stored device ID must equal the owner,
	 * which stays -1 unless setOwnerID was called.
	 */
	public boolean isMyMessage(Context context) {
		Long id = Prefs.getDeviceID(context);
		return id == null ? false : id.equals(mOwnerID);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		else {
			// Any object for which Utils.as yields null compares unequal; otherwise both the web
			// and the device IDs must match.
			WebMessage msg = Utils.as(WebMessage.class, obj);
			return msg != null && mWebSMSID == msg.mWebSMSID
					&& mDeviceSMSID == msg.mDeviceSMSID;
		}
	}

	@Override
	public int hashCode() {
		// Sums both IDs and truncates to int, which keeps it consistent with equals, since equal
		// messages share both IDs.
		return (int) (mDeviceSMSID + mWebSMSID);
	}

	/**
	 * Ignores the IDs entirely: the same body, dates within compareDateAsDuplicate's window,
	 * matching other-party addresses and the same direction are all required. msg must be
	 * non-null.
	 */
	public boolean equalsAsDuplicate(WebMessage msg) {
		return Utils.compare(mBody, msg.mBody) 
				&& compareDateAsDuplicate(msg.mDate)
				&& Utils.compareAddresses(getAddress(), msg.getAddress()) 
				&& Utils.compare(isIncoming(), msg.isIncoming());
	}

	/**
	 * Generate a web message from the device's message data
	 */
	public static WebMessage buildDeviceMessage(Context context, long _ID,
			long threadId, long date, String address, String body, int type,
			int status, int read) {
		int max_type;
		// Every type except sent keeps this pending code, as does a sent message whose status
		// matches none of the four branches.
		int desc = DESC_PENDING_1;
		String fromAddress, toAddress;
		// address is always the other party; the user's own address from Prefs fills the opposite
		// side, so every non-inbox type, including drafts, names the user as sender.
		if (type == TelephonyWrapper.Sms.MESSAGE_TYPE_INBOX) {
			fromAddress = address;
			toAddress = Prefs.getUserAddress(context);
		} else { // If it's an outbox or a sent
			fromAddress = Prefs.getUserAddress(context);
			toAddress = address;
		}

		// The web type numbers equal the MESSAGE_TYPE_* constants above, and an unrecognised
		// device type falls back to 2, sent.
		if (type == TelephonyWrapper.Sms.MESSAGE_TYPE_INBOX) {
			max_type = 1;
		} else if (type == TelephonyWrapper.Sms.MESSAGE_TYPE_SENT) {
			max_type = 2;
			if (status == TelephonyWrapper.Sms.STATUS_COMPLETE) {
				desc = DESC_DELIVERED;
			} else if (status == TelephonyWrapper.Sms.STATUS_FAILED) {
				desc = DESC_NOT_DELIVERED_1;
			} else if (status == TelephonyWrapper.Sms.STATUS_NONE) {
				desc = DESC_PENDING_1;
			} else if (status == TelephonyWrapper.Sms.STATUS_PENDING) {
				desc = DESC_PENDING_1;
			}

		} else if (type == TelephonyWrapper.Sms.MESSAGE_TYPE_OUTBOX) {
			max_type = 4;
		} else if (type == TelephonyWrapper.Sms.MESSAGE_TYPE_DRAFT) {
			max_type = 3; // draft!
		} else if (type == TelephonyWrapper.Sms.MESSAGE_TYPE_FAILED) {
			max_type = 5; // failed
		} else {
			max_type = 2; // Sent
		}

		WebMessage msg = new WebMessage(_ID, threadId, date, fromAddress, toAddress,
				body, max_type, desc, read);
		return msg;

	}

	
	public static WebMessage buildWebMessage(long webMessageId, long webThreadId, long owner,
			long date, String from, String to, String body, int type,
			int desc, int read, int sendingMethod) {

		// Device IDs are -1, so getDeviceMessageUri returns null and toSoapObject omits
		// device_sms_id.
		WebMessage msg = new WebMessage(-1, -1, date, from, to,
				body, type, desc, read);
		msg.setWebSMSID(webMessageId);
		msg.setOwnerID(owner);
		msg.setWebThreadID(webThreadId);
		msg.setSendingMethod(sendingMethod);
		return msg;

	}

	/**
	 * Convert the Web type to device type
	 * 
	 * @return the device message type
	 */
	public int getDeviceType() {
		// Inverse of buildDeviceMessage's type mapping; any unlisted web type becomes the device
		// sent type, matching that method's fallback.
		return mType == WebMessage.MESSAGE_TYPE_DRAFT ? TelephonyWrapper.Sms.MESSAGE_TYPE_DRAFT
				: mType == WebMessage.MESSAGE_TYPE_INBOX ? TelephonyWrapper.Sms.MESSAGE_TYPE_INBOX
						: mType == WebMessage.MESSAGE_TYPE_OUTBOX ? TelephonyWrapper.Sms.MESSAGE_TYPE_OUTBOX
								: mType == WebMessage.MESSAGE_TYPE_SENT ? TelephonyWrapper.Sms.MESSAGE_TYPE_SENT
										: mType == WebMessage.MESSAGE_TYPE_FAILED ? TelephonyWrapper.Sms.MESSAGE_TYPE_FAILED
												: TelephonyWrapper.Sms.MESSAGE_TYPE_SENT;
	}

	public boolean compareDateAsDuplicate(long date) {
		// The bound is inclusive: 10000 against 11000 counts as a duplicate, but 10000 against
		// 11001 does not.
		return Math.abs(getDate() - date) <= 1000;
	}

	public int getSendingMethod() {
		return this.mSendingMethod;
	}
	
	public void setSendingMethod(int sendingMethod) {
		this.mSendingMethod = sendingMethod;
	}
	
}
