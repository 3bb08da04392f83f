package com.talvaren.client.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Window;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Utils;

/**
 * Prompts user to make this the default SMS App if needed.
 */

public class DefaultSMSAppActivity extends HolaBaseActivity {

	private static final boolean DEBUG = false;

	private static final String TAG = DefaultSMSAppActivity.class
			.getSimpleName();

	/**
	 * Preference key for the time this prompt was last shown, in epoch milliseconds.
	 */
	public static final String KEY_DEFAULT_APP = "default_app_timer";

	/**
	 * Time between this activity showing period. In this case,7 days
	 */
	private static final long TIME_UNTIL_REAPPEAR = 7 * 24 * DateUtils.HOUR_IN_MILLIS;

	/**
	 * Flag that determines if this activity was just created or not.
	 */
	private boolean isJustCreated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_defaultsmsapp);
		// Only a fresh start records the show time. A recreation, such as after rotation, keeps
		// the earlier timestamp.
		if (savedInstanceState == null) {
			// just created
			setTimeShown(this);
			isJustCreated = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * Automatically close activity once user has been to settings and set
		 * talvaRen to be default sms
		 */
		if (!isJustCreated && MessagingUtils.isDefaultSmsAppNotifier(this)) {
			/*
			 * Try to make sure LastSyncSuccess is normalized before user enters
			 * app
			 */
			ensureLastSyncSuccess();
			finish();
		}

		// The first onResume follows onCreate directly, so the default-app check is skipped until
		// the user leaves and comes back.
		if (isJustCreated) {
			isJustCreated = false;
		}

	}

	/**
	 * Make sure LastSyncSuccess is normalized before user enters app.
	 * Starts a sync if no sync is running and either the sync phase is not
	 * the default SMS import phase or the last sync did not succeed.
	 */
	private void ensureLastSyncSuccess() {
		boolean isSyncing = Utils
				.isServiceRunning(this, SyncoService.class);
		if (!isSyncing) {
			// A sync is needed when the phase is not 2, or when it is 2 but the last sync did not
			// succeed.
			boolean syncNow = SyncoService.getSyncPhase(this) != SyncoService.SYNC_PHASE_NORMAL;
			syncNow = !syncNow ? !Prefs.getLastSyncSuccess(this) : true;

			// When offline, no sync is started here.
			if (syncNow && Utils.isOnline(this)) {
				SyncoService
						.startSync(
								this,
								true,
								"switched to default!: Resuming initial/failed Sync");
			}
		}
	}

	private static boolean setTimeShown(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"com.talvaren.client.USER_PREFERENCES", Context.MODE_PRIVATE).edit();
		editor.putLong(KEY_DEFAULT_APP, System.currentTimeMillis());
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	public static boolean isTimeToShowActivity(Context context) {
		long prevTimestamp = context.getSharedPreferences(
				"com.talvaren.client.USER_PREFERENCES", Context.MODE_PRIVATE).getLong(
				KEY_DEFAULT_APP, 0);
		// With no stored time the default is 0, so the delta is the whole current epoch time and
		// the prompt is due. Any show within the last 604,800,000 ms suppresses it.
		long deltaTime = System.currentTimeMillis() - prevTimestamp;
		return deltaTime > TIME_UNTIL_REAPPEAR;
	}

}
