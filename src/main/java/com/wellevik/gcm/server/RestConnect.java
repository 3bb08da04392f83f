/*
 * Talks to the push registration REST API: builds the JSON body, maps a method code to an HTTP
 * verb and to a URL built from stored preferences, executes the call and wraps the reply in a
 * Result. manageResponse then turns the status code into stored state or an information broadcast.
 * The stored C2DM key and token are shared state: getFinalURL reads them and the save methods
 * write them, so a successful register or unregister changes the URL of the next call. sendRequest
 * must run first, and its Result goes to manageResponse only when it is not null.
 */
package com.wellevik.gcm.server;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.wellevik.gcm.ConfigApp;
import com.wellevik.gcm.Save;
import com.wellevik.gcm.extras.C2DMPreferences;
import com.wellevik.gcm.objects.Request;
import com.wellevik.gcm.objects.Response;
import com.wellevik.gcm.objects.Result;

import gr.valnedor.utils.CheckConnectivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RestConnect {

	/**
	 * The method code picks the verb, URL suffix, handling branch and broadcast action;
	 * GET_STATUS_CONTINUE is treated like GET_STATUS everywhere in this class.
	 */
	public static final int PUT_DATA = 1;
	public static final int UNREGISTER = 2;
	public static final int GET_STATUS = 3;
	public static final int GET_STATUS_CONTINUE = 4;

	//EXTRAS
	public static final String EXTRAS_REGISTRATION_ID = "regID";
	public static final String EXTRAS_ACTION_TAG = "action";

	
	/**
	 * The token goes in last, after the stored alias, identifier and tags; printAll has an empty
	 * body.
	 */
	public static Request createRequest(Context ctx, String token){
		Request obj = new Request();
	    obj.addLibraryData(ctx);
	    obj.addUserData();
	    obj.addPrivateData(ctx);
	    obj.addPreferenceData(ctx);
	    obj.addToken(token);
	    obj.printAll();
		return obj;
	}

	/**
	 * Only PUT_DATA carries a body; GET and DELETE ignore jsonObj, so null is fine for them. Any
	 * other code returns null.
	 */
	private static HttpUriRequest getMethod(Context ctx, int method, JSONObject jsonObj) throws UnsupportedEncodingException  {
		String final_url = getFinalURL(ctx, method);
		HttpUriRequest result = null;

		HttpPut httpPut;
		HttpDelete httpDelete;
		HttpGet httpGet;

		switch (method) {
			case GET_STATUS_CONTINUE:
			case GET_STATUS:
				httpGet = new HttpGet(final_url);
				httpGet.addHeader("Content-Type", "application/json");
				httpGet.addHeader("charset", "UTF-8");
				httpGet.addHeader("Accept","application/json");
				result = httpGet;
				break;
			case UNREGISTER:
				httpDelete = new HttpDelete(final_url);
				httpDelete.addHeader("Content-Type","application/json");
				httpDelete.addHeader("charset","UTF-8");
				httpDelete.addHeader("Accept","application/json");
				result = httpDelete;
				break;
			case PUT_DATA:
				httpPut = new HttpPut(final_url);
				httpPut.addHeader("Content-Type","application/json");
				httpPut.addHeader("charset","UTF-8");
				httpPut.addHeader("Accept","application/json");

				try {
					// The body is indented by four spaces; if serialising fails, the body becomes
					// the literal text "JSONException" instead of aborting the call.
					httpPut.setEntity(new StringEntity(jsonObj.toString(4), org.apache.http.protocol.HTTP.UTF_8));
				}
				catch (JSONException e) {
					httpPut.setEntity(new StringEntity("JSONException", org.apache.http.protocol.HTTP.UTF_8));
				}
				result = httpPut;
				break;
		}
		return result;		
	}
	
	/**
	 * Example with base "B/", version "2", limited key "L", stored key "k" and token "t": PUT_DATA
	 * and the status calls give "B/2/L/recipients/k", and UNREGISTER gives "B/2/L/recipients/k/t".
	 * The version is appended without a separator, so the base URL must end with a slash.
	 */
	private static String getFinalURL(Context ctx, int method) {
		String api_base_url = C2DMPreferences.getC2DMString(ctx, "api_base_url", "https://push-service.example/api/");
		String api_version = C2DMPreferences.getC2DMString(ctx, "api_version", "2");
		String api_lim_key = Save.getLimitedApiKey(ctx);

		String url = api_base_url + api_version + "/" + api_lim_key + "/recipients";
		
		String mKey = C2DMPreferences.getC2DMString(ctx,"mstat_c2dm_key");
		String mToken = C2DMPreferences.getC2DMString(ctx,"mstat_c2dm_token");
		
		switch (method) {
			case PUT_DATA:
			case GET_STATUS:
			case GET_STATUS_CONTINUE:
				// saveUnregister stores an empty key, so once unregistered every method stops at
				// /recipients.
				if (!"".equals(mKey)) { 
					url += "/" + mKey;
				}
				break;
			case UNREGISTER:
				if (!"".equals(mKey)) {
					url += "/" + mKey;
					// A token is only appended after a key; a token without a key is dropped.
					if (!"".equals(mToken)) {
						url += "/" + mToken;
					}
				}
				break;
		}
		
		return url;
	}
	
	/**
	 * Registers a TLS socket factory for https on port 443 in the given client's connection
	 * manager and returns a new client sharing that manager and its params; any exception yields
	 * null.
	 */
	private static HttpClient sslClient(HttpClient client) {
	    try 	{
	    		SSLContext ctx = SSLContext.getInstance("TLS");
	    		// No trust managers given: the platform's check the server's certificate, and the
	    		// factory keeps its default hostname check.
	            ctx.init(null, null, null);
	            SSLSocketFactory ssf = new MySSLSocketFactory(ctx);
	            ClientConnectionManager ccm = client.getConnectionManager();
	            SchemeRegistry sr = ccm.getSchemeRegistry();
	            sr.register(new Scheme("https", ssf, 443));
	            return new DefaultHttpClient(ccm, client.getParams());
	    } 
	    catch (Exception e)
	    {
	        return null;
	    }
	}

	/**
	 * Returns null when there is no connectivity or when building, sending, reading or parsing
	 * fails. Otherwise it returns a Result for whatever status the server sent, including error
	 * statuses such as 404 or 500.
	 */
	public static Result sendRequest(Context ctx, int method, JSONObject jsonObj) {
		
		Result result = null;
		ClientConnectionManager mgr = null;

		// Skip when there is no connectivity
		if (!CheckConnectivity.goConnect(ctx)) {
			return result;
		}
		
		try {
			
			HttpUriRequest httpmethod = getMethod(ctx, method, jsonObj);
			
			DefaultHttpClient client = new DefaultHttpClient();

			// Setup schemes, the default socket factory keeps its hostname verification
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			registry.register(new Scheme("https", socketFactory, 443));
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			// Connection manager with the schemes above
			mgr = new ThreadSafeClientConnManager(client.getParams(), registry);
			HttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

			if (httpmethod.getURI() != null && (httpmethod.getURI().toString().contains("10.0.0.100") || httpmethod.getURI().toString().contains("staging"))) {
				httpClient = sslClient(httpClient);
			}

			HttpResponse response = httpClient.execute(httpmethod);
	        // The body is read fully before the finally block shuts the manager down; a reply that
	        // is not JSON throws in the Response constructor, and the method returns null.
	        String responseBody = EntityUtils.toString(response.getEntity());

			Response respObj;
			respObj = new Response(responseBody);
	        
	        respObj.printAll();

	        result = new Result(method, response.getStatusLine(), respObj);
				
		} 
		catch(UnsupportedEncodingException e) { } 
		catch (ClientProtocolException e) { } 
		catch (IOException e) {
        } 
		catch (JSONException e) {
        }
		finally {
			if (mgr != null) {
				mgr.shutdown();
			}
		}
						
		return result;
	}
	
	public static void manageResponse(Context ctx, Result result) {
		// result must not be null; sendRequest returns null on failure, so check before calling.
		manageResponse(ctx, result.getMethod(), result.getStatusLine(), result.getRespObj());
	}
	
	private static void manageResponse(Context ctx, int method, StatusLine statusLine, Response respObj) {

		// For example, PUT_DATA with 201 stores the new id, key and token, 404 clears the stored
		// registration, and 500 leaves state untouched and broadcasts the status line with the
		// reply.
		switch (method) {
		case RestConnect.PUT_DATA:
			if (statusLine.getStatusCode() == 200) {
				saveRegister(ctx, respObj);
			}
			else if (statusLine.getStatusCode() == 201) {
				saveRegister(ctx, respObj);
			}
			else if (statusLine.getStatusCode() == 404)	{
				saveUnregister(ctx);
			}
			else {
				Broadcasts.broadcastInformation(ctx, devOutput(statusLine, respObj));	
			}
			break;
		case RestConnect.UNREGISTER:
			if (statusLine.getStatusCode() == 200) {
				saveUnregister(ctx);
			}
			else {
				Broadcasts.broadcastInformation(ctx, devOutput(statusLine, respObj));
			}
			break;
		case RestConnect.GET_STATUS:
		case RestConnect.GET_STATUS_CONTINUE:
			if (statusLine.getStatusCode() == 200) {
				saveStatus(ctx, respObj);
			} 
			else if (statusLine.getStatusCode() == 404) {
				//DO NOTHING
			}
			else { 
				Broadcasts.broadcastInformation(ctx, devOutput(statusLine, respObj));
			}
			break;
		}
	}

	/**
	 * Builds the status line, a blank line, then the reply pretty-printed; this is sent as the
	 * information broadcast text.
	 */
	private static String devOutput(StatusLine statusLine, Response respObj) {
		String output = "";
		
		output += statusLine.toString();
		output += "\n\n";
		output += respObj.devOutput();
		
		return output;
	}

	/**
	 * Unlike saveRegister, it also overwrites alias and tags with the server's copy and clears the
	 * data-changed flag, but leaves the registered-on-server flag alone.
	 */
	public static void saveStatus(Context ctx, Response respObj) {
		C2DMPreferences.setC2DM(ctx, respObj.id, respObj.key, respObj.token);
        ConfigApp.setAlias(ctx, respObj.alias);
        ConfigApp.setTags(ctx, respObj.tags);
        ConfigApp.setDataChanged(ctx, false);
	}

	public static void saveRegister(Context ctx, Response respObj) {
		GCMRegistrar.setRegisteredOnServer(ctx, true);
		C2DMPreferences.setC2DM(ctx, respObj.id, respObj.key, respObj.token);
	}

	/**
	 * Zeroes the id and empties the key and token, which makes getFinalURL drop both path
	 * segments, and clears the stored alias and tags.
	 */
	private static void saveUnregister(Context ctx) {
		GCMRegistrar.setRegisteredOnServer(ctx, false);
		C2DMPreferences.setC2DM(ctx, 0L, "", "");
        ConfigApp.setAlias(ctx, "");
        ConfigApp.setTags(ctx, new ArrayList<String>());
	}

	/**
	 * Maps a method code to the action suffix that Broadcasts prefixes with the package name;
	 * unknown codes give an empty string.
	 */
	public static String getMethodAction(int method) {
		String action = "";
		
		switch (method) {
			case PUT_DATA:
				action = "ACTION_REGISTER";
				break;
			case UNREGISTER:
				action = "ACTION_DELETE";
				break;
			case GET_STATUS:
				action = "ACTION_STATUS";
				break;
			case GET_STATUS_CONTINUE:
				action = "ACTION_STATUS_CONTINUE";
				break;
		}
		
		return action;
	}
}
