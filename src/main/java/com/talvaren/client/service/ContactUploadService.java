/*
 * Uploads the device's phone contacts and contact groups to the server, or only checks the phone
 * numbers, then stores the server's returned set of numbers and broadcasts ACTION_CONTACT_UPLOAD.
 * onHandleIntent reads the upload type from the intent and calls checkandUploadContacts, which
 * gathers data through getAllNumbers, getAllContacts and getAllGroups. getAllGroups builds its
 * membership query with buildGroupContactSelection. The nested query classes hold the content
 * provider arguments. A static partial wake lock, guarded by LOCK, is acquired just before an
 * upload and released after every intent, together with the done broadcast.
 */
package com.talvaren.client.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.talvaren.client.Prefs;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.connect.entity.PhoneEntry;
import com.talvaren.client.connect.mqtt.MqttManager;
import com.talvaren.client.contacts.ContactItem;
import com.talvaren.client.contacts.GroupItem;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.NotificationHandler;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This service uploads contacts to server and broadcasts
 * {@link #ACTION_CONTACT_UPLOAD} when done.
 * Upload type is defined in {@link #EXTRAS_UPLOAD_TYPE}
 */
public class ContactUploadService extends IntentService {
	
	private static final String TAG = ContactUploadService.class.getSimpleName();
	private static final boolean LOCAL_DEBUG = false;
	
	public ContactUploadService() {
		super("ContactUploadService");
	}
	
	/**
	 * This action is broadcasted by this service when it's done. Observe
	 * this action by an IntentReceiver to know when to refresh UI
	 */
	public static final String ACTION_CONTACT_UPLOAD = "com.talvaren.client.CONTACT_UPLOAD";
	
	public static final String EXTRAS_UPLOAD_TYPE = "com.talvaren.client.contactupload_upload_type";
	public static final int UPLOADTYPE_UPLOAD_ALL = 0;
	public static final int UPLOADTYPE_CHECKNUMBERS = 1;
	public static final int UPLOADTYPE_UPLOAD_CONTACTS_IF_NEEDED = 2;
	
	public static final String EXTRAS_DISPLAYNOTIFICATION = "com.talvaren.client.contactupload_display_notification";
	private static final String WAKELOCK_KEY = "SYNC_WAKE_KEY";
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * The class object doubles as the monitor, so it is the same lock that any static synchronized
	 * method of this class would take.
	 */
	private static final Object LOCK = ContactUploadService.class;
	
	@Override
	protected void onHandleIntent (Intent intent) {
		// This default applies only when the intent has no extras. A bundle without the type key
		// yields 0 from getInt, which is UPLOADTYPE_UPLOAD_ALL.
		int uploadType = UPLOADTYPE_UPLOAD_CONTACTS_IF_NEEDED;
		boolean displayNotification = false;

		
		final Bundle bundle = intent.getExtras();
		if (bundle != null) {
			uploadType = bundle.getInt(EXTRAS_UPLOAD_TYPE);
			displayNotification = bundle.getBoolean(EXTRAS_DISPLAYNOTIFICATION);
		}
		
		// The sync time is stamped only on a real success. Being offline, an unknown type, a
		// failed query, a failed upload or unchanged contacts all leave it as it was.
		if (Utils.isOnline(this) && checkandUploadContacts(this, uploadType, displayNotification))
			Prefs.setLastContactsSync(this, System.currentTimeMillis());
		
		// This runs for every intent, even offline or failed ones. Listeners therefore always get
		// ACTION_CONTACT_UPLOAD, and any wake lock taken during the upload is released.
		dismissWakeLock(this);
	}
	
	/**
	 * Returns true only when the server returned a number set. Every early return happens before
	 * the notification is shown, so cancelContacts is reached only on paths that may have shown
	 * it.
	 */
	private boolean checkandUploadContacts(Context ctx, int uploadType, boolean displayNotification) {
		boolean succed;

		Set<String> listOfNumbers = null;
		
		if (uploadType == UPLOADTYPE_CHECKNUMBERS) {
			//No need to upload numbers
			//get list of numbers and check it
			final List<String> allnumbers = getAllNumbers(this);
			if (allnumbers == null)
				return false;
			
			if (displayNotification)
				NotificationHandler.forContactUpload(this, displayNotification);
			
			
			
			try {
				listOfNumbers = Connector.checkNumbers(this, allnumbers);
			} catch (SoapFaultException e) {
			}
			// A SoapFaultException leaves listOfNumbers null, so a fault counts as failure here.
			succed = (listOfNumbers != null);
			
		} else if (uploadType == UPLOADTYPE_UPLOAD_ALL || uploadType == UPLOADTYPE_UPLOAD_CONTACTS_IF_NEEDED) {
			
			
			final List<ContactItem> allContactsData = getAllContacts(ctx);
			
			if (allContactsData == null)
				return false;
			
			
			final List<GroupItem> allGroupsData = getAllGroups(ctx);
			if (allGroupsData == null)
				return false;
			
			// The new data is compared with the snapshot saved after the last successful upload.
			// The group lists are compared only when the contacts match.
			if (uploadType == UPLOADTYPE_UPLOAD_CONTACTS_IF_NEEDED) {
				//Upload only if contacts changed 
				boolean changedContacts = false;
				boolean changedGroups = false;
				List<ContactItem> previousContacts = HolaUtils.getPreviousContacts(ctx);
				changedContacts = !Utils.compareLists(allContactsData, previousContacts);
				
				if (!changedContacts) {
					List<GroupItem> previousGroups = HolaUtils.getPreviousGroups(ctx);
					changedGroups = !Utils.compareLists(allGroupsData, previousGroups); 
				}
					
				if (!changedContacts && !changedGroups)
					return false;
			}
			
			if (displayNotification)
				NotificationHandler.forContactUpload(this, displayNotification);
			
			try {
				// The wake lock is taken only on the upload path. The number-check path never
				// acquires it.
				checkWakeLock(this);
				listOfNumbers = Connector.uploadContacts(this, allContactsData, allGroupsData);
			} catch (SoapFaultException e) {
			}
			succed = (listOfNumbers != null);

			// Snapshots are saved only after a successful upload. A failed upload keeps the old
			// snapshot, so the next UPLOAD_CONTACTS_IF_NEEDED run sees a change and tries again.
			if (succed) {
				//Save contacts and groups sent to server
				HolaUtils.saveContacts(this, allContactsData);
				HolaUtils.saveGroups(this, allGroupsData);
			}
			
		} else {
			return false;
		}

		if (succed) {
			// The last argument is true only for UPLOADTYPE_UPLOAD_ALL. When saveNumbersNotify
			// returns false, subscriptions are cleared.
			boolean notified = MqttManager.saveNumbersNotify(this, listOfNumbers, uploadType == UPLOADTYPE_UPLOAD_ALL); 
			if (!notified)
				MqttManager.clearSubscriptions(this);

			// The converted set is what gets saved, and the cache refresh runs only after that
			// save.
			listOfNumbers = HolaUtils.convertNumbersToReverceTrim(listOfNumbers);
			HolaUtils.saveRegisteredNumbers(this, listOfNumbers);
			RegisteredNumbersCache.getInstance().refresh();
			
			
		}

		NotificationHandler.cancelContacts(this);		
		return succed;		
	}
	

	/**
	 * Returns only non-empty numbers. An exception returns null, which the caller treats as
	 * failure.
	 */
	private List<String> getAllNumbers(final Context ctx) {
		// Rows are limited to the phone MIMETYPE and ordered by contact ID. A number shared by two
		// contacts appears twice, because nothing removes duplicates.
		final Uri uri = ContactsContract.Data.CONTENT_URI;

		final String[] projection = {
				ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};

		final String selection = 
				ContactsContract.Data.MIMETYPE + "= ?";

		final String[] selectionArgs = new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
		};

		final String sortOrder = 
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " ASC";

		Cursor contactCur = null;
		List<String> allNumbers = null;
		try {
			// Any exception here, including one from a null cursor, is caught below and returns
			// null.
			contactCur = ctx.getContentResolver().query(
					uri, 
					projection, 
					selection, 
					selectionArgs, 
					sortOrder);
			
			
			final int colValue = contactCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			allNumbers = new ArrayList<String>();
			while(contactCur.moveToNext()) {
				String data = contactCur.getString(colValue);
				if (!TextUtils.isEmpty(data)){
					allNumbers.add(data);
				}
			}
			
			return allNumbers;
			
			
		}catch (Exception e) {
			return null;
		} finally {
			if (contactCur != null && !contactCur.isClosed())
				contactCur.close();
		}
	}
	
	
	/**
	 * Groups that have at least one contact with a phone are loaded into a map keyed by group _ID.
	 * A second query then adds each member's contact ID to its group. If no group qualifies, the
	 * result is an empty list rather than null, so the caller still uploads. The returned order
	 * follows the HashMap, not the TITLE DESC sort.
	 */
	private List<GroupItem> getAllGroups(final Context ctx) {
		Cursor groupsCursor = null;
		HashMap<Long, GroupItem> groupsHasmap = null;
		List<GroupItem> groupsData; 
		try {
			groupsCursor = ctx.getContentResolver().query(
					GroupsQuery.CONTENT_URI, 
					GroupsQuery.PROJECTION, 
					GroupsQuery.SELECTION, 
					GroupsQuery.SELECTIONARGS, 
					GroupsQuery.SORT_ORDER);
						
			if (groupsCursor == null)
				return null;

			groupsHasmap = new HashMap<Long, GroupItem>();
			
			final int colGroupID = groupsCursor.getColumnIndex(ContactsContract.Groups._ID);
			final int colTitle = groupsCursor.getColumnIndex(ContactsContract.Groups.TITLE);

			
			long groupID;
			String groupTitle;
			
			while (groupsCursor.moveToNext()) {
				groupID = groupsCursor.getLong(colGroupID);
				groupTitle = groupsCursor.getString(colTitle);
				groupsHasmap.put(groupID, new GroupItem(groupID, groupTitle));
			}
		}catch (Exception e) {
			return null;
		} finally {
			if (groupsCursor != null && !groupsCursor.isClosed())
				groupsCursor.close();
		}
		

		// Returning early here also keeps buildGroupContactSelection from producing an empty "IN
		// ()" clause.
		if (groupsHasmap.isEmpty())
			return new ArrayList<GroupItem>(0);
		
		//Building groups memebers list
		String selection = buildGroupContactSelection(groupsHasmap);
		Cursor groupsContactsCursor = null;
		try {
			
			groupsContactsCursor = ctx.getContentResolver().query(
					GroupContactsQuery.CONTENT_URI, 
					GroupContactsQuery.PROJECTION,
					selection, 
					null, 
					GroupContactsQuery.SORT_ORDER);
			
			if (groupsContactsCursor == null)
				return null;
			
			//Get columns indices
			final int colContactID = groupsContactsCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			final int colGroupID = groupsContactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
			
			
			long currentContactID;
			long currentGroupID;

			while(groupsContactsCursor.moveToNext()) {
				//Add to Group items
				currentContactID = groupsContactsCursor.getLong(colContactID);
				currentGroupID = groupsContactsCursor.getLong(colGroupID);
				// Each membership row's GROUP_ROW_ID is looked up in the map. Any exception in
				// this loop makes the whole method return null.
				groupsHasmap.get(currentGroupID).add(currentContactID);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (groupsContactsCursor != null && !groupsContactsCursor.isClosed())
				groupsContactsCursor.close();
		}
		groupsData = new ArrayList<GroupItem>(groupsHasmap.values());
		return groupsData;
	}
	
	/**
	 * IDs are longs, so they are inlined rather than bound as arguments. For example, groups 3 and
	 * 7 give a membership MIMETYPE filter AND "GROUP_ROW_ID IN (3,7)", in HashMap order.
	 */
	private String buildGroupContactSelection(HashMap<Long, GroupItem> groupsHasmap) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<Long, GroupItem> entry : groupsHasmap.entrySet()) {
			GroupItem item = entry.getValue();
			if (builder.length() != 0)
				builder.append(",");
			
			builder.append(item.device_group_id);
		}
		return ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID  + " IN (" + builder.toString() + ")";
	}
	
	/**
	 * Phone rows arrive sorted by display name and then contact ID, so all rows of one contact are
	 * adjacent. Consecutive rows are folded into one ContactItem, which is emitted when the ID
	 * changes and once more after the loop. For example, rows (5,"Ann",n1), (5,"Ann",n2),
	 * (9,"Bo",n3) give contact 5 with two phones and contact 9 with one.
	 */
	private List<ContactItem> getAllContacts(final Context ctx) {
		List<ContactItem> allContacts = null;
		
		final Uri uri = DeviceContactsQuery.CONTENT_URI;
		final String sortOrder = DeviceContactsQuery.SORT_ORDER;
		final String selection = DeviceContactsQuery.SELECTION;
		final String[] selectionArgs = DeviceContactsQuery.SELECTIONARGS;
		final String[] projection = DeviceContactsQuery.PROJECTION;

		Cursor contactCur = null;
		try {
			contactCur = ctx.getContentResolver().query(
					uri, 
					projection, 
					selection, 
					selectionArgs, 
					sortOrder);
			
			if (contactCur == null)
				return null;

			final int colID = contactCur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			final int colDisplayname = contactCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			final int colMimetype = contactCur.getColumnIndex(ContactsContract.Data.MIMETYPE);
			final int colValue = contactCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			final int colType = contactCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			final int colLabel = contactCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
			
			// -1 marks "no row seen yet". It stays -1 only for an empty cursor, which yields an
			// empty list.
			long prevContactID = -1;
			String prevDisplayname = null;
			long contactID = -1;
			String data = null, type = null, label = null, displayname= null, mimetype = null;
			
			ArrayList<PhoneEntry> phones = new ArrayList<PhoneEntry>(1);
			
			allContacts = new ArrayList<ContactItem>();

			while (contactCur.moveToNext()) {
				contactID = contactCur.getLong(colID);
				if (prevContactID != -1 ) {
					if ( prevContactID != contactID ) {
						ContactItem addingContact = new ContactItem(prevContactID, prevDisplayname,  phones, null);
						allContacts.add(addingContact);
						// A fresh list is needed because the previous ContactItem was built with
						// the old list.
						phones = new ArrayList<PhoneEntry>();
					} 
				}

				displayname = contactCur.getString(colDisplayname);
				prevDisplayname = displayname;
				prevContactID = contactID;

				data = contactCur.getString(colValue);
				type = contactCur.getString(colType);
				label = contactCur.getString(colLabel);

				mimetype = contactCur.getString(colMimetype);

				if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					phones.add(new PhoneEntry (data, type, label));
				} 



			}

			// This flushes the last contact, which no later ID change would emit.
			if (prevContactID != -1) {
				ContactItem addingContact = new ContactItem(prevContactID, prevDisplayname,  phones, null);
				allContacts.add(addingContact);
			}

			return allContacts;
		}catch (Exception e) {
			return null;
		} finally {
			if (contactCur != null && !contactCur.isClosed())
				contactCur.close();
		}

	}
	
	//We should broadcast when we are done
	public void broadcastDone (final Context ctx) {
		Intent broadcastIntent = new Intent(ACTION_CONTACT_UPLOAD);
		// A local broadcast reaches only receivers registered in this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
	
	@Override
	 public IBinder onBind(Intent intent) {
	     return super.onBind(intent);
	 }
	
	
	
	
	/**
	 * The lazy creation is synchronized so concurrent callers share one lock object. Acquiring
	 * only when the lock is not held keeps it from being acquired twice by repeated uploads.
	 */
	private void checkWakeLock(Context context) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			}
		}
		if (!sWakeLock.isHeld()) {
			sWakeLock.acquire();
		}
	}
	
	private void dismissWakeLock(Context context) {
		broadcastDone(context);
		synchronized (LOCK) {
			if (sWakeLock != null && sWakeLock.isHeld()) {
				sWakeLock.release();
			}
		}
	}
	
	
	public static boolean uploadNow(final Context ctx, final int uploadType, final boolean displayNotification) {
		return uploadNow(ctx, uploadType, displayNotification, null);
	}

	/**
	 * Caller extras are copied first, so the type and notification flags always override any keys
	 * of the same name in them.
	 */
	public static boolean uploadNow(final Context ctx, final int uploadType, final boolean displayNotification, final Bundle extras) {
		final Bundle extrasBundle = new Bundle();
		if (extras != null) {
			extrasBundle.putAll(extras);
		}
		extrasBundle.putInt(EXTRAS_UPLOAD_TYPE, uploadType);
		extrasBundle.putBoolean(EXTRAS_DISPLAYNOTIFICATION, displayNotification);
		
		return Utils.startService(ctx, ContactUploadService.class, extrasBundle);
	}

	
	private static class DeviceContactsQuery {

		private static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;

		/**
		 * Sorting by name and then ID keeps each contact's rows contiguous, which getAllContacts
		 * relies on when it groups rows.
		 */
		private static final String SORT_ORDER = 
				ContactsContract.Contacts.DISPLAY_NAME + " ASC, " + ContactsContract.Data.CONTACT_ID + " ASC";
		
		private static final String SELECTION = 
				ContactsContract.Data.MIMETYPE + "=?";
		
		private static final String[] SELECTIONARGS = new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
		};

		public static final String[] PROJECTION =
		{
			ContactsContract.Data.CONTACT_ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Data.MIMETYPE,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.LABEL
		};
		
	}

	private static class GroupContactsQuery {

		private static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;

		public static final String SORT_ORDER = 
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID;

		private static final String[] PROJECTION =
		{
			ContactsContract.Data._ID,
			ContactsContract.Data.CONTACT_ID,
			ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
		};

	}

	private static class GroupsQuery {

		/**
		 * The summary URI is used because it supplies SUMMARY_WITH_PHONES, which the selection
		 * filters on.
		 */
		private static final Uri CONTENT_URI = ContactsContract.Groups.CONTENT_SUMMARY_URI;

		private static final String SORT_ORDER = 
												ContactsContract.Groups.TITLE + " DESC";
		
		private static final String SELECTION = 
												ContactsContract.Groups.SUMMARY_WITH_PHONES +" > 0 " ;

		private static final String[] PROJECTION =
		{
			ContactsContract.Groups._ID,
			ContactsContract.Groups.TITLE,
			ContactsContract.Groups.SUMMARY_WITH_PHONES
		};
		
		private static final String[] SELECTIONARGS = null;
		


	}
	
}
