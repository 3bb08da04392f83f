package com.talvaren.client.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talvaren.client.App;
import com.talvaren.client.ErrorItem;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.activity.BootScreen;
import com.talvaren.client.ui.activity.QueuedTask;
import com.talvaren.client.ui.activity.SyncStateCallbacks;
import com.talvaren.client.ui.dialog.ErrorDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every TalvaRen activity. It shows server errors, receives the app's local broadcasts
 * from onCreate to onDestroy, finishes on a forced logout and hands sync progress to the activity
 * and to its SyncStateCallbacks fragments.
 */
public class HolaBaseActivity extends SherlockFragmentActivity {

    private static final String ACTION_FORCE_LOGOUT = "com.talvaren.client.FORCE_LOGOUT";

    /**
     * Every HolaBaseActivity between onCreate and onDestroy, for finishAllActivities.
     */
    private static final List<HolaBaseActivity> sLiveActivities = new ArrayList<HolaBaseActivity>();

    private final IntentFilter mFilter = new IntentFilter();
    private final List<QueuedTask> mResumedTasks = new ArrayList<QueuedTask>();
    private boolean mResumed;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The base class's own actions never reach onBroadcastReceive, which subclasses
            // override without calling super.
            if (ACTION_FORCE_LOGOUT.equals(intent.getAction())) {
                onForceLogout();
            } else if (SyncoService.Intents.ACTION_SYNC_SERVICE_STATE.equals(intent.getAction())) {
                onSyncState(intent);
            } else {
                onBroadcastReceive(context, intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLiveActivities.add(this);
        addReceiveAction(ACTION_FORCE_LOGOUT);
        if (listensToSyncProgress()) {
            addReceiveAction(SyncoService.Intents.ACTION_SYNC_SERVICE_STATE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        App.activityResumed();
        // Tasks queued while they run wait for the next resume.
        final List<QueuedTask> tasks = new ArrayList<QueuedTask>(mResumedTasks);
        mResumedTasks.clear();
        for (QueuedTask task : tasks) {
            task.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        // On pause rather than stop: the next screen resumes before this one stops.
        App.activityStopped();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        sLiveActivities.remove(this);
        super.onDestroy();
    }

    /**
     * Finishes every live HolaBaseActivity at once. An activity started after this call is spared.
     */
    public static void finishAllActivities(Context context) {
        for (HolaBaseActivity activity : new ArrayList<HolaBaseActivity>(sLiveActivities)) {
            activity.finish();
        }
    }

    /**
     * Receives local broadcasts of this action in onBroadcastReceive until onDestroy. Adding an
     * action twice still delivers each broadcast once.
     */
    protected void addReceiveAction(String action) {
        if (mFilter.hasAction(action)) {
            return;
        }
        mFilter.addAction(action);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(mReceiver);
        manager.registerReceiver(mReceiver, mFilter);
    }

    /**
     * Called for each local broadcast of an action added with addReceiveAction.
     */
    public void onBroadcastReceive(Context context, Intent intent) {
    }

    /**
     * Runs the task once, on the next onResume.
     */
    public void addOnActivityResumedTask(QueuedTask task) {
        mResumedTasks.add(task);
    }

    /**
     * Shows the error in an ErrorDialogFragment, one per error ID. Also safe after
     * onSaveInstanceState.
     *
     * @return true if a dialog was added for it
     */
    public boolean displayErrors(SoapFaultError error) {
        if (error == null || isFinishing()) {
            return false;
        }
        final String tag = ErrorDialogFragment.getMessageTag(error.getErrorID());
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) != null) {
            return false;
        }
        fm.beginTransaction().add(ErrorDialogFragment.createDialog(this, error), tag)
                .commitAllowingStateLoss();
        // Executed now so that a second call for the same error finds the first dialog.
        fm.executePendingTransactions();
        return true;
    }

    /**
     * Whether this activity receives the sync service's state; false by default.
     */
    protected boolean listensToSyncProgress() {
        return false;
    }

    protected void onSyncStarted(boolean isUserTriggered) {
    }

    protected void onSyncStopped(boolean isUserTriggered) {
    }

    /**
     * Whether this screen closes on a forced logout; true by default.
     */
    protected boolean requiresLoggedInUser() {
        return true;
    }

    private void onForceLogout() {
        if (requiresLoggedInUser()) {
            // Only the activity in front opens the boot screen, so a kick opens one.
            if (mResumed && !App.isLoggedIn()) {
                Intent boot = new Intent(this, BootScreen.class);
                boot.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(boot);
            }
            finish();
        }
    }

    private void onSyncState(Intent intent) {
        final boolean userTriggered = intent.getBooleanExtra(SyncoService.Intents.EXTRA_IS_USER_TRIGGERED, false);
        final int state = intent.getIntExtra(SyncoService.Intents.EXTRA_SERVICE_STATE,
                SyncoService.Intents.STATE_SERVICE_STOPPED);
        final List<SyncStateCallbacks> callbacks = getSyncStateCallbacks();
        switch (state) {
            case SyncoService.Intents.STATE_SERVICE_STARTED:
                onSyncStarted(userTriggered);
                for (SyncStateCallbacks callback : callbacks) {
                    callback.onSyncStarted(userTriggered);
                }
                break;
            case SyncoService.Intents.STATE_SERVICE_STOPPED:
                onSyncStopped(userTriggered);
                for (SyncStateCallbacks callback : callbacks) {
                    callback.onSyncStopped(userTriggered);
                }
                break;
            case SyncoService.Intents.STATE_SERVICE_ERROR:
                final ErrorItem error = (ErrorItem) intent.getSerializableExtra(SyncoService.Intents.EXTRA_ERROR_ITEM);
                boolean handled = false;
                for (SyncStateCallbacks callback : callbacks) {
                    handled |= callback.onSyncError(userTriggered, error);
                }
                // The user asked for this sync, so an error no fragment handled is shown.
                if (!handled && userTriggered && error instanceof SoapFaultError) {
                    displayErrors((SoapFaultError) error);
                }
                break;
        }
    }

    private List<SyncStateCallbacks> getSyncStateCallbacks() {
        final List<SyncStateCallbacks> callbacks = new ArrayList<SyncStateCallbacks>();
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof SyncStateCallbacks && fragment.isAdded()) {
                    callbacks.add((SyncStateCallbacks) fragment);
                }
            }
        }
        return callbacks;
    }
}
