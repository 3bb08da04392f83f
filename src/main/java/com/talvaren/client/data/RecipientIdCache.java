package com.talvaren.client.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The device's canonical addresses by id, as threads name their recipients. The whole table is
 * read again when an id is missing.
 */
public class RecipientIdCache {
	private static final String TAG = "RecipientIdCache";

	private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

	private static final String[] PROJECTION = new String[] {
		"_id", "address"
	};

	private static RecipientIdCache sInstance;

	private final HashMap<Long, String> mCache = new HashMap<Long, String>();
	private final Context mContext;

	public static class Entry {
		public long id;
		public String number;

		public Entry(long id, String number) {
			this.id = id;
			this.number = number;
		}
	}

	private RecipientIdCache(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * The cache is filled in the background.
	 */
	public static void init(Context context) {
		sInstance = new RecipientIdCache(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				fill();
			}
		}, "RecipientIdCache.init").start();
	}

	public static void fill() {
		Cursor c = null;
		try {
			c = sInstance.mContext.getContentResolver().query(CANONICAL_ADDRESSES_URI, PROJECTION,
					null, null, null);
			if (c == null) {
				return;
			}
			synchronized (sInstance) {
				while (c.moveToNext()) {
					sInstance.mCache.put(c.getLong(0), c.getString(1));
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * The addresses of space-separated canonical address ids, in their order. Ids that are not
	 * numbers or that the device does not know are left out; never null.
	 */
	public static List<Entry> getAddresses(String spaceSepIds) {
		List<Entry> numbers = new ArrayList<Entry>();
		if (TextUtils.isEmpty(spaceSepIds)) {
			return numbers;
		}
		synchronized (sInstance) {
			String[] ids = spaceSepIds.split(" ");
			for (String id : ids) {
				long longId;
				try {
					longId = Long.parseLong(id);
				} catch (NumberFormatException ex) {
					continue;
				}

				String number = sInstance.mCache.get(longId);
				if (number == null) {
					Log.w(TAG, "Recipient " + longId + " not in cache, filling");
					fill();
					number = sInstance.mCache.get(longId);
				}
				if (TextUtils.isEmpty(number)) {
					Log.w(TAG, "Recipient " + longId + " has no address");
				} else {
					numbers.add(new Entry(longId, number));
				}
			}
		}
		return numbers;
	}
}
