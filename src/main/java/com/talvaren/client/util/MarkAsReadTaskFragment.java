/*
 * Marks SMS content URIs as read in the telephony provider from a retained task fragment and
 * queues the change for server sync. onNextWaveReady writes READ, and SEEN where supported, for
 * each URI in a batch, collects the ids of updated rows in readIDs and raises a flag through
 * setObject. onWorkComplete refreshes incoming-message notifications, treats its result as a
 * Boolean and, when true, marks the collected ids dirty in the local database and starts a sync if
 * online.
 */
package com.talvaren.client.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.talvaren.client.App;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.ShortMessage;
import com.talvaren.client.service.MonitorService;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.telephony.TelephonyWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MarkAsReadTaskFragment extends TaskFragment<Uri>{

    private static final String TAG = MarkAsReadTaskFragment.class.getSimpleName();
    private static final boolean DEBUG = false;
    private List<Long> readIDs;

    /**
     * Looks the fragment up by TAG so repeated calls reuse one instance; commitAllowingStateLoss
     * lets the add go through even after the host's state has been saved.
     */
    public static MarkAsReadTaskFragment findOrCreateRetainFragment(FragmentManager fm){
        MarkAsReadTaskFragment mRetainFragment = (MarkAsReadTaskFragment) fm.findFragmentByTag(TAG);
        if (null == mRetainFragment) {
            mRetainFragment = new MarkAsReadTaskFragment();
            fm.beginTransaction().add(mRetainFragment, TAG).commitAllowingStateLoss();
        }
        return mRetainFragment;
    }

    @Override
    public void onNextWaveReady(final Set<Uri> workingUris) {
        for (final Uri uri : workingUris) {

            final ShortMessage message = ShortMessage.from(this.getContext(), uri);
            // Messages already read are skipped, so they are neither rewritten nor added to
            // readIDs; a null lookup result still goes through the update.
            if(message != null && message.read.equals(1)){
                Log.e(TAG, "read was already 1!");
                continue;
            }

            ContentValues values = new ContentValues(2);
            values.put(TelephonyWrapper.Sms.READ, Integer.valueOf(1));
            if (TelephonyWrapper.Compatibility.supportsSeen()) {
                values.put(TelephonyWrapper.Sms.SEEN, Integer.valueOf(1));
            }

            MonitorService.setChanged(true);
            // Only an update count of exactly 1 counts as success; a count of 0, or more than 1,
            // leaves the message out of readIDs.
            final boolean providedUpdated = this.getContext().getContentResolver().update(uri, values, null, null) == 1;

            if (providedUpdated) {
                MonitorService.setChanged(true);
                setObject(true);//set this flag so we'll queue to server as well id needed..

                if(null == this.readIDs){
                    this.readIDs = new ArrayList<Long>();
                }
                this.readIDs.add(ContentUris.parseId(uri));
            }
        }
    }

    protected Context getContext() {
        return App.getContext();
    }

    @Override
    public void onWorkComplete(Object res) {
        NotificationHandler.forIncomingMessages(this.getContext(), false);
        final Boolean needsSync = (Boolean) res;
        if(null != needsSync && needsSync){
            final HolaDBHelper dbhelper = HolaDBHelper.getHelper(this.getContext());
            final int done = dbhelper.updateSyncedMessagesDirtyValue("device_sms_id", this.readIDs, 1);

            // When no row was marked dirty or the device is offline, readIDs is kept, so those ids
            // are submitted again on the next completion.
            if(done > 0 && Utils.isOnline(this.getContext())){
                this.readIDs.clear();
                SyncoService.startSync(this.getContext(), 1, false, "Marked as read from QuickReply");
            }
        }

        setObject(false);
    }
}
