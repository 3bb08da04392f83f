/*
 * Runs as the GCM intent service, handling registration, unregistration, incoming messages and
 * errors. On registration the ID is stored in the "com.wellevik.c2dm" preferences and sent to the
 * server through ServerUtilities. Unregistering contacts the server only when GCMRegistrar reports
 * a server registration, otherwise it broadcasts an information message. Each message becomes a
 * notification unless it has no title and debug mode is off, in which case its extras are
 * broadcast as a silent push. An optional ExtraFeatures object receives hooks around each step,
 * and the toast helpers post work to a shared static Handler.
 */
package com.wellevik.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.wellevik.gcm.extras.C2DMPreferences;
import com.wellevik.gcm.server.Broadcasts;
import com.wellevik.gcm.server.ServerUtilities;

import gr.valnedor.utils.Retriever;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Null until setExtraFeatureImplement is called; every hook call checks for null first, so the
	 * service works without it.
	 */
	private ExtraFeatures features;
	public void setExtraFeatureImplement(ExtraFeatures feature) {
		features = feature;
	}
    
    
    // *******************************************************************
    //    Implementation - Start
    // *******************************************************************
    
    /**
     * Implements the interface ExtraFeatures to use more functionality.
     * 
     *
     */
    public interface ExtraFeatures {
    	
    	public String nil = "nilclass";
    	
    	void onPushReceived(Context context, Intent intent);
    	
    	void onMessagePush(Context context, Intent intent);
    	void onSilentPush(Context context, Intent intent);
    	
    	void onPreRegistered();
    	void onPostRegistered();
    	void onPreUnregistered();
    	void onPostUnregistered(Context context, boolean isCallbackIgnored);
    }

	/**
	 * The GCM library asks for senders here, and they come from the persisted list that
	 * ConfigGCM.checkUpdateSenderId maintains.
	 */
	@Override
	protected String[] getSenderIds(Context context) {
		return C2DMPreferences.getGCMSenders(context);
	}
	
    // *******************************************************************
    // Implementation - End
    // *******************************************************************

	// *******************************************************************
    //    C2DM callbacks (To override with explanation if  required) - Start
    // *******************************************************************
    @Override
    protected final void onRegistered(Context context, String registrationId) {
    	if(features != null) 
    		features.onPreRegistered();
    	
    	// Stores the ID under "registrationId" in the same preferences file ConfigApp uses for
    	// alias and identifier.
    	SharedPreferences prefManager = getSharedPreferences("com.wellevik.c2dm", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefManager.edit();
	    editor.putString("registrationId", registrationId);
	    editor.commit();
    	
    	ServerUtilities.connectPutRegister(context, registrationId);
    	
    	if(features != null) 
    		features.onPostRegistered();
    }

    @Override
    public final void onUnregistered(Context context, String registrationId) {
    	// Tells onPostUnregistered whether the server call was skipped because no server
    	// registration existed.
    	boolean IGNORED_CALLBACK = false;
    	if(features != null) 
    		features.onPreUnregistered();
    	
        if (GCMRegistrar.isRegisteredOnServer(context)) {
        	ServerUtilities.connectUnregister(context, registrationId);
        } else {
            // "Ignoring unregister callback";
        	Broadcasts.broadcastInformation(context, "Application never registered, so we cannot unregister.");
        	IGNORED_CALLBACK = true;
        }
        
        if(features != null) 
        	features.onPostUnregistered(context, IGNORED_CALLBACK);
    }
    
    /**
     * Method called on receiving a new message.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	if(features != null) 
        	features.onPushReceived(context, intent);
    	
    	// Always true, so every message that reaches this method goes on to generateNotification.
    	boolean createNotification = true;
    	
    	if(createNotification) {
    		generateNotification(context, intent);
    	}
    }

    /**
     * Method called on receiving a deleted message.
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Method called on Error.
     */
    @Override
    public final void onError(Context context, String errorId) {
    	Broadcasts.broadcastInformation(context, "Error occured!!! ["+errorId+"]");
    }

    /**
     * Method called on Error.
     */
    @Override
    protected final boolean onRecoverableError(Context context, String errorId) {
    	// Keeps the base class decision on whether to retry.
    	return super.onRecoverableError(context, errorId);
    }
    // *******************************************************************
    // C2DM callbacks - End
	// *******************************************************************
    
    // *******************************************************************
	// NOTIFICATION IMPLEMENTATION - Start
	// *******************************************************************
    
    /**
     * Create a notification to inform the user that server has sent a message.
     */
    public void generateNotification(Context context, Intent intent) {                	
    	// A fixed ID combined with the fixed TAG means each new message replaces the previous
    	// notification rather than adding another.
    	int NotificationID = "new_message_from_mstat_service".hashCode();
	    String icon = intent.getStringExtra(ConfigMessage.tag_icon);
	    String title = intent.getStringExtra(ConfigMessage.tag_title);
	    String message = intent.getStringExtra(ConfigMessage.tag_message);
	    String ticker = intent.getStringExtra(ConfigMessage.tag_ticker);
	    String time_str = intent.getStringExtra(ConfigMessage.tag_time);
	    
	    // A missing title marks a silent push. With debug on, a notification with a placeholder
	    // title is shown instead of the broadcast, so silent pushes become visible while testing.
	    if(title == null) { 
	    	// EXEC SILENT PUSH - IF TITLE IS NULL, MESSAGE SHOULD BE NULL
	    	if(features != null) 
	    		features.onSilentPush(context, intent);
	    	
	    	if(Save.getDebugMode(context)) {
	    		title = "SILENT PUSH: debug is on";
	    	} else {
	    		Broadcasts.broadcastSilentPush(context, intent.getExtras());
	    		return;
	    	}
	    }
	    else { 
	    	// EXEC MESSAGE PUSH
	    	if(features != null) 
	    		features.onMessagePush(context, intent);
	    }

	    	// The payload time is in seconds: "60" becomes 60000 ms. A missing value uses the
	    	// current time, an empty string gives 0, and an unparsable value falls back to the
	    	// current time.
	    	long when = System.currentTimeMillis();
			try {
				if(time_str == null) {
					when = System.currentTimeMillis();
				} else if(time_str.length() == 0) {
					when = 0;
				} else {
					when = Long.parseLong(time_str) * 1000;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				when = System.currentTimeMillis();
			}

		String TAG = "C2DM";
		// If payload for notification's icon is set, we try to find it. It should be drawable!
		int NotificationIcon = 0;
		// The icon extra is a drawable name looked up in the app package; getIdentifier returns 0
		// when nothing matches, and both 0 and a failed lookup fall back to the app icon.
		if(icon != null && icon.length() > 0) 
			try {NotificationIcon = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());} catch (Exception e) {}
		if(NotificationIcon == 0) 
			NotificationIcon = Retriever.getAppIcon(context);
		
		// A missing ticker is built from the title and message: "Hi" and "Sale" give "Hi: Sale",
		// and a null message gives just "Hi".
		if(ticker == null) {
			if(title != null) {
				if(message != null) { 
					ticker = title + ": " + message; 
				} else { 
					ticker = title; 
				} 
			} else { 
				ticker = null; 
			}
		}
		
		// The notification opens the app's launcher activity. If that class cannot be loaded, the
		// stack trace is printed and no notification is shown.
		Intent intentLauncher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<?> cls;
		try {
			String myclass = intentLauncher.getComponent().getClassName();
			cls = Class.forName(myclass);
			createNotification(context, NotificationIcon, title, message, ticker, when, NotificationID, TAG, cls, intent.getExtras());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    @SuppressLint("InlinedApi")
	private void createNotification(Context context, int icon, String title, String message, String ticker, long when, int NotificationID, String TAG, Class<?> cls, Bundle bundle) {
    	
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(message)
        .setTicker(ticker)
        .setWhen(when)
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_ALL);
    	
    	Intent resultIntent = new Intent(context, cls);
    	resultIntent.putExtras(bundle);
    	// FLAG_ACTIVITY_CLEAR_TASK exists from API 11, so older devices get a no-history,
    	// excluded-from-recents launch instead.
    	if(Build.VERSION.SDK_INT<11) {
    		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	} else {
    		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	}
		
		// This ensures that navigating backward from the Activity leads out of
        // the app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(cls);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // A request code fixed by TAG together with FLAG_UPDATE_CURRENT reuses one pending intent
        // and replaces its extras with the newest payload.
        int code = TAG.hashCode();
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(code, PendingIntent.FLAG_UPDATE_CURRENT, bundle);
        
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // TAG and NotificationID allow updating the notification later on.
        mNotificationManager.notify(TAG, NotificationID, mBuilder.build());
    }
    
    /**
     * Just sending a simple - any time - toast in Main Thread
     */
    public void showToast(Context context, String text, int duration) {
    	// Posting to sHandler runs the toast on the thread whose looper that handler was created
    	// on, not on the caller's thread.
    	sHandler.post(new DisplayToast(context, text, duration));
    }
    
    /**
     * Just sending a simple - any time - toast in Main Thread
     */
    public void showToast(Context context, int resid, int duration) {
    	sHandler.post(new DisplayToast(context, resid, duration));
    }
    
    private static final Handler sHandler = new Handler();
    
    /**
     * Holds either text or a resource ID, and isResId selects which one run uses. A null text or a
     * resource ID of 0 shows nothing, and a missing resource is silently ignored.
     */
    private class DisplayToast implements Runnable {
    	    
    	String mText;
    	int mResId, mDuration;
	    Context mContext;
	    private boolean isResId;
	    
	    public DisplayToast(Context context, String text, int duration){
	        mText = text;
	        mDuration = duration;
	        mContext = context;
	        isResId = false;
	    }
	    
	    public DisplayToast(Context context, int resid, int duration){
	        mResId = resid;
	        mDuration = duration;
	        mContext = context;
	        isResId = true;
	    }
	
	    public void run(){
	    	if(isResId) {
	    		try {
				
	    			if(mResId != 0) {
						Toast.makeText(mContext, mResId, mDuration).show();
					}
				} catch (Resources.NotFoundException e) {
				}
	    		
	    	} else {
	
	    		if(mText != null) Toast.makeText(mContext, mText, mDuration).show();
	    	}
	    }
    }
    
    // *******************************************************************
	// NOTIFICATION IMPLEMENTATION - End
	// *******************************************************************
}
