package com.talvaren.client.connect.mqtt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Pattern;

public class Topics {
    private static final String TAG = "Topics";
    private static final boolean debug = false;

    // Generic topic things
    public static final String PRESENCE = "presence";
    public static final String USER = "user";

    // User specific topic segments
    public static final String ONLINE = "online";
    public static final String COMMAND = "command";

    // Tasks specific topic segments
    public static final String TASKS = "tasks";
    public static final String DEVICES = "devices";

    public static final String GREEN = "green";

    // Presence specific topic segments
    public static final String CHECK = "check";

    // Sync specific topic segments
    public static final String SYNC = "sync";

    private static final String USER_WILDCARD = USER + "/#";

    // Indices into the array returned by getTopicParts
    protected static final int INDEX_REASON = 0;
    protected static final int INDEX_MSISDN = 1;
    protected static final int INDEX_DEVICE_ID = 2;

    // Pattern to distinguish a given topic according to the -send- topics which are specified below
    // This is not a precise 'global' rule how those topics should be build
    static final Pattern topicUserPattern = Pattern.compile("user/[0-9]+/devices/[0-9]+/(online|command)",
            Pattern.CASE_INSENSITIVE);
    static Pattern topicPresencePattern;
    static Pattern topicSyncPattern;
    /**
     * matches() requires the whole topic to fit, so an extra segment or a trailing slash is
     * rejected. Letter case is ignored.
     */
    static final Pattern topicTaskPattern = Pattern.compile("user/[0-9]+/devices/[0-9]+/tasks/(sync|green)",
            Pattern.CASE_INSENSITIVE);

    // define a filter pattern for basic validation
    static {
        String commaOrPipe = "/";
        String anyDigits = "[0-9]+";

        String formatUser = USER + commaOrPipe + anyDigits;
        String topicEnd;


        // a valid topic will become presence/<msisdn>/{online|check}
        // so we describe one level more in pattern context
        topicEnd = PRESENCE + commaOrPipe + anyDigits + commaOrPipe + "(online|check)";
        // Compiles to presence/[0-9]+/(online|check), the same rule as validPresenceTopic.
        topicPresencePattern = Pattern.compile(topicEnd, Pattern.CASE_INSENSITIVE);

        // a valid sync topic will become user/<msisdn>/sync
        topicEnd = formatUser + commaOrPipe + SYNC;
        // Compiles to user/[0-9]+/sync. getTopicParts does not consult this pattern.
        topicSyncPattern = Pattern.compile(topicEnd, Pattern.CASE_INSENSITIVE);
    }

    // Topic templates
    private static final String TOPIC_USER_COMMAND = "user/%1$s/devices/%2$s/command";

    // TOPIC_FRIEND_PRESENCE used  to check if this friend is online
    private static final String TOPIC_FRIEND_PRESENCE = "presence/%1$s/online";

    private static final String TOPIC_USER_ONLINE_WILDCARD = "user/%1$s/devices/+/online";
    private static final String TOPIC_USER_ONLINE = "user/%1$s/devices/%2$s/online";

    // Sync and presence check topics
    private static final String TOPIC_USER_SYNC = "user/%1$s/sync";
    private static final String TOPIC_USER_PRESENCE_CHECK = "presence/%1$s/check";

    // Task topics
    private static final String TOPIC_TASKS = "user/%1$s/devices/%2$s/tasks/";

    private static final int TOPIC_POS_PART_START = 0;
    private static final int TOPIC_POS_PART_MSISDN = 1;
    private static final int TOPIC_POS_PART_DEVICES = 2;
    private static final int TOPIC_POS_PART_IDENTIFIER = 3;
    private static final int TOPIC_PARTS_LENGTH = 5;
    /**
     * The reason is the last of the five segments in user/<userId>/devices/<deviceId>/<reason>.
     */
    private static final int TOPIC_POS_PART_REASON = TOPIC_PARTS_LENGTH -1;
    private static final int TOPIC_POS_PART_PRESENCE_REASON = 2;

    // Validation Pattern
    private static final String validUserTopic = "user/[0-9]+/devices/[0-9]+/(online|command)";
    private static final String validPresenceTopic = "presence/[0-9]+/(online|check)";
    private static final String validSyncTopic = "user/[0-9]+/sync";
    private static final String validTaskTopic = "user/[0-9]+/devices/[0-9]+/tasks/(sync|green)";

    @Deprecated
    public static final String createUserOnlineTopic(String userId, String deviceId, boolean forceWildcard) {
        String userOnlineTopic = null;

        if (!TextUtils.isEmpty(userId)) {
            if (TextUtils.isEmpty(deviceId)) { // empty deviceId creates wildcard topic (or none just to handle unexpected wrong data)
                // With an empty deviceId and forceWildcard false the result stays null.
                if (forceWildcard)
                    userOnlineTopic = String.format(TOPIC_USER_ONLINE_WILDCARD, userId);
            } else {
                // For example, user "123" and device "7" give user/123/devices/7/online.
                userOnlineTopic = String.format(TOPIC_USER_ONLINE, userId, deviceId);
            }
        }

        return userOnlineTopic;
    }

    public static final String createFriendPresenceTopic(String friendId) {
        String friendPresenceTopic = (TextUtils.isEmpty(friendId))? null : String.format(TOPIC_FRIEND_PRESENCE, friendId);
        return friendPresenceTopic;
    }

    public static final class Index {
        public static final class Presence {
            public static final int MSISDN = 1;
        }

        public static final class User {
            public static final int USER_ID = 1;
            public static final int DEVICE_ID = 3;
        }
    }

    public static String[] getTopicParts(String topic) {
        String[] parts = null;

        if (TextUtils.isEmpty(topic)) {
            Log.e(TAG, "Given topic is EMPTY or NULL");
        } else {

            // Do a basic parsing. not 'as precise' just to prevent crashing
           if (topic.startsWith(Topics.USER)) {
               // A user topic must fit either the online/command form or the task form, otherwise
               // null is returned before splitting. The prefix test is case-sensitive, although
               // the patterns ignore case.
               if (!topicUserPattern.matcher(topic).matches() && !topicTaskPattern.matcher(topic).matches()) {
                    Log.e(TAG, "Given topic '" + topic + "' does not match the user pattern");
                    return parts;
               }
           } else if (topic.startsWith(Topics.PRESENCE)) {
                if (!topicPresencePattern.matcher(topic).matches()) {
                    Log.e(TAG, "Given topic '" + topic + "' does not match the presence pattern");
                    return parts;
                }
           }

            // Topics that start with neither prefix skip the pattern checks and reach this split.
            // They then end in the unhandled-start branch with a null result.
            String[] topicParts = topic.split("/");
            // Length is 0 only for a topic made solely of slashes, since split drops trailing
            // empty strings.
            if (topicParts.length > TOPIC_POS_PART_START) {
                // user/123/devices/7/online gives {"online", "123", "7"}. presence/123/check gives
                // {"check", "123", ""}, where the device slot is an empty string, not null.
                if (USER.equalsIgnoreCase(topicParts[TOPIC_POS_PART_START])) {
                    // user/<userId>/devices/<deviceId>/<reason>
                    parts = new String[]{topicParts[topicParts.length - 1], topicParts[Index.User.USER_ID], topicParts[Index.User.DEVICE_ID]};
                } else if (PRESENCE.equalsIgnoreCase(topicParts[TOPIC_POS_PART_START])) {
                    // presence/<msisdn>/(online|check)
                    parts = new String[] { topicParts[TOPIC_POS_PART_PRESENCE_REASON], topicParts[Index.Presence.MSISDN], ""};
                } else {
                    Log.e(TAG, "Given topic is returned an unhandled part start " + topicParts[TOPIC_POS_PART_START]);
                }
            } else {
                Log.e(TAG, "Given topic is returned " + topicParts.length + " < 1 parts");
            }
        }

    	// Null on empty input, on a failed pattern check and on an unknown first segment.
    	return parts;
    }

    /** Returns the online topic of this user with a wildcard instead of the device id */
    @Deprecated
    public static String createMyWildcardTopic(Context context) {
        // Builds user/<address>/devices/+/online from getMyAddress, or returns null when the
        // address is empty.
        return Topics.createUserOnlineTopic(MqttManager.getMyAddress(context), null, true);
    }
    public static String createMyCommandTopic(Context context) {
        String myUserId = MqttManager.getMyUserId(context);
        String myDeviceId = MqttManager.getDeviceIdentifier(context);
        String myTopic = null;
        // Both ids are required. If either is empty, no topic is built and null is returned.
        if (!TextUtils.isEmpty(myUserId) && !TextUtils.isEmpty(myDeviceId)) {
            myTopic = String.format(TOPIC_USER_COMMAND, myUserId, myDeviceId);
        }
        return myTopic;
    }

    /**
     * The last will in MqttValues publishes to this topic, so a null here leaves the will without
     * a topic.
     */
    public static String createMyTopic(Context context) {
        String myUserId = MqttManager.getMyUserId(context);
        String myDeviceId = MqttManager.getDeviceIdentifier(context);
        String myTopic = null;
        if (!TextUtils.isEmpty(myUserId) && !TextUtils.isEmpty(myDeviceId)) {
            myTopic = String.format(TOPIC_USER_ONLINE, myUserId, myDeviceId);
        }
        return myTopic;
    }

    /** Returns the presence check topic of this user */
    public static String createPresenceCheckTopic(Context context) {
        String myMsisdnId = MqttManager.getMyAddress(context);
        return (TextUtils.isEmpty(myMsisdnId))? null : String.format(TOPIC_USER_PRESENCE_CHECK, myMsisdnId);
    }

    public static String createUserSyncTopic(String msisdn) {
        return (TextUtils.isEmpty(msisdn))? null : String.format(TOPIC_USER_SYNC, msisdn);
    }

    /**
     * Creates a task topic (a wildcard). If the task parameter is not set (or empty) a single level wildcard (+) is
     * appended.
     * Accepted tasks: green and sync
     */
    public static String createTaskTopic(String msisdn, String deviceId, String task) {
        // The empty string only marks that both ids are present. It is replaced by the built topic
        // below.
        String taskTopic = ((TextUtils.isEmpty(msisdn)) || (TextUtils.isEmpty(deviceId)))? null : "";
        if (taskTopic != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format(TOPIC_TASKS, msisdn, deviceId));

            if (!TextUtils.isEmpty(task)) {
                // A named task ends the topic, e.g. user/123/devices/7/tasks/green.
                builder.append(task);
            } else {
                // Without a task, the topic ends in the single-level wildcard:
                // user/123/devices/7/tasks/+.
                builder.append("+"); // subscribes the very tasks
            }
            taskTopic = builder.toString();
        }
        return taskTopic;
    }

    public static String createTaskTopic(String msisdn, String deviceId) { return createTaskTopic(msisdn, deviceId, null); }
}
