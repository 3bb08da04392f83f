/*
 * Static helpers for MQTT debugging. They read and write flags in the private "debug"
 * SharedPreferences, keep an event log and a message archive in app-private files, post
 * notifications that open ActivityMqttDebug, and turn statuses, exceptions and message codes into
 * text. Setters write with commit(), which blocks until the write finishes. debugMessageArrived
 * acts only when DebugConf.isReallyInDebug holds: it may post a debug notification and hand the
 * message to appendMessage. appendMessage reads the whole archive, adds one entry and rewrites the
 * file.
 */
package com.talvaren.client.connect.mqtt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.R;
import com.talvaren.client.test.ActivityMqttDebug;
import com.talvaren.client.test.DebugConf;
import com.talvaren.client.test.LogFile;
import com.talvaren.client.test.Print;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Dmqtt {
    // Notification ids
    public static final int MQTT_NOTIFICATION_ONGOING   = 1;
    /**
     * Used as notify ids, and posting again with the same id replaces the earlier notification, so
     * each kind keeps one slot.
     */
    public static final int MQTT_NOTIFICATION_UPDATE    = 2;
    public static final int MQTT_NOTIFICATION_DEBUG     = 3;


    /**
     * Used by message() to render a millisecond timestamp; Locale.US keeps the digits and layout
     * the same whatever the device locale.
     */
    public final static SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US);
    public static SimpleDateFormat intervalFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * Keys in the "debug" preferences file; clearMqttDebug removes all eight, so each getter falls
     * back to its default.
     */
    private static final String MQTT_KEEPALIVE_SECONDS            = "mqtt_keepalive_seconds";
    private static final String MQTT_NOTIFICATIONS_ENABLED        = "mqtt_notifications_enabled";
    private static final String MQTT_CONNECT_CLEAR                = "mqtt_connect_clear";
    private static final String MQTT_ON_STARTUP                   = "mqtt_on_startup";
    private static final String MQTT_BIND_ACTIVITY                = "mqtt_bind_activity";
    private static final String MQTT_MESSAGES_SAVE                = "mqtt_messages_save";
    private static final String MQTT_LOG_SAVE                     = "mqtt_log_save";
    private static final String MQTT_RUNNING_NOTIFICATIONS        = "mqtt_running_notifications_enabled";

    /**
     * Names resolved in the app's private files directory, where deleteFiles, openFileInput and
     * openFileOutput look them up.
     */
    private static final String LOGFILE_MQTT_EVENTS = "talvaren_mqttlog.html";
    private static final String LOGFILE_MESSAGES = "mqttMessages.dat";

    /**
     * Returns what commit returns, false if the write failed. Afterwards the defaults apply:
     * auto-bind and run-on-startup are true, keep-alive is -1 and the other flags are false.
     */
    public static boolean clearMqttDebug(Context ctx) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.remove(MQTT_KEEPALIVE_SECONDS);
            editor.remove(MQTT_NOTIFICATIONS_ENABLED);
            editor.remove(MQTT_CONNECT_CLEAR);
            editor.remove(MQTT_ON_STARTUP);
            editor.remove(MQTT_BIND_ACTIVITY);
            editor.remove(MQTT_MESSAGES_SAVE);
            editor.remove(MQTT_LOG_SAVE);
            editor.remove(MQTT_RUNNING_NOTIFICATIONS);

            return editor.commit();
    }

    /**
     * An unset key reads as true here, as it does for run-on-startup; the other boolean flags
     * default to false.
     */
    public static boolean isDebugActivityAutoBind(Context ctx) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            return prefs.getBoolean(MQTT_BIND_ACTIVITY, true);
    }

    public static void setDebugActivityAutoBind(Context ctx, boolean autobind) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(MQTT_BIND_ACTIVITY, autobind);
            editor.commit();
    }


    public static boolean isServiceRunOnStatup(Context ctx) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            return prefs.getBoolean(MQTT_ON_STARTUP, true);
    }

    public static void setServiceRunOnStatup(Context ctx, boolean onStartup) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(MQTT_ON_STARTUP, onStartup);
            editor.commit();
    }


    public static boolean isConnectWithCleanSession(Context ctx) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            return prefs.getBoolean(MQTT_CONNECT_CLEAR, false);
    }

    public static void setConnectWithCleanSession(Context ctx, boolean withCleanSession) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(MQTT_CONNECT_CLEAR, withCleanSession);
            editor.commit();
    }

    public static boolean isNotificationsEnabled(Context ctx) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            return prefs.getBoolean(MQTT_NOTIFICATIONS_ENABLED, false);
    }

    public static void setNotificationsEnabled(Context ctx, boolean notificationsEnabled) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(MQTT_NOTIFICATIONS_ENABLED, notificationsEnabled);
            editor.commit();
    }

    /**
     * Returns -1 when no interval has ever been stored or after clearMqttDebug.
     */
    public static int getKeepAliveInterval(Context ctx) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            return prefs.getInt(MQTT_KEEPALIVE_SECONDS, -1);
    }

    public static void setKeepAliveInterval(Context ctx, int seconds) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt(MQTT_KEEPALIVE_SECONDS, seconds);
            editor.commit();
    }

    public static boolean isMessagesAutoSave(Context ctx) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            return prefs.getBoolean(MQTT_MESSAGES_SAVE, false);
    }

    /**
     * Despite the parameter's name, the value is stored as the message auto-save flag read by
     * isMessagesAutoSave.
     */
    public static void setMessagesAutoSave(Context ctx, boolean notificationsEnabled) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(MQTT_MESSAGES_SAVE, notificationsEnabled);
            editor.commit();
    }

    public static boolean isNotificationsRunningEnabled(Context ctx) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            return prefs.getBoolean(MQTT_RUNNING_NOTIFICATIONS, false);
    }

    public static void setNotificationsRunningEnabled(Context ctx, boolean mqttRunningNotificationsEnabled) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(MQTT_RUNNING_NOTIFICATIONS, mqttRunningNotificationsEnabled);
            editor.commit();
    }


    public static void setLogAutoSave(Context ctx, boolean mqttLogSave) {
        SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(MQTT_LOG_SAVE, mqttLogSave);
        editor.commit();

        // Runs after the commit in both directions, so switching logging on or off is passed to
        // the event log with Log.ASSERT as the level.
        logFile(ctx, Log.ASSERT, "Logging to file " + ( mqttLogSave? "enabled.":"disabled."));
    }

    public static boolean isLogAutoSave(Context ctx) {
            SharedPreferences prefs = ctx.getSharedPreferences("debug",Context.MODE_PRIVATE);
            return prefs.getBoolean(MQTT_LOG_SAVE, false);
    }


    /**
     * Builds one Bundle from topic and message with MqttManager.createBundle. That copy is used
     * both as the notification's extras and as the data of the archived Message, and each step
     * checks its own preference flag.
     */
    public static void debugMessageArrived(Context ctx, String topic, MqttMessage mqttMessage, Bundle data) {
        if(DebugConf.isReallyInDebug(ctx)) {
            Bundle copy_data =  MqttManager.createBundle(topic, mqttMessage);
            if(isNotificationsEnabled(ctx)) {
                // A local format without milliseconds, separate from the shared dateformat used
                // elsewhere.
                SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                // The payload bytes are decoded with the platform default charset; "(R)" and "(D)"
                // are added when the message is retained or a duplicate.
                final String texte = "Topic: "+topic+"\nMessage: "+new String(mqttMessage.getPayload()) +
                    "\nQoS: "+mqttMessage.getQos()+"\n"+fmt.format(new Date(System.currentTimeMillis())) +
                    (mqttMessage.isRetained()?" (R)":"") + (mqttMessage.isDuplicate()?" (D)":"");
                DebugConf.createNotification(ctx, "Mqtt", texte, ActivityMqttDebug.class, copy_data, MQTT_NOTIFICATION_DEBUG);
            }
             if(isMessagesAutoSave(ctx)) {
                // No target Handler is given because the Message is only stored in the archive,
                // never sent; arg1 and arg2 are zero.
                Message m = Message.obtain(null, MqttValues.MqttCallbacks.CALL_MESSAGE_ARRIVED, 0, 0);
                m.setData(copy_data);
                // Each call reads and rewrites the whole archive file, so the cost grows with the
                // number of saved messages.
                Dmqtt.appendMessage(ctx, m);
            }
        }
    }

    public static void logFile(Context context, int android_log_level, String message) {
        LogFile.commitToFile(context, LOGFILE_MQTT_EVENTS, message, android_log_level, true);
    }
    public static void deleteLogFile(Context context) {
        // Goes through the same LogFile.commitToFile call as logFile, with false as the last
        // argument instead of true, rather than deleting the file directly.
        LogFile.commitToFile(context, LOGFILE_MQTT_EVENTS, "File DELETED", Log.ERROR, false);
    }
    public static String getLogFile(Context context) {
        return LogFile.readFromFile(context, LOGFILE_MQTT_EVENTS);
    }
    public static void mailLogFile(Context ctx)  {
        LogFile.asyncDumpLogtoSDAttachToMail(ctx, Dmqtt.LOGFILE_MQTT_EVENTS);
    }




   /**
    * For an MqttException, adds the reason code and Print.strStaticFinalField's text for it, then
    * recurses into the cause, passing the text so far as prepend. Any other exception adds only
    * its class name and message, without visiting its cause. For example, prepend "Lost" with
    * IOException("reset") gives "Lost\njava.io.IOException: reset". A null ex returns prepend
    * trimmed, or "" when that is null too.
    */
   public static String exceptionToString(Throwable ex, String prepend) {
        String desc = prepend != null?prepend:"";

        if (ex instanceof MqttException) {
            desc += "\nMqttException: ["+((MqttException)ex).getReasonCode()+"] "+
                Print.strStaticFinalField(MqttException.class, ((MqttException)ex).getReasonCode());
                if(ex.getCause() != null) {
                    desc = exceptionToString(ex.getCause(), desc);
                }
        } else if(ex != null) {
            // First, add in the Exception class name.
            desc += "\n"+ex.getClass().getName();

            // Add in the exception's message, if any
            desc += ex.getMessage() != null?": "+ex.getMessage():"";
        }

        // trim drops the leading newline that appears when prepend is null or empty.
        return desc.trim();
    }


    /**
     * Maps each number's PhoneNumberUtils caller-ID min-match key to the full number, so formats
     * of one number that give the same key share a key. On a clash the later put wins, and the
     * main address from getMyAddress, put last, overrides any earlier number with the same key.
     */
    public static HashMap<String, String> getNumberMap(Context ctx){
        HashMap<String, String> num_match = new HashMap<String, String>();
            Set<String> my_numbers = MqttManager.getNumbers(ctx);
            for(String num: my_numbers) {
                String match = PhoneNumberUtils.toCallerIDMinMatch(num);
                num_match.put(match, num);
            }

            String my_main_number = MqttManager.getMyAddress(ctx);
            if(my_main_number != null) {
                String match = PhoneNumberUtils.toCallerIDMinMatch(my_main_number);
                num_match.put(match, my_main_number);
            }
        return num_match;
    }


    /**
     * Posted under MQTT_NOTIFICATION_UPDATE, so a new call replaces the previous alert;
     * FLAG_AUTO_CANCEL removes it once tapped.
     */
    public static void notifyUser(Context context, String alert, String title, String description) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = new Notification(R.drawable.ic_sendvia_hola, alert, System.currentTimeMillis());

        // Set the vibration, sound and lights for this notification...
        notif.defaults |= Notification.DEFAULT_VIBRATE;
        notif.defaults |= Notification.DEFAULT_SOUND;
        notif.defaults |= Notification.DEFAULT_LIGHTS;

        notif.flags |= Notification.FLAG_AUTO_CANCEL;

        notif.ledARGB = 0xffff00ff;

        // Setup the Intent so that tapping the notification returns to this application
        Intent notifyIntent = new Intent(context, ActivityMqttDebug.class);

        // Request code 0 and the same target Intent are used in both notification methods, so the
        // system hands back one shared PendingIntent, updated in place by FLAG_UPDATE_CURRENT.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Setup the notification fields...
        notif.setLatestEventInfo(context, title, description, notifyPendingIntent);

        nm.notify(MQTT_NOTIFICATION_UPDATE, notif);
    }


    /**
     * A null or empty str is replaced by mqttStatusString's text for the status.
     * FLAG_ONGOING_EVENT and FLAG_NO_CLEAR keep the notification up until it is cancelled by
     * MQTT_NOTIFICATION_ONGOING.
     */
    public static void notifyUserWithStickyNotification(Context context, MqttService.MQTTConnectionStatus connectionStatus, String str) {
        // Lookup our text message if we don't have one given...
        if(TextUtils.isEmpty(str)) {
            str = mqttStatusString(connectionStatus);
        }

        // Get an instance of the NotificationManager service
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Instantiate a Notification...
        Notification notif = new Notification(R.drawable.ic_sendvia_free, "MQTT: " + str, System.currentTimeMillis());

        // Add in the flag for an ongoing event...
        notif.flags |= Notification.FLAG_ONGOING_EVENT;

        notif.flags |= Notification.FLAG_NO_CLEAR;

        // Setup the Intent so that tapping the notification returns to this application
        Intent notifyIntent = new Intent(context, ActivityMqttDebug.class);

        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Setup the notification fields...
        notif.setLatestEventInfo(context, "MQTT Service Running",
                str, notifyPendingIntent);

        nm.notify(MQTT_NOTIFICATION_ONGOING, notif);
    }

    /**
     * A null status throws NullPointerException at the switch; a status with no case here returns
     * the empty string. For example, NOTCONNECTED_WAITINGFORINTERNET gives "Unable to connect".
     */
    public static String mqttStatusString(MqttService.MQTTConnectionStatus connectionStatus) {
        String str = "";
        switch (connectionStatus) {
            case INITIAL:
                str = "Please wait";
                break;
            case CONNECTING:
                str = "Connecting...";
                break;
            case CONNECTED:
                str = "Connected";
                break;
            case NOTCONNECTED_UNKNOWNREASON:
                str = "Not connected - waiting for network connection";
                break;
            case NOTCONNECTED_USERDISCONNECT:
                str= "Disconnected";
                break;
            case NOTCONNECTED_DATADISABLED:
                str = "Not connected - background data disabled";
                break;
            case NOTCONNECTED_WAITINGFORINTERNET:
                str = "Unable to connect";
                break;
        }

        return str;
    }



    /**
     * Deletes both files at once, unlike deleteLogFile, which goes through LogFile; a file that
     * does not exist is simply not deleted.
     */
    public static void deleteFiles(Context ctx){
        ctx.deleteFile(LOGFILE_MQTT_EVENTS);
        ctx.deleteFile(LOGFILE_MESSAGES);
    }


    /**
     * Each of the three reports starts on its own line.
     */
    public static String filesizes(Context ctx) {
        return    "\n" +Print.strFileinfo(ctx, LOGFILE_MESSAGES) +
                "\n"+Print.strFileinfo(ctx, LOGFILE_MQTT_EVENTS) +
                "\n"+MqttManager.debugFileInfo(ctx);
    }


    /**
     * Writes a count, then for each message its topic and text as objects, followed by retained,
     * duplicate, qos and timestamp. getMessages must read the fields back in exactly this order.
     * Missing Bundle keys are written as null, false, 0 and 0L. MODE_PRIVATE replaces the file, so
     * it holds only this set. Returns false if any step threw, in which case a partly written file
     * may remain.
     */
    public static boolean saveMessages(Context ctx, Set<Message> messages) {
        ObjectOutputStream osw = null; boolean ok=true;
        try {
            FileOutputStream fOut = ctx.openFileOutput(LOGFILE_MESSAGES, Context.MODE_PRIVATE);
            osw = new ObjectOutputStream(fOut);
            osw.writeInt(messages.size());
            for(Message msg : messages) {
              Bundle data = msg.getData();
              String topic =  data.getString("topic");
              String message =  data.getString("message");
              boolean retain =  data.getBoolean("retained");
              boolean dublicate =  data.getBoolean("duplicate");
              int  qos =  data.getInt("qos");
              long timestamp = data.getLong("timestamp");

              osw.writeObject(topic);
              osw.writeObject(message);
              osw.writeBoolean(retain);
              osw.writeBoolean(dublicate);
              osw.writeInt(qos);
              osw.writeLong(timestamp);
            }
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        } finally {
            // Flushes before closing; errors on close are ignored and do not change the result.
            try { if (osw!=null) {osw.flush(); osw.close();} } catch (Exception e) {}
        }

       return ok;
    }

    /**
     * Returns an empty set when the file does not exist, and the entries read so far when a later
     * read fails. A file that ends early (EOFException) is deleted, while other errors leave it in
     * place.
     */
    public static Set<Message> getMessages(Context ctx) {
        // Message does not override equals, so the set keeps entries by identity, and two entries
        // with equal content both stay. Iteration order is unspecified.
        Set<Message> list = new HashSet<Message>();
        ObjectInputStream inputStream = null;
        FileInputStream fIn = null;
        try {
            fIn = ctx.openFileInput(LOGFILE_MESSAGES);
            inputStream = new ObjectInputStream(fIn);
            // The count comes from the header; a file holding fewer entries than it says ends in
            // EOFException.
            int size = inputStream.readInt();
            for(int i = 0; i < size; i++) {
                Bundle data = new Bundle();
                data.putString("topic", (String)inputStream.readObject());
                data.putString("message", (String)inputStream.readObject());
                data.putBoolean("retained", inputStream.readBoolean());
                data.putBoolean("duplicate", inputStream.readBoolean());
                data.putInt("qos", inputStream.readInt());
                data.putLong("timestamp", inputStream.readLong());

                Message m = Message.obtain();
                m.setData(data);
                list.add(m);
            }
            inputStream.close();
        } catch (EOFException ignored) {
            if(ctx != null) ctx.deleteFile(LOGFILE_MESSAGES); // clean corrupted file
        } catch(FileNotFoundException ignored){
        } catch (Exception e) {
        } finally {
            // Closing the ObjectInputStream also closes fIn; fIn is closed on its own only when
            // the object stream was never created, for example when the header could not be read.
            try { if (inputStream != null) inputStream.close(); else if (fIn != null) fIn.close(); } catch (Exception e) {}
        }

        return list;
    }

    public static void appendMessage(Context ctx, Message m) {
        Set<Message> msg = getMessages(ctx);
        msg.add(m);
        // If the read failed, the set holds only what was read before the failure, and saving it
        // replaces the archive with that set plus m.
        saveMessages(ctx, msg);
    }

   /**
    * Sorts ascending by timestamp, oldest first: timestamps 300, 100 and 200 come back as 100,
    * 200, 300. The sort is stable, so equal timestamps keep the set's unspecified order.
    */
   public static ArrayList<Message> getReverseOrderMessages(Context ctx) {
        ArrayList<Message> msg = new ArrayList<Message>();
        msg.addAll(Dmqtt.getMessages(ctx));
        Comparator<Message> msgComp = new  Comparator<Message>(){
            @Override
            public int compare(Message lhs, Message rhs) {
                Bundle l = lhs.getData(); Bundle r = rhs.getData();
                // Boxing into Long gives compareTo, which avoids the overflow that subtracting two
                // longs could cause.
                Long lLong = l.getLong("timestamp");
                Long rLong = r.getLong("timestamp");

                return lLong.compareTo(rLong);
            }
        };
        Collections.sort(msg, msgComp);
        return msg;
    }


    /**
     * A code that matches no case, say n, gives "client unknown action [n] requested";
     * MSG_SAY_HELLO is the exception and returns the empty string.
     */
    public  static String mqttWhatStrings(int what) {
        String desc = "";
        switch (what) {
        case  MqttValues.MqttMsgWhats.MSG_DEBUG:
            desc = "client debug actions requested";
            break;
        case  MqttValues.MqttMsgWhats.MSG_START:
            desc= "client start requested";
            break;
        case MqttValues.MqttMsgWhats.MSG_PING_ALIVE:
            desc= "client ping requested";
            break;
        case MqttValues.MqttMsgWhats.MSG_STOP:
            desc = "client stop requested";
            break;
        case MqttValues.MqttMsgWhats.MSG__REGISTER_CLIENT:
            desc = "client registered";
            break;
        case MqttValues.MqttMsgWhats.MSG__UNREGISTER_CLIENT:
            desc = "client unregistered";
            break;
        case MqttValues.MqttMsgWhats.MSG_SUBSCRIBE:
            desc = "client subscription requested";
            break;
        case MqttValues.MqttMsgWhats.MSG_PUBLISH:
            desc = "client publish requested";
            break;
        case MqttValues.MqttMsgWhats.MSG_UNSUBSCRIBE:
            desc = "client unsubscription requested";
            break;
        case MqttValues.MqttMsgWhats.MSG_GREENS_CHEAP_PREFERENCE:
            desc = "client green un/subscription requested";
            break;
        default:
            if(what != MqttValues.MqttMsgWhats.MSG_SAY_HELLO) {
                desc = "client unknown action ["+what+"] requested";
            }
        }
        return desc;
    }


    public  static String message(MqttMessage message){
        String msg = message.toString();
        // Text starting with 0 or 1 and longer than three characters has its first two characters
        // dropped. The rest is parsed as a millisecond timestamp, and a bracketed date is
        // appended, so "0:5000" becomes "5000" followed by the formatted date. A remainder that is
        // not a number throws NumberFormatException to the caller.
        if((msg.startsWith("0") || msg.startsWith("1")) && msg.length() > 3) {
            msg = msg.substring(2);
            long timestamp = Long.parseLong(msg);
            msg += " ["+dateformat.format(new Date(timestamp))+"]";
        }
        return msg;
    }
}
