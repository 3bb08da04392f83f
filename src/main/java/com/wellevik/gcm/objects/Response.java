/*
 * Parses a server reply into a JSON object and copies the fields of its "data" object into public
 * fields for RestConnect's save methods. Missing keys fall back to the opt* defaults: false, 0 and
 * empty strings.
 */
package com.wellevik.gcm.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response extends JSONObject {

	public boolean success;

	public long id;
	public String key;
	public String token;
	public String alias;
	public String identifier;
	public ArrayList<String> tags;

	public Response(String str) throws JSONException {
		super(str);
		this.success = optBoolean("success");

		// Status check 
		JSONObject objData = optJSONObject("data");
		// Without "data" the fields get the same empty values the opt calls would give, so callers
		// get the same defaults either way.
		if (objData != null) {
			this.id = objData.optLong("id");
			this.key = objData.optString("key");
			this.token = objData.optString("token");
			this.alias = objData.optString("alias");
			this.identifier = objData.optString("identifier");
			
			// Tags
			this.tags = new ArrayList<String>();
			JSONArray jTags = objData.optJSONArray("tags");
			if (jTags != null) {
                int count = jTags.length();
                for (int i=0; i<count; i++) {
                    String t = jTags.getString(i);
                    this.tags.add(t);
                }
			}
		}
		else {
			this.id = 0;
			this.key = "";
			this.token = "";
			this.alias = "";
			this.identifier = "";
			this.tags = new ArrayList<String>();
		}
	}

	public void printAll() {
	}

	public String devOutput() {
		String output;
		
		try {
			// Pretty-prints with a two-space indent; on failure the exception message is returned
			// instead.
			output = this.toString(2);
		} 
		catch (JSONException e) {
			output = e.getMessage();
		}
		
		return output;
	}
}
