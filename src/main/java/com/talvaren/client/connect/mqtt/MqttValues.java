/*
 * Collects constants and small helpers shared by the MQTT client: broker hosts, reconnection
 * delays in milliseconds, error and message codes, bundle keys, last-will settings and presence
 * payloads. A presence payload is "1" for online or "0" for offline, followed by a comma and the
 * current time in milliseconds. toRetainMessage wraps these payloads as retained QoS 1 messages,
 * and the parsing helpers read the status and the timestamp back, also accepting plain "true" and
 * "false".
 */
package com.talvaren.client.connect.mqtt;

import android.content.Context;
import android.text.TextUtils;

import com.talvaren.client.test.Print;
import com.talvaren.client.util.Logger;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttValues {

    public static final String MQTT_BROKER_STAGING = "10.0.0.100";
    public static final String MQTT_BROKER_PRODUCTION = "talvaren.com";

    /** The time to retry connecting when server connection is lost (40sec) */
    public static final long SERVER_CONNECT_RETRY = 1000 * 40;
    /**
     * This is 14400000 ms. MqttPrefs uses it as the cap for the growing reconnection delay, while
     * SERVER_CONNECT_RETRY is both its start and reset value.
     */
    public static final long SERVER_CONNECT_RETRY_MAX = 1000 * 60 * 60 * 4; // = 4h

    // Error values
    public static class ErrorHappened {
        static final int OnConnectionProcess = 1;
        static final int OnDisconnectionProcess = 2;
        static final int OnSubscriptionProcess = 3;
        static final int OnPublishProcess = 4;
        static final int OnUnsubscribeProcess = 5;
        static final int OnLostConnection = 6;
        static final int OnHandleStart = 7;
        static final int OnPingRequest = 8;
        static final int OnSubscriptionFixProcess = 9;
        static final int OnSubscriptionForce = 10;

        /**
         * Asks Print for the field name matching the code; when that yields null or an empty
         * string, the number itself is returned, e.g. 42 becomes "42".
         */
        static String toString(int value) {
            String name = Print.strStaticFinalField(ErrorHappened.class, value);
            return (TextUtils.isEmpty(name))? String.valueOf(value) : name;
        }
    }
    public interface MqttDebugIds {
        int FIX_RUNNING_NOTIFICATIONS = 1;
    }
    public interface MqttCallbacks {
        int CALL_MESSAGE_ARRIVED = 1;
        int CALL_TRIGGER_ONLINE = 2;
    }
    public interface MqttMsgKeys {

        /** Bundle key used for messages */
        String KEY_MESSAGE = "message";
        /** Bundle key used for topic */
        String KEY_TOPIC = "topic";
        /** Bundle key used for debug id */
        String KEY_DEBUG_ID = "debug_id";

        String KEY_MESSENGER = "messenger";
        String KEY_TIMESTAMP = "timestamp";

        String KEY_RETAINED = "retained";
        String KEY_DUPLICATE = "duplicate";
        String KEY_QOS = "qos";
    }

    public interface MqttMsgWhats {
        int MSG_SAY_HELLO = -1;
        int MSG_DEBUG = -100;
        int MSG_START = 10;
        int MSG_PING_ALIVE = 11;
        int MSG_STOP = 12;
        int MSG__REGISTER_CLIENT = 1;
        int MSG__UNREGISTER_CLIENT = 2;
        int MSG_SUBSCRIBE = 51;
        int MSG_UNSUBSCRIBE = 52;
        int MSG_PUBLISH = 53;
        int MSG_GREENS_CHEAP_PREFERENCE = 56;
    }

    /**
     * The topic comes from Topics.createMyTopic and is null when the user id or device id is
     * empty; QoS 1 with retain matches what toRetainMessage sets.
     */
    public static final class MqttLastWill {
        /* what a last will publishes */
        final static String getTopic(Context context) { return Topics.createMyTopic(context); }
        /**
         * Builds a new payload on every call, so its timestamp is the time of the call.
         */
        final static byte[] getPayload() { return Messages.USER_OFFLINE(); }
        final static int getQualityOfService() { return 1; }
        final static boolean isRetained() { return true; }
    }

    public static class Messages {

        private static final String STRING_USER_ONLINE = "1";
        private static final String STRING_USER_OFFLINE = "0";


        /** Converts a String message payload into a byte[], optionally attached with the timestamp (currentTimeMillis). */
        public static byte[] toByte(String payload, boolean includeTimestamp) {
            try {
                // For example, "0" with includeTimestamp becomes "0," followed by the current
                // millis, which getPayloadTimestamp later parses back.
                String timeDecorated = (includeTimestamp)? payload + "," + System.currentTimeMillis() : payload;
                byte[] data = timeDecorated.getBytes("UTF-8");
                return data;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Java platforms must support UTF-8, so null comes back only if that encoding lookup
            // fails.
            return null;
        }

        static byte[] USER_ONLINE() { return toByte(STRING_USER_ONLINE, true); }

        static byte[] USER_OFFLINE() { return toByte(STRING_USER_OFFLINE, true); }

        /**
         * The broker keeps retained messages and delivers them to later subscribers of the topic,
         * so the last online or offline status stays visible.
         */
        public static MqttMessage toRetainMessage(byte[] payload) {
            MqttMessage msg = new MqttMessage(payload);
            msg.setQos(QUALITY_OF_SERVICE);
            msg.setRetained(true);
            return msg;
        }

        public static MqttMessage getOfflineMessage() { return toRetainMessage(USER_OFFLINE()); }
        public static MqttMessage getOnlineMessage() { return toRetainMessage(USER_ONLINE()); }



        /**
         * Only the leading character is checked, so a timestamped "1,<millis>" counts as online;
         * "TRUE" also matches because case is ignored, and null gives false.
         */
        public static boolean isPayloadOnline(String stringPayload) {
            // boolean payloads are accepted as well, so "true" is checked too
            return ((stringPayload != null) && (stringPayload.startsWith(STRING_USER_ONLINE) || stringPayload.equalsIgnoreCase(Boolean.TRUE.toString())));
        }

        /** Checks if the given string payload does start with a valid online/offline string payload or if it equals the boolean string "true" or "false" */
        public static boolean isPayloadAccepted(String stringPayload) {
            // boolean payloads are accepted as well, so "true" and "false" are checked too
            return ((stringPayload != null) &&
                    (stringPayload.startsWith(STRING_USER_ONLINE) || stringPayload.startsWith(STRING_USER_OFFLINE) ||
                    stringPayload.equalsIgnoreCase(Boolean.TRUE.toString()) || stringPayload.equalsIgnoreCase(Boolean.FALSE.toString()
                    )));
        }

        /**
         * Returns the number after the first comma: "1,5000" gives 5000. Null, empty, "true" or a
         * payload without a comma give 0, and an unparsable part such as "0,x" is logged and also
         * gives 0.
         */
        public static long getPayloadTimestamp(String stringPayload) {
            long timestamp = 0;
            if (!TextUtils.isEmpty(stringPayload)) {
                String[] payloadParts = stringPayload.split(",");
                if (payloadParts.length > 1) {
                    String sTimestamp = payloadParts[1];
                    try {
                        timestamp = Long.parseLong(sTimestamp);
                    } catch (NumberFormatException e) {
                        Logger.e("MqttService", "MqttValues: Cannot cast timestamp at string payload " + stringPayload);
                        timestamp = 0;
                    }
                }
            }
            return timestamp;

        }


    }



    /* 0,1,2 */
    static final int QUALITY_OF_SERVICE = 1;
    /**
     * For example, 40 seconds gives 40000, the SERVER_CONNECT_RETRY value.
     */
    public static long convertToMillis(int seconds) { return seconds * 1000; }
}
