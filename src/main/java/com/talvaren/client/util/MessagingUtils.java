package com.talvaren.client.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v4.util.SparseArrayCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.talvaren.client.App;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.MultimediaMessage;
import com.talvaren.client.entity.ShortMessage;
import com.talvaren.client.pdu.EncodedStringValue;
import com.talvaren.client.pdu.PduPersister;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.telephony.TelephonyWrapper.Mms;
import com.talvaren.client.telephony.TelephonyWrapper.MmsSms;
import com.talvaren.client.telephony.TelephonyWrapper.Sms;
import com.talvaren.client.telephony.TelephonyWrapper.Threads;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.adapter.entity.DiskMessageItem;
import com.talvaren.client.ui.adapter.entity.MessageDescription;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessagingUtils {

    public static final String TAG = MessagingUtils.class.getSimpleName();

    /**
     * This private static field stores the current phone number.
     */
    private static String sLocalNumber;

    /**
     * This private static field stores the current conversation
     * projection.
     */
    private static String[] conversationProjection;

    private static boolean mMarkAsSeen = false;
    private static final String[] SEEN_PROJECTION = {
        Sms.SEEN
    };

    private static final String MMS = "mms";

    private static final String[] NOTIFICATION_PROJECTION = {
        "_id",
        Sms.ADDRESS,
        Sms.BODY,
        Sms.DATE
    };
    
    private static String NOTIFICATION_SELECTION = null;
    
    private static final int MAX_MESSAGE_PART_COUNT = 6;

    public static Integer getStatusIcon(final Integer type, final Integer status) {
        // 0 means no icon. It is returned for incoming types and for sent messages whose status is
        // pending or unknown.
        Integer icon = 0;

        if (type == Sms.MESSAGE_TYPE_FAILED) {
            icon = R.drawable.sms_status_failed;
        } else if (type == Sms.MESSAGE_TYPE_OUTBOX) {
            icon = R.drawable.sms_status_sent;
        } else if (type == Sms.MESSAGE_TYPE_SENT) {
            if (status == Sms.STATUS_FAILED) {
                icon = R.drawable.sms_status_notsent;
            } else if (status == Sms.STATUS_COMPLETE) {
                icon = R.drawable.sms_status_delivered;
            } else if (status == Sms.STATUS_NONE) {
                icon = R.drawable.sms_status_sent;
            }
        }
        return icon;
    }
    
    public static String countSMSCharsLeft(final Context context, String body,
            boolean showEncoding) {
        final int[] result;
        // The text goes through the same charset conversion as the preferences apply, so the count
        // matches what would be sent. The returned array holds part count, code units used, code
        // units remaining and code unit size, in that order.
        result = SmsMessage.calculateLength(getSmsTextByPrefs(context, body), false);

        final int msgCount = result[0];
        final int codeUnitsUsed = result[1];
        final int codeUnitsRemaining = result[2];
        final int codeUnitSize = result[3];
        // This is the capacity of all parts so far. For 10 GSM characters in one part the platform
        // reports 10 used and 150 remaining, so 160 is shown as available.
        final int charsAvailable = codeUnitsUsed + codeUnitsRemaining;
        final String encoding;

        switch (codeUnitSize) {
            case SmsMessage.ENCODING_7BIT:
                encoding = "GSM";
                break;
            case SmsMessage.ENCODING_8BIT:
                encoding = "8-bit";
                break;
            case SmsMessage.ENCODING_16BIT:
                encoding = "UTF-8";
                break;
            default:
                encoding = "Unknown encoding";
        }

        final String charCounterText;
        // Above 6 parts, only the too-long text is shown and no counts are given.
        if (msgCount > MAX_MESSAGE_PART_COUNT) {
            charCounterText = context.getString(R.string.message_too_long);
        } else {
            charCounterText = String.format(context.getResources()
                    .getString(R.string.message_chars_default), codeUnitsUsed, charsAvailable,
                    msgCount);
        }

        if (showEncoding) {
            return charCounterText + "\n" + encoding;
        } else {
            return charCounterText;
        }
    }

    public static String countSMSCharsLeft(final Context context, String body) {
        return countSMSCharsLeft(context, body, false);
    }

    public static String getSmsTextByPrefs(final Context context, final String string) {
        // Charset preference 2 selects toGSM. Any other value selects toAutoGSM.
        if (Prefs.getSMSCharset(context) == 2) {
            return GsmEncoder.toGSM(string);
        } else {
            return GsmEncoder.toAutoGSM(string);
        }
    }

    public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        String formattedDate = "";
        // if today then format as time. If not, format as date.
        Calendar currentDate = Calendar.getInstance();
        // This also refreshes MainActivity.currentCalendar as a side effect of every call.
        MainActivity.currentCalendar = currentDate;
        // Despite its name, this calendar holds the message time, not today.
        Calendar todayDate = Calendar.getInstance();
        todayDate.setTimeInMillis(when);
        int flags = DateUtils.FORMAT_ABBREV_MONTH;
        // The full format ignores how recent the message is and always shows date and time.
        if (fullFormat) {
            flags = flags | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
            formattedDate = DateUtils.formatDateTime(context, when, flags);
        } else {
            flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_NOON
                    | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM;
            // The order of these checks matters. Future times and other years get the full date
            // with year. A matching day of year is only "today" once the year has matched.
            // Otherwise the same week of the same month shows the weekday, and anything else shows
            // the date without year.
            if (todayDate.after(currentDate)) {
                flags = flags | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
            } else if (todayDate.get(Calendar.YEAR) != currentDate.get(Calendar.YEAR)) {
                flags = flags | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
            } else if (todayDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR)) {
                flags = flags | DateUtils.FORMAT_SHOW_TIME;
            } else if (todayDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
                    && todayDate.get(Calendar.WEEK_OF_MONTH) == currentDate
                            .get(Calendar.WEEK_OF_MONTH)) {
                flags = flags | DateUtils.FORMAT_SHOW_WEEKDAY;
            } else {
                flags = flags | DateUtils.FORMAT_SHOW_DATE;
            }
            formattedDate = DateUtils.formatDateTime(context, when, flags);
        }

        return formattedDate;
    }      

    public static ShortMessage getLatestUnreadMessage(ContentResolver cr) {
        return getLatestMessage(cr, Sms.READ);
    }

    public static ShortMessage getLatestUnseenMessage(ContentResolver cr) {
        return getLatestMessage(cr, Sms.SEEN);
    }

    private static ShortMessage getLatestMessage(ContentResolver cr, String COLUMN) {
        // COLUMN is concatenated into the selection SQL, so only the two known column names are
        // accepted.
        if (COLUMN == null || !(COLUMN.equals(Sms.SEEN) || COLUMN.equals(Sms.READ))) {
            throw new IllegalArgumentException("Invalid column to fetch: " + COLUMN);
        }
        // Columns to grab
        String[] projection = new String[] {
                "_id", Sms.Inbox.THREAD_ID, Sms.Inbox.ADDRESS, Sms.Inbox.BODY, Sms.Inbox.DATE,
                Sms.Inbox.STATUS
        };
        // Rows whose flag is 0 or NULL both count, because the test is "!= 1" and not "= 0".
        String selection = COLUMN + " != 1";

        // Arrange the results in descending order and only return 1 result
        String sortOrder = new StringBuilder().append(Sms.Inbox.DATE)
                .append(" DESC LIMIT 1")
                .toString();

        ShortMessage S = null;

        Cursor cur = null;
        try {
            cur = cr.query(Sms.Inbox.CONTENT_URI, projection, selection, null, sortOrder);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    int colID = cur.getColumnIndex("_id");
                    int colThreadID = cur.getColumnIndex(Sms.Inbox.THREAD_ID);
                    int colAddress = cur.getColumnIndex(Sms.Inbox.ADDRESS);
                    int colBody = cur.getColumnIndex(Sms.Inbox.BODY);
                    int colDate = cur.getColumnIndex(Sms.Inbox.DATE);
                    int colStatus = cur.getColumnIndex(Sms.Inbox.STATUS);

                    int _ID = cur.getInt(colID);
                    long _threadID = cur.getLong(colThreadID);
                    String _address = cur.getString(colAddress);
                    String _body = cur.getString(colBody);
                    long _date = cur.getLong(colDate);
                    int _status = cur.getInt(colStatus);
                    S = new ShortMessage(_ID, _threadID, _address, _body, _date, _status);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return S;
    }

    public static MultimediaMessage getLatestUnseenMMS(final Context context) {
        return getLatestMMS(context, Mms.SEEN);
    }

    public static MultimediaMessage getLatestUnreadMMS(final Context context) {
        return getLatestMMS(context, Mms.READ);
    }

    private static MultimediaMessage getLatestMMS(final Context context, final String COLUMN) {
        if (COLUMN == null || !(COLUMN.equals(Mms.SEEN) || COLUMN.equals(Mms.READ))) {
            throw new IllegalArgumentException("Invalid column to fetch: " + COLUMN);
        }

        final String[] projection = new String[] {
                "_id", Mms.THREAD_ID, Mms.DATE, Mms.SUBJECT,
                Mms.MESSAGE_BOX, Mms.MESSAGE_TYPE
        };
        final Uri uri = Mms.Inbox.CONTENT_URI;
        final ContentResolver cr = context.getContentResolver();
        // Arrange the results in descending order and only return 1 result
        final String sortOrder = new StringBuilder().append(Mms.Inbox.DATE)
                .append(" DESC LIMIT 1")
                .toString();

        // The selection takes inbox rows with the chosen flag at 0 whose message type is 130 or
        // 132. COLUMN has been checked above because it is concatenated into the SQL.
        final String selection = "(" + Mms.MESSAGE_BOX + "=" + Mms.MESSAGE_BOX_INBOX + " AND " + COLUMN
                + "=0 AND (" + Mms.MESSAGE_TYPE + "=" + "130 OR " + Mms.MESSAGE_TYPE + "=" + "132"
                + "))";

        Cursor cur = null;
        MultimediaMessage S = null;

        try {
            // Any failure here, including a query that returns no cursor, is caught below and
            // leaves the result null.
            cur = cr.query(uri, projection, selection, null, sortOrder);

            final int colID = cur.getColumnIndex("_id");
            final int colThreadID = cur.getColumnIndex(Mms.THREAD_ID);
            final int colDate = cur.getColumnIndex(Mms.DATE);
            final int colSubject = cur.getColumnIndex(Mms.SUBJECT);
            final int colBox = cur.getColumnIndex(Mms.MESSAGE_BOX);
            if (cur.moveToFirst()) {
                final Long _ID = cur.getLong(colID);
                final Long _threadID = cur.getLong(colThreadID);
                final Long _date = cur.getLong(colDate);
                final String _subject = cur.getString(colSubject);
                final Integer _box = cur.getInt(colBox);
                S = new MultimediaMessage(_ID, _threadID, _subject, _date, _box);
            }
        } catch (Exception e) {
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return S;
    }

    /**
     * Gets the total number of unread multimedia messages
     * 
     * @param context
     * @return the total number of unread MultimediaMessages
     */
    public static int getMMSUnreadCount(final Context context) {
        return getUnreadCount(context, Mms.Inbox.CONTENT_URI);
    }

    /**
     * Gets the total number of unread short messages
     * 
     * @param context
     * @return the total number of unread ShortMessages
     */
    public static int getSMSUnreadCount(final Context context) {
        return getUnreadCount(context, Sms.Inbox.CONTENT_URI);
    }

    private static int getUnreadCount(final Context context, final Uri URI) {
        String[] projection = new String[] {
                "_id"
        };
        // The read column name from Sms is used for both the SMS and MMS inbox URIs.
        String selection = Sms.READ + " != 1";

        // -1 is returned when the query fails, so callers can tell a failure from zero unread.
        int S = -1;

        Cursor smsCur = null;
        try {
            smsCur = context.getContentResolver().query(URI, projection, selection, null, null);

            S = smsCur.getCount();
        } catch (Exception e) {
        } finally {
            if (smsCur != null && !smsCur.isClosed()) {
                smsCur.close();
            }
        }
        return S;
    }

    /**
     * Get the total number of conversations with MMS messages that are unread
     * Note: a conversation could have both MMS and SMS messages
     * 
     * @param context
     * @return the total number of conversations with unread MMS messages
     */
    public static int getUnreadMMSConversationCount(final Context context) {
        return getUnreadConversationCount(context, Mms.Inbox.CONTENT_URI);
    }

    /**
     * Get the total number of conversations with SMS messages that are unread
     * Note: a conversation could have both MMS and SMS messages
     * 
     * @param context
     * @return the total number of conversations with unread SMS messages
     */
    public static int getUnreadSMSConversationCount(final Context context) {
        return getUnreadConversationCount(context, Sms.Inbox.CONTENT_URI);
    }

    public static int getUnreadConversationCount(final Context context, final Uri URI) {
        String[] projection = new String[] {
                Sms.THREAD_ID
        };
        String selection = Sms.READ + " != 1";

        Cursor smsCur = null;
        Set<Long> unseenThreads;
        try {
            smsCur = context.getContentResolver().query(URI, projection, selection, null, null);

            // A set is used because one thread holds many unread rows and each thread must count
            // once. For example, five unread rows across two threads give 2.
            unseenThreads = new HashSet<Long>();
            while (smsCur.moveToNext()) {
                unseenThreads.add(smsCur.getLong(0));
            }
        } catch (final Exception ex) {
            // -1 signals failure, as distinct from no unread conversations.
            return -1;
        } finally {
            if (smsCur != null && !smsCur.isClosed()) {
                smsCur.close();
            }
        }
        return unseenThreads.size();
    }

    /**
     * Checks whether the given number is a well-formed SMS address.
     * 
     * @return isSMSValidNumber: true if valid. false if not.
     */
    public static boolean isSMSValidNumber(String number) {
        return PhoneNumberUtils.isWellFormedSmsAddress(number);
    }

    /**
     * Get the recipient ID's given a threadID
     * 
     * @param context
     * @param threadID
     * @return the recipient IDs of the thread.
     */
    public static String getRecipientIDs(final Context context, final String threadID) {
        String realThreadID = threadID;
        // A null thread ID returns null without a query. Otherwise the raw recipient ID string of
        // the row is returned, or null when no row matches or the query fails.
        if (realThreadID == null) {
            return null;
        }

        String recipientIDs = null;
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(
                    Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(),
                    new String[] {
                        Threads.RECIPIENT_IDS
                    },
                    "_id = ?",
                    new String[] {
                        threadID
                    },
                    "_id LIMIT 1");

            if (cur != null) {
                if (cur.moveToFirst()) {
                    int colRecipientIDs = cur.getColumnIndex(Threads.RECIPIENT_IDS);

                    recipientIDs = cur.getString(colRecipientIDs);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return recipientIDs;
    }

    public static void deleteAllConversations(final Context context) {
        TelephonyWrapper.MmsSms.deleteAllMMSSMSConversation(context);
    }

    /**
     * Queries the Device to get the threadIDs of all current conversations
     * 
     * @param context
     * @return a list of threads from the device.
     */
    public static List<Long> queryDeviceThreads(final Context context) {
        String[] projection = {
            "_id"
        };
        // The list stays null when the query fails or returns no cursor. It is empty when there
        // are no threads, and partial when reading fails midway.
        List<Long> deviceThreads = null;

        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(TelephonyWrapper.Threads.CONTENT_URI_SIMPLE,
                projection, null, null, "_id");
            if (cur != null) {
                deviceThreads = new ArrayList<Long>();

                try {
                    final int colThreadID =
                            cur.getColumnIndexOrThrow("_id");
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        Long threadID = cur.getLong(colThreadID);
                        if (threadID != null) {
                            deviceThreads.add(threadID);
                        }
                        cur.moveToNext();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return deviceThreads;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return deviceThreads;
    }

    /**
     * Attempts to get the message ID given a message Uri
     */
    public static Long getMessageID(final Uri uri) {
        Long messageID = null;
        if (uri != null) {
            final String lastPath = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(lastPath)) {
                // A non-numeric last segment throws NumberFormatException. A null Uri or empty
                // segment gives null.
                messageID = Long.valueOf(lastPath);
            }
        }
        return messageID;
    }

    /**
     * Attempts to get the message Uri from an ID.
     * Returns the Uri to where the message should be.
     */
    public static Uri getMessageUri(final Long _ID) {
        Uri uri = null;
        if (_ID != null) {
            // IDs of zero or below are only logged. The Uri is still built, for example 42 becomes
            // Sms.CONTENT_URI followed by "/42".
            if (_ID <= 0) {
                Log.e(TAG, "Returning message Uri might be invalid (" + _ID + ")");
            }
            uri = Uri.withAppendedPath(Sms.CONTENT_URI, Uri.encode(String.valueOf(_ID)));
        }
        return uri;
    }

    /**
     * Method will return a human readable string identifying details about the message of
     * interest.
     * 
     * @param context
     * @param reportingMessages the message about which we want to have details.
     * @return detailsString with details about the message of interest.
     */
    public static CharSequence getMessageDetails(final Context context,
            final List<? extends MessageDescription> reportingMessages) {
        // Null or empty input returns null instead of an empty string.
        if (reportingMessages == null || reportingMessages.isEmpty()) {
            return null;
        }
        StringBuilder details = new StringBuilder();
        // about "single" or bulk messages?
        boolean singleMessage = (reportingMessages.size() == 1);

        // MMS or SMS are treated as the same, so just check the first one
        final MessageDescription primaryMessage = reportingMessages.get(0);
        // The first message decides the type line for every message in the list.
        final int source = primaryMessage.getSource();
        if (source == DiskConversation.CONV_TYPE) {
            details.append(context.getString(R.string.message_type)).append(": ");
            if (primaryMessage.containsMultimedia()) {
                details.append("MMS");
            } else {
                details.append("SMS");
            }
        } else {
            int sendingMethod = HolaDBHelper.getHelper(context).getSendingMethod(
                    primaryMessage.getMessageID());
            details.append(context.getString(R.string.message_type)).append(": ");
            // Method 2 shows the free label, 1 the app name, 3 sending via SIM and 0 unknown. Any
            // other value leaves the type empty.
            if (sendingMethod == 2) {
                details.append(context.getString(R.string.hola_free));
            } else if (sendingMethod == 1) {
                details.append(context.getString(R.string.app_name));
            } else if (sendingMethod == 3) {
                details.append(context.getString(R.string.sending_method_send_via_sim));
            } else if (sendingMethod == 0) {
                details.append(context.getString(R.string.sending_method_uknown));
            }
        }
        details.append("\n");

        final String fromTitle;
        final String dateTime;
        if (primaryMessage.isIncoming()) {
            fromTitle = context.getString(R.string.message_details_from);
            dateTime = context.getString(R.string.message_details_received_date);
        } else {
            fromTitle = context.getString(R.string.to);
            dateTime = context.getString(R.string.message_details_sent_date);
        }

        // print the singleMessage header
        if (singleMessage) {
            details.append(fromTitle).append(" ");
            if (TextUtils.isEmpty(primaryMessage.getAddress())) {
                details.append(context.getString(R.string.anonymous));
            } else {
                details.append(primaryMessage.getAddress());
            }
            details.append("\n");
        }

        details.append(dateTime).append(" ");
        details.append(MessagingUtils.formatTimeStampString(context, primaryMessage.getDate(),
                true));
        // Delivery report, subject and size are only shown for a single message. A bulk list
        // instead gets one line per recipient below.
        if (singleMessage) {
            // print the delivery report
            if (TelephonyWrapper.Compatibility.supportsDateSent()) {
                String deliveryReportDetails = getDeliveryReportDetails(context, primaryMessage);
                if (!TextUtils.isEmpty(deliveryReportDetails)) {
                    details.append("\n");
                    details.append(context.getString(R.string.message_details_delivery_report));
                    details.append("\n");
                    details.append(Utils.capitalize(deliveryReportDetails));
                }
            }

            if (primaryMessage.containsMultimedia()) {
                // Any message that reports multimedia is expected to be a DiskMessageItem here, or
                // the cast throws.
                final DiskMessageItem primaryMMS = (DiskMessageItem) primaryMessage;

                // grab the MMS Subject.
                details.append("\n");
                String pref = context.getString(R.string.mms_subject) + ": ";
                String subject = primaryMMS.getSubject();
                if (subject == null) {
                    subject = "";
                }
                details.append(pref + subject);

                details.append("\n");
                String sizeStr = context.getString(R.string.message_size) + ": ";
                details.append(sizeStr + primaryMMS.getMessageSize()).toString();
            }

        } else {
            details.append("\n");
            details.append(context.getString(R.string.message_details_delivery_report));
            for (MessageDescription message : reportingMessages) {
                details.append("\n");
                if (TextUtils.isEmpty(message.getAddress())) {
                    details.append(context.getString(R.string.anonymous));
                } else {
                    details.append(message.getAddress());
                }

                // The bulk list passes true so pending and unreported messages still show a "sent"
                // state.
                String deliveryReportDetails = getDeliveryReportDetails(context, message, true);
                if (!TextUtils.isEmpty(deliveryReportDetails)) {
                    details.append(", ").append(deliveryReportDetails);
                }
            }
        }

        return details.toString();
    }

    public static String getDeliveryReportDetails(final Context context,
            final MessageDescription message) {
        return getDeliveryReportDetails(context, message, false);
    }

    private static String getDeliveryReportDetails(final Context context,
            final MessageDescription message, final boolean everything) {
        // The send time is appended only when it is positive, since 0 or -1 means it is not known.
        final long date_sent = message.getDateSent();
        final int type = message.getType();
        String dateSent = null;
        final StringBuilder line = new StringBuilder();

        if (date_sent > 0) {
            dateSent = MessagingUtils.formatTimeStampString(context, date_sent, true);
        }

        // Only outgoing or "all" types get a delivery line. Failed types get a fixed text, and
        // other types return an empty string.
        if (type == Sms.MESSAGE_TYPE_OUTBOX || type == Sms.MESSAGE_TYPE_QUEUED
                || type == Sms.MESSAGE_TYPE_ALL || type == Sms.MESSAGE_TYPE_SENT) {

            final int status = message.getStatus();

            if (status == Sms.STATUS_FAILED) {
                line.append(context.getString(R.string.message_details_not_delivered));
                if (dateSent != null) {
                    line.append(", ").append(dateSent);
                }

            } else if (status == Sms.STATUS_COMPLETE) {
                line.append(context.getString(R.string.message_details_delivered));
                if (dateSent != null) {
                    line.append(", ").append(dateSent);
                }
            } else if (status == Sms.STATUS_NONE || status == Sms.STATUS_PENDING) {
                // Pending or unreported messages produce text only when everything is requested,
                // so single-message details omit the line.
                if (everything) {
                    line.append(context.getString(R.string.message_details_sent));
                }
            }
        } else if (type == Sms.MESSAGE_TYPE_FAILED) {
            line.append(context.getString(R.string.message_details_failed));
        }
        return line.toString();
    }

    /**
     * Gets the dateSent for a message (with Uri of messageUri). Returns -1 for unsupported devices
     */
    public long getDateSent(final Context context, final Uri messageUri) {
        // -1 is returned when date sent is unsupported, when the query fails, or when no row
        // matches.
        if (TelephonyWrapper.Compatibility.supportsDateSent()) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(messageUri, new String[] {
                        Sms.DATE_SENT
                }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // Return a -1 if devices doesn't support dateSent
        return -1;
    }
    /**
     * Checks whether this application is the default SMS application and reports any change of
     * that state to {@link App}.
     */
    @SuppressLint("NewApi")
    public static boolean isDefaultSmsAppNotifier(final Context context) {
        // Before KitKat the app always counts as default and nothing is reported. From KitKat on,
        // App is told the current state on every call.
        if (DeviceUtils.hasKitKat()) {
            final boolean nowDefault = isDefaultSmsApp(context);

            App.checkForDefaultSMSAppChange(nowDefault);

            return nowDefault;
        }
        return true;
    }
    
    /**
     * Check if this application is set to be the default SMS application for the device.
     * 
     * @param context the application context.
     * @return {@code true} if this application is set to be the default SMS application.
     */
    @SuppressLint("NewApi")
    public static boolean isDefaultSmsApp(Context context) {
        if (DeviceUtils.hasKitKat()) {
            // The comparison is written this way so that a null default package gives false
            // instead of throwing.
            return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        } else {
            return true;
        }
    }

    @SuppressLint("NewApi")
    public static String getDefaultSmsAppPackage(Context context) {
        if (DeviceUtils.hasKitKat()) {
            return Telephony.Sms.getDefaultSmsPackage(context);
        } else {
            return null;
        }
    }

    /**
     * Sets the current application as the default SMS application
     * 
     * @param context the application context.
     */
    @SuppressLint("InlinedApi")
    public static void setDefaultSmsApp(final Context context) {
        if (DeviceUtils.hasKitKat()) {
            // This only asks the system to show its change dialog. Nothing changes until the user
            // accepts, and before KitKat nothing happens.
            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
            context.startActivity(intent);
        }
    }

    public static void sendToDefaultClient(final Context context, final String recipient,
            final String body) {
        if (DeviceUtils.hasKitKat()) {
            try {
                final String defaultPackage = getDefaultSmsAppPackage(context);
                // A null recipient becomes empty because Uri.fromParts does not accept a null
                // scheme-specific part.
                final String addr = (recipient == null) ? "" : recipient;
                final Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts(
                        "sms", addr, null));
                defaultIntent.putExtra("sms_body", body);
                // The intent is pinned to the current default package so the view goes to that app
                // and no chooser is shown.
                defaultIntent.setPackage(defaultPackage);
                context.startActivity(defaultIntent);
            } catch (Exception e) {
                // failures to launch the default client are ignored
            }
        }
    }

    /**
     * Indicates if the current application can be set as the device default SMS application.
     * 
     * @param context the application context.
     * @return {@code true} if the app can be set as the default SMS app.
     */
    public static boolean canBecomeDefaultSMSApp(final Context context) {
        if (DeviceUtils.hasKitKat()) {
            // From KitKat on, the app qualifies when it is already default or the device has
            // telephony.
            return isDefaultSmsApp(context) || hasTelephonyFeature(context);
        } else {
            return true;
        }
    }

    /**
     * Indicates if the current device has phone service support.
     * 
     * @param context the application context.
     * @return {@code true} if the current device supports telephone services.
     */
    public static boolean hasTelephonyFeature(final Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Loads a list of {@link SmsMessage} objects from the "pdus" extra of an {@link Intent}.
     * 
     * @param launchIntent the received intent.
     * @return SmsMessage[] an array of messages, one per pdu
     */
    public static SmsMessage[] getMessagesFromIntentLegacy(Intent launchIntent) {

        // One SmsMessage is created per pdu in the order given, which keeps the parts of a
        // multipart message in sequence. Each element must be a byte array.
        final Object[] messagesObj = (Object[]) (Object[]) launchIntent.getExtras().get("pdus");
        final int messageCount = messagesObj.length;
        final SmsMessage[] messages = new SmsMessage[messageCount];
        if (messagesObj != null) {
            for (int n = 0; n < messageCount; n++) {
                messages[n] = SmsMessage
                        .createFromPdu((byte[]) (byte[]) messagesObj[n]);
            }
        }
        return messages;
    }
    
    public static String getLocalNumber() {
        // The number is cached after the first non-null result. A null from the telephony manager
        // is looked up again on the next call.
        if (sLocalNumber == null) {
            final TelephonyManager tm = App.getApplication().getTelephonyManager();
            sLocalNumber = tm.getLine1Number();
        }
        return sLocalNumber;
    }
    
    public static String[] getConversationProjection() {
        // The projection is built once and cached, so a change in date sent support is not noticed
        // after the first call.
        if (conversationProjection == null) {
            conversationProjection = buildConversationProjection();
        }
        return conversationProjection;
    }
    
    public static String[] buildConversationProjection() {
        final boolean supportsDateSent = TelephonyWrapper.Compatibility.supportsDateSent();
        // The order is fixed because readers may use column positions. The optional date sent
        // column goes last so that positions 0 to 18 stay the same either way.
        final String[] projection = new String[supportsDateSent ? 20 : 19];
        projection[0] = MmsSms.TYPE_DISCRIMINATOR_COLUMN;
        projection[1] = "_id";
        projection[2] = Sms.DATE;
        projection[3] = Sms.READ;
        projection[4] = Sms.STATUS;
        projection[5] = Sms.BODY;
        projection[6] = Sms.TYPE;
        projection[7] = Sms.ADDRESS;
        projection[8] = Mms.SUBJECT;
        projection[9] = Mms.SUBJECT_CHARSET;
        projection[10] = Mms.DATE;
        projection[11] = Mms.DATE_SENT;
        projection[12] = Mms.READ;
        projection[13] = Mms.MESSAGE_TYPE;
        projection[14] = Mms.MESSAGE_BOX;
        projection[15] = Mms.DELIVERY_REPORT;
        projection[16] = Mms.READ_REPORT;
        projection[17] = Mms.STATUS;
        projection[18] = Mms.TEXT_ONLY;
        
        if (supportsDateSent) {
            projection[19] = Sms.DATE_SENT;
        }
        return projection;
    }
    
    /**
     * Finds runs of identical outgoing messages sent close together to several participants and
     * records which rows are merged into which visible row.
     * 
     * @param cursor the message cursor
     * @param appendhiddenRows receives the rows to hide
     * @param appendMergedRows receives the merged rows keyed by their visible row
     * @param participantCount the number of participants of the conversation
     */
    public static void findGroupedMessages(final Cursor cursor,
            final HashSet<Integer> appendhiddenRows,
            final SparseArrayCompat<ArrayList<Integer>> appendMergedRows,
            final int participantCount) {
        // Both outputs are cleared before any early return, so callers never see results from an
        // earlier cursor.
        appendhiddenRows.clear();
        appendMergedRows.clear();
        // With a single participant nothing is merged.
        if (participantCount == 1) {
            return;
        }

        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
            return;
        }

        final String SMS_TEXT = Sms.BODY;
        final String SMS_DATE = Sms.DATE;
        final String SMS_TYPE = Sms.TYPE;
        final String SMS_DISCR_COL = MmsSms.TYPE_DISCRIMINATOR_COLUMN;
        final String WEB_TEXT = "text";
        final String WEB_DATE = "msts";
        final String WEB_TYPE = "sms_type_id";

        boolean isIncoming = false;
        String curText = "";
        String prevText = "";
        long curDate = -1;
        long prevDate = -1;
        // The capacity hint is participantCount - 1, the usual number of copies beside the visible
        // row.
        ArrayList<Integer> mergedRows = new ArrayList<Integer>(participantCount - 1);
        int curStartIndex = 0;
        int currentCount = 0;

        int col_SMS_DISCR_COL = -1;
        int col_SMS_DATE = -1;
        int col_SMS_TEXT = -1;
        int col_SMS_TYPE = -1;

        int col_WEB_DATE = -1;
        int col_WEB_TEXT = -1;
        int col_WEB_TYPE = -1;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final int curIndex = cursor.getPosition();
            // One cursor can mix device rows and rows from another source. The source is read per
            // row and each kind uses its own column names.
            final int source = extractMessageSource(cursor);
            final boolean curIsMMS;
            if (source == DiskConversation.CONV_TYPE) {
                // Column indexes are looked up once per source kind on its first row. The value -1
                // means that kind has not been seen yet.
                if (col_SMS_DISCR_COL == -1) {
                    col_SMS_DISCR_COL = cursor.getColumnIndexOrThrow(SMS_DISCR_COL);
                    col_SMS_DATE = cursor.getColumnIndexOrThrow(SMS_DATE);
                    col_SMS_TEXT = cursor.getColumnIndexOrThrow(SMS_TEXT);
                    col_SMS_TYPE = cursor.getColumnIndexOrThrow(SMS_TYPE);
                }

                curIsMMS = MMS.equalsIgnoreCase(cursor.getString(col_SMS_DISCR_COL));

                curDate = cursor.getLong(col_SMS_DATE);
                curText = cursor.getString(col_SMS_TEXT);
                final int type = cursor.getInt(col_SMS_TYPE);

                isIncoming = (type == Sms.MESSAGE_TYPE_INBOX);
            } else {
                curIsMMS = false;
                if (col_WEB_DATE == -1) {
                    col_WEB_DATE = cursor.getColumnIndexOrThrow(WEB_DATE);
                    col_WEB_TYPE = cursor.getColumnIndexOrThrow(WEB_TYPE);
                    col_WEB_TEXT = cursor.getColumnIndexOrThrow(WEB_TEXT);
                }

                curDate = cursor.getLong(col_WEB_DATE);
                curText = cursor.getString(col_WEB_TEXT);

                final int type = cursor.getInt(col_WEB_TYPE);
                isIncoming = (type == 1);
            }

            // The gap is measured from the previous row, not from the first row of the run, so a
            // chain of identical rows each within 60000 ms of the one before stays in one run even
            // when the whole run spans more than a minute.
            final long dateDiff = Math.abs(curDate - prevDate);
            final boolean startNewGroup;

            // A row joins the current run only while fewer than participantCount + 1 rows have
            // been counted, it is within 60000 ms of the previous row, and its text equals the
            // previous text. For participantCount 3 and five identical outgoing rows a second
            // apart, row 0 stays visible, rows 1 to 3 merge into it, and row 4 starts a new run.
            if (currentCount <= participantCount && dateDiff <= 60000 && curText != null
                    && curText.equals(prevText)) {
                startNewGroup = false;
            } else {
                startNewGroup = true;
            }

            // allow concatenating of messages for outgoing messages only, not
            // MMS, not incoming.
            if (isIncoming || curIsMMS || startNewGroup) {
                if (mergedRows.size() > 0) {
                    // The merged list is keyed by the row that stays visible, and the same indexes
                    // go into the hidden set, so both outputs always describe the same rows.
                    appendMergedRows.put(curStartIndex, mergedRows);
                    appendhiddenRows.addAll(mergedRows);
                }
                // A fresh list is made here because the previous one is now owned by
                // appendMergedRows and must not be changed.
                mergedRows = new ArrayList<Integer>(participantCount - 1);
                curStartIndex = curIndex;
                currentCount = 0;
            } else {
                mergedRows.add(curIndex);
            }
            currentCount++;
            prevDate = curDate;
            prevText = curText;
            cursor.moveToNext();
        }

        // The last run has no following row to close it, so it is flushed here after the loop.
        if (mergedRows.size() > 0) {
            appendMergedRows.put(curStartIndex, mergedRows);
            appendhiddenRows.addAll(mergedRows);
        }
    }
    
    public static void markAllConversationsAsSeen(final Context context) {
        // While a run holds the flag, further calls return without starting another thread.
        if (!mMarkAsSeen) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    mMarkAsSeen = true;
                    if (TelephonyWrapper.Compatibility.supportsSeen()) {
                        markAllSmsMessagesAsSeen(context);
                        markAllMmsMessagesAsSeen(context);
                    }
                    // Notifications are refreshed only after the seen updates, so they are rebuilt
                    // from the new seen state.
                    NotificationHandler.forIncomingMessages(context, false);
                    NotificationHandler.forIncomingMMS(context, false);
                    // The flag is cleared at the end so a later call can start a new run.
                    mMarkAsSeen = false;
                }

            }, "MessagingUtils.markAllConversationsAsSeen");
            // The provider updates block, so they run on a low-priority background thread instead
            // of the caller's thread.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    private static void markAllSmsMessagesAsSeen(final Context context) {
        final ContentResolver cr = context.getContentResolver();
        String selection = Sms.SEEN + "=0";
        Cursor smsCursor = null;

        try {
            smsCursor = cr.query(Sms.Inbox.CONTENT_URI, SEEN_PROJECTION, selection, null, null);

            // The count query lets the update be skipped when no inbox row is unseen. A missing
            // cursor counts as zero.
            final int count = smsCursor == null ? 0 : smsCursor.getCount();

            if (count == 0) {
                return;
            }

            // Update the data to mark as seen.
            ContentValues values = new ContentValues(1);
            values.put(Sms.SEEN, 1);
            // Every failure is ignored. The update may simply not happen.
            cr.update(Sms.CONTENT_URI, values, Sms.SEEN + "=0", null);
        } catch (Exception e) {
        } finally {
            if (smsCursor != null && !smsCursor.isClosed()) {
                smsCursor.close();
            }
        }
    }

    private static void markAllMmsMessagesAsSeen(final Context context) {
        final ContentResolver cr = context.getContentResolver();
        Cursor pushCursor = null;

        try {
            pushCursor = cr.query(Mms.Inbox.CONTENT_URI, SEEN_PROJECTION, Mms.SEEN + "=0", null,
                    null);

            // A missing cursor counts as zero, so no update is attempted.
            final int count = pushCursor == null ? 0 : pushCursor.getCount();

            if (count == 0) {
                return;
            }

            // Update the data to mark as seen.
            ContentValues values = new ContentValues(1);
            values.put(Mms.SEEN, 1);
            cr.update(Mms.Inbox.CONTENT_URI, values, Mms.SEEN + "=0", null);
        } catch (Exception e) {
        } finally {
            if (pushCursor != null && !pushCursor.isClosed()) {
                pushCursor.close();
            }
        }
    }

    /**
     * Attempts to find the address of the person who sent the MMS.
     * 
     * @param context
     * @param uri
     * @return the sender address, or null if it can't be found
     */
    public static String getFrom(final Context context, final Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        Uri.Builder builder = Mms.CONTENT_URI.buildUpon();

        // This builds the addr table of that message, the MMS URI followed by "/<id>/addr".
        builder.appendPath(lastPathSegment).appendPath("addr");

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(builder.build(),
                    new String[] {
                            Mms.Addr.ADDRESS, Mms.Addr.CHARSET
                    },
                    Mms.Addr.TYPE + "=137", null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String from = cursor.getString(0);

                if (!TextUtils.isEmpty(from)) {
                    // The stored address text is turned back into bytes and decoded with the row's
                    // charset.
                    byte[] bytes = PduPersister.getBytes(from);
                    int charset = cursor.getInt(1);
                    return new EncodedStringValue(charset, bytes).getString();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }
    
    private static void buildNotificationSelection() {
        NOTIFICATION_SELECTION = Sms.READ + " = 0 ";
    }
    
    public static ArrayList<ShortMessage> getAllIncomingUnseenMessages(final Context context) {
        // The selection string is built on first use and then reused.
        if (NOTIFICATION_SELECTION == null) {
            buildNotificationSelection();
        }

        Cursor cur = null;
        ArrayList<ShortMessage> shortMessages = null;

        try {
            // Despite the method name, this selects inbox rows whose read column is 0, newest
            // first. It returns null when there is no cursor, and may return a partial list when
            // reading fails midway.
            cur = context.getContentResolver().query(Sms.Inbox.CONTENT_URI, NOTIFICATION_PROJECTION,
                    NOTIFICATION_SELECTION, null, Sms.DATE + " DESC");

            if (cur != null) {
                shortMessages = new ArrayList<ShortMessage>();
                final int colID = cur.getColumnIndex("_id");
                final int colAddress = cur.getColumnIndex(Sms.ADDRESS);
                final int colBody = cur.getColumnIndex(Sms.BODY);
                final int colDate = cur.getColumnIndex(Sms.DATE);

                while (cur.moveToNext()) {
                    final Long _ID = cur.getLong(colID);
                    final String _address = cur.getString(colAddress);
                    final String _body = cur.getString(colBody);
                    final Long _date = cur.getLong(colDate);
                    final ShortMessage shortMessage = new ShortMessage(_address, _date, _body);
                    shortMessage._ID = _ID;
                    shortMessages.add(shortMessage);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return shortMessages;
    }

    public static ShortMessage getDraftFrom(Context context, long threadID) {
        String[] projection = new String[] {
                "_id", Sms.ADDRESS, Sms.BODY, Sms.DATE
        };
        String selection = Sms.THREAD_ID + " = ?";
        String[] selectionArgs = new String[] {
            String.valueOf(threadID)
        };
        // The limit rides on the sort order, so only the newest draft of the thread is read. It is
        // built as a draft with no status, or null when none exists.
        String sortOrder = Sms.DATE + " DESC limit 1";

        Cursor cur = null;
        ShortMessage S = null;
        try {
            cur = context.getContentResolver().query(Sms.Draft.CONTENT_URI, projection, selection,
                    selectionArgs, sortOrder);


            if (cur != null) {
                if (cur.moveToFirst()) {
                    int colID = cur.getColumnIndex("_id");
                    int colAddress = cur.getColumnIndex(Sms.ADDRESS);
                    int colBody = cur.getColumnIndex(Sms.BODY);
                    int colDate = cur.getColumnIndex(Sms.DATE);

                    final long _ID = cur.getLong(colID);
                    final String _address = cur.getString(colAddress);
                    final long _date = cur.getLong(colDate);
                    final String _snippet = cur.getString(colBody);

                    S = new ShortMessage(_ID, _address, _snippet, Sms.MESSAGE_TYPE_DRAFT,
                            Sms.STATUS_NONE, _date);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return S;
    }

    public static String toShareText(String from, String msg) {
        StringBuilder sb = new StringBuilder();
        // For sender "555" and message "hi" the result is "\n555:\nhi\n".
        sb.append("\n").append(from).append(":");
        sb.append("\n").append(msg).append("\n");
        return sb.toString();
    }

    public static int extractMessageSource(final Cursor cursor) {
        final int eventType;
        final int colEventType = cursor
                .getColumnIndex("conv_type");

        // A cursor without a conv_type column is treated as a device conversation.
        if (colEventType == -1) {
            // without the column, treat it as a device conversation.
            eventType = DiskConversation.CONV_TYPE;
        } else {
            // Otherwise, get the value
            eventType = cursor.getInt(colEventType);
        }
        return eventType;
    }
    
    public static boolean extractIsMMS(final Cursor cursor) {
        final int colMMS = cursor.getColumnIndexOrThrow(TelephonyWrapper.MmsSms.TYPE_DISCRIMINATOR_COLUMN);
        // This throws when the discriminator column is absent. The value is compared with "mms"
        // case-insensitively.
        return cursor.getString(colMMS).equalsIgnoreCase(MMS);
    }

    public static String generateMessageCacheKey(final boolean containsMultimedia, final int source,
            final long messageID) {
        // A leading "-" keeps multimedia and text keys apart for the same source and ID. For
        // example (true, 0, 42) gives "-/0/42" and (false, 0, 42) gives "/0/42".
        return new StringBuilder().append(containsMultimedia ? "-" : "").append("/")
                .append(source).append("/").append(messageID).toString();
    }

    /**
     * @return true iff the event contains multimedia, SMSes don't but maybe MMSes.
     */
    public static boolean extractContainsMultimedia(final Cursor cursor) {
        final int source = MessagingUtils.extractMessageSource(cursor);
        // Only device rows can be multimedia. Rows from any other source always return false.
        if (source == DiskConversation.CONV_TYPE) {
            return MessagingUtils.extractIsMMS(cursor);
        } else {
            return false;
        }
    }
}
