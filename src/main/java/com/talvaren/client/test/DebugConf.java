package com.talvaren.client.test;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.talvaren.client.R;

/**
 * Debug switches. The server environment and the staging host are kept in the "debug"
 * preferences, so they survive a logout.
 */
public class DebugConf {

	private static final String PREFERENCES = "debug";

	/**
	 * True (the default) selects the production hosts, false the staging host.
	 */
	private static final String KEY_PRODUCTION = "environment_production";

	/**
	 * Staging server as host[:port], used by Connector (SOAP) and, without the port, by
	 * MqttManager (broker).
	 */
	public static final String KEY_STAGING_HOST = "staging_host";
	private static final String DEFAULT_STAGING_HOST = "10.0.0.100";

	private static final String KEY_NO_SYNC = "no_sync_mode";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * True only for a debuggable build.
	 */
	public static boolean isReallyInDebug(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * True for the production hosts, also when nothing is stored; false for staging.
	 */
	public static boolean getConnectionEnvironment(Context context) {
		return getPreferences(context).getBoolean(KEY_PRODUCTION, true);
	}

	/**
	 * Flips the environment: currentEnvironment is the label of the one in use
	 * (Connector.getEnvironment), so "PRODUCTION" switches to staging and any other to production.
	 */
	public static void setNewEnvironment(Context context, String currentEnvironment) {
		getPreferences(context).edit().putBoolean(KEY_PRODUCTION, !"PRODUCTION".equals(currentEnvironment)).commit();
	}

	/**
	 * The staging server as host[:port], "10.0.0.100" unless set.
	 */
	public static String getStagingHost(Context context) {
		return getPreferences(context).getString(KEY_STAGING_HOST, DEFAULT_STAGING_HOST);
	}

	/**
	 * True while the device charges over USB.
	 */
	public static boolean isDeviceUSBPlugged(Context context) {
		Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB;
	}

	public static boolean isNoSyncMode(Context context) {
		return getPreferences(context).getBoolean(KEY_NO_SYNC, false);
	}

	/**
	 * Shows a notification that opens activity with the extras. A new one with the same id
	 * replaces the old.
	 */
	public static void createNotification(Context context, String title, String text, Class<?> activity, Bundle extras, int id) {
		Intent intent = new Intent(context, activity);
		if (extras != null) {
			intent.putExtras(extras);
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
	}

	/**
	 * Lets the user pick a mail app for an HTML mail.
	 */
	public static void sendHtmlEmail(Context context, String subject, String html) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/html");
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
		send.putExtra(Intent.EXTRA_HTML_TEXT, html);
		Intent chooser = Intent.createChooser(send, subject);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
