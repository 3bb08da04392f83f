/*
 * A JSON object filled step by step with the body of a registration call: library flags, user
 * locale data, device and app details, the stored alias, identifier and tags, and the push token.
 * RestConnect.createRequest calls the add methods in a fixed order and sends the result as the PUT
 * body. Each method swallows JSONException, so a failed step just leaves its key out.
 */
package com.wellevik.gcm.objects;

import android.content.Context;

import com.wellevik.gcm.ConfigApp;
import com.wellevik.gcm.Save;
import com.wellevik.gcm.extras.C2DMPreferences;

import gr.valnedor.utils.Retriever;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request extends JSONObject {
	
	public void addLibraryData(Context context) {

		try {
            // The debug flag is the one stored by C2DMPreferences.setAPIDebugable, which the
            // testing hooks set.
            put("debug", C2DMPreferences.getAPIDebugable(context));
            put("platform", "android");
            put("environment", Save.getEnvironmentForPMAServer(context));
	    }
	    catch (JSONException e) {
	    }
	}

	public void addPreferenceData(Context context){
	    addAlias(ConfigApp.getAlias(context));
	    addIdentifier(ConfigApp.getIdentifier(context));
	    addTags(ConfigApp.getTags(context));
	}
	
	public void addToken(String token) {
		try {
			put("token", token);
	    }
	    catch (JSONException e) {
	    }
	}

	private void addAlias(String alias) {
		try {
	        put("alias", alias);
	    }
	    catch (JSONException e) {
	    }
	}
	
	private void addIdentifier(String identifier) {
		try {
	        put("identifier", identifier);
	    }
	    catch (JSONException e) {
	    }
	}

	private void addTags(ArrayList<String> tags) {
		// The list is copied into a JSONArray so it serialises as a JSON array under "tags".
		JSONArray array = new JSONArray(tags);
		try {
	        put("tags", array);
	    }
	    catch (JSONException e) {
	    }
	}
	
	public void addUserData() {
		try {
            JSONObject extras = new JSONObject();
            extras.put("timezone", Retriever.getTimeZone());
            extras.put("locale", Retriever.getLocale());
			// This put runs only after both entries succeed; a failure above leaves "user" absent
			// entirely rather than half filled.
			put("user", extras);
		}
		catch (JSONException e) {
	    }
	}

	public void addPrivateData(Context context) {

		try	{
            JSONObject extras = new JSONObject(Retriever.getCarrier(context));
            extras.put("device_id", Retriever.getAndroidID(context));
            extras.put("device_manufacturer", Retriever.getManufacturer());
            extras.put("device_model", Retriever.getModel());
            extras.put("device_imei", Retriever.getIMEI(context));
            extras.put("os_version", Retriever.getAndroidVersionRelease());
            extras.put("app_version", Retriever.getAppVersion(context));
            extras.put("app_version_int", Retriever.getAppVersionINT(context));
            extras.put("app_installed", Retriever.getAppStoreLocation(context));
            extras.put("library_version", "1.0.4");
            extras.put("connection_mobile", Retriever.getMobileNetworkStatus(context));
            extras.put("connection_wifi", Retriever.getWifiStatus(context));

            // The same holds for "extras": if any device field fails, none of them are attached.
            put("extras", extras);
        }
		catch (JSONException e) {
        }
	}
	
	public void printAll() {
	}
}
