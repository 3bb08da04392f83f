/*
 * Builds a developer menu as a dialog: a list of named actions, sorted by label, each run against
 * the host activity when tapped. onCreate fills a TreeMap from label to IDebugAction through
 * initActionMap, onCreateDialog turns the map's keys into list items, and the click handler looks
 * the tapped label up again and calls its run method. Many actions hand off to static helpers that
 * open further AlertDialogs or start threads and AsyncTasks for network, database and file work,
 * then report back with Toasts on the main thread. The map must be filled in onCreate before
 * onCreateDialog reads it.
 */
package com.talvaren.client.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talvaren.client.App;
import com.talvaren.client.Open;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.connect.sync.SyncScheduler;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.PinMessage;
import com.talvaren.client.guide.Guide;
import com.talvaren.client.push.HolaPush;
import com.talvaren.client.qreply.ui.QuickReply;
import com.talvaren.client.service.ContactUploadService;
import com.talvaren.client.service.MonitorService;
import com.talvaren.client.service.UnsyncService;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.activity.DefaultSMSAppActivity;
import com.talvaren.client.ui.dialog.HolaBaseDialog;
import com.talvaren.client.ui.dialog.ProgressDialogFragment;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.NotificationHandler;
import com.talvaren.client.util.Utils;
import com.talvaren.client.validator.ValidatorService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DebugActionsDialog extends HolaBaseDialog {

	/**
	 * Used as the log tag and is also passed as the caller name when the Start Service action
	 * starts a sync.
	 */
	protected final static String TAG = DebugActionsDialog.class.getSimpleName();

	/**
	 * One menu entry's behavior; run receives whatever getActivity() returns at the moment the
	 * item is tapped.
	 */
	private interface IDebugAction {
		public void run(Activity activity);
	}

	/**
	 * Maps each menu label to its action; labels are unique keys, so a second put with the same
	 * label would replace the first entry.
	 */
	private Map<String, IDebugAction> mActionMap;

	/**
	 * Takes no arguments, because all of the menu's state is rebuilt in onCreate from preferences
	 * and the attached activity.
	 */
	public static DebugActionsDialog newInstance() {
		return new DebugActionsDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A TreeMap iterates its keys in case-sensitive String order, which fixes the list order,
		// so "ContactCache - Mark as changed" comes before "ContactCache - delete dat" because 'M'
		// sorts before 'd'. The map is built here and not in a constructor because initActionMap
		// calls getActivity(), which is only non-null once the fragment is attached.
		mActionMap = new TreeMap<String, IDebugAction>();
		initActionMap(mActionMap);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setItems needs a CharSequence array, so the sorted keys are copied in order; position i
		// in adapterKeys is the same index the click listener later gets as which.
		Object[] keySet = mActionMap.keySet().toArray();
		int itemNumber = keySet.length;
		final CharSequence[] adapterKeys = new CharSequence[itemNumber];
		for (int i = 0; i < itemNumber; i++) {
			adapterKeys[i] = (CharSequence) keySet[i];
		}

		// The title shows the stored user ID and user address, so the tester can see which account
		// the actions will act on.
		Activity activity = getActivity();
		AlertDialog create = new AlertDialog.Builder(activity).setTitle("userID: " + Prefs.getUserID(activity) + " (" + Prefs.getUserAddress(activity) + ")")
					.setItems(adapterKeys, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After the fragment has been detached, getActivity() would return
							// null and the action would fail, so a late click is ignored.
							if (!isAdded()) {
								return;
							}
							// The label is read back from the same array that fed the list, so it
							// is always a key of mActionMap.
							String key = adapterKeys[which].toString();

							IDebugAction value = mActionMap.get(key);
							value.run(getActivity());
						}
					}).create();
		return create;
	}

	/*
	 * ================================ ............. Actions ..............
	 * ================================
	 */

	private static void performKickUser(final HolaBaseActivity activity) {
		// The logout call goes to the network, so it runs on its own thread; any SOAP fault there
		// is only printed, and the local steps below go on without waiting for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Connector.logOut(activity);
				} catch (SoapFaultException e) {
					e.printStackTrace();
				}
			}
		}).start();
		// The device ID is read and handed to the unsync before the sensitive preferences are
		// cleared, so the unsync gets the value as it was before the clear.
		UnsyncService.startUnsync(activity, Prefs.getDeviceID(activity));
		Prefs.clearSensitivePreferences(activity);
		HolaUtils.kickUser(activity, 1);
	}


	/**
	 * Asks twice before wiping: a list of four table names, then a confirmation dialog for the
	 * chosen table.
	 */
	private static void wipeTable(final HolaBaseActivity activity) {
		final CharSequence tableNames[] = new CharSequence[] {
				"avatarPixels",
				"synced_sms",
				"web_smss",
				"web_threads"
		};
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("Which table to wipe?")
				.setItems(tableNames, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Are you sure?
						warnForClearing(activity, tableNames[which]);
					}

					private void warnForClearing(final HolaBaseActivity activity, final CharSequence table) {
						AlertDialog dialog = new AlertDialog.Builder(activity)
								.setTitle(table + " will be wiped!")
								.setMessage("All contents of the " + table + " table will be removed! Are you sure about this?")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										new Thread(new Runnable() {

											@Override
											public void run() {
												HolaDBHelper helper = HolaDBHelper.getHelper(activity);
												// The where clause "1" is true for every row, so all
												// rows are deleted while the table itself stays;
												// this runs on a new thread and shows no result.
												helper.getDB().delete(table.toString(), "1", null);
											}
										}).start();
									}
								}).setNegativeButton(android.R.string.no, null).create();
						dialog.show();
					}
				}).create();
		dialog.show();
	}
	
	/**
	 * Calls the notification handler for incoming SMS and then for incoming MMS off the main
	 * thread.
	 */
	protected static void startNotifications(final Context context) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				NotificationHandler.forIncomingMessages(context, true);
				NotificationHandler.forIncomingMMS(context, true);
				return null;
			}
		}.execute();
	}

	protected static void promptToSwitchMode(final Context context) {
		// The mode is read once, when the prompt opens; the OK Toast shows the opposite of that
		// value, for example "NO_SYNC: true" when the mode was off.
		final boolean isNoSync = DebugConf.isNoSyncMode(context);
		new AlertDialog.Builder(context).setTitle("Switch Sync Mode?").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(context, "NO_SYNC: " + !isNoSync, Toast.LENGTH_SHORT).show();
			}
		}).setNegativeButton(android.R.string.no, null).create().show();
	}


	/**
	 * Shows a progress fragment with a long string resource for about four seconds, then closes
	 * it, to preview how loading dialogs look.
	 */
	private static void showLoadingDialog(final HolaBaseActivity activity) {
		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {

			// This field is set when the AsyncTask object is built, on the calling thread, before
			// onPreExecute shows it.
			ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(null, activity.getString(R.string.lorem_160));

			protected void onPreExecute() {

				dialog.show(activity.getSupportFragmentManager(), "something");
			};

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			

			@Override
			protected void onPostExecute(Void result) {
				if (dialog != null) {
					// dismissAllowingStateLoss does not throw if the activity has already saved
					// its state during the four-second wait.
					dialog.dismissAllowingStateLoss();
				}
			}
		};
		t.execute();
	}

	/**
	 * Turns a sync phase constant into the label used in the Sync Details text; any value outside
	 * the three known phases gives "Unknown phase".
	 */
	private static String getSyncPhaseName(int syncPhase) {
		String s;
		switch (syncPhase) {
			case SyncoService.SYNC_PHASE_DOWNLINK:
				s = "Downlink";
				break;
			case SyncoService.SYNC_PHASE_UPLINK:
				s = "Uplink";
				break;
			case SyncoService.SYNC_PHASE_NORMAL:
				s = "Normal";
				break;
			default:
				s = "Unknown phase";
				break;
		}
		return s;
	}

	/*
	 * --------------------------- Dialog Creation ---------------------------
	 */

	private static void showSMFakerDialog(final Activity activity) {
		// The sender field starts with the user's own address, so by default the fake messages
		// appear to come from this phone.
		final View view = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_smsfaker, null);
		final EditText sender = (EditText) view.findViewById(R.id.fake_recipient);
		sender.setText(Prefs.getUserAddress(activity));
		final EditText body = (EditText) view.findViewById(R.id.fake_body);
		final EditText countField = (EditText) view.findViewById(R.id.fake_count);
		final CheckBox write = (CheckBox) view.findViewById(R.id.fake_write);

		AlertDialog fakeDialog = new AlertDialog.Builder(activity).setView(view).setPositiveButton(R.string.send_sms, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Every app activity is closed before the fake messages arrive, and the count is
				// cleaned up first: empty text becomes 1 and zero or negative becomes 1, while
				// text that is not a number would make Integer.valueOf throw.
				HolaBaseActivity.finishAllActivities(App.getContext());
				String senderString = sender.getText().toString().trim();
				long timestamp = System.currentTimeMillis();
				String countText = countField.getText().toString();
				if (TextUtils.isEmpty(countText)) {
					countText = "1";
				}
				Integer count = Integer.valueOf(countText);
				if (count <= 0) {
					count = 1;
				}
				String bodyString = body.getText().toString();
				sendFakeSMS(count, senderString, bodyString, timestamp);
			}

			// The thread parses the count again from the field, so the local count shadows the
			// count argument; empty text gives "0", which is then raised to 1.
			private void sendFakeSMS(final int count, final String senderString, final String body, final Long timestamp) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						Intent broadcast = new Intent("com.talvaren.client.ACTION_FAKESMS");
						broadcast.putExtra("write", write.isChecked());
						Integer count = Integer.valueOf(TextUtils.isEmpty(countField.getText().toString()) ? "0" : countField.getText().toString());
						if (count <= 0) {
							count = 1;
						}
						try {
							// Waits one second after the dialog closes before sending the first
							// broadcast.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The first message (i = 0) always uses the typed sender; the switch below
						// only changes the address for later messages.
						String address = new String(senderString);
						final int testCount = count;
						for (int i = 0; i < count; i++) {
							if (i != 0) {

								// The case comes from (i % 8) + testCount. For example, with count
								// 3, i = 1 gives 4 and i = 2 gives 5; with count 7, i = 1 gives 8,
								// which hits default and keeps the previous address.
								switch ((i % 8) + testCount) {
									case 1:
										address = "12";
										break;
									case 2:
										address = "Jello123";
										break;
									case 3:
										address = "T-Mobile";
										break;
									case 4:
										address = "Mobile1";
										break;
									case 5:
										address = "Dogs77";
										break;
									case 6:
										address = "****1";
										break;
									case 7:
										address = "#4#5#6#";
										break;
									case 0:
										address = senderString;
									default:
										break;
								}
							}

							// The same Intent is reused and each putExtra overwrites the last
							// value, so every broadcast carries that round's data. Bodies are
							// numbered "0)", "1)", and so on, and each date is one minute later
							// than the one before.
							broadcast.putExtra("body", i + ")" + body);
							broadcast.putExtra("date", timestamp + i * 60000L);
							broadcast.putExtra("address", address);
							activity.sendBroadcast(broadcast);
							// Each fake message marks the monitored messages as changed and
							// schedules a sync 2000 ms ahead.
							MonitorService.setChanged(true);
							SyncScheduler.setNextSync(activity, 2000);
						}
					}
				}).start();
			}
		}).setNegativeButton("Fake-a-pin", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The PIN message is built when the task is created; it is written to the SMS
				// inbox only if the write box is checked, in the background, and is shown in the
				// quick reply UI on the main thread afterwards.
				new AsyncTask<Void, Void, Void>() {
					PinMessage pin = new PinMessage("HOLA SMS", System.currentTimeMillis(), "PIN: 75807", "75807");

					@Override
					protected Void doInBackground(Void... params) {
						if (write.isChecked()) {
							TelephonyWrapper.Sms.Inbox.addMessage(activity, pin.getAddress(), pin.getBody(), null, System.currentTimeMillis(), false, false);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						QuickReply.displayQuickReplyMessages(activity, pin);
					}
				}.execute();
			}
		}).create();

		fakeDialog.show();
	}

	// #############################################
	// ##### Refresh user
	// #############################################

	private static void refreshUser(final Context context) {
		// stop service
		Intent service = new Intent(context, SyncoService.class);
		// SyncoService is stopped first; the user refresh and the conversations cache eviction
		// then run off the main thread, and the Toast appears only after both finish.
		context.stopService(service);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				HolaUtils.refreshUser(context);

				ConversationsManager.getInstance().evict();
				return null;
			}

			protected void onPostExecute(Void result) {
				Toast.makeText(context, "User refreshed", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}


	/**
	 * Copies the named private database file to external storage and, on success, opens a share
	 * chooser with the copy attached; the result reaches onPostExecute as true or false.
	 */
	private static void asyncDumpDBtoSD(final Context context, final String db_filename) {
		new AsyncTask<Void, Void, Boolean>() {
			String path;

			@Override
			protected Boolean doInBackground(Void... params) {
				// Copy private db file into sd card
				final File dbPath = context.getDatabasePath(db_filename);
				FileInputStream fis = null;
				FileOutputStream fos = null;
				// path stays null if opening the database file throws, because it is set only
				// after the input stream exists.
				path = null;
				try {
					fis = new FileInputStream(dbPath);
					// The copy goes to the external storage root as "debug_" plus the file name,
					// for example debug_TALVAREN.db.
					path = Environment.getExternalStorageDirectory().getPath() + "/debug_" + db_filename;
					fos = new FileOutputStream(path);
					byte[] buf = new byte[1024];
					int i;
					// read returns -1 at the end of the file, and only the bytes read are written,
					// so a 2500-byte file is copied as 1024, 1024 and then 452 bytes.
					while ((i = fis.read(buf)) != -1) {
						fos.write(buf, 0, i);
					}
					fos.flush();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return false;
			}

			// Runs on the main thread, so it can show Toasts and start the chooser.
			protected void onPostExecute(Boolean result) {

				if (result) {
					Toast.makeText(context, "DB dumped to SD", Toast.LENGTH_SHORT).show();
					if (path != null) {
						// Opening email for sending
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						Log.d(TAG, "File name : '" + path + "'");
						final StringBuilder str = new StringBuilder();
						// The mail body gathers the environment, user ID, MSISDN, device ID and
						// app version, so the dump can be matched to an account and a build.
						str.append("Environment: ").append(Connector.getEnvironment(context)).append("\n");
						str.append("UserID: ").append(Prefs.getUserID(context)).append("\n");
						str.append("MSISDN: ").append(Prefs.getUserAddress(context)).append("\n");
						str.append("DeviceID: ").append(Prefs.getDeviceID(context)).append("\n");
						str.append("AppVersion: ").append(Utils.getAppVersionName(context)).append(" (").append(Utils.getAppVersionCode(context)).append(")").append("\n");

						// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context
						// passed in is not an Activity.
						emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						emailIntent.setType("text/html");
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hola SMS: DB Dump");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, str.toString());
						// The attachment points at the external copy, because other apps cannot
						// read the app's private database path.
						emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
						context.startActivity(Intent.createChooser(emailIntent, "Send mail via "));
					} else {
						Toast.makeText(context, "Cannot find DB path", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "Dumping failed. Check log", Toast.LENGTH_SHORT).show();
				}

			};

		}.execute();

	}

	@SuppressLint("NewApi")
	public static void setStrictMode() {
		if (DeviceUtils.hasGingerbread()) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().penaltyDeath().build());
			Log.d(TAG, "StrictMode enabled");
		} else {
			Log.w(TAG, "StrictMode can't be enabled in devices prior to Gingerbread");
		}
	}

	/**
	 * Each option index runs one Guide screen, but only while that guide's counter or flag still
	 * allows it; otherwise a Toast says to reset the counters.
	 */
	private static void showTutorialChooser(final HolaBaseActivity activity) {
		final CharSequence[] options = {"Invite", "Buy credits", "Send free", "Send paid", "Send free offline", "Grouped remember"};
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity).setTitle("Guide: ").setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						// The invite tutorial may be started while its dismiss count is below 3: a
						// count of 2 sends the local broadcast, and a count of 3 shows the Toast.
						if (Guide.getInviteTutorialDismissCount(activity) < 3) {
							Intent intent = new Intent("com.talvaren.client.start_green_contacts_tutorial");
							// LocalBroadcastManager delivers the start request only to receivers
							// inside this process.
							LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
						} else {
							Toast.makeText(activity, "Times exceded. Reset tutorial counters first", Toast.LENGTH_SHORT).show();
						}
					break;
					case 1:
						if (!Guide.hasPromptedForCreditsShown(activity)) {
							Guide.openBuyCreditsHappy(activity);
						} else {
							Toast.makeText(activity, "Times exceeded. Reset tutorial counters first", Toast.LENGTH_SHORT).show();
						}
					break;

					case 2:
						if (!Guide.hasCongratulatedTheUserForSendingTheirFirstFreeMessage(activity)) {
							Guide.openFreeSmsSend(activity);
						} else {
							Toast.makeText(activity, "Times exceeded. Reset tutorial counters first", Toast.LENGTH_SHORT).show();
						}
					break;
					case 3:
						if (!Guide.hasCongratulatedTheUserForSendingTheirFirstHolaMessage(activity)) {
							Guide.openPaidSmsSend(activity);
						} else {
							Toast.makeText(activity, "Times exceeded. Reset tutorial counters first", Toast.LENGTH_SHORT).show();
						}
					break;
					case 4:
						if (!Guide.hasCongratulatedTheUserForSendingTheirFirstFreeOfflineMessage(activity)) {
							Guide.openFreeOfflineSmsSend(activity);
						} else {
							Toast.makeText(activity, "Times exceeded. Reset tutorial counters first", Toast.LENGTH_SHORT).show();
						}
					break;
					case 5:
						// Unlike the other cases, this one opens the guide when the check returns
						// true.
						if (Guide.isGroupedRememberTutorialVisible(activity)) {
							Guide.openGroupedReminder(activity);
						} else {
							Toast.makeText(activity, "Times exceeded. Reset tutorial counters first", Toast.LENGTH_SHORT).show();
						}
					break;

				}
			}
		});
		Dialog create = alertDialog.create();
		create.show();
	}

	/**
	 * Switches the server environment in steps: unregister push on the server, then switch push
	 * and start the unsync, wait for the unregister-completed broadcast, store the new
	 * environment, and after two seconds log the user out and restart through the boot screen.
	 */
	private static void startChangeEnvironment(final HolaBaseActivity activity, final String environment) {
		final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(null, "Switching environment...");
		dialog.setCancelable(true);
		AsyncTask<Void, Void, Boolean> async = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog.show(activity.getSupportFragmentManager(), "this has to go anyway");
			}

			@Override
			protected Boolean doInBackground(Void... arg0) {
				boolean success = false;
				try {
					// A SOAP fault here is swallowed and counts as a failed unregister; the steps
					// in onPostExecute still run either way.
					success = Connector.unregisterPushFromHola(activity);
				} catch (SoapFaultException e) {

				}
				return success;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dialog.dismissAllowingStateLoss();
				if (result.booleanValue()) {
					Toast.makeText(activity, "Unregistered from pushes!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, "Hola unregister error!", Toast.LENGTH_SHORT).show();
				}
				HolaPush.switchEnvironment(activity);
				UnsyncService.startUnsync(activity, Prefs.getDeviceID(activity));
			}
		};
		// This receiver handles the unregister-completed broadcast; the environment is stored
		// whether or not the success extra is true.
		BroadcastReceiver broad = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean success = false;
				if (intent != null) {
					success = intent.getBooleanExtra("com.wellevik.gcm.SUCCESS", false);
				}
				// change environment.
				DebugConf.setNewEnvironment(activity, environment);

				if (success) {
					Toast.makeText(activity, "Unregistered GCM/PMA", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, "Unregistered PMA error!", Toast.LENGTH_SHORT).show();
				}

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						Toast.makeText(activity, "Rebooting...", Toast.LENGTH_SHORT).show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						HolaUtils.kickUser(activity, 3);
						Open.startBoot(activity);
					}
				}.execute();
				// The receiver unregisters itself after the first broadcast, using the same
				// application context it was registered with, so the reboot sequence runs once.
				activity.getApplicationContext().unregisterReceiver(this);
			}
		};
		// The receiver is registered on the application context before any work starts, so a quick
		// completion broadcast cannot be missed and the receiver can outlive this activity.
		activity.getApplicationContext().registerReceiver(broad, new IntentFilter("com.wellevik.gcm.UNREGISTER_COMPLETED"));

		// When offline, no real completion broadcast is expected, so a fake one is sent after 7
		// seconds to keep the switch going.
		if (!Utils.isOnline(activity)) {
			Handler handler =  new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					
					Toast.makeText(activity, "Device OFFLINE, fake unregister in 7sec", Toast.LENGTH_LONG).show();
					activity.sendBroadcast(new Intent("com.wellevik.gcm.UNREGISTER_COMPLETED"));
				}
			}, 7000);
		}
		async.execute();
	}

	/**
	 * An instance method, because error display uses displayErrors from the base dialog. Numbers
	 * collect in a list, tapping a row removes it, and Check sends them all to the server.
	 */
	private Dialog dialogCheckNumbers(final HolaBaseActivity activity) {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_check_numbers, null);
		Button add = (Button) view.findViewById(R.id.btn_add);
		ListView listView = (ListView) view.findViewById(R.id.check_listview);
		final EditText edit = (EditText) view.findViewById(R.id.input_number);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				adapter.remove(adapter.getItem(pos));
			}
		});
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = edit.getText().toString();
				// Empty input is ignored; the same number can be added more than once, and the
				// field is cleared after each add.
				if (!TextUtils.isEmpty(number)) {
					adapter.add(number);
					adapter.notifyDataSetChanged();
					edit.setText(null);
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Add Numbers")
				.setView(view).setPositiveButton("Check", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						int size = adapter.getCount();
						// With no numbers the dialog simply closes and no request is made.
						if (size == 0) {
							return;
						}
						final List<String> numbersToCheck = new ArrayList<String>();
						for (int i = 0; i < size; i++) {
							numbersToCheck.add(adapter.getItem(i));
						}
						new AsyncTask<Void, Void, Set<String>>() {
							// The progress dialog is shown when the task is built, inside the
							// click handler on the main thread, and is closed in onPostExecute.
							ProgressDialog pr = ProgressDialog.show(
									activity,
									null,
									"Checking numbers", true);
							SoapFaultError errro;
							@Override
							protected Set<String> doInBackground(Void... params) {
								try {
									Set<String> got = Connector.checkNumbers(activity, numbersToCheck);
									// The numbers the server returns are run through
									// HolaUtils.convertNumbersToReverceTrim before they are
									// listed.
									Set<String> set = HolaUtils.convertNumbersToReverceTrim(got);
									return set;
								} catch (SoapFaultException e) {
									e.printStackTrace();
									// On a SOAP fault the error is kept and null is returned, and
									// onPostExecute shows the error and skips the result list.
									errro = e.getError();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Set<String> result) {
								pr.dismiss();
								if (errro != null) {
									displayErrors(errro);
								} else {
									
									ListView mList = new ListView(activity);
									
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
									for (String str : result) {
										adapter.add(str);
									}
									mList.setAdapter(adapter);
									AlertDialog dialog = new AlertDialog.Builder(activity)
									.setView(mList)
									.setTitle("Registered Numbers")
									.setPositiveButton(R.string.ok, null).create();
									dialog.show();
								}
							}
						}.execute();
					}
				})
				.setNegativeButton(R.string.cancel, null);

		Dialog dialog = builder.create();
		return dialog;
	}


	/**
	 * Lets a tester mark a number as registered: the number goes into the registered numbers
	 * cache, and a registered-contact notification and a contact upload follow.
	 */
	private static Dialog dialogRegistered(final HolaBaseActivity activity) {
		final EditText editText = new EditText(activity);
		editText.setHint("Registered Number");
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Dialog dialog = new AlertDialog.Builder(activity)
				.setView(editText)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										// The cache, notification and upload work runs on a new
										// thread after OK is pressed.
										String address = editText.getText().toString();
										if (TextUtils.isEmpty(address)) {
											// Toasts need a looper, so show it on the UI thread
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(activity, "Invalid address", Toast.LENGTH_SHORT).show();
												}
											});
										} else {

											// The cache is saved and its listeners told only when
											// addNumber returns true; the notification and upload
											// run whether or not the number was new.
											if (RegisteredNumbersCache.getInstance().addNumber(address)) {
												RegisteredNumbersCache.getInstance().saveCache();
												RegisteredNumbersCache.getInstance().notifyListeners();
											}
											NotificationHandler.forRegisteredContact(activity, address);
											ContactUploadService.uploadNow(activity, 1, false);
										}
									}
								}).start();
							}
						})
				.setNegativeButton(R.string.cancel, null).create();

		return dialog;

	}
	/**
	 * Builds a read-only text report of the sync phase, schedule times and last sync times for
	 * messages and contacts.
	 */
	private static void showSyncDetails(final HolaBaseActivity activity) {
		final DateFormat df = DateFormat.getDateTimeInstance();
		final StringBuilder str = new StringBuilder();
		final HolaDBHelper dbhelper = HolaDBHelper.getHelper(activity);
		// The next message query starts 1 ms after the latest handled date, so a latest date of
		// 1000 gives a query start of 1001 and the handled message is not fetched again.
		final Long queryDate = dbhelper.getLatestHandledDate(activity) + 1L;
		str.append("-- Initial Sync--").append("\n");
		
		int syncPhase = SyncoService.getSyncPhase(activity);
		str.append("Phase: ").append(getSyncPhaseName(syncPhase)).append(" (" + syncPhase + ")").append("\n").append("\n");
		// Times are formatted with the device's default date-time format; a stored value of 0
		// would show as the start of the epoch.
		str.append("Last Scheduled on: ").append(df.format(new Date(Prefs.getLastScheduledTime(activity)))).append("\n");
		str.append("Will Sync on: ").append(df.format(new Date(Prefs.getLastScheduledFutureTime(activity)))).append("\n");
		
		
		str.append("-- Messages --").append("\n");
		str.append("changed? ").append(MonitorService.messagesChanged).append("\n");
		str.append("Last Sync: ").append(df.format(new Date(Prefs.getLatestSyncServerTimestamp(activity)))).append("\n");
		str.append("Last HardSync: ").append(df.format(new Date(Prefs.getLastHardSMSCheck(activity)))).append("\n");
		str.append("Next sync I'll query messages from: ").append(df.format(new Date(queryDate))).append("\n").append("\n");
		
		str.append("-- Contacts --").append("\n");
		str.append("Last Sync: ").append(df.format(new Date(Prefs.getLastContactsSync(activity)))).append("\n");
		
		
		new AlertDialog.Builder(activity)
			.setMessage(str.toString())
			.setTitle("Sync Details")
			.setPositiveButton(R.string.ok, null)
			.create().show();
		

	}
	/**
	 * Registers each menu label with its action. Labels are the exact map keys, including any
	 * trailing space.
	 */
	private void initActionMap(Map<String, IDebugAction> actionMap) {
		// The environment is read once here, so the menu label and the value given to
		// startChangeEnvironment both reflect the environment when the dialog was created.
		final String environment = Connector.getEnvironment(getActivity());
		actionMap.put("Kick me", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				performKickUser(getHolaActivity());
			}
		});

		actionMap.put("Dump & Send DB", new IDebugAction() {

			@Override
			public void run(Activity activity) {
				asyncDumpDBtoSD(getActivity(), "TALVAREN.db");
			}
		});

		actionMap.put("Refresh User", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				refreshUser(getActivity());
			}
		});

		actionMap.put("SMS Faker", new IDebugAction() {

			@Override
			public void run(Activity activity) {
				showSMFakerDialog(getActivity());
			}
		});
		
		actionMap.put("Upload all contacts", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				ContactUploadService.uploadNow(activity, 0, true);
			}
		});

		actionMap.put("Environment: " + environment, new IDebugAction() {

			@Override
			public void run(Activity activity) {
				startChangeEnvironment(getHolaActivity(), environment);
			}
		});

		actionMap.put("Update dialog ", new IDebugAction() {

			@Override
			public void run(Activity activity) {
				// Builds a SoapFaultError locally with this code, so the base dialog's error
				// handling can be seen without a server call.
				int errorID = 421;
				displayErrors(new SoapFaultError(errorID, "DEBUG_deprecated"));
			}
		});

		actionMap.put("Reset Preferences", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				Prefs.clearSensitivePreferences(activity);
				Toast.makeText(activity, "cleared!!!", Toast.LENGTH_SHORT).show();
			}
		});
		actionMap.put("Check Numbers", new IDebugAction() {
			
			@Override
			public void run(Activity activity) {
				dialogCheckNumbers(getHolaActivity()).show();
			}
		});
		actionMap.put("Registered Number", new IDebugAction() {
			
			@Override
			public void run(Activity activity) {
				dialogRegistered(getHolaActivity()).show();
			}
		});
		
		actionMap.put("Check Push Status", new IDebugAction() {

			@Override
			public void run(Activity activity) {
				Intent intent = new Intent(activity, ActivityPushDebug.class);
				activity.startActivity(intent);
			}
		});


		actionMap.put("Clear Inv Preview", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				// Setting the stored invite preview to null clears it.
				Prefs.setStoredInvitePreview(activity, null);
				Toast.makeText(activity, "Invite cleared", Toast.LENGTH_SHORT).show();
			}
		});
		actionMap.put("Delete ALL threads", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				showDeleteThreadsDialog();
			}
		});
		actionMap.put("Sync Details", new IDebugAction() {
			
			@Override
			public void run(Activity activity) {
				showSyncDetails(getHolaActivity());
			}
		});


		actionMap.put("Check SMS", new IDebugAction() {

			@Override
			public void run(Activity activity) {
				Intent intent = new Intent(activity, ActivitySMSSums.class);
				activity.startActivity(intent);
			}
		});


		actionMap.put("Keep Only my Own sms", new IDebugAction() {

			@Override
			public void run(Activity activity) {
				showKeepMySMSDialog();
			}
		});

		actionMap.put("Start tutorial", new IDebugAction() {

			@Override
			public void run(Activity activity) {
				showTutorialChooser(getHolaActivity());
			}
		});
		actionMap.put("Tutorial Counters", new IDebugAction() {

			@Override
			public void run(Activity activity) {
				DebugActionsDialog.this.showTutorialCounter();
			}
		});
		actionMap.put("Loading Dialogs", new IDebugAction() {

			@Override
			public void run(Activity activity) {
				showLoadingDialog(getHolaActivity());
			}
		});
		actionMap.put("Mqtt info", new IDebugAction() {
			
			@Override
			public void run(Activity activity) {
				Intent intent = new Intent(activity, ActivityMqttDebug.class);
				activity.startActivity(intent);
			}
		});
		

		actionMap.put("Default SMS App", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				// Test if default SMS capabilities will work
				doDefaultSMSAppStuff();
			}
		});
		actionMap.put("Start Notifications", new IDebugAction() {

			@Override
			public void run(Activity activity) {
				startNotifications(activity);
			}
		});

		actionMap.put("Default SMS Screen", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				getHolaActivity().startActivity(new Intent(activity, DefaultSMSAppActivity.class));
			}
		});

		actionMap.put("Wipe Table", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				wipeTable(getHolaActivity());
			}
		});
		
		actionMap.put("Start Service", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				startService(getHolaActivity());
			}
		});
		actionMap.put("ContactCache - Mark as changed", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				ContactsManager.getInstance(activity).markAllAsChanged();
				
			}
		});
		actionMap.put("ContactCache - delete dat", new IDebugAction() {
			@Override
			public void run(Activity activity) {
				ContactsManager.getInstance(activity).deleteCache(activity);
			}
		});
		
		
		actionMap.put("Test Threads", new IDebugAction() {
			
			@Override
			public void run(Activity activity) {
				String addr = "F2G";
				// Asks the conversations manager for the thread ID of a fixed address, creating
				// the thread if it does not exist.
				ConversationsManager.getInstance().getOrCreateThreadID(activity, addr);
			}
		});
		
		actionMap.put("Show Bulk Invite", new IDebugAction() {
			
			@Override
			public void run(Activity activity) {
				Open.startBulkInvite(activity);
			}
		});




	}

	/**
	 * Offers two services by their class names and starts the chosen one; any other index does
	 * nothing.
	 */
	protected static void startService(final HolaBaseActivity activity) {
		CharSequence services[] = new CharSequence[] {
				ValidatorService.class.getSimpleName() + " for Avatars",
				SyncoService.class.getSimpleName()
		};
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle("Which service to run?")
			.setItems(services, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							ValidatorService.validateAvatars(activity);
						break;
						case 1: 
							// Starts a sync with the arguments 3 and true and with this class's
							// TAG as the caller name.
							SyncoService.startSync(activity, 3, true, TAG);
						break;
						default:
						break;
					}
				}
			}).create();
		dialog.show();
	}

	@SuppressLint("InlinedApi")
	protected void doDefaultSMSAppStuff() {
		Activity activity = getHolaActivity();
		if (DeviceUtils.hasKitKat()) {
			final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
			activity.startActivity(intent);

		} else {
			boolean canWrite = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			Toast.makeText(activity, "BOOM! Nothing changed " + (canWrite ? ", but it will, when updated to KitKat!" : "and NEVER will!..."),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the Guide's counter dump with two reset options: all tutorial counters, or only the
	 * first-time login tour.
	 */
	protected void showTutorialCounter() {
		final HolaBaseActivity activity = getHolaActivity();
		String msg = Guide.debugCounterData(activity);
		new AlertDialog.Builder(activity)
		.setMessage(msg)
		.setTitle("Debug Info: Interactive Tutorial")
		.setPositiveButton(R.string.ok, null)
		.setNegativeButton("Reset counters", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Guide.resetAllCounters(activity);
				Toast.makeText(activity, "Counters reset!", Toast.LENGTH_SHORT).show();
			}
		}).setNeutralButton("Tour at login", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Guide.resetFirstTimeLoginTour(activity);
				Toast.makeText(activity, "Reset!", Toast.LENGTH_SHORT).show();
			}
		}).create().show();
	}

	/**
	 * After confirmation, this sets the pending unsync flag and its owner to this device's ID,
	 * then starts UnsyncService.
	 */
	protected void showKeepMySMSDialog() {
		new AlertDialog.Builder(getActivity())
		.setTitle("Delete all foreign messages")
		.setMessage(
				"This debug method will remove all messages that weren't created from this device. Still wanna go?")
		.setNegativeButton(R.string.no, null)
		.setPositiveButton("DO IT!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The application context is used so that the preference writes and the service
				// start do not depend on the dialog's activity.
				Context context = App.getApplication();
				final Long unsyncID = Prefs.getDeviceID(context);
				// Both preferences are written before the service is started.
				Prefs.setPendingUnsync(context, true);
				Prefs.setPendingUnsyncOwner(context, unsyncID);
				Log.d(TAG, "Will unsync for " + unsyncID);
				Utils.startService(context, UnsyncService.class);
			}
		}).create().show();
	}

	/**
	 * After confirmation, every conversation is deleted on a new thread using the application
	 * context; no result is shown.
	 */
	protected void showDeleteThreadsDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle("Delete all conversations?")
				.setMessage("All conversations in the device will be lost!")
				.setPositiveButton("Hit me!",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										MessagingUtils.deleteAllConversations(App.getContext());
									}
								}).start();
							}
						}).setNegativeButton("NO!", null).create().show();
	}

}
