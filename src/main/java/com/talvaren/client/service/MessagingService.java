package com.talvaren.client.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.util.Log;

import com.talvaren.client.App;
import com.talvaren.client.HolaConfig;
import com.talvaren.client.Prefs;
import com.talvaren.client.connect.sync.SyncScheduler;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.entity.MmsMessage;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.entity.ShortMessage;
import com.talvaren.client.pdu.DeliveryInd;
import com.talvaren.client.pdu.GenericPdu;
import com.talvaren.client.pdu.MmsException;
import com.talvaren.client.pdu.NotificationInd;
import com.talvaren.client.pdu.PduParser;
import com.talvaren.client.pdu.PduPersister;
import com.talvaren.client.pdu.ReadOrigInd;
import com.talvaren.client.qreply.ui.QuickReply;
import com.talvaren.client.receiver.MessagingReceiver;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.transaction.TransactionService;
import com.talvaren.client.ui.fragment.preference.PreferencesActivity;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.NotificationHandler;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Runs each intent on one worker thread, one after another, so the one-second sleep and the
 * blocking provider calls below are allowed. Incoming SMS and MMS intents are acted on only while
 * this app is the default SMS app.
 */
public class MessagingService extends IntentService {
    private static final String TAG = "MessagingService";
    private static final boolean DEBUG = false;

    public static final String ACTION_MY_RECEIVE_MMS = "com.talvaren.client.RECEIVE_MMS";
    public static final String ACTION_MY_RECEIVE_SMS = "com.talvaren.client.RECEIVE_SMS";
    
    public MessagingService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        // When this app is not the default SMS app, the intent is skipped but still completed
        // below.
        if (MessagingUtils.isDefaultSmsApp(this)) {
            if (ACTION_MY_RECEIVE_SMS.equals(action)) {
                String format = intent.getStringExtra("format");
                SmsMessage[] msgs = TelephonyWrapper.Intents.getMessagesFromIntent(intent);
				handleSMS(this, msgs, format);
            } else if (ACTION_MY_RECEIVE_MMS.equals(action)) {
                // From KitKat on, the MMS push is parsed and stored only when this app is the
                // notifier. Before KitKat only a notification is raised.
                if (DeviceUtils.hasKitKat()) {
					if (MessagingUtils.isDefaultSmsAppNotifier(this)) {
						handleMMS(this, intent);
					}
                }
				else {
					handleMMSLegacy(this);
				}
            }
        }

        // Reached for every non-null intent, whichever branch ran, so the wakeful hold for this
        // intent is ended.
        MessagingReceiver.completeWakefulIntent(intent);
    }

    /**
     * The MMS itself is not stored here. The only effect is a notification, and only for a
     * logged-in user who allows notifications.
     */
    private void handleMMSLegacy(Context context) {
        try {
            // One-second pause before notifying. An interrupt only ends the pause early.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        if (App.isLoggedIn() &&
                PreferencesActivity.areNotificationsAllowed(context)) {
            NotificationHandler.forIncomingMMS(context, true);
        }
    }

    /**
     * From KitKat on, the SMS is written to the provider only when this app is the notifier.
     * Earlier versions skip the provider and only make sure a disk conversation exists. A sync
     * follows for a logged-in user either way.
     */
    private void handleSMS(Context context, SmsMessage[] msgs, String format) {
        ShortMessage notify = null;

        if (DeviceUtils.hasKitKat()) {
            if (MessagingUtils.isDefaultSmsAppNotifier(context)) {
                notify = storeSMSMessage(msgs, format);
            }
        } else {
            notify = extractNotification(msgs);

            ContentValues values = extractContentValues(msgs);
            // extractContentValues never sets THREAD_ID, so this is always null and the lookup
            // below always runs.
            Long threadID = values.getAsLong(TelephonyWrapper.Sms.Inbox.THREAD_ID);
            String address = values.getAsString(TelephonyWrapper.Sms.Inbox.ADDRESS);
            String body = values.getAsString(TelephonyWrapper.Sms.Inbox.BODY);

            if (threadID == null) {
                threadID = ConversationsManager.getInstance().getOrCreateThreadID(this, address);
            }

            // Adds a conversation entry only when none exists yet for this thread.
            if (ConversationsManager.getInstance().getDiskConversationContainer(threadID) == null) {
                DiskConversation diskConv = new DiskConversation(threadID,
                        values.getAsLong(TelephonyWrapper.Sms.DATE), body,
                        PhoneContact.toPhoneContacts(address), 1);
                ConversationsManager.getInstance().appendConversation(diskConv);
            }
        }

        // notify is null when nothing was stored or extracted, and then no notification is shown.
        if (MessagingUtils.isDefaultSmsApp(this) && PreferencesActivity.areNotificationsAllowed(context)) {
            if (notify != null) {
                notifyForSMS(notify);
            }
        }

        if (Prefs.isLoggedIn(context)) {
            SyncScheduler.setNextSync(context, 2000);
        }
    }

    /**
     * msgs must hold at least one part. Only the first part decides between replace and insert.
     */
    private ShortMessage storeSMSMessage(SmsMessage[] msgs, String format) {
        SmsMessage sms = msgs[0];
        ShortMessage notify;

        if (sms.isReplace()) {
            notify = replaceSMSmessage(msgs, format);
        } else {
            notify = insertMessage(msgs, format);
        }
        return notify;
    }

    /**
     * Overwrites the first inbox row that has the same originating address and protocol
     * identifier. Falls back to an insert when there is no match, when the update changes other
     * than exactly one row, or when the query throws.
     */
    private ShortMessage replaceSMSmessage(SmsMessage[] msgs, String format) {
        SmsMessage sms = msgs[0];
        ContentValues values = extractContentValues(msgs);
        ContentResolver resolver = getContentResolver();

        String originatingAddress = sms.getOriginatingAddress();
        int protocolIdentifier = sms.getProtocolIdentifier();
        String selection = TelephonyWrapper.Sms.ADDRESS
                + " = ? AND " + TelephonyWrapper.Sms.PROTOCOL + " = ?";
        String[] selectionArgs = new String[]{originatingAddress, Integer.toString(protocolIdentifier)};
        String[] projection = new String[]{"_id", TelephonyWrapper.Sms.ADDRESS, TelephonyWrapper.Sms.PROTOCOL};

        boolean updated = false;
        Cursor cursor = null;
        ShortMessage notify = null;

        try {
            cursor = resolver.query(TelephonyWrapper.Sms.Inbox.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int colID = cursor.getColumnIndex("_id");
                Long id = cursor.getLong(colID);
                Uri existingMessage = Uri.withAppendedPath(TelephonyWrapper.Sms.CONTENT_URI, String.valueOf(id));

                // Counts as replaced only when exactly one row changed.
                updated = getContentResolver().update(existingMessage, values, null, null) == 1;

                if (updated) {
                    notify = extractNotification(values);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (notify == null) {
            notify = insertMessage(msgs, format);
        }
        return notify;
    }

    /**
     * A single part or a replace message uses the first part's display body. Otherwise the parts
     * are joined in array order, so msgs must be in part order. Any exception leaves the body
     * empty.
     */
    private String getMessageBody(SmsMessage[] msgs, SmsMessage sms) {
        int totalLength = msgs.length;
        String concatenated = "";

        try {
            if (totalLength == 1 || sms.isReplace()) {
                concatenated = sms.getDisplayMessageBody();
            } else {
                StringBuilder body = new StringBuilder();

                for (int i = 0; i < totalLength; i++) {
                    body.append(msgs[i].getMessageBody());
                }
                concatenated = body.toString();
            }
        } catch (Exception e) {
        }
        return replaceFormFeeds(concatenated);
    }

    /**
     * Returns null when the insert yields no URI, and then no notification follows.
     */
    private ShortMessage insertMessage(SmsMessage[] msgs, String format) {
        ContentValues values = extractContentValues(msgs);

        String address = values.getAsString(TelephonyWrapper.Sms.Inbox.ADDRESS);
        String body = values.getAsString(TelephonyWrapper.Sms.Inbox.BODY);
        Long threadID = values.getAsLong(TelephonyWrapper.Sms.Inbox.THREAD_ID);

        if (threadID == null) {
            threadID = ConversationsManager.getInstance().getOrCreateThreadID(this, address);
            // Put before the insert so the new row lands in the resolved thread.
            values.put(TelephonyWrapper.Sms.THREAD_ID, threadID);
        }

        Uri insert = getContentResolver().insert(TelephonyWrapper.Sms.Inbox.CONTENT_URI, values);

        if (ConversationsManager.getInstance().getDiskConversationContainer(threadID) == null) {
            DiskConversation diskConv = new DiskConversation(threadID,
                    values.getAsLong(TelephonyWrapper.Sms.DATE), body,
                    PhoneContact.toPhoneContacts(address), 1);
            ConversationsManager.getInstance().appendConversation(diskConv);
        }
        return insert != null ? new ShortMessage(address,
                values.getAsLong(TelephonyWrapper.Sms.Inbox.DATE), body) : null;
    }

    /**
     * A null input gives "". Each form feed becomes a newline, for example "a\fb" becomes "a\nb".
     */
    public static String replaceFormFeeds(String s) {
        return s == null ? "" : s.replace('\f', '\n');
    }

    /**
     * Every field comes from the first part, except the body, which is built from all parts.
     * THREAD_ID is never set here.
     */
    private ContentValues extractContentValues(SmsMessage[] msgs) {
        SmsMessage sms = msgs[0];

        ContentValues values = new ContentValues();
        values.put(TelephonyWrapper.Sms.Inbox.ADDRESS, sms.getDisplayOriginatingAddress());

        // Fall back to the message timestamp when the device clock is clearly unset
        Calendar cal1 = new GregorianCalendar(2011, 8, 18);
        Calendar cal2 = new GregorianCalendar();
        long now = System.currentTimeMillis();
        cal2.setTimeInMillis(now);
        if (cal2.before(cal1)) {
            now = sms.getTimestampMillis();
        }

        // With DATE_SENT support, DATE is the local receive time (or the fallback above) and
        // DATE_SENT is the message timestamp. Without it, DATE is the message timestamp.
        if (TelephonyWrapper.Compatibility.supportsDateSent()) {
            values.put(TelephonyWrapper.Sms.Inbox.DATE, now);
            values.put(TelephonyWrapper.Sms.Inbox.DATE_SENT, sms.getTimestampMillis());
        } else {
            values.put(TelephonyWrapper.Sms.Inbox.DATE, sms.getTimestampMillis());
        }

        values.put(TelephonyWrapper.Sms.Inbox.PROTOCOL, sms.getProtocolIdentifier());
        // Every stored message starts unread, and also unseen where that column exists.
        values.put(TelephonyWrapper.Sms.Inbox.READ, 0);

        if (TelephonyWrapper.Compatibility.supportsSeen()) {
            values.put(TelephonyWrapper.Sms.Inbox.SEEN, 0);
        }
        // A subject is stored only when non-empty.
        if (sms.getPseudoSubject().length() > 0) {
            values.put(TelephonyWrapper.Sms.Inbox.SUBJECT, sms.getPseudoSubject());
        }
        values.put(TelephonyWrapper.Sms.Inbox.REPLY_PATH_PRESENT, sms.isReplyPathPresent() ? 1 : 0);
        values.put(TelephonyWrapper.Sms.Inbox.SERVICE_CENTER, sms.getServiceCenterAddress());

        String messageBody = getMessageBody(msgs, sms);
		
        values.put(TelephonyWrapper.Sms.Inbox.BODY, messageBody);
		
        return values;
    }

    /**
     * Only the three PDU types named in the case comments are handled. Other types, MmsException
     * and RuntimeException end handling without any effect.
     */
    private void handleMMS(Context context, Intent intent) {
        MmsMessage mms = MmsMessage.getMMsFromIntent(intent);

        PduParser parser = new PduParser(mms.getData());
        GenericPdu pdu = parser.parse();

        if (pdu == null) {
            Log.e(TAG, "Invalid PUSH data");
        } else {
            PduPersister persister = PduPersister.getPduPersister(context);
            int type = pdu.getMessageType();
            long threadId;

            try {
                switch (type) {
                    case 134: // delivery report
                    case 136: { // read report
                        // A report is kept only if it matches exactly one sent message. Otherwise
                        // it is dropped.
                        threadId = findThreadId(context, pdu, type);
                        if (threadId == -1) {
                            return;
                        }

                        // After persisting, the row is moved into the thread of the matching sent
                        // message.
                        Uri uri = persister.persist(pdu, TelephonyWrapper.Mms.Inbox.CONTENT_URI, true,
                                HolaConfig.grouped_enabled, null);

                        {
                            ContentValues values = new ContentValues(1);
                            values.put(TelephonyWrapper.Mms.THREAD_ID, threadId);
                            getContentResolver().update(uri, values, null, null);
                        }
                        break;
                    }
                    case 130: { // notification
                        NotificationInd nInd = (NotificationInd) pdu;

                        // Must run before the duplicate check, because that check compares the
                        // extended location. Example: a 7-byte location ending in '=' plus a
                        // 3-byte transaction id gives a 10-byte location.
                        if (HolaConfig.mMmsEnabled) {
                            byte[] contentLocation = nInd.getContentLocation();
                            if (contentLocation[contentLocation.length - 1] == '=') {
                                byte[] transactionId = nInd.getTransactionId();
                                byte[] contentLocationWithId = new byte[contentLocation.length
                                        + transactionId.length];
                                System.arraycopy(contentLocation, 0, contentLocationWithId,
                                        0, contentLocation.length);
                                System.arraycopy(transactionId, 0, contentLocationWithId,
                                        contentLocation.length, transactionId.length);
                                nInd.setContentLocation(contentLocationWithId);
                            }
                        }

                        if (!isDuplicateNotification(context, nInd)) {
                            saveAndDownloadMMS(pdu, persister);
                        }
                        break;
                    }
                }
            } catch (MmsException e) {
                Log.e(TAG, "Unable to persist message", e);
            } catch (RuntimeException e) {
                Log.e(TAG, "Unexpected RuntimeException", e);
            }
        }
    }

    /**
     * Shown to a user who is not logged in, or to a default-app user who allows notifications. The
     * download transaction then starts with the stored URI.
     */
    private void saveAndDownloadMMS(GenericPdu pdu, PduPersister p) throws MmsException {
        Uri messageUri = p.persist(pdu, TelephonyWrapper.Mms.Inbox.CONTENT_URI,
                !Prefs.getMMSAutodownloadEnabled(this), HolaConfig.grouped_enabled, null);

        if (!App.isLoggedIn() ||
                ((MessagingUtils.isDefaultSmsApp(this)) && PreferencesActivity.areNotificationsAllowed(this))) {
            NotificationHandler.forIncomingMMS(this, pdu, messageUri, true);
        }

        Intent svc = new Intent(this, TransactionService.class);
        svc.putExtra("uri", messageUri.toString());
        svc.putExtra("type", 0);
        startService(svc);
    }

    /**
     * Any MMS row with the same content location counts as a duplicate. A null location or a
     * failed query means not a duplicate. The bytes are decoded with the platform default charset.
     */
    private static boolean isDuplicateNotification(Context context, NotificationInd nInd) {
        byte[] rawLocation = nInd.getContentLocation();

        if (rawLocation != null) {
            String location = new String(rawLocation);
            String selection = TelephonyWrapper.Mms.CONTENT_LOCATION + " = ?";
            String[] selectionArgs = new String[]{location};
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(TelephonyWrapper.Mms.CONTENT_URI,
                        new String[]{"_id"}, selection, selectionArgs, null);
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Matches the report's message id against sent-request rows. Returns -1 when there are no
     * matches, several matches, or the query fails.
     */
    private static long findThreadId(Context context, GenericPdu pdu, int type) {
        String messageId;

        if (type == 134) {
            messageId = new String(((DeliveryInd) pdu).getMessageId());
        } else {
            messageId = new String(((ReadOrigInd) pdu).getMessageId());
        }

        // 40 is only the starting capacity.
        StringBuilder sb = new StringBuilder(40);
        sb.append(TelephonyWrapper.Mms.MESSAGE_ID);
        sb.append('=');
        // Escaped because the id is put straight into the selection text.
        sb.append(DatabaseUtils.sqlEscapeString(messageId));
        sb.append(" AND ");
        sb.append(TelephonyWrapper.Mms.MESSAGE_TYPE);
        sb.append('=');
        sb.append(128); // sent request

        Cursor cursor = null;
        long threadId = -1;

        try {
            cursor = context.getContentResolver().query(TelephonyWrapper.Mms.CONTENT_URI,
                    new String[]{TelephonyWrapper.Mms.THREAD_ID},
                    sb.toString(), null, null);

            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                threadId = cursor.getLong(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return threadId;
    }

    /**
     * From KitKat on, notifies only when this app is the notifier. Before KitKat, only when logged
     * in. Quick reply also needs login and the user's permission.
     */
    private void notifyForSMS(ShortMessage notify) {
        boolean singleSMS = false;

        if (DeviceUtils.hasKitKat()) {
            singleSMS = MessagingUtils.isDefaultSmsAppNotifier(this);
        } else {
            singleSMS = App.isLoggedIn();
        }

        if (singleSMS) {
            NotificationHandler.forIncomingMessages(this, true);

            boolean showDialog = App.isLoggedIn() && PreferencesActivity.isQuickReplyAllowed(this);
            if (showDialog) {
                QuickReply.tryDisplayingIMessages(this, notify);
            }
        }
    }


    private ShortMessage extractNotification(ContentValues values) {
        return new ShortMessage(values.getAsString(TelephonyWrapper.Sms.Inbox.ADDRESS),
                values.getAsLong(TelephonyWrapper.Sms.Inbox.DATE),
                values.getAsString(TelephonyWrapper.Sms.Inbox.BODY));
    }

    /**
     * A null msgs array gives null.
     */
    private ShortMessage extractNotification(SmsMessage[] msgs) {
        ShortMessage notify = null;

        if (msgs != null) {
            ContentValues values = extractContentValues(msgs);
            notify = extractNotification(values);
        }
        return notify;
    }
}
