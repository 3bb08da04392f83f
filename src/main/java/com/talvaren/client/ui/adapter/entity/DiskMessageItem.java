/*
 * Wraps one SMS or MMS row from the combined messaging provider as a parcelable message for the
 * conversation UI. The cursor constructor reads the type discriminator column and fills either the
 * SMS fields or the MMS fields; for MMS it reuses a bundle from the shared MMSBundleCache keyed by
 * message id, or else queries the part table, joins text parts into a body, turns image, video and
 * other media parts into thumbnail entries with view intents, and caches the bundle. writeToParcel
 * and the Parcel constructor must keep the same field order, and the bundle itself is not
 * parcelled but looked up again in the cache. Read and delete actions go through the content
 * resolver on the message URI, and SMS actions also update the app's synced-message records.
 */
package com.talvaren.client.ui.adapter.entity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.R;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.data.MMSBundleCache;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.MMSBundle;
import com.talvaren.client.entity.MMSThumbnailEntry;
import com.talvaren.client.graphics.GraphicsUtils;
import com.talvaren.client.sync.SyncedAssociation;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.MessageColumnMap;
import com.talvaren.client.util.MessagingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DiskMessageItem implements MessageDescription {

    private static final String TAG = DiskMessageItem.class.getSimpleName();

    private static final boolean DEBUG = false;

    private static final String CT_AUDIO_TYPE = "audio";
    private static final String CT_IMAGE_TYPE = "image";
    private static final String CT_VIDEO_TYPE = "video";
    private static final String CT_TEXT_TYPE = "text";

    // ///// MMS parsing ///////////////////
    private static Uri URI_PARTS = Uri.parse("content://mms/part/");

    /**
     * Column names used only as keys for getColumnIndex in fetchMmsParts; the part query itself
     * passes a null projection, so every column is returned.
     */
    public static final String[] PROJECTION_PARTS = new String[] { "_id", // 0
            TelephonyWrapper.Mms.Part.MSG_ID, // 1
            TelephonyWrapper.Mms.Part.CONTENT_TYPE, // 2
            TelephonyWrapper.Mms.Part._DATA // 3
    };

    /**
     * Positions inside PROJECTION_PARTS, not cursor column positions; cursor positions are looked
     * up by name.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_MID = 1;
    private static final int INDEX_CT = 2;
    private static final int INDEX_DATA = 3;

    // ///// MMS parsing ////////////

    public static final Parcelable.Creator<DiskMessageItem> CREATOR = new Parcelable.Creator<DiskMessageItem>() {

        public DiskMessageItem createFromParcel(Parcel pc) {
            return new DiskMessageItem(pc);
        }

        public DiskMessageItem[] newArray(int size) {
            return new DiskMessageItem[size];
        }
    };
    /**
     * Treated as bytes by calculateMessageSize; only the MMS path sets it, so it stays 0 for SMS.
     */
    private int messageSize = 0;
    public String body;
    public int type;
    public int status;
    /**
     * Milliseconds for both kinds: MMS seconds are scaled by 1000 in the constructor, SMS values
     * are stored as read.
     */
    public long date;
    private long dateSent;
    public String address;

    public long msgID;

    public String subject;
    public int subjectCharset;
    public int mms_error_type;
    public int mms_textOnly;
    private long expiry_date;
    private String messageSizeLabel;

    public int read;
    public int locked;
    private Uri messageUri;
    /**
     * Fixed at construction from the discriminator column or the parcel, and it picks the SMS or
     * MMS column names used in markAsRead and isIncoming.
     */
    private final boolean isMMS;
    public int deliveryReport;

    /**
     * Null for SMS, and for an MMS built without a Context or unparcelled when the cache holds no
     * entry for its id.
     */
    private MMSBundle mMMSBundle;

    /**
     * ctx may be null; an MMS then gets only a cached bundle and no part query. The discriminator
     * column must be non-null, since equalsIgnoreCase is called on it.
     */
    public DiskMessageItem(Context ctx, Cursor cursor) {
        // this could be sms or mms

        int col_id = cursor.getColumnIndex("_id");
        msgID = cursor.getLong(col_id);

        int col_type_discr = cursor
                .getColumnIndex(TelephonyWrapper.MmsSms.TYPE_DISCRIMINATOR_COLUMN);
        String type_discr = cursor.getString(col_type_discr);

        // Only "mms" in any letter case selects the MMS path; every other value is handled as an
        // SMS.
        isMMS = type_discr.equalsIgnoreCase("mms") ? true : false;

        if (isMMS) {
            messageUri = ContentUris.withAppendedId(TelephonyWrapper.Mms.CONTENT_URI, msgID);

            int col_subject = cursor.getColumnIndex(TelephonyWrapper.Mms.SUBJECT);
            subject = cursor.getString(col_subject);

            int col_date = cursor.getColumnIndex(TelephonyWrapper.Mms.DATE);
            // The MMS provider stores this date in seconds, so multiplying by 1000 lines it up
            // with SMS dates, which are already milliseconds.
            date = cursor.getLong(col_date) * 1000L;

            int col_read = cursor.getColumnIndex(TelephonyWrapper.Mms.READ);
            read = cursor.getInt(col_read);

            int col_type = cursor.getColumnIndex(TelephonyWrapper.Mms.MESSAGE_BOX);
            type = cursor.getInt(col_type);

            int col_locked = cursor.getColumnIndex(TelephonyWrapper.Mms.LOCKED);
            locked = cursor.getInt(col_locked);

            int col_delivery = cursor.getColumnIndex(TelephonyWrapper.Mms.DELIVERY_REPORT);
            deliveryReport = cursor.getInt(col_delivery);

            int col_mmserror = cursor.getColumnIndex(TelephonyWrapper.MmsSms.PendingMessages.ERROR_TYPE);
            mms_error_type = cursor.getInt(col_mmserror);
            int col_mms_textonly = cursor.getColumnIndex(TelephonyWrapper.Mms.TEXT_ONLY);
            mms_textOnly = cursor.getInt(col_mms_textonly);

            int col_mms_size = cursor.getColumnIndex(TelephonyWrapper.Mms.MESSAGE_SIZE);
            messageSize = cursor.getInt(col_mms_size);

            int col_mms_expiry = cursor.getColumnIndex(TelephonyWrapper.Mms.EXPIRY);
            expiry_date = cursor.getLong(col_mms_expiry) * 1000L;

            // When the platform lacks the column, dateSent keeps its default of 0.
            if (TelephonyWrapper.Compatibility.supportsDateSent()) {
                int col_date_sent = cursor.getColumnIndex(TelephonyWrapper.Mms.DATE_SENT);
                dateSent = cursor.getLong(col_date_sent) * 1000L;
            }

            // Checking the cache first means binding the same MMS again skips the part query and
            // thumbnail decoding.
            mMMSBundle = MMSBundleCache.getInstance().getMMSBundle(msgID);
            // fetch the content if we did not download it yet
            if (mMMSBundle == null && ctx != null) {
                StringBuilder body = new StringBuilder();
                fetchMmsParts(ctx, body);

                // store the collected text as the bundle body
                finilizeBody(body);

                // push the MMSBundle in cache
                if (mMMSBundle != null) {
                    MMSBundleCache.getInstance().addPart(msgID, mMMSBundle);
                }
            }
            // fetchMmsParts assigns a fresh bundle before querying, so the bundle is non-null
            // after a fetch even if reading failed; a cached bundle gives its body as well.
            if (mMMSBundle != null) {
                // An MMS body never comes from the cursor; it is the text collected from the
                // parts.
                this.body = mMMSBundle.getBody().toString();
            }
            // Integer division truncates: 5000 bytes gives 5000 / 1024 = 4, so "4KB", and anything
            // under 1024 bytes gives "0KB".
            messageSizeLabel = calculateMessageSize(messageSize);

        } else {
            // this is an SMS
            messageUri = ContentUris.withAppendedId(TelephonyWrapper.Sms.CONTENT_URI, msgID);

            // Only the SMS path reads the address; an MMS address stays null until
            // queryForMMSAddress resolves it.
            int col_address = cursor.getColumnIndex(TelephonyWrapper.Sms.ADDRESS);
            address = cursor.getString(col_address);

            int col_body = cursor.getColumnIndex(TelephonyWrapper.Sms.BODY);
            body = cursor.getString(col_body);

            int col_type = cursor.getColumnIndex(TelephonyWrapper.Sms.TYPE);
            type = cursor.getInt(col_type);

            int col_status = cursor.getColumnIndex(TelephonyWrapper.Sms.STATUS);
            status = cursor.getInt(col_status);

            int col_date = cursor.getColumnIndex(TelephonyWrapper.Sms.DATE);
            date = cursor.getLong(col_date);

            int col_read = cursor.getColumnIndex(TelephonyWrapper.Sms.READ);
            read = cursor.getInt(col_read);

            int col_locked = cursor.getColumnIndex(TelephonyWrapper.Sms.LOCKED);
            locked = cursor.getInt(col_locked);

            // The SMS path gates DATE_SENT on a different compatibility check than the MMS path,
            // and the value is kept in milliseconds without scaling.
            if (TelephonyWrapper.Compatibility.isMmsSmsDateSentSupported()) {
                int col_date_sent = cursor.getColumnIndex(TelephonyWrapper.Sms.DATE_SENT);
                dateSent = cursor.getLong(col_date_sent);
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field added or moved
     * must change both methods together.
     */
    public DiskMessageItem(Parcel pc) {
        isMMS = pc.readInt() == 1;
        msgID = pc.readLong();
        messageUri = Uri.parse(pc.readString());
        subject = pc.readString();
        date = pc.readLong();
        dateSent = pc.readLong();

        read = pc.readInt();
        locked = pc.readInt();
        deliveryReport = pc.readInt();

        mms_error_type = pc.readInt();
        mms_textOnly = pc.readInt();
        messageSizeLabel = pc.readString();
        expiry_date = pc.readLong();
        body = pc.readString();
        address = pc.readString();
        type = pc.readInt();
        status = pc.readInt();
        messageSize = pc.readInt();
        
        // The id comes from the parcelled URI, which matches msgID for items built from a cursor;
        // with no cache entry the bundle stays null, giving zero thumbnails and isDownloaded
        // false.
        mMMSBundle = MMSBundleCache.getInstance().getMMSBundle(ContentUris.parseId(messageUri));
    }

    /**
     * Leaves all state unchanged; getMessageID always parses the id from messageUri, so the id is
     * fixed once the item is built.
     */
    @Override
    public void setMessageID(long messageID) {
    }

    public Uri getMessageUri() {
        return messageUri;
    }

    @Override
    public long getDateSent() {
        return dateSent;
    }

    @Override
    public void setDateSent(long date) {
        dateSent = date;
    }
    
	
	public boolean isTextOnly() {
		return mms_textOnly == 1;
	}

    @Override
    public boolean isRead() {
        return read == 1;
    }

    /**
     * Succeeds only when exactly one provider row is updated. The local read field is not changed
     * here; setRead does that. For SMS the synced-message row keyed by device_sms_id is also
     * flagged with dirty value 1.
     */
    @Override
    public boolean markAsRead(Context ctx) {
        ContentValues values = new ContentValues(1);
        values.put(
                isMMS ? TelephonyWrapper.Mms.READ : TelephonyWrapper.Sms.READ, 1);

        boolean success = ctx.getContentResolver().update(getMessageUri(), values, null, null) == 1;

        if (success && !isMMS) {
            HolaDBHelper.getHelper(ctx).updateSyncedMessagesDirtyValues(
            		"device_sms_id",
            		getMessageID(), 1);
        }

        return success;
    }

    public boolean isLocked() {
        return locked == 1;
    }

    /**
     * Reads the discriminator through a column index precomputed in the map instead of looking it
     * up by name on every row.
     */
    public static boolean isMMS(Cursor cursor, MessageColumnMap map) {
        int col_type_discr = map.COL_TYPE_DISCRIMINATOR_COLUMN;
        String type_discr = cursor.getString(col_type_discr);

        return type_discr.equalsIgnoreCase("mms") ? true : false;
    }

    /**
     * A downloaded MMS never counts as expired; otherwise the millisecond expiry is compared with
     * now, so an item with expiry_date left at 0, such as an SMS, reports expired.
     */
    public boolean hasExpired() {
        return (isDownloaded() ? false : expiry_date < System.currentTimeMillis());
    }

    /**
     * The write order here is the read order of the Parcel constructor; messageUri is always set
     * by both constructors, so its toString is written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isMMS ? 1 : 0);
        dest.writeLong(msgID);
        dest.writeString(messageUri.toString());
        dest.writeString(subject);
        dest.writeLong(date);
        dest.writeLong(dateSent);
        dest.writeInt(read);
        dest.writeInt(locked);
        dest.writeInt(deliveryReport);
        dest.writeInt(mms_error_type);
        dest.writeInt(mms_textOnly);
        dest.writeString(messageSizeLabel);
        dest.writeLong(expiry_date);
        dest.writeString(body);
        dest.writeString(address);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeInt(messageSize);
    }

    /**
     * Resolves the sender through the provider only while the address is null and the item is an
     * MMS, then stores it on the field so later calls return it directly.
     */
    public String queryForMMSAddress(Context ctx) {
        if (address == null && isMMS) {
            // get the raw address
            address = MessagingUtils.getFrom(ctx, getMessageUri());
        }
        return address;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public boolean delete(Context ctx) {

        // Reports success only when exactly one row was removed.
        return ctx.getContentResolver().delete(getMessageUri(), null, null) == 1;
    }

    @Override
    public void markAsDeleted(Context ctx) {
        // MMS items have no synced records here, so only SMS go on to touch the local sync tables.
        if (containsMultimedia()) {
            return;
        }
        HolaDBHelper holahelper = HolaDBHelper.getHelper(ctx);
        // The association is fetched before its row is deleted, because the server id queued for
        // offline deletion comes from it; SMS without an association are left alone.
        SyncedAssociation assosiation = holahelper.getSyncedAssociationsFrom(
        		"device_sms_id",
                getMessageID());
        if (assosiation != null) {
            holahelper.deleteSyncedMessagesByID(
            		"device_sms_id",
                    getMessageID());
            HolaUtils.addOfflineDeletedServerIDs(ctx,
                    assosiation.getServerID());
        }
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void setRead(boolean value) {
        read = (value) ? 1 : 0;
    }

    /**
     * Parsed from the URI rather than read from msgID, which is why setMessageID has no effect.
     */
    @Override
    public long getMessageID() {		
        return ContentUris.parseId(getMessageUri());
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public boolean containsMultimedia() {
        return isMMS;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public int getSource() {
        return DiskConversation.CONV_TYPE;
    }

    private String calculateMessageSize(int size) {
        return (size / 1024) + "KB";
    }

    public int getThumbnailCount() {
        return mMMSBundle != null ? mMMSBundle.getPartCount() : 0;
    }

    /**
     * Assigns a fresh bundle before querying, so after this call the bundle is never null even if
     * reading fails. Parts are matched by MSG_ID equal to msgID, and any exception ends the loop
     * while keeping the text and parts already collected.
     */
    @SuppressLint("NewApi")
	private void fetchMmsParts(Context ctx, StringBuilder body) {
		mMMSBundle = new MMSBundle();

		ContentResolver cr = ctx.getContentResolver();

		Cursor cursor = null;
		try {
			cursor = cr.query(URI_PARTS, null, PROJECTION_PARTS[INDEX_MID]
					+ " = ?", new String[] { String.valueOf(msgID) }, null);

			int iID = cursor.getColumnIndex(PROJECTION_PARTS[INDEX_ID]);
			int iCT = cursor.getColumnIndex(PROJECTION_PARTS[INDEX_CT]);
			int iData = cursor.getColumnIndex(PROJECTION_PARTS[INDEX_DATA]);
			// May be -1 when the provider has no TEXT column; the fallback below checks for that.
			int iText = cursor.getColumnIndex(TelephonyWrapper.Mms.Part.TEXT);

			while (cursor.moveToNext()) {
				int pid = cursor.getInt(iID);
				String ct = cursor.getString(iCT);
				// skip the SMIL layout part
				if (ct != null && ct.equals("application/smil")) {
					continue;
				}

				cursor.getInt(iData);

				InputStream is = null;
				// try to open the stream the regular way first
				Uri uri = ContentUris.withAppendedId(URI_PARTS, pid);
				// An IOException here leaves the stream null, so the part falls to the text-column
				// branch instead of failing the whole message.
				try {
					is = cr.openInputStream(uri);
				} catch (IOException e) {
				}

				if (is == null) {
					// no stream for this part; fall back to the text column
					// for text parts and ignore the rest
					if (iText >= 0 && ct != null && ct.startsWith("text/")) {
						String str = cursor.getString(iText);
						appendToBody(body, str);
					}
				} else {
					// parse the content type of the part and decide how to
					// save the data.
					if (ct != null) {
						// Example traces: "image/jpeg" gives 1, "application/ogg" falls to the
						// extension map and gives 2, and "application/pdf" gives -1, which still
						// reaches the media branch and is added with a null thumbnail.
						int mime_type = getPartType(ct);
						// is this a text part?
						if (mime_type == 0) {
							// fetchPart reads the whole stream and closes it itself; empty or null
							// text is skipped so no blank line is added to the body.
							CharSequence text = fetchPart(is);
							if (!TextUtils.isEmpty(text)) {
								appendToBody(body, text);
							}
						} else {
							// we have a multimedia content, handle image/audio/video
							Bitmap thumbnail = null;
							// Image thumbnails are decoded from the open stream, while video
							// thumbnails are taken from the part URI.
							if (mime_type == 1)
								thumbnail = GraphicsUtils.getImageThumbnail(cr, is);
							else if (mime_type == 3)
								thumbnail = GraphicsUtils.getVideoThumbnail(cr, uri);
							else if (mime_type == 2)
								thumbnail = null;// no thumbnail for audio
							// add the part
							addMMSPart(thumbnail, uri, ct, mime_type);
						}
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								Log.e(TAG, "Failed to close stream", e);
							}
						}
					} else {
						// A part with no content type is dropped after its stream is closed.
						try {
							is.close();
						} catch (IOException e) {
							Log.e(TAG, "Failed to close stream", e);
						}
					}
				}
			}
        } catch (Exception e) {
            // the parts could not be read; keep whatever was collected
            return;
        } finally {
			// Runs also on the early return from the catch block, so the part cursor is closed on
			// every path.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
    }

    /*
     * Maps a content type to a part type:
     * 0 - text, 1 - image, 2 - audio, 3 - video.
     */
    private int getPartType(final String ct) {
        // Only the major type and the text after the first '/' are used; a content type without
        // '/' makes temp[1] throw, which fetchMmsParts catches, ending part reading for the
        // message.
        String[] temp = ct.split("/");
        String mime = temp[0];
        String ext = temp[1];
        return mime.equals(CT_AUDIO_TYPE) ? 2
                : mime.equals(CT_IMAGE_TYPE) ? 1
                : mime.equals(CT_VIDEO_TYPE) ? 3
                : mime.equals(CT_TEXT_TYPE) ? 0
                : getContentTypeFromFileExtension(ext);
    }

    /**
     * Each part keeps its thumbnail, which may be null, a view intent for its content URI and its
     * part type id.
     */
    private void addMMSPart(Bitmap image, Uri data, String contentType, int contentTypeID) {
        mMMSBundle.addPart(new MMSThumbnailEntry(image, buildIntent(data, contentType),
                contentTypeID));
    }

    /**
     * The read-URI grant lets whichever app handles ACTION_VIEW open the part's content URI.
     */
    private Intent buildIntent(Uri uri, String contentType) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, contentType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Separates pieces with a newline but adds none before the first: "Hi" then "there" becomes
     * "Hi\nthere".
     */
    private void appendToBody(StringBuilder body, CharSequence text) {
        if (body.length() != 0) {
            body.append("\n");
        }
        body.append(text);
    }

    private void finilizeBody(StringBuilder body) {
        mMMSBundle.setBody(body.toString());
    }

    public String toString() {
        return "MessageItem{" + "address='" + getAddress() + "', '" + getBody() + "', messageID="
                + getMessageID() + '}';
    }

    /**
     * Copies the stream in 256-byte chunks until read returns -1, then decodes the bytes with the
     * platform default charset. An empty stream gives "", an IOException gives null, and the
     * stream is closed in every case.
     */
    private CharSequence fetchPart(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int b;
            byte[] buffer = new byte[256];
            b = is.read(buffer);
            while (b >= 0) {
                baos.write(buffer, 0, b);
                b = is.read(buffer);
            }
            // just going to ignore the character set.
            return new String(baos.toByteArray());
        } catch (IOException e) {
            // just return null
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    @Override
    public boolean isIncoming() {
        return isMMS ? (type == TelephonyWrapper.Mms.MESSAGE_BOX_INBOX)
                : (type == TelephonyWrapper.Sms.MESSAGE_TYPE_INBOX);
    }

    public MMSThumbnailEntry getMMSThumbnail(int position) {
        return mMMSBundle == null ? null : mMMSBundle.getPart(position);
    }

    public String getSubject() {
        return subject;
    }

    public CharSequence getFormattedSubject(Resources res) {
        return TextUtils.isEmpty(subject) ? null : "<" + res.getString(R.string.mms_subject) + ": "
                + subject + ">";
    }

    /**
     * Needs a bundle and either a non-empty body or at least one part; an SMS has no bundle and so
     * always reports false.
     */
    public boolean isDownloaded() {
        return (mMMSBundle == null ? false : (!TextUtils.isEmpty(body) || mMMSBundle
                .getPartCount() != 0));
    }

    /**
     * Builds up to three newline-separated lines: the formatted subject when there is one, the
     * size label, then the expired or expires label with the formatted expiry time. The size and
     * expiry strings always contain ": ", so those two lines are always added.
     */
    public String getPendingMMSDetails(Context ctx) {
        Resources res = ctx.getResources();
        StringBuilder body = new StringBuilder();
        CharSequence subject = getFormattedSubject(res);
        if (!TextUtils.isEmpty(subject)) {
            body.append(subject);
        }
        CharSequence size = res.getString(R.string.message_size) + ": " + getMessageSize();
        if (!TextUtils.isEmpty(size)) {
            if (body.length() != 0) {
                body.append("\n");
            }
            body.append(size);
        }
        String expiry = hasExpired() ? res.getString(R.string.expired)
                : res.getString(R.string.expires);
        expiry += ": " + MessagingUtils.formatTimeStampString(ctx, expiry_date, true);
        if (!TextUtils.isEmpty(expiry)) {
            if (body.length() != 0) {
                body.append("\n");
            }
            body.append(expiry);
        }

        return body.toString();
    }

    public String getMessageSize() {
        return messageSizeLabel;
    }

    @Override
    public int describeContents() {
        // The octal literal 00 equals 0, so no special contents such as file descriptors are
        // declared.
        return 00;
    }

    // /// MMS parsing //////
    // File Extension - Content Type Values Mapping
    private static Map<String, Integer> fileExtensions;
    private static final String[] SEEN_PROJECTION = { TelephonyWrapper.Sms.DATE_SENT };

    /**
     * @param fileExtension file extension without dot
     * @return returns content type ID, -1 if unknown
     */
    private int getContentTypeFromFileExtension(String fileExtension) {
        // The map is static and built on first use, so every instance shares it after the first
        // unknown major type.
        if (fileExtensions == null)
            initFileExtensionsMap();

        Integer returnType = fileExtensions.get(fileExtension);

        return returnType != null ? returnType : -1;
    }

    /**
     * Holds only "ogg", mapped to 2, the audio part type; any other extension makes
     * getContentTypeFromFileExtension return -1.
     */
    private void initFileExtensionsMap() {
        fileExtensions = new HashMap<String, Integer>();
        // audio
        fileExtensions.put("ogg", 2);
    }
    // / MMS parsing //////

}
