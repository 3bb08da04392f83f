/*
 * Runs a one-time upgrade screen that either drives a background upgrade or lets the host activity
 * continue at once. On resume it checks a static in-progress flag and a persisted "already
 * upgraded" preference. If an upgrade is running or still needed, it starts UpgradeService with
 * the target version and listens for local ACTION_UPGRADE_STATE broadcasts. Otherwise it calls the
 * host's Callback right away. Progress code 2 writes the preference, starts a sync and calls the
 * same Callback. The target version comes from newInstance arguments on first creation and from
 * saved state after recreation.
 */
package com.talvaren.client.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.service.UpgradeService;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Utils;

public final class TwoBaseUpgradeFragment extends HolaFragment {

	public static final boolean DEBUG = false;

	/**
	 * Name of the private preferences file holding the upgraded flag; isAlreadyUpgraded reads it
	 * and markAsUpgraded writes it.
	 */
	public static final String PREFERENCE_UPGRADE  = "preffile_two_db_upgrade";
	public static final String KEY_ALREADY_UPGRADED = "com.talvaren.client.already_upgraded";
	/**
	 * Argument key used only between newInstance and onCreate; onResume hands the version to the
	 * service under its own literal key.
	 */
	public static final String EXTRA_VERSION_TO_UPGRADE_TO = "com.talvaren.client.upgraded_to";

	private static final String TAG = TwoBaseUpgradeFragment.class.getSimpleName();

	/**
	 * Bundle key that carries mUpgradingTo across fragment recreation.
	 */
	private static final String KEY_VERSION_UPGRADING_TO = "version_upgrading_to";


	private LocalBroadcastReceiver mReceiver;
	private Callback mCallback;

	/**
	 * Target version of the upgrade; -1 when the arguments do not hold one.
	 */
	private int mUpgradingTo = 0;
	/**
	 * Static, so every instance shares it and it outlives fragment recreation within the process;
	 * only the receiver changes it, and a fresh process starts with false.
	 */
	private static boolean mIsUpgrading = false;

	public static TwoBaseUpgradeFragment newInstance(final int versionToUpgradeTo) {
		TwoBaseUpgradeFragment fragment = new TwoBaseUpgradeFragment();

		Bundle arguments = new Bundle(1);
		arguments.putInt(TwoBaseUpgradeFragment.EXTRA_VERSION_TO_UPGRADE_TO, versionToUpgradeTo);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get a new receiver
		mReceiver = new LocalBroadcastReceiver();

		// Saved state takes priority, so a recreated fragment keeps the version it was already
		// upgrading to.
		if(savedInstanceState != null){

			// Get if the app is upgrading to a specific version
			mUpgradingTo = savedInstanceState.getInt(KEY_VERSION_UPGRADING_TO);

		} else {

			// Get version to upgrade to, should be given on newInstance method
			mUpgradingTo = getArguments().getInt(TwoBaseUpgradeFragment.EXTRA_VERSION_TO_UPGRADE_TO, -1);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_two_base_upgrade, container, false);

		// Configure the hola sms link
		final TextView talvaRenLink = (TextView)fragView.findViewById(R.id.hola_sms_link);
		talvaRenLink.setPaintFlags(talvaRenLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		talvaRenLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Open.visitURL(getActivity(), "https://messaging-app.example/");
			}
		});
		
		// Configure the product tour link
		final TextView tourLink = (TextView)fragView.findViewById(R.id.product_tour_link);
		tourLink.setPaintFlags(talvaRenLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tourLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Open.startTour(getActivity());
			}
		});
		
		return fragView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The service is started again on every resume while the flag is set or an upgrade is
		// still due. Example: on KitKat or later, when the app cannot become the default SMS app
		// and nothing is running, the else branch finishes at once.
		if(isUpgrading(getActivity()) || shouldUpgrade(getActivity())) {
			Logger.d(TAG, "Starting Upgrade for version " + mUpgradingTo);
			final Bundle extras = new Bundle(1);
			extras.putInt("com.talvaren.client.EXTRA_VERSION_TO_UPGRADE_TO", mUpgradingTo);
			Utils.startService(getActivity(), UpgradeService.class, extras);

			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
			final IntentFilter filter = new IntentFilter("com.talvaren.client.ACTION_UPGRADE_STATE");
			// The receiver is registered only in this branch and is paired with the unregister
			// call in onPause.
			lbm.registerReceiver(mReceiver, filter);
			
		} else {
			mCallback.onSyncFinished();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Unregister receiver
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
		lbm.unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host contract is checked at attach time, so a wrong host fails here instead of
			// at the later onSyncFinished calls.
			mCallback = (Callback)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement Callback.");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_VERSION_UPGRADING_TO, mUpgradingTo);
	}

	public interface Callback {
		public void onSyncFinished();
	}

	private class LocalBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.talvaren.client.ACTION_UPGRADE_STATE".equals(action)){
				
				Logger.i(TAG, "ACTION_UPGRADE_STATE received.");

				// A missing extra gives -1, which falls through to the default case and is
				// ignored.
				int progress = intent.getIntExtra("com.talvaren.client.EXTRA_PROGRESS", -1);
				
				Logger.i(TAG, "-- Progress: "+progress+" --");

				switch (progress) {

				// Upgrade started
				case 0:

					mIsUpgrading = true;
					break;

				// Upgrade stopped
				case 1:

					mIsUpgrading = false;
					break;

				// Upgrade completed
				case 2:		

					// The flag is cleared before the preference write, so isUpgrading reports
					// false even when the commit fails.
					mIsUpgrading = false;

					// The sync and callback run only when the commit succeeded and the fragment is
					// attached. Otherwise the preference stays unset and shouldUpgrade returns
					// true again on the next resume.
					if(markAsUpgraded() && isAdded()) {
						SyncoService.startSync(getActivity(), 1, false, "Version upgrade to "+mUpgradingTo);
						Logger.i(TAG, "-- Progress Completed. Finishing ... --");
						mCallback.onSyncFinished();
					}

					break;

				default:
					break;
				}
			}
		}
	}

	
	public static boolean shouldUpgrade(Context context) {
		// Example: when the preference is already true it returns false without checking the
		// device; when it is false the result depends on canTwoDBActuallyUpgrade.
		return isAlreadyUpgraded(context) ? false : canTwoDBActuallyUpgrade(context);
	}
	
	public static boolean isUpgrading(Context context) {
		// The context is not used; this simply reads the static flag the receiver maintains.
		return mIsUpgrading;
	}

	public static boolean isAlreadyUpgraded(Context context) {		
		SharedPreferences prefs = context.getSharedPreferences(TwoBaseUpgradeFragment.PREFERENCE_UPGRADE, Context.MODE_PRIVATE);
		return prefs.getBoolean(TwoBaseUpgradeFragment.KEY_ALREADY_UPGRADED, false);
	}

	/**
	 * A detached fragment returns false without writing. commit() writes synchronously and reports
	 * whether the value reached storage.
	 */
	private boolean markAsUpgraded() {
		
		boolean result = false;
		
		if(isAdded()) {
			Logger.v(TAG, "Setting Upgrade as finished.");
			
			SharedPreferences prefs = getActivity().getSharedPreferences(TwoBaseUpgradeFragment.PREFERENCE_UPGRADE, Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putBoolean(TwoBaseUpgradeFragment.KEY_ALREADY_UPGRADED, true);
			result =  editor.commit();
		}
		
		return result;
	}
	
	/**
	 * Before KitKat this always returns true.
	 */
	private static boolean canTwoDBActuallyUpgrade(Context context) {
		// On KitKat and above, upgrade only if the app can become the default SMS app.
		return DeviceUtils.hasKitKat() ? 
			MessagingUtils.canBecomeDefaultSMSApp(context) : 
				true;
	}
}
