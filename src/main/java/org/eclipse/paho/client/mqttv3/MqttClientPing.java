package org.eclipse.paho.client.mqttv3;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;

/**
 *  MqttClientPing uses MqttClient for maintaining client-server 
 *  "pingpong" messaging for keepalive and session relevance.
 */

public class MqttClientPing extends MqttClient {

	private static final String TAG = "MqttClientPing";
	MqttConnectOptions mConnectOptions;
	
	private boolean debug = false;

	public MqttClientPing(String serverURI, String clientId,
			MqttClientPersistence persistence) throws MqttException {
		super(serverURI, clientId, persistence);
	}
	
	/**
	 * Connect to the server
	 *
	 * @param options a set of connection parameters that override the defaults
	 *
	 * @throws MqttSecurityException for security related problems
	 * @throws MqttException  for non security related problems
	 */

	public void connect(MqttConnectOptions options) throws MqttException {
		// Kept so clearExistence can reuse the user name, password and clean-session flag of the
		// last connect.
		mConnectOptions = options;
		super.connect(options);
		
		// we purposely set the keepAlive to 0, so there is no standard ping
		// but we want to send our own ping
		aClient.comms.getClientState().setKeepAliveInterval(0L);
		if (debug)
			Log.w(TAG, "connect: setKeepAlive hack done!");
	}
	
	/**
	 * Since connect sets the keep-alive to 0, no pings go out unless this is called periodically;
	 * the token is not kept, so the reply is not tracked here.
	 */
	public void pingRequest() throws MqttException {
				
		MqttDeliveryToken token = new MqttDeliveryToken(getClientId());
		MqttPingReq pingMsg = new MqttPingReq();

		aClient.comms.sendNoWait(pingMsg, token);
	}

	/**
	 * With connection options "cleanSession = false" the client session data,
	 * (including pending persistent messages) are not cleared on server after
	 * disconnect / reconnect. To clear out besides this connection, we do:
	 * Connect with cleanSession = true Then, disconnect. Now session data is
	 * lost and pending client data is lost!
	 * 
	 * @throws MqttException
	 */
	public boolean clearExistence() throws MqttException {

		// With no recorded options, the session counts as not clean, so a clean connect is made
		// with an empty user name and null password.
		boolean isCleanSession = false;
		String userName = "";
		char[] pwd = null;

		if (aClient != null) {

			if (debug)
				Log.w(TAG, "clearExistence: called and isConnected: " + isConnected());

			if (mConnectOptions != null) {
				isCleanSession = mConnectOptions.isCleanSession();
				userName = mConnectOptions.getUserName();
				pwd = mConnectOptions.getPassword();

				if (debug)
					Log.w(TAG, "isCleanSession: " + isCleanSession + "| username: " + userName + " password: <hidden>");
			}

			// A clean session leaves nothing stored on the server, so nothing is done and false is
			// returned.
			if (!isCleanSession)
			{
				MqttConnectOptions mOpts = new MqttConnectOptions();
				mOpts.setCleanSession(true);
				mOpts.setKeepAliveInterval(0);
				mOpts.setUserName(userName);
				mOpts.setPassword(pwd);

				// Order matters: the clean connect discards the server-side session, then the
				// disconnect leaves the client disconnected.
				super.connect(mOpts);
				super.disconnect();

				if (debug)
					Log.w(TAG, "clearExistence SUCCESS!!");
				
				return true;
			}
		}

		return false;
	}


}
