/*
 * Handles the scheduled sync alarm broadcast. When MonitorService.messagesChanged is set it starts
 * an immediate sync through SyncoService; otherwise it only re-arms the alarm through
 * SyncScheduler for the long delay.
 */
package com.talvaren.client.connect.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvaren.client.service.MonitorService;
import com.talvaren.client.sync.SyncoService;

public class SyncListener extends BroadcastReceiver
{
	private static final String TAG = SyncListener.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (MonitorService.messagesChanged) {
			SyncoService.startSync(context, 0, false, TAG);
		} else {
			// Nothing changed, so no sync runs now and the next check is pushed TIME_LONG (five
			// minutes) ahead.
			SyncScheduler.setNextSync(context);
		}
	}
}
