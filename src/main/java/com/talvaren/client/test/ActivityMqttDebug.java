/*
 * A debug screen for an MQTT background service and the stored data around it. Checkboxes and
 * buttons write debug preferences and call MqttManager and Dmqtt directly, while other buttons
 * send Messages to a bound MqttService. Binding is done through mConnection, which registers
 * mFeedbackMessenger with the service; replies arrive on IncomingHandler, are routed to
 * handleMessage and are shown as HTML rows in llayMessages. Log files, stored messages and online
 * lists are read on short-lived threads, and the results are posted back to the UI thread through
 * a Handler.
 */
package com.talvaren.client.test;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.mqtt.Dmqtt;
import com.talvaren.client.connect.mqtt.MqttManager;
import com.talvaren.client.connect.mqtt.MqttOnline;
import com.talvaren.client.connect.mqtt.MqttService;
import com.talvaren.client.connect.mqtt.MqttValues;
import com.talvaren.client.connect.mqtt.Topics;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.entity.SendingMethod;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.activity.BootScreen;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.dialog.MethodSelectionDialog;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.NotificationHandler;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Activity that holds every debug control; onCreate finishes it straight away unless
 * DebugConf.isReallyInDebug allows the screen, and it does not require a logged-in user.
 */
public class ActivityMqttDebug extends HolaBaseActivity {
    private static final String TAG = "MqttActivity";
    private static final boolean debug = false;

    private static final int ID_CLEAR_NOTIFICATIONS = 1;
    private static final int ID_SHOW_DIALOG_ORDER = 2;
    private static final int ID_SHOW_DIALOG_PLAIN = 3;

    private static final int ID_DELETE_LOGFILES = 4;

    TextView tv;
    EditText etMessage;
    EditText etKeepAlive;
    EditText etTopic;
    CheckBox cbRetained;
    LinearLayout llayMessages;
    boolean mBound;
    boolean autoBindPref;
    /**
     * The Messenger from the activity to the service
     */
    Messenger mService = null;
    /**
     * used to receive messages from the service.
     */
    final Messenger mFeedbackMessenger = new Messenger(new IncomingHandler(
            this));
    /**
     * Connection callbacks; mService is non-null only between onServiceConnected and
     * onServiceDisconnected, and sendMsgToService checks it together with mBound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder so Messages can be sent to the service; the register message below
            // must go first so the service knows where to send feedback.
            mService = new Messenger(service);

            try {
                // register our feedback messenger with the service
                Message msg = Message.obtain(null, MqttValues.MqttMsgWhats.MSG__REGISTER_CLIENT);
                msg.replyTo = mFeedbackMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do
                // anything with it
            }

        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            // mBound stays true here, so later sends are dropped silently until the service
            // connects again.
            mService = null;
        }
    };
    /**
     * Six arguments in order: message in bold, topic, formatted timestamp, retained marker,
     * duplicate marker and qos as an integer.
     */
    String textFormat = "<b>%1$s</b><br/><small> %2$s<br /> %3$s <b>%4$s</b> <b>%5$s</b> [%6$d]</small>";
    /**
     * Locale.US keeps the date digits and separators the same on every device locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

    /**
     * Returns true for the two callback kinds it shows, both rendered by createItem; any other
     * what is logged and returns false, so IncomingHandler passes it on to Handler.handleMessage.
     */
    private boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case MqttValues.MqttCallbacks.CALL_MESSAGE_ARRIVED:
                createItem(msg);
                break;
            case MqttValues.MqttCallbacks.CALL_TRIGGER_ONLINE:
                createItem(msg);
                break;
            default:
                Log.e(TAG, "handle message missing case : " + msg.what);
                return false;
        }
        return true;
    }

    private void initActionbar(ActionBar bar) {
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayUseLogoEnabled(true);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Only the action-bar home item is intercepted; it clears back to MainActivity and
        // finishes this screen, and the event still goes on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                final Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                break;
            }
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume read the extras of the newest launch instead
        // of the first one.
        setIntent(intent);
    }

    @Override
    protected boolean requiresLoggedInUser() {
        return false;
    }

    public void sayHello(final View v) {
        // Create and send a message to the service, using a supported 'what'
        // value
        sendMsgToService(MqttValues.MqttMsgWhats.MSG_SAY_HELLO, 0, 0, null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Auto-binding needs both the debug preference and a service that is already running, so
        // opening this screen does not create the service through BIND_AUTO_CREATE.
        autoBindPref = Dmqtt.isDebugActivityAutoBind(getApplicationContext())
                && MqttManager.isServiceRunning(getApplicationContext());

        if (autoBindPref) {
            doBindService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detach our existing connection.
        if (autoBindPref && mBound) {
            // Only connections made by the auto-bind path are undone here; a bind made with the
            // bind button is kept until unbindMqtt or onDestroy.
            unbindService(mConnection);
            mBound = false;
        }
    }

    @SuppressLint("NewApi")
    public void createItem(final Message msg) {
        // Rows are built from the message bundle; messageToHtmlText returns an empty string for a
        // bundle with none of the expected keys, and such messages add no row.
        final Bundle data = msg.getData();

        if (data != null) {
            String text = messageToHtmlText(data);

            if (!TextUtils.isEmpty(text)) {
                final TextView child = new TextView(ActivityMqttDebug.this);
                child.setText(Html.fromHtml(text));
                // Selectable text is only turned on where the device check allows the API.
                if (DeviceUtils.hasHoneycomb())
                    child.setTextIsSelectable(true);
                // Index 0 puts the newest row at the top of the list.
                llayMessages.addView(child, 0);
            }
        }
    }

    @SuppressLint("NewApi")
    public void btnShowLog(final View view) {
        // Clears the rows, then loads the whole log file on a worker thread so the UI thread is
        // not blocked by file reading.
        llayMessages.removeAllViews();

        // Created on the UI thread that runs the button callback, so posted runnables touch views
        // on that thread.
        final Handler mHandler = new Handler();
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                final String text = Dmqtt.getLogFile(ActivityMqttDebug.this);

                // The HTML is parsed on the worker thread as well; only adding the view is posted
                // back.
                final Spanned spanned = Html.fromHtml(text);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        TextView child = new TextView(ActivityMqttDebug.this);
                        child.setText(spanned);
                        if (DeviceUtils.hasHoneycomb())
                            child.setTextIsSelectable(true);
                        llayMessages.addView(child, 0);
                    }
                });

            }
        });
        th.start();

    }

    public void btnDeleteLogs(final View view) {
        // The toast is shown whatever deleteLogFile did, because its result is not checked.
        Dmqtt.deleteLogFile(this);
        Toast.makeText(this, "File deleted!!!", Toast.LENGTH_SHORT).show();
    }

    public void btnMailLog(final View view) {
        Toast.makeText(this, "Please wait ... ", Toast.LENGTH_SHORT).show();

        Dmqtt.mailLogFile(this);
    }

    /**
     * Reads the keys a message bundle carries; qos falls back to -1 when missing, and the other
     * missing values fall back to null, false or 0.
     */
    private String messageToHtmlText(final Bundle data) {
        String topic = data.getString("topic");
        String message = data.getString("message");
        boolean retain = data.getBoolean("retained");
        boolean dublicate = data
                .getBoolean("duplicate");
        int qos = data.getInt("qos", -1);
        long timestamp = data
                .getLong("timestamp");

        // The empty string is returned only when all five fields are at their defaults; for
        // example topic "t", message "1", retained true, duplicate false, qos 1 gives
        // "<b>1</b><br/><small> t<br /> (time) <b>(R)</b> <b></b> [1]</small>".
        return timestamp == 0 && topic == null && message == null && !retain
                && !dublicate ? "" : String.format(textFormat, message, topic,
                dateFormat.format(new Date(timestamp)), retain ? "(R)" : "",
                dublicate ? "(D)" : "", qos);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the debug check, and on a non-debug build finish plus return
        // leave every view field unset; onDestroy then does nothing in doUnbindService, because
        // mBound is still false.
        setContentView(R.layout.testing_mqtt);

        if (!DebugConf.isReallyInDebug(this)) {
            Log.e(TAG, "Finishing");
            finish();
            return;
        }

        initActionbar(getSupportActionBar());

        // more options
        final CompoundButton cb_onoff = (CompoundButton) findViewById(R.id.debug_mqtt_tb_more);
        // Shows or hides the extra options panel to match the toggle.
        cb_onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                final View moreLay = findViewById(R.id.debug_mqtt_lay_more);
                if (isChecked) {
                    moreLay.setVisibility(View.VISIBLE);
                } else {
                    moreLay.setVisibility(View.GONE);
                }
            }
        });
        // CompoundButton only calls the listener when the checked state changes, so this call
        // changes the panel only if the layout started the toggle as checked.
        cb_onoff.setChecked(false);

        CheckBox cbStartUp = (CheckBox) findViewById(R.id.debug_cb_mqtt_startup);
        // Each checkbox below is set from its stored value before its listener is attached, so the
        // first setChecked does not write the same value back.
        cbStartUp.setChecked(Dmqtt.isServiceRunOnStatup(this));
        cbStartUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Dmqtt.setServiceRunOnStatup(
                        ActivityMqttDebug.this, isChecked);
            }
        });

        CheckBox cbMessageSave = (CheckBox) findViewById(R.id.debug_cb_message_save);
        cbMessageSave.setChecked(Dmqtt.isMessagesAutoSave(this));
        cbMessageSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Dmqtt.setMessagesAutoSave(
                        ActivityMqttDebug.this, isChecked);
            }
        });

        CheckBox cbSubscribe = (CheckBox) findViewById(R.id.debug_cb_mqtt_green);
        // Checked when getFirstSendingMethod returns 2; toggling it does not write that value but
        // stores the inverse as the user-selected offline flag.
        cbSubscribe.setChecked(SendingMethod.getFirstSendingMethod(this) == 2);
        cbSubscribe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                Prefs.setUserSelectedBeingOffline(
                        ActivityMqttDebug.this, !isChecked);
            }
        });

        CheckBox cbClear = (CheckBox) findViewById(R.id.debug_cb_mqtt_clear);
        cbClear.setChecked(Dmqtt.isConnectWithCleanSession(this));
        cbClear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Dmqtt.setConnectWithCleanSession(ActivityMqttDebug.this,
                        isChecked);
            }
        });

        CheckBox cbBind = (CheckBox) findViewById(R.id.debug_cb_autobind);
        cbBind.setChecked(Dmqtt.isDebugActivityAutoBind(this));
        cbBind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Dmqtt.setDebugActivityAutoBind(ActivityMqttDebug.this,
                        isChecked);
            }
        });

        CheckBox cbNotifications = (CheckBox) findViewById(R.id.debug_cb_notification);
        cbNotifications.setChecked(Dmqtt.isNotificationsEnabled(this));
        cbNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Dmqtt.setNotificationsEnabled(ActivityMqttDebug.this,
                        isChecked);
            }
        });

        CheckBox cbNotificationsRunning = (CheckBox) findViewById(R.id.debug_cb_notification_running);
        cbNotificationsRunning.setChecked(Dmqtt.isNotificationsRunningEnabled(this));
        cbNotificationsRunning
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Dmqtt.setNotificationsRunningEnabled(
                                ActivityMqttDebug.this, isChecked);

                        // After the preference is saved, the service is asked through a debug
                        // message to apply it; if the service is not bound, the message is dropped
                        // and only the preference changes.
                        Bundle data = new Bundle();
                        data.putInt(MqttValues.MqttMsgKeys.KEY_DEBUG_ID, MqttValues.MqttDebugIds.FIX_RUNNING_NOTIFICATIONS);
                        sendMsgToService(
                                MqttValues.MqttMsgWhats.MSG_DEBUG, 0, 0,
                                data);
                    }
                });

        CheckBox cbLogFile = (CheckBox) findViewById(R.id.debug_cb_log_save);
        cbLogFile.setChecked(Dmqtt.isLogAutoSave(this));
        cbLogFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Dmqtt.setLogAutoSave(ActivityMqttDebug.this,
                        isChecked);
            }
        });

        tv = (TextView) findViewById(R.id.testing_textView);
        etMessage = (EditText) findViewById(R.id.testing_message);

        etTopic = (EditText) findViewById(R.id.testing_topic);
        etKeepAlive = (EditText) findViewById(R.id.testing_keepalive);
        etKeepAlive.setText(MqttManager.debugGetKeepAlive(this));
        cbRetained = (CheckBox) findViewById(R.id.testing_retained);
        llayMessages = (LinearLayout) findViewById(R.id.testing_messages);
        // A long press on the status text refreshes it; returning false leaves the long click
        // unconsumed.
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                updateTextView();
                return false;
            }
        });


        // Fills the status text once at start, and this also shows the "updated!!!" toast.
        updateTextView();
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item ids 1 to 4 match the cases in onOptionsItemSelected; the group and order are all 0.
        menu.add(0, ID_CLEAR_NOTIFICATIONS, 0, "Clear Notifications").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, ID_SHOW_DIALOG_ORDER, 0, "Order Method Dialog").setIcon(android.R.drawable.ic_menu_sort_by_size);
        menu.add(0, ID_SHOW_DIALOG_PLAIN, 0, "Selection Method Dialog").setIcon(android.R.drawable.ic_menu_manage);
        menu.add(0, ID_DELETE_LOGFILES, 0, "Delete Log and Messages file").setIcon(android.R.drawable.ic_menu_delete);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Our four ids count as handled; any other id is logged and left to the superclass, whose
        // result is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case ID_CLEAR_NOTIFICATIONS: {
                NotificationHandler.cancelAllNotifications(getApplicationContext());
                break;
            }
            case ID_SHOW_DIALOG_ORDER: {
                MethodSelectionDialog mod = MethodSelectionDialog.newInstance(false, false, true);
                mod.show(getSupportFragmentManager(), "TEST DIALOG");
                break;
            }
            case ID_SHOW_DIALOG_PLAIN: {
                MethodSelectionDialog mod = MethodSelectionDialog.newInstance(Integer.valueOf(1), true, false);
                mod.show(getSupportFragmentManager(), "TEST DIALOG 2");
                break;
            }
            case ID_DELETE_LOGFILES: {
                Dmqtt.deleteFiles(getApplicationContext());
                break;
            }
            default: {
                Log.i(TAG, "onOptionsItemSelected: " + item.getItemId());
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // example how to read data from intent
        final Bundle extras = getIntent().getExtras();
        // Prefills the publish fields from launch extras; only keys that are present overwrite a
        // field, so missing ones keep what the user typed.
        if (extras != null) {
            if (extras.containsKey("topic")) {
                etTopic.setText(extras.getString("topic"));
            }
            if (extras.containsKey("message")) {
                etMessage.setText(extras.getString("message"));
            }
            if (extras.containsKey("retained")) {
                cbRetained.setChecked(extras.getBoolean("retained"));
            }
        }
    }

    public void updateTextView() {
        String text = "";

        // Builds a multi-line status: service state, broker host, the compile-time debug flag
        // (always false here), stored identifiers, offline flag, default-SMS state and file sizes
        // from Dmqtt.
        text += "Mqtt service " + (MqttManager.isServiceRunning(this) ? "is" : "is not") + " running.";

        text += "\nConnecting at '"
                + MqttManager.getBrokerHost(this)
                + "'";

        text += "\nMqtt Debug Flag: " + debug;
        text += "\nPush identifier: " + Prefs.getPlatformIdentifier(this);
        text += "\nSession: " + Prefs.getSessionID(this);
        text += "\nUser ID: " + Prefs.getUserID(this);
        text += "\nDevice ID: " + Prefs.getDeviceID(this);
        text += "\nUser Address: " + Prefs.getUserAddress(this);
        text += "\nIs offline: " + Prefs.isUserSelectedBeingOffline(this);
        text += "\nIs default: " + MessagingUtils.isDefaultSmsApp(this);
        text += "\n"+Dmqtt.filesizes(this);

        tv.setText(text);

        Toast.makeText(this, "updated!!!", Toast.LENGTH_SHORT).show();
    }

    public void startMqtt(final View view) {
        // The manager is called with the application context and the status text is refreshed at
        // once.
        MqttManager.actionStart(getApplicationContext());

        updateTextView();
    }

    public void stopMqtt(final View view) {
        MqttManager.actionStopLogout(getApplicationContext());

        updateTextView();
    }

    public void bindMqtt(final View view) {
        // bindMqtt and unbindMqtt bind and unbind by hand, apart from the auto-bind preference.
        doBindService();
    }

    public void unbindMqtt(final View view) {
        doUnbindService();
    }

    public void msgStart(final View view) {
        sendMsgToService(MqttValues.MqttMsgWhats.MSG_START, 0, 0, null);
    }

    public void msgStop(final View view) {
        sendMsgToService(MqttValues.MqttMsgWhats.MSG_STOP, 0, 0, null);
    }

    public void msgAlive(final View view) {
        sendMsgToService(MqttValues.MqttMsgWhats.MSG_PING_ALIVE, 0, 0, null);
    }

    public void msgSubscribe(final View view) {
        Bundle data = new Bundle();
        // The topic is read from the text field as typed and is sent even when empty.
        data.putString("topic", etTopic.getText().toString());
        sendMsgToService(MqttValues.MqttMsgWhats.MSG_SUBSCRIBE, 0, 0, data);
    }

    public void msgUnsubscribe(final View view) {
        Bundle data = new Bundle();
        data.putString("topic", etTopic.getText().toString());
        sendMsgToService(MqttValues.MqttMsgWhats.MSG_UNSUBSCRIBE, 0, 0, data);
    }

    public void msgPublish(final View view) {
        Bundle data = new Bundle();
        data.putString("topic", etTopic.getText().toString());
        data.putString("message", etMessage.getText().toString());
        // The retained flag comes from the checkbox, which btnOfflineMessage and btnOnlineMessage
        // also set.
        data.putBoolean("retained", cbRetained.isChecked());
        sendMsgToService(MqttValues.MqttMsgWhats.MSG_PUBLISH, 0, 0, data);
    }

    public void showGreen(final View view) {
        MqttManager.debugShowGreen(this);
    }

    /**
     * Messages are dropped silently unless mBound is set and the service connection has arrived.
     * Every message carries a non-null bundle
     * and replies to mFeedbackMessenger.
     */
    private void sendMsgToService(final int msgType, final int arg1, final int arg2, Bundle data) {
        if (!mBound || mService == null)
            return;

        // arg1 and arg2 go into the message unchanged; most callers pass 0, 0, while
        // sendResubscribeNow passes 1, 1.
        Message msg = Message.obtain(null, msgType, arg1, arg2);
        try {
            if (data == null) {
                data = new Bundle();
            }

            // Setting replyTo on each message lets the service answer through IncomingHandler.
            msg.replyTo = mFeedbackMessenger;
            msg.setData(data);
            mService.send(msg);
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
    }

    public void keepAliveMqtt(final View view) {

        MqttManager.actionKeepalive(getApplicationContext());

        updateTextView();
    }

    public void restartApp(final View view) {
        Toast.makeText(getApplicationContext(), "Be patient this will take 1 minute...", Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), "Be patient this will take 55 seconds...", Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), "Be patient this will take 50 seconds...", Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), "Be patient this will take 45 seconds...", Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), "Be patient this will take 40 seconds...", Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), "Be patient this will take 35 seconds...", Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), "Be patient this will take 30 seconds...", Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), "Be patient this will take 25 seconds...", Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), "Be patient this will take 20 seconds...", Toast.LENGTH_LONG).show();

        // The service is stopped with a logout before the restart is scheduled.
        MqttManager.actionStopLogout(getApplicationContext());

        Intent i = new Intent(this, BootScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
        // activity, so repeated presses leave one scheduled launch.
        PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC alarm 60 000 ms from now that relaunches BootScreen after the process is gone; RTC
        // does not wake a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 60 * 1000, mPendingIntent);

        NotificationHandler.cancelNotifications(getApplicationContext(), 3);
        // Kills the process 30 000 ms later on the main looper; the alarm set above has to
        // relaunch the app after this.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 30 * 1000);
    }

    public void msgSelect(final View view) {
        // The number set is copied into an array and sorted, so the dialog lists the numbers in
        // string order.
        final HashSet<String> nums = MqttManager.getNumbers(this);
        final String[] numbers = nums.toArray(new String[nums.size()]);
        Arrays.sort(numbers);
        new AlertDialog.Builder(this)
                .setTitle("Green Numbers")
                .setItems(numbers,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                // Picking a number fills the topic field with that number's friend
                                // presence topic, ready for subscribe or publish.
                                etTopic.setText(Topics
                                        .createFriendPresenceTopic(numbers[which]));
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    public void msgOnline(final View view) {
        // Reads the online friends object and hands it to the dialog builder, which does the
        // contact lookups off the UI thread.
        final MqttOnline online = MqttService.getOnlineFriends(this);
        showOnlineDialog(online);
    }

    /**
     * Button to set the fake message offline[0,retain]
     *
     * @param view
     */
    public void btnOfflineMessage(final View view) {
        // Sets message "0" with retained on; the fields still have to be published with
        // msgPublish.
        etMessage.setText("0");
        cbRetained.setChecked(true);
    }

    /**
     * Button to set the fake message online[1,retain]
     *
     * @param view
     */
    public void btnOnlineMessage(final View view) {
        // Same as the offline preset, but with message "1".
        etMessage.setText("1");
        cbRetained.setChecked(true);
    }

    public void btnClearMessages(final View view) {
        llayMessages.removeAllViews();
    }

    public void btnClearLoadMessages(final View view) {
        llayMessages.removeAllViews();

        // Handler bound to the UI thread; the worker only reads stored messages and posts one
        // createItem per message.
        final Handler mHandler = new Handler();
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                final ArrayList<Message> msgs = Dmqtt.getReverseOrderMessages(ActivityMqttDebug.this);

                for (final Message msg : msgs) {
                    // Each createItem inserts at index 0, so the last message in the returned list
                    // ends at the top of the screen.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            createItem(msg);
                        }
                    });
                }
            }
        });
        th.start();
    }

    public void btnDeleteMessages(final View view) {
        llayMessages.removeAllViews();

        // Saving an empty set replaces the stored messages; the on-screen rows are cleared above.
        Dmqtt.saveMessages(this, new HashSet<>());
    }

    public void btnSubscriptions(final View view) {
        // Subscribed topics are sorted as strings; tapping one copies it into the topic field.
        final String[] numbers = MqttManager.getTopics(this).toArray(new String[0]);
        Arrays.sort(numbers);
        new AlertDialog.Builder(this)
                .setTitle("Subscribed topics")
                .setItems(numbers,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                etTopic.setText(numbers[which]);
                            }
                        })
                .setPositiveButton("Re-subscribe now", new DialogInterface.OnClickListener() {
                    // Re-subscribing goes through the bound service and does nothing when the
                    // service is not bound.
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        sendResubscribeNow();
                    }

                }).setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    private void sendResubscribeNow() {
        // Sends the greens-cheap-preference request with arg1 and arg2 both 1 and an empty bundle.
        sendMsgToService(MqttValues.MqttMsgWhats.MSG_GREENS_CHEAP_PREFERENCE, 1, 1, null);
    }

    private void showOnlineDialog(final MqttOnline mqttOnline) {
        // Contact lookups go through the content resolver once per online user, so the list is
        // built on a worker thread.
        Toast.makeText(this, "Please wait ... Calculating contacts", Toast.LENGTH_SHORT).show();
        final Handler mHandler = new Handler();
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                final ArrayList<String> online = new ArrayList<String>();
                // Maps the identifiers reported online to full numbers used for the contact lookup
                // and the display.
                final HashMap<String, String> tripedToFull = Dmqtt.getNumberMap(ActivityMqttDebug.this);
                final HashSet<String> map = mqttOnline.getOnlineDeviceIdentifiers();

                final ContentResolver contentResolver = getContentResolver();
                for (String user : map) {
                    String number = tripedToFull.get(user);
                    // The lookup prefixes "+" to the stored number; when no contact matches, the
                    // row shows only the number.
                    final PhoneContact contact = ContactUtils.addressToContact(
                            contentResolver, "+" + number);
                    // Each row is "number\n name", and the click handler splits on "\n " to get
                    // the number back.
                    online.add(number
                            + "\n "
                            + (contact != null ? contact.getDisplayName() : ""));
                }

                final String[] numbers = online.toArray(new String[0]);
                // Title suffix such as "'3' (Online)", or "(Last online)" when the online object
                // reports not connected.
                final String status = "'" + numbers.length + "' "
                        + (mqttOnline.isNotConnected() ? "(Last online)" : "(Online)");

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(ActivityMqttDebug.this)
                                .setTitle("Users " + status)
                                .setItems(numbers,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                // split[0] is the number before the "\n " separator,
                                                // turned into that friend's presence topic.
                                                String[] split = numbers[which].split("\n ");
                                                etTopic.setText(Topics.createFriendPresenceTopic(split[0]));
                                            }
                                        })
                                .setNeutralButton("Delete file", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // Overwrites the saved online list with an empty one, then
                                        // clears the object returned by getOnlineFriends.
                                        MqttManager.saveOnlines(ActivityMqttDebug.this, new MqttOnline());
                                        MqttService.getOnlineFriends(
                                                ActivityMqttDebug.this).clear();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null).create().show();
                    }
                });

            }
        });
        th.start();
    }

    public void msgSelectMe(final View view) {
        // Fills the topic with this user's own topic, so msgSubscribe or msgPublish can use it.
        etTopic.setText(Topics.createMyTopic(this));
    }

    public void msgMeCommand(final View view) {
        // Fills the topic with this user's command topic.
        etTopic.setText(Topics.createMyCommandTopic(this));
    }

    public void btnKeepAliveInterval(final View view) {
        try {
            // Any text that Integer.parseInt rejects, such as "" or "abc", goes to the catch; the
            // parsed value is stored without a range check.
            int value = Integer.parseInt(etKeepAlive.getText().toString());
            // Only the stored value changes; the toast tells the user it applies after a restart
            // or reconnect.
            Dmqtt.setKeepAliveInterval(this, value);
            Toast.makeText(
                    this,
                    "Please, restart or disconnect for instant, apply.",
                    Toast.LENGTH_LONG).show();
        } catch (final NumberFormatException e) {
            Toast.makeText(this, "Cannot parse number", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public void btnCleanSession(final View view) {
        // Asks the manager for a clean-session action, then refreshes the status text.
        MqttManager.actionCleanSession(getApplicationContext());

        updateTextView();
    }

    public void btnMailMessages(final View view) {
        // Reads the stored messages on the UI thread and builds one HTML body for the e-mail.
        final ArrayList<Message> msgs = Dmqtt.getReverseOrderMessages(this);

        Toast.makeText(this, "Please wait ... ", Toast.LENGTH_SHORT).show();

        String text = "";

        // The header holds this user's topic and the generation time in dateFormat.
        text += "<b>My Topic:</b><br/>" + Topics.createMyTopic(this);

        text += "<br/><br/><b>Mail Generated at </b><br/>"
                + dateFormat.format(new Date(System.currentTimeMillis()));
        for (Message msg : msgs) {
            final Bundle data = msg.getData();

            // Every stored message is formatted with the same template as the on-screen rows and
            // wrapped in line breaks.
            text += "<br/>" + messageToHtmlText(data) + "<br/>";
        }

        DebugConf.sendHtmlEmail(this, "HOLA SMS Debug: MQTT Messages", text);
    }

    public void btnClearMqttPreferences(final View view) {
        // Reports whether Dmqtt cleared the MQTT debug preferences; a restart is needed either
        // way.
        boolean done = Dmqtt.clearMqttDebug(getApplicationContext());

        Toast.makeText(this,
                done ? "Preferences cleared! Please restart!" : "Preferences not cleared... ERROR!", Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onDestroy() {
        // Unbinds, and unregisters first if connected, before the activity is gone.
        doUnbindService();
        super.onDestroy();
    }

    void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(this,
                MqttService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        // mBound is set as soon as the bind request is made, before onServiceConnected;
        // sendMsgToService also waits for mService.
        mBound = true;
    }

    void doUnbindService() {
        // Only unbinds after a bind call; unregistering needs a connected service and is skipped
        // when mService is null.
        if (mBound) {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
            if (mService != null) {
                try {
                    // Unregisters the same feedback messenger that onServiceConnected registered.
                    Message msg = Message.obtain(null, MqttValues.MqttMsgWhats.MSG__UNREGISTER_CLIENT);
                    msg.replyTo = mFeedbackMessenger;
                    mService.send(msg);
                } catch (final RemoteException e) {
                    // There is nothing special we need to do if the service has
                    // crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            // Resetting mBound makes a second call, such as onStop followed by onDestroy, do
            // nothing.
            mBound = false;
        }
    }

    /**
     * Handler behind mFeedbackMessenger that holds the activity only weakly, so pending service
     * callbacks do not keep it in memory; once the activity is collected, messages go to
     * Handler.handleMessage.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<ActivityMqttDebug> mReference;

        IncomingHandler(final ActivityMqttDebug reference) {
            mReference = new WeakReference<ActivityMqttDebug>(reference);
        }

        @Override
        public void handleMessage(final Message msg) {
            boolean handled = false;
            // get() returns null after the activity has been garbage collected.
            ActivityMqttDebug reference = mReference.get();
            if (reference != null) {
                handled = reference.handleMessage(msg);
            }
            // Messages the activity did not handle, or that arrive after it is gone, fall through
            // to the base Handler.
            if (!handled) {
                super.handleMessage(msg);
            }
        }
    }
}
