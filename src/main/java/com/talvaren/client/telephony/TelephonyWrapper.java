package com.talvaren.client.telephony;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.talvaren.client.App;
import com.talvaren.client.util.DeviceUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SMS/MMS provider contract on every platform version: the URIs, columns and values of
 * android.provider.Telephony, plus the helpers the app writes its messages with.
 */
public final class TelephonyWrapper {
    private static final String TAG = "TelephonyWrapper";

    /**
     * Marks a message read, and seen where the provider keeps that column.
     */
    public static final ContentValues sREAD_VALUES;

    static {
        sREAD_VALUES = new ContentValues(2);
        sREAD_VALUES.put(Sms.READ, 1);
        if (Compatibility.supportsSeen()) {
            sREAD_VALUES.put(Sms.SEEN, 1);
        }
    }

    private TelephonyWrapper() {
    }

    /**
     * The columns shared by the SMS table and its boxes.
     */
    public interface TextBasedSmsColumns {
        int MESSAGE_TYPE_ALL = 0;
        int MESSAGE_TYPE_INBOX = 1;
        int MESSAGE_TYPE_SENT = 2;
        int MESSAGE_TYPE_DRAFT = 3;
        int MESSAGE_TYPE_OUTBOX = 4;
        int MESSAGE_TYPE_FAILED = 5;
        int MESSAGE_TYPE_QUEUED = 6;

        String TYPE = "type";
        String THREAD_ID = "thread_id";
        String ADDRESS = "address";
        String DATE = "date";
        String DATE_SENT = "date_sent";
        String READ = "read";
        String SEEN = "seen";
        String STATUS = "status";

        int STATUS_NONE = -1;
        int STATUS_COMPLETE = 0;
        int STATUS_PENDING = 32;
        int STATUS_FAILED = 64;

        String SUBJECT = "subject";
        String BODY = "body";
        String PROTOCOL = "protocol";
        String REPLY_PATH_PRESENT = "reply_path_present";
        String SERVICE_CENTER = "service_center";
        String LOCKED = "locked";
    }

    public static final class Sms implements BaseColumns, TextBasedSmsColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://sms");
        public static final String DEFAULT_SORT_ORDER = "date DESC";

        private Sms() {
        }

        /**
         * Inserts a message into the given box. The thread id is left to the provider when it is
         * -1, and a delivery report request makes the status pending.
         */
        public static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address,
                String body, String subject, Long date, boolean read, boolean deliveryReport,
                int status, long threadId) {
            ContentValues values = new ContentValues(8);

            values.put(ADDRESS, address);
            if (date != null) {
                values.put(DATE, date);
            }
            values.put(READ, read ? 1 : 0);
            values.put(SUBJECT, subject);
            values.put(BODY, body);
            values.put(STATUS, deliveryReport ? STATUS_PENDING : status);
            if (threadId != -1L) {
                values.put(THREAD_ID, threadId);
            }
            return resolver.insert(uri, values);
        }

        /**
         * Sets the message type to the folder; sent and outbox messages become read, failed and
         * queued ones unread. False for a null uri, an unknown folder or when no single row
         * changed.
         */
        public static boolean moveMessageToFolder(Context context, Uri uri, int folder) {
            if (uri == null) {
                return false;
            }

            boolean markAsUnread = false;
            boolean markAsRead = false;
            switch (folder) {
                case MESSAGE_TYPE_INBOX:
                case MESSAGE_TYPE_DRAFT:
                    break;
                case MESSAGE_TYPE_OUTBOX:
                case MESSAGE_TYPE_SENT:
                    markAsRead = true;
                    break;
                case MESSAGE_TYPE_FAILED:
                case MESSAGE_TYPE_QUEUED:
                    markAsUnread = true;
                    break;
                default:
                    return false;
            }

            ContentValues values = new ContentValues(2);
            values.put(TYPE, folder);
            if (markAsUnread) {
                values.put(READ, 0);
            } else if (markAsRead) {
                values.put(READ, 1);
            }
            return context.getContentResolver().update(uri, values, null, null) == 1;
        }

        /**
         * True when exactly one row changed; false for a null uri.
         */
        public static boolean updateMessage(ContentResolver resolver, Uri uri, ContentValues values) {
            if (uri == null) {
                return false;
            }
            return resolver.update(uri, values, null, null) == 1;
        }

        public static void removeMessage(ContentResolver resolver, long id) {
            resolver.delete(Uri.withAppendedPath(CONTENT_URI, String.valueOf(id)), null, null);
        }

        public static void removeMessages(ContentResolver resolver, List<Long> ids) {
            if (ids == null || ids.isEmpty()) {
                return;
            }
            String[] args = new String[ids.size()];
            StringBuilder where = new StringBuilder(_ID).append(" IN (");
            for (int i = 0; i < args.length; i++) {
                where.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(ids.get(i));
            }
            where.append(')');
            resolver.delete(CONTENT_URI, where.toString(), args);
        }

        public static final class Inbox implements BaseColumns, TextBasedSmsColumns {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/inbox");

            private Inbox() {
            }

            public static Uri addMessage(Context context, String address, String body,
                    String subject, long date, boolean read, boolean seen) {
                ContentValues values = new ContentValues(7);
                values.put(ADDRESS, address);
                values.put(DATE, date);
                values.put(READ, read ? 1 : 0);
                if (Compatibility.supportsSeen()) {
                    values.put(SEEN, seen ? 1 : 0);
                }
                values.put(SUBJECT, subject);
                values.put(BODY, body);
                return context.getContentResolver().insert(CONTENT_URI, values);
            }
        }

        public static final class Sent implements BaseColumns, TextBasedSmsColumns {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/sent");

            private Sent() {
            }
        }

        public static final class Outbox implements BaseColumns, TextBasedSmsColumns {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/outbox");

            private Outbox() {
            }

            /**
             * Stores a read, pending message. A threadId of -1 lets the provider find the thread
             * from the address. Null when the provider refuses the row.
             */
            public static Uri addMessage(ContentResolver resolver, String address, String body,
                    String subject, Long date, long threadId) {
                return addMessageToUri(resolver, CONTENT_URI, address, body, subject, date, true,
                        false, STATUS_PENDING, threadId);
            }
        }

        public static final class Draft implements BaseColumns, TextBasedSmsColumns {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/draft");

            private Draft() {
            }

            /**
             * Replaces the thread's draft with the body.
             */
            public static void saveDraft(Context context, long threadId, String body) {
                saveDraft(context.getContentResolver(), threadId, body, System.currentTimeMillis());
            }

            /**
             * Replaces the draft of the recipients' thread, creating the thread if needed.
             *
             * @return true if the draft was stored
             */
            public static boolean saveDraft(Context context, List<String> recipients, String body,
                    long date) {
                long threadId = Threads.getOrCreateThreadId(context, new HashSet<String>(recipients));
                return saveDraft(context.getContentResolver(), threadId, body, date) != null;
            }

            /**
             * The new draft goes in before the older ones go, so the thread never empties and
             * is never dropped meanwhile.
             */
            private static Uri saveDraft(ContentResolver resolver, long threadId, String body,
                    long date) {
                ContentValues values = new ContentValues(4);
                values.put(THREAD_ID, threadId);
                values.put(BODY, body);
                values.put(DATE, date);
                values.put(READ, 1);
                Uri uri = resolver.insert(CONTENT_URI, values);

                if (uri != null) {
                    resolver.delete(CONTENT_URI, THREAD_ID + " = ? AND " + _ID + " != ?",
                            new String[] {
                                    String.valueOf(threadId), uri.getLastPathSegment()
                            });
                }
                return uri;
            }

            public static void updateDraft(ContentResolver resolver, Uri uri, String body) {
                ContentValues values = new ContentValues(2);
                values.put(BODY, body);
                values.put(DATE, System.currentTimeMillis());
                resolver.update(uri, values, null, null);
            }
        }

        public static final class Conversations implements BaseColumns, TextBasedSmsColumns {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/conversations");

            private Conversations() {
            }
        }
    }

    public static final class Mms implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://mms");

        public static final String THREAD_ID = "thread_id";
        /** In seconds. */
        public static final String DATE = "date";
        public static final String DATE_SENT = "date_sent";
        public static final String MESSAGE_BOX = "msg_box";
        public static final int MESSAGE_BOX_INBOX = 1;
        public static final String READ = "read";
        public static final String SEEN = "seen";
        public static final String TEXT_ONLY = "text_only";
        public static final String MESSAGE_ID = "m_id";
        public static final String TRANSACTION_ID = "tr_id";
        public static final String MESSAGE_CLASS = "m_cls";
        public static final String MMS_VERSION = "v";
        public static final String SUBJECT = "sub";
        public static final String SUBJECT_CHARSET = "sub_cs";
        public static final String CONTENT_LOCATION = "ct_l";
        public static final String EXPIRY = "exp";
        public static final String MESSAGE_TYPE = "m_type";
        public static final String MESSAGE_SIZE = "m_size";
        public static final String READ_REPORT = "rr";
        public static final String STATUS = "st";
        public static final String DELIVERY_REPORT = "d_rpt";
        public static final String LOCKED = "locked";

        private Mms() {
        }

        /**
         * True when the whole text is a phone number.
         */
        public static boolean isPhoneNumber(String number) {
            if (TextUtils.isEmpty(number)) {
                return false;
            }
            return Patterns.PHONE.matcher(number).matches();
        }

        /**
         * True when the whole text is an email address.
         */
        public static boolean isEmailAddress(String address) {
            if (TextUtils.isEmpty(address)) {
                return false;
            }
            return Patterns.EMAIL_ADDRESS.matcher(address).matches();
        }

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/inbox");
            public static final String DATE = Mms.DATE;

            private Inbox() {
            }
        }

        public static final class Addr implements BaseColumns {
            public static final String MSG_ID = "msg_id";
            public static final String ADDRESS = "address";
            /** 137 is From, 151 To. */
            public static final String TYPE = "type";
            public static final String CHARSET = "charset";

            private Addr() {
            }
        }

        public static final class Part implements BaseColumns {
            public static final String MSG_ID = "mid";
            public static final String CONTENT_TYPE = "ct";
            public static final String _DATA = "_data";
            public static final String TEXT = "text";

            private Part() {
            }
        }
    }

    public static final class MmsSms {
        public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/");
        public static final Uri CONTENT_CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");

        /** Holds "sms" or "mms" in a conversation's rows. */
        public static final String TYPE_DISCRIMINATOR_COLUMN = "transport_type";

        private MmsSms() {
        }

        /**
         * Deletes every SMS and MMS of the thread.
         *
         * @return the number of messages deleted
         */
        public static int deleteMMSSMSConversation(Context context, long threadId) {
            return context.getContentResolver().delete(
                    Uri.withAppendedPath(CONTENT_CONVERSATIONS_URI, String.valueOf(threadId)), null,
                    null);
        }

        /**
         * Deletes every SMS and MMS on the device.
         */
        public static void deleteAllMMSSMSConversation(Context context) {
            context.getContentResolver().delete(CONTENT_CONVERSATIONS_URI, null, null);
        }

        public static final class PendingMessages {
            public static final String ERROR_TYPE = "err_type";

            private PendingMessages() {
            }
        }
    }

    public static final class Threads implements BaseColumns {
        public static final Uri CONTENT_URI = MmsSms.CONTENT_CONVERSATIONS_URI;
        /** The threads themselves, one row each. */
        public static final Uri CONTENT_URI_SIMPLE = CONTENT_URI.buildUpon()
                .appendQueryParameter("simple", "true").build();
        public static final Uri OBSOLETE_THREADS_URI = Uri.withAppendedPath(CONTENT_URI, "obsolete");
        private static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://mms-sms/threadID");

        /** In milliseconds. */
        public static final String DATE = "date";
        public static final String MESSAGE_COUNT = "message_count";
        public static final String RECIPIENT_IDS = "recipient_ids";
        public static final String SNIPPET = "snippet";
        public static final String SNIPPET_CHARSET = "snippet_cs";
        public static final String READ = "read";
        public static final String ERROR = "error";
        public static final String HAS_ATTACHMENT = "has_attachment";

        private Threads() {
        }

        /**
         * The thread of exactly these recipients, made if it does not exist yet.
         *
         * @throws IllegalArgumentException when the provider gives no thread
         */
        public static long getOrCreateThreadId(Context context, Set<String> recipients) {
            Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
            for (String recipient : recipients) {
                uriBuilder.appendQueryParameter("recipient", recipient);
            }

            Cursor cursor = context.getContentResolver().query(uriBuilder.build(), new String[] {
                _ID
            }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
        }

        /**
         * Marks every unread or unseen message of the conversation read and seen.
         */
        public static void markConversationAsSeen(ContentResolver resolver, Uri conversation) {
            String selection;
            String[] args;
            if (Compatibility.supportsSeen()) {
                selection = Sms.SEEN + " = ? OR " + Sms.READ + " = ?";
                args = new String[] {
                        "0", "0"
                };
            } else {
                selection = Sms.READ + " = ?";
                args = new String[] {
                        "0"
                };
            }
            resolver.update(conversation, sREAD_VALUES, selection, args);
        }

        /**
         * Has the provider recompute the thread's date, count and snippet after its messages were
         * changed in place. Deletes no message.
         */
        public static void updateConversation(Context context, long threadId) {
            if (threadId == -1L) {
                return;
            }
            context.getContentResolver().delete(
                    Uri.withAppendedPath(Sms.Conversations.CONTENT_URI, String.valueOf(threadId)),
                    Sms._ID + " = ?", new String[] {
                        "-1"
                    });
        }
    }

    public static final class Intents {
        private Intents() {
        }

        /**
         * The messages of an SMS_DELIVER or SMS_RECEIVED broadcast, one per pdu.
         */
        public static SmsMessage[] getMessagesFromIntent(Intent intent) {
            Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
            String format = intent.getStringExtra("format");

            SmsMessage[] msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                byte[] pdu = (byte[]) pdus[i];
                if (format != null && Build.VERSION.SDK_INT >= 23) {
                    msgs[i] = SmsMessage.createFromPdu(pdu, format);
                } else {
                    msgs[i] = SmsMessage.createFromPdu(pdu);
                }
            }
            return msgs;
        }
    }

    /**
     * Which optional columns the provider has. The first answer asks the provider once (so does
     * the check App starts, whichever comes first); the answers never change after that, since
     * static initialisers read them. Where the provider cannot be asked they are the Android
     * version's.
     */
    public static final class Compatibility {
        private static boolean sChecked;
        private static boolean sSupportsDateSent = DeviceUtils.hasKitKat();
        private static boolean sSupportsSeen = DeviceUtils.hasKitKat();

        private Compatibility() {
        }

        public static boolean supportsDateSent() {
            initialiseMissingColumns(App.getContext());
            return sSupportsDateSent;
        }

        public static boolean supportsSeen() {
            initialiseMissingColumns(App.getContext());
            return sSupportsSeen;
        }

        /**
         * The conversation rows carry date_sent exactly when the SMS table does.
         */
        public static boolean isMmsSmsDateSentSupported() {
            return supportsDateSent();
        }

        /**
         * Asks the provider, once, which of the optional columns its SMS table has.
         */
        public static synchronized void initialiseMissingColumns(Context context) {
            if (sChecked) {
                return;
            }
            sChecked = true;
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Sms.CONTENT_URI, null, null, null,
                        Sms._ID + " LIMIT 1");
                if (cursor != null) {
                    sSupportsDateSent = cursor.getColumnIndex(Sms.DATE_SENT) != -1;
                    sSupportsSeen = cursor.getColumnIndex(Sms.SEEN) != -1;
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not check the SMS provider's columns", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
