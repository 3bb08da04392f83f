/*
 * Parses a JSON command string into a Bundle holding its type and, for the send_sim_sms type, an
 * array of server ids read from the JSON "ids" array. getType and getServerIDs read them back, and
 * dump logs both at verbose level. Text that does not parse as JSON leaves the Bundle empty, so
 * getType returns null.
 */
package com.talvaren.client.connect.mqtt;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command {
    private static final String TAG = Command.class.getSimpleName();

    // node fields
    private static final String KEY_TYPE = "type";
    public static String TYPE_UPDATE_PRESENCE = "update_presence";
    public static String TYPE_SEND_SMS_VIA_SIM = "send_sim_sms";

    /**
     * KEY_SERVER_IDS is the Bundle key, while SERVER_IDS ("ids") is the key read from the incoming
     * JSON.
     */
    public static String KEY_SERVER_IDS = "server_ids";
    public static String SERVER_IDS = "ids";

    private Bundle command;

    public Command(String commandStr) {
        // Stays null when parsing fails, which skips all filling below.
        JSONObject commandJson = null;
        try {
            commandJson = new JSONObject(commandStr);
        } catch (JSONException e) {
            // not a json
        }

        command = new Bundle();
        if (commandJson != null) {
            // optString returns an empty string, not null, when "type" is absent, so such a
            // command is stored with an empty type.
            String type = commandJson.optString(KEY_TYPE);
            if (type != null) {
                command.putString(KEY_TYPE, type);
                if (type.equals(TYPE_SEND_SMS_VIA_SIM)) {
                    long[] ids = null;
                    try {
                        JSONArray json = commandJson.getJSONArray(SERVER_IDS);
                        int length = json.length();
                        ids = new long[length];
                        for (int i = 0; i < length; i++) {
                            ids[i] = json.getLong(i);
                        }
                    } catch (JSONException e) {}
                    // The key is stored even when ids is null, for example when "ids" is missing;
                    // getServerIDs then returns null. A non-number element midway leaves the slots
                    // after it at zero.
                    command.putLongArray(KEY_SERVER_IDS, ids);
                }
            }
        }
    }

    public void dump() {
        Log.v(TAG, "--- Command ---");
        Log.v(TAG, "Command Type: " + getType());
        if (command.containsKey(KEY_SERVER_IDS)) {
            StringBuilder str = new StringBuilder();
            long[] ids = getServerIDs();
            if (ids != null) {
                for (long id : ids) {
                    // Adds a separator only between values, so ids 1, 2 and 3 log as "1, 2, 3".
                    if (str.length() != 0) {
                        str.append(", ");
                    }
                    str.append(id);
                }
            }
            Log.v(TAG, "ServerIDs: " + str.toString());
        }
        Log.v(TAG, "--- Command ---");
    }

    public String getType() {
        return command.getString(KEY_TYPE);
    }

    public long[] getServerIDs() {
        // Returns null when the key is absent, for example for an update_presence command.
        return command.containsKey(KEY_SERVER_IDS) ? command.getLongArray(KEY_SERVER_IDS) : null;
    }
}
