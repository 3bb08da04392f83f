/*
 * Stores the client's own topic and a reconnection delay in one private SharedPreferences file,
 * reopening it on every call. Writers use commit(), which writes synchronously and returns whether
 * the write succeeded. The delay starts at MqttValues.SERVER_CONNECT_RETRY. Each
 * setNextReconnectionInterval call grows it by half, up to SERVER_CONNECT_RETRY_MAX.
 * resetReconnectionInterval or clearMqttPrefs returns it to the start.
 */
package com.talvaren.client.connect.mqtt;

import android.content.Context;
import android.content.SharedPreferences;

public class MqttPrefs {
    public static final String MQTT_PREFS = "com.talvaren.client.MQTT_PREFS";
    private static final String MY_TOPIC = "com.talvaren.client.MY_TOPIC";
    private static final String RECONNECTION_INTERVAL = "com.talvaren.client.RECONNECTION_INTERVAL";
    /**
     * Removes every key in this file, so the topic then reads back as null and the interval as its
     * 40000 ms default.
     */
    public static boolean clearMqttPrefs(Context context) {
        SharedPreferences settings = context.getSharedPreferences(MQTT_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.clear();
        return editor.commit();
    }

    public static String getMyTopic(Context context) {
        SharedPreferences settings = context.getSharedPreferences(MQTT_PREFS, Context.MODE_PRIVATE);
        // Null until setMyTopic has stored a value.
        return settings.getString(MY_TOPIC, null);
    }

    public static boolean setMyTopic(Context context, String myTopic) {
        SharedPreferences settings = context.getSharedPreferences(MQTT_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(MY_TOPIC, myTopic);
        return editor.commit();
    }

    public static long getNextReconnectionInterval(Context context) {
        SharedPreferences settings = context.getSharedPreferences(MQTT_PREFS, Context.MODE_PRIVATE);
        // An absent value yields the 40000 ms starting delay rather than zero, so the first
        // backoff step grows from 40000 ms.
        return settings.getLong(RECONNECTION_INTERVAL, MqttValues.SERVER_CONNECT_RETRY);
    }

    // Grows the stored interval by half of its value, capped at SERVER_CONNECT_RETRY_MAX
    public static boolean setNextReconnectionInterval(Context context) {
        long reconnectInterval = getNextReconnectionInterval(context);
        // Uses integer division: 40000 becomes 60000, then 90000, 135000 and 202500, and after
        // enough calls the 14400000 ms cap keeps the value fixed.
        reconnectInterval += reconnectInterval / 2;
        if (reconnectInterval > MqttValues.SERVER_CONNECT_RETRY_MAX)
            reconnectInterval = MqttValues.SERVER_CONNECT_RETRY_MAX;

        SharedPreferences settings = context.getSharedPreferences(MQTT_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(RECONNECTION_INTERVAL, reconnectInterval);
        return editor.commit();
    }

    public static boolean resetReconnectionInterval(Context context) {
        SharedPreferences settings = context.getSharedPreferences(MQTT_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(RECONNECTION_INTERVAL, MqttValues.SERVER_CONNECT_RETRY);
        return editor.commit();
    }
}
