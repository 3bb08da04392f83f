/*
 * Keeps the app's local SQLite database behind one shared helper. It creates and rebuilds six
 * tables: scheduled messages, remote server ids, avatar pixels, synced SMS links, web threads and
 * web messages. It offers reads, inserts, updates and deletes over each table. Callers must get
 * the helper through getHelper before anything else, because getDB opens the database through the
 * static instance that getHelper stores. Most writing methods lock on the helper and wrap
 * multi-row writes in a transaction that is committed only when no SQLiteException escapes. Rows
 * of synced_sms and web_smss flip their dirty flag between 0 and 1, and remote server ids go from
 * sending_status 0 to 1. Many where clauses are built by joining an id collection with commas into
 * an IN list.
 */
package com.talvaren.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.talvaren.client.App;
import com.talvaren.client.entity.ScheduledMessage;
import com.talvaren.client.entity.ShortMessage;
import com.talvaren.client.sync.SyncedAssociation;
import com.talvaren.client.sync.WebMessage;
import com.talvaren.client.sync.WebThread;
import com.talvaren.client.sync.utils.SyncedAssociationList;
import com.talvaren.client.util.DatabaseUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.SQLiteBuilder;
import com.talvaren.client.validator.ValidationChange;
import com.talvaren.client.validator.avatars.AvatarContact;
import com.talvaren.client.validator.avatars.AvatarTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLiteOpenHelper opened at DATABASE_VERSION, so raising that constant makes the platform call
 * onUpgrade the next time the file is opened.
 */
public class HolaDBHelper extends SQLiteOpenHelper {

	private static final String TAG = HolaDBHelper.class.getSimpleName();
	private static final boolean LOCAL_DEBUG = false;

	/** DATABASE CODES */
	private static final int DBCODE_SYNC = 2;
	/**
	 * Schema version numbers in rising order. DATABASE_VERSION takes the highest, 8, and onUpgrade
	 * rebuilds every table for any stored version below it.
	 */
	private static final int DBCODE_AVATARS_n_PIXELS = 3;
	private static final int DBCODE_SYNC_IMPROVEMENT = 7;
	private static final int DBCODE_TWO_BASES = 8;

	/**
	 * If you change the database schema, you must increment the database
	 * version.
	 */
	public static final int DATABASE_VERSION = DBCODE_TWO_BASES;
	public static final String DATABASE_NAME = "TALVAREN.db";
	/** INSTANCE */
	private static HolaDBHelper sInstance;
	/** TEXT TYPES */
	public static final String NULL = "null";
	private static final String TEXT_TYPE = " TEXT";
	private static final String TEXT_INTEGER = " INTEGER";
	private static final String UNIQUE = "UNIQUE";
	public static final String SQL_DELETE_RELATIONS = SQLiteBuilder
			.dropIfExists("idRelations");
	public static final String SQL_DELETE_SCHEDULED = SQLiteBuilder
			.dropIfExists("scheduled");
	/**
	 * Dropped during a rebuild although onCreate never creates it, so a rebuild removes any
	 * scheduledHolders table found in the file and does not make it again.
	 */
	public static final String SQL_DELETE_SCHEDULEDHOLDER = "DROP TABLE IF EXISTS scheduledHolders";

	/**
	 * _id is the primary key, so inserting an id that already exists fails, and
	 * addScheduledMessages then falls back to an update.
	 */
	private static final String SQL_CREATE_SCHEDULED = "CREATE TABLE scheduled (_id INTEGER PRIMARY KEY,address TEXT,date_to_send INTEGER,text TEXT,date_updated TEXT,session_id INTEGER )";

	public static final String SQL_DELETE_AVATARPIXELS = SQLiteBuilder
			.dropIfExists("avatarPixels");
	/**
	 * _id holds the contact id written by storeChangesToAvatars. upload_state is 0 after a change
	 * is stored and 1 after markAvatarsAsHandled.
	 */
	private static final String SQL_CREATE_AVATARSPIXELS = "CREATE TABLE avatarPixels (_id INTEGER PRIMARY KEY,upload_state INTEGER,change_state INTEGER,pixels TEXT,date_updated INTEGER )";

	/**
	 * Takes exactly one argument, the contact id as a string.
	 */
	public static final String AVATAR_UPDATE_WHERE = "_id= ?";
	private static final String AVATAR_SORT = "";
	private static final String AVATAR_SELECTION = "upload_state = ?";
	private static final String[] AVATAR_SELECT_ARGS = { String
			.valueOf(0) };
	private static final String[] AVATAR_COLUMNS = { "_id",
			"change_state" };

	/** INTEGRATION DBCODE_SYNC */
	private static final String COMMA_SEP = ",";
	private static final String REMOTE_STATUS_UPDATE_SELECTION = "_id =?";
	/**
	 * Only dropped by dropRelationsTable; no shown method creates this table.
	 */
	private static final String RELATIONS_TABLE_NAME = "idRelations";
	/**
	 * Together with REMOTE_PENDING_SELECT_ARGS this matches rows whose sending_status is still 0.
	 */
	private static final String REMOTE_PENDING_SELECTION = "sending_status=?";
	/**
	 * MAX over an empty table still returns one row, holding SQL NULL, so getLatestHandledDate
	 * falls back to -1 only when the cursor has no row at all.
	 */
	private static final String SQL_QUERY_LATEST_DATE_ADDED = "SELECT MAX(sms_timestamp) FROM synced_sms";

	/**
	 * Both device_sms_id and server_sms_id must be unique, so a repeated id on either side makes
	 * the insert in storeSyncedMessages fail and go uncounted.
	 */
	private static final String SQL_CREATE_SYNCED_SMS = "CREATE TABLE synced_sms (device_sms_id  INTEGER PRIMARY KEY,server_sms_id INTEGER UNIQUE,device_threadID INTEGER,owner_device_ID INTEGER,sms_timestamp INTEGER,dirty INTEGER)";

	private static final String SQL_CREATE_WEB_SMS = "CREATE TABLE web_smss(sms_id INTEGER,device_id INTEGER,sms_type_id INTEGER,web_thread_id INTEGER,address_from TEXT,address_to TEXT,text TEXT,desc INTEGER,read INTEGER,msts INTEGER,sms_method_id INTEGER,dirty INTEGER,PRIMARY KEY(sms_id))";
	/**
	 * addresses holds the thread's addresses joined by commas; the readers split the text on
	 * commas to get the list back.
	 */
	private static final String SQL_CREATE_WEB_THREADS = "CREATE TABLE web_threads (web_thread_id INTEGER,addresses TEXT,PRIMARY KEY(web_thread_id))";
	public static final String SQL_DELETE_SYNCED_SMS = SQLiteBuilder
			.dropIfExists("synced_sms");
	public static final String SQL_DELETE_WEB_THREADS = SQLiteBuilder
			.dropIfExists("web_threads");
	public static final String SQL_DELETE_WEB_SMS = SQLiteBuilder
			.dropIfExists("web_smss");

	private static final String[] REMOTE_PENDING_PROJECTION = { "_id" };
	private static final String[] REMOTE_PENDING_SELECT_ARGS = { String
			.valueOf(0) };
	/**
	 * Column order must match COL_ADDRESS, COL_TEXT and COL_DATE below, which
	 * getAllIncomingUnseenMessages reads by position.
	 */
	private static final String[] WEB_SMS_UNREAD_PROJECTION = {
			"address_from",
			"text",
			"msts" };
	/**
	 * A row whose read column is NULL does not match, because NULL != 1 yields NULL in SQL.
	 */
	private static final String WEB_SMS_UNREAD_SELECTION = "read != 1";
	private static final int COL_ADDRESS = 0;
	private static final int COL_TEXT = 1;
	private static final int COL_DATE = 2;
	private static final String[] SENDING_METHOD_PROJECTION = { "sms_method_id" };

	/**
	 * Cached handle, reopened by getDB when it is null or has been closed.
	 */
	private SQLiteDatabase db;

	/**
	 * _id is the primary key, so insertRemoteServerIDs skips an id that is already stored and
	 * leaves that row's status unchanged.
	 */
	private static final String SQL_CREATE_REMOTE_SERVER_IDS = "CREATE TABLE remote_server_ids (_id INTEGER,sending_status INTEGER,date_added INTEGER,PRIMARY KEY(_id))";
	public static final String SQL_DELETE_REMOTE_SERVER_IDS = "DROP TABLE IF EXISTS remote_server_ids";

	private HolaDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/* Fake constructor */
	private HolaDBHelper() {
		super(null, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Usage : HolaDBHelper.getHelper(context)
	 * 
	 * @param context
	 *            : the opening activity.
	 * @return Unique instance of the database helper for the database
	 **/
	public synchronized static HolaDBHelper getHelper(Context context) {
		// Lazy creation inside a synchronized static method, so concurrent first calls still build
		// only one helper. The helper keeps the application context, not the caller's context.
		if (sInstance == null)
			sInstance = new HolaDBHelper(context.getApplicationContext());
		return sInstance;
	}

	/**
	 * @return SQLiteDatabase instance
	 */
	public SQLiteDatabase getDB() {
		// Opens through sInstance rather than this, so getHelper must already have run; otherwise
		// sInstance is null and this throws.
		if (db == null || !db.isOpen()) {
			db = sInstance.getWritableDatabase();
		}
		return db;
	}

	/**
	 * Called by the platform only when the file has no database yet, and again by
	 * dropCreateAllTables after it drops the tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// we create our tables one by one.
		db.execSQL(SQL_CREATE_SCHEDULED);
		db.execSQL(SQL_CREATE_REMOTE_SERVER_IDS);
		db.execSQL(SQL_CREATE_AVATARSPIXELS);
		db.execSQL(SQL_CREATE_SYNCED_SMS);
		db.execSQL(SQL_CREATE_WEB_THREADS);
		db.execSQL(SQL_CREATE_WEB_SMS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Example: a stored version of 7 opened at version 8 gives 7 < 8, so every table is
		// dropped and recreated, and all local rows are lost.
		if (newVersion > oldVersion) {
			if (oldVersion < DBCODE_TWO_BASES) {
				dropCreateAllTables(db);
			}
		}

		else if (newVersion < oldVersion) {
			// Example: a file at version 9 opened by code at version 8 is rebuilt, and then
			// kickUser runs with the application and the value 5.
			dropCreateAllTables(db);
			HolaUtils.kickUser(App.getApplication(), 5);
		}
	}

	/**
	 * Drops every known table, including ones onCreate no longer makes, then recreates the current
	 * set. Nothing is copied across, so every local row is lost.
	 */
	private void dropCreateAllTables(SQLiteDatabase db) {
		db.execSQL(SQL_DELETE_SCHEDULEDHOLDER);
		db.execSQL(SQL_DELETE_SCHEDULED);
		db.execSQL(SQL_DELETE_AVATARPIXELS);
		db.execSQL(SQL_DELETE_REMOTE_SERVER_IDS);
		db.execSQL(SQL_DELETE_SYNCED_SMS);
		db.execSQL(SQL_DELETE_WEB_THREADS);
		db.execSQL(SQL_DELETE_WEB_SMS);
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Overriding replaces the platform's default downgrade behaviour, which throws. The call
		// goes to the newVersion < oldVersion branch of onUpgrade.
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Empties five tables but leaves remote_server_ids untouched. No transaction is used, so if
	 * the web_smss delete throws, synced_sms and web_threads are already empty and the rest keep
	 * their rows.
	 */
	public void clearAllDatabases() {
		synchronized (this) {
			SQLiteDatabase db = getDB();
			synchronized (this) {
				try {
					db.delete("synced_sms", "1", null);
					db.delete("web_threads", "1", null);
					db.delete("web_smss", "1", null);
					db.delete("scheduled", "1", null);
					db.delete("avatarPixels", "1", null);
				} catch (SQLiteException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * @param tableName
	 *            - the table whose rows are all deleted
	 * @return the number of rows deleted from the table.
	 * @throws SQLiteException
	 */
	public int clearTable(String tableName) throws SQLiteException {
		SQLiteDatabase db = getDB();
		// Passing "1" instead of null as the where clause makes delete report how many rows it
		// removed. The table name is pasted into SQL as given.
		return db.delete(tableName, "1", null);
	}

	/**
	 * 
	 * @return the timestamp of the last added message to the synced messages
	 *         database.
	 */
	public long getLatestHandledDate(Context context) {
		SQLiteDatabase db = getDB();
		Cursor cur = null;
		try {
			synchronized (this) {
				cur = db.rawQuery(SQL_QUERY_LATEST_DATE_ADDED, null);
				// The single row of MAX is read as a long. The finally block closes the cursor
				// even on this early return.
				if (cur != null && cur.moveToFirst()) {
					return cur.getLong(0);
				}

			}
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return -1;
	}

	/**
	 * Returns true only when exactly one row was deleted; -1 after an error and 0 when nothing
	 * matched both give false.
	 */
	public boolean deleteSyncedMessagesByID(String column, long removedID) {
		List<Long> ids = new ArrayList<Long>(1);
		ids.add(removedID);
		int deleted = deleteSyncedMessagesByID(column, ids);
		return deleted == 1;
	}

	/**
	 * Each id is written with its toString. Example: column "server_sms_id" with ids [4, 9] gives
	 * the clause "server_sms_id IN (4,9)". A SQLiteException is swallowed and -1 is returned.
	 */
	public <T> int deleteSyncedMessagesByID(String column, List<T> removedIDs) {
		SQLiteDatabase db = getDB();
		int deleted = -1;
		try {
			synchronized (this) {
				String where = column + " IN ("
						+ TextUtils.join(COMMA_SEP, removedIDs) + ")";
				deleted = db.delete("synced_sms", where, null);
			}
		} catch (SQLiteException e) {
		}
		return deleted;

	}

	public Map<Long, Long> getCheckSum() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes the cancelled scheduled messages from the table.
	 * 
	 * @return the number of rows deleted.
	 * @throws SQLiteException
	 */
	public <T> int removeCanceledScheduled(List<T> cancelledIDs)
			throws SQLiteException {
		// Stays -1 only if the delete never runs; a SQLiteException is rethrown to the caller
		// rather than turned into a count.
		int deleted = -1;
		synchronized (this) {
			SQLiteDatabase db = getDB();
			try {
				synchronized (this) {
					String where = "_id IN ("
							+ TextUtils.join(COMMA_SEP, cancelledIDs) + ")";
					deleted = db.delete("scheduled", where,
							null);
				}
			} catch (SQLiteException e) {
				throw e;
			}

		}
		return deleted;
	}

	/**
	 * Collects device_sms_id of every row with dirty = 1, highest id first. Returns null if the
	 * query throws before the list exists, and an empty list when no row is dirty.
	 */
	public List<Long> getUpdatedSyncedIDs() {
		SQLiteDatabase db = getDB();
		String[] PROJECTION = { "device_sms_id" };
		String selection = "dirty = 1";
		List<Long> updated = null;

		Cursor cur = null;
		try {
			synchronized (this) {

				cur = db.query("synced_sms", PROJECTION,
						selection, null, null, null, "device_sms_id DESC");
				int colDeviceID = cur
						.getColumnIndexOrThrow("device_sms_id");
				updated = new ArrayList<Long>();
				while (cur.moveToNext()) {
					long id = cur.getLong(colDeviceID);
					updated.add(id);
				}
			}
		} catch (Exception e) {
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		return updated;
	}

	/**
	 * Distinct _id values of the scheduled rows for one session. Returns null, after logging, if
	 * the query fails.
	 */
	public List<Long> getScheduledMessageIds(long sessionID) {
		String[] projection = { "_id" };
		String selection = "session_id = ?";
		String[] selectArgs = { String.valueOf(sessionID) };
		Cursor cur = null;
		List<Long> ids = null;
		synchronized (this) {
			try {
				SQLiteDatabase db = getDB();
				cur = db.query(true, "scheduled", projection,
						selection, selectArgs, null, null, null, null);
				int columnID = cur.getColumnIndex("_id");
				ids = new ArrayList<Long>(cur.getCount());
				while (cur.moveToNext()) {
					ids.add(cur.getLong(columnID));
				}

			} catch (Exception e) {
				Logger.log(e);
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
		return ids;
	}

	/**
	 * Upserts each message inside one transaction and counts only new rows. Example: ids 10, 11
	 * and 12 with 11 already stored update 11 and return 2. A SQLiteException rolls back the whole
	 * batch and returns 0.
	 */
	public int addScheduledMessages(List<ScheduledMessage> scheduledMessages) {
		SQLiteDatabase db = getDB();
		int inserted = 0;
		synchronized (this) {
			try {
				db.beginTransaction();
				ContentValues values;
				String whereUpdate = "_id = ?";
				String[] whereArgs = new String[1];
				for (ScheduledMessage scheduled : scheduledMessages) {
					values = new ContentValues();
					values.put("_id", scheduled.getScheduledID());
					values.put("session_id",
							scheduled.getSessionID());
					values.put("address",
							scheduled.getTo());
					values.put("text",
							scheduled.getText());
					values.put("date_to_send",
							scheduled.getDateToSend());
					values.put("date_updated",
							scheduled.getDateUpdated());
					// insert reports a conflict by returning -1 rather than throwing, which is
					// what sends an existing _id into the update branch.
					long newRow = db
							.insert("scheduled", NULL, values);
					if (newRow == -1) {
						whereArgs[0] = String.valueOf(scheduled
								.getScheduledID());
						db.update("scheduled", values,
								whereUpdate, whereArgs);
					} else if (newRow > 0) {
						inserted++;
					}
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException notvalid) {
				inserted = 0;
			} finally {
				db.endTransaction();
			}
		}
		return inserted;
	}

	/**
	 * Writes one avatarPixels row per change with an update, falling back to an insert. Every row
	 * in the batch gets the same date_updated and upload_state 0. A SQLiteException rolls back the
	 * whole batch without notice.
	 */
	public void storeChangesToAvatars(List<ValidationChange> changes) {
		if (changes == null || changes.isEmpty())
			return;
		SQLiteDatabase db = getDB();
		long date_updated = System.currentTimeMillis();
		AvatarContact contact;
		// One ContentValues is reused for every change, so _id, change_state and pixels are
		// overwritten on each pass, and the timestamp and state set here apply to all rows.
		ContentValues values = new ContentValues(5);
		values.put("date_updated", date_updated);
		values.put("upload_state", 0);
		synchronized (this) {
			try {
				db.beginTransaction();

				String[] updateWhereArgs = new String[1];
				long contactID;
				for (ValidationChange change : changes) {
					// Each change must carry an AvatarContact. A ClassCastException is not caught
					// here; endTransaction rolls the batch back and the exception reaches the
					// caller.
					contact = (AvatarContact) change.getObject();
					contactID = contact.getContactID();
					updateWhereArgs[0] = String.valueOf(contactID);
					int whatChanged = change.getState();
					// -1 means nothing changed for this contact
					if (whatChanged == -1)
						continue;
					values.put("_id", contactID);
					values.put("change_state", whatChanged);
					values.put("pixels",
							contact.getCommaSeparatedPixels());
					boolean updated = db.update("avatarPixels", values,
							AVATAR_UPDATE_WHERE, updateWhereArgs) == 1;

					// When the update matches no row, the contact is new and is inserted with the
					// same values, including its _id.
					if (!updated) {
						db.insert("avatarPixels", NULL, values);
					}
				}

				db.setTransactionSuccessful();
			} catch (android.database.sqlite.SQLiteException unique) {
			} finally {
				db.endTransaction();
			}
		}

	}

	/**
	 * Ids whose sending_status is still 0. The query sorts by date_added, but the HashSet does not
	 * keep that order. Returns null if the query throws.
	 */
	public HashSet<Long> getAllPendingRemoteServerIDs() {
		Cursor cur = null;
		HashSet<Long> mSyncIDs = null;
		synchronized (this) {

			try {
				cur = getDB().query("remote_server_ids",
						REMOTE_PENDING_PROJECTION, REMOTE_PENDING_SELECTION,
						REMOTE_PENDING_SELECT_ARGS, null, null,
						"date_added ASC");
				int colID = cur.getColumnIndex("_id");

				mSyncIDs = new HashSet<Long>();
				Long id;
				while (cur.moveToNext()) {
					id = cur.getLong(colID);
					mSyncIDs.add(id);
				}
			} catch (Exception e) {
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}

		return mSyncIDs;
	}

	/**
	 * Stores each id with sending_status 0 and one shared date_added, counting the inserts that
	 * succeed. Example: [5, 6, 5] on an empty table inserts 5 and 6 and returns 2.
	 */
	public int insertRemoteServerIDs(long[] serverIDs) {
		SQLiteDatabase db = getDB();
		int data = 0;
		synchronized (this) {
			try {
				ContentValues values;
				db.beginTransaction();
				long currentDate = System.currentTimeMillis();
				for (long serverID : serverIDs) {
					values = new ContentValues();
					values.put("date_added",
							currentDate);
					values.put("sending_status",
							0);
					values.put("_id", serverID);
					long newRow = db.insert(
							"remote_server_ids", NULL, values);
					if (newRow != -1)
					{
						data++;
					}
						
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return data;
	}

	/**
	 * Synchronized on the helper like the other writers; returns true only when exactly one row
	 * with that _id was changed.
	 */
	public synchronized boolean updateRemoteServerIDStatus(long mID, int status) {
		String[] whereArgs = { String.valueOf(mID) };
		ContentValues values = new ContentValues(1);
		values.put("sending_status", status);
		int updated = getDB().update("remote_server_ids", values,
				REMOTE_STATUS_UPDATE_SELECTION, whereArgs);
		return updated == 1;
	}

	/**
	 * Sets sending_status to 1 for the given ids, which removes them from the pending queries.
	 * Returns 0 when a SQLiteException rolls the update back.
	 */
	public int markRemoteServerIDsAsHandled(Set<Long> mIds) {
		SQLiteDatabase db = getDB();
		int updated = 0;
		synchronized (this) {
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues(1);
				values.put("sending_status",
						1);
				updated = db.update("remote_server_ids", values,
						DatabaseUtils.in("_id", mIds), null);
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				updated = 0;
			} finally {
				db.endTransaction();
			}
		}
		return updated;
	}

	/**
	 * LIMIT is added through the order-by argument, so the cursor holds at most one row. Returns
	 * false on any error, which is logged.
	 */
	public boolean areRemoteSendingIDsPending() {
		Cursor cur = null;
		boolean data = false;
		synchronized (this) {

			try {
				cur = getDB().query("remote_server_ids",
						REMOTE_PENDING_PROJECTION, REMOTE_PENDING_SELECTION,
						REMOTE_PENDING_SELECT_ARGS, null, null,
						"date_added ASC LIMIT 1");
				data = cur.getCount() > 0;
			} catch (Exception e) {
				Logger.log(e);

			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
		return data;
	}

	/**
	 * GROUP BY session_id yields one row per distinct session among the given scheduled ids.
	 * Returns null if anything throws.
	 */
	public Set<Long> getSessionIDsOf(List<Long> allCanceledIDs) {

		Cursor cur = null;
		Set<Long> data = null;
		synchronized (this) {
			try {
				SQLiteDatabase db = getDB();
				cur = db.query("scheduled", new String[] { "session_id" }, "_id IN ("
						+ TextUtils.join(COMMA_SEP, allCanceledIDs) + ")", null,
						"session_id", null,
						"session_id");
				int colSession = cur.getColumnIndex("session_id");
				data = new HashSet<Long>();
				while (cur.moveToNext()) {
					data.add(cur.getLong(colSession));
				}

			} catch (Exception e) {
			} finally {
				if (cur != null && !cur.isClosed())
					cur.close();
			}
		}

		return data;
	}

	/**
	 * Only updates rows; a contact with no avatarPixels row is skipped. Each matched row gets
	 * upload_state 1, a fresh date_updated and the pixels from getMostValuablePixels.
	 */
	public void markAvatarsAsHandled(List<AvatarTransaction> transcations) {
		if (transcations == null || transcations.isEmpty())
			return;
		SQLiteDatabase db = getDB();
		ContentValues values = new ContentValues(3);
		values.put("date_updated",
				System.currentTimeMillis());
		values.put("upload_state", 1);
		String[] updateWhereArgs = new String[1];
		synchronized (this) {
			try {
				AvatarTransaction transaction;
				db.beginTransaction();
				int size = transcations.size();
				String finalPixels;
				for (int i = 0; i < size; i++) {
					transaction = transcations.get(i);
					updateWhereArgs[0] = String.valueOf(transaction
							.getContactID());
					finalPixels = transaction.getMostValuablePixels();
					values.put("pixels", finalPixels);
					db.update("avatarPixels", values,
							AVATAR_UPDATE_WHERE, updateWhereArgs);
				}
				db.setTransactionSuccessful();
			} catch (android.database.sqlite.SQLiteException unique) {
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * @return the number of rows affected from the insertion operation.
	 */
	public int storeSyncedMessages(List<WebMessage> incomingChanges) {
		if (incomingChanges == null || incomingChanges.isEmpty())
			return 0;
		SQLiteDatabase db = getDB();
		int inserted = 0;
		synchronized (this) {

			try {
				db.beginTransaction();
				int size = incomingChanges.size();
				WebMessage message;

				ContentValues values =  new ContentValues(6);
				values.put("dirty", 0);
				for (int i = 0; i < size; i++) {
					message  = incomingChanges.get(i);
					values.put("device_sms_id", message.getDeviceSMSID());
					values.put("server_sms_id", message.getWebSMSID());
					values.put("device_threadID", message.getDeviceThreadID());
					values.put("owner_device_ID", message.getOwnerID());
					values.put("sms_timestamp", message.getDate());
					long row = db.insert("synced_sms", NULL,
							values);
					if (row != -1) {
						inserted++;
					}

				}
				db.setTransactionSuccessful();
			}

			catch (SQLiteException unique) {
				return 0;
			} finally {
				db.endTransaction();
			}
		}
		return inserted;
	}

	/**
	 * Returns null rather than an empty set when synced_sms has no rows or the query fails.
	 */
	public Set<Long> getSyncedDeviceIDs() {

		Set<Long> synced = null;
		Cursor cur = null;
		synchronized (this) {
			try {

				cur = getDB().query("synced_sms",
						AssociationsQuery.PROJECTION, null, null, null, null,
						"device_sms_id");
				if (cur != null && cur.getCount() > 0) {
					synced = new HashSet<Long>(cur.getCount());
					while (cur.moveToNext()) {
						long id = cur.getLong(AssociationsQuery.INDEX_DEVICE_ID);
						synced.add(id);
					}
				}
			} catch (Exception e) {
				Logger.log(e);
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}

		return synced;
	}

	/**
	 * Single-id form of updateSyncedMessagesDirtyValue; returns the updated row count, 0 or 1 when
	 * the column is unique.
	 */
	public int updateSyncedMessagesDirtyValues(String column,
			long messageID, int isDirty) {
		List<Long> ids = new ArrayList<Long>(1);
		ids.add(messageID);
		return updateSyncedMessagesDirtyValue(column, ids, isDirty);
	}

	/**
	 * Only rows currently in the opposite state are changed, so the count says how many actually
	 * flipped. Example: isDirty 1 on device_sms_id [3, 4] gives "dirty = 0 AND device_sms_id IN
	 * (3,4)". A row that is already dirty is not counted.
	 */
	public int updateSyncedMessagesDirtyValue(String column,
			Collection<Long> messageIDs, int isDirty) {
		if (messageIDs == null || messageIDs.isEmpty())
			return 0;
		int updated = 0;
		synchronized (this) {
			SQLiteDatabase db = getDB();
			ContentValues values = new ContentValues(1);
			values.put("dirty", isDirty);
			int anti = isDirty == 0 ? 1
					: 0;
			String where = "dirty = " + anti + " AND "
					+ columnIn(column, messageIDs);
			try {
				updated = db.update("synced_sms", values,
						where, null);
			} catch (SQLiteException ex) {
				Logger.log(ex);
			}
		}
		return updated;
	}
	
	/**
	 * Same flip-only update as updateSyncedMessagesDirtyValue, applied to web_smss.
	 */
	public int updateWebMessagesDirtyValue(String column,
			Collection<Long> messageIDs, int isDirty) {
		if (messageIDs == null || messageIDs.isEmpty())
			return 0;
		int updated = 0;
		synchronized (this) {
			SQLiteDatabase db = getDB();
			ContentValues values = new ContentValues(1);
			values.put("dirty", isDirty);
			int anti = isDirty == 0 ? 1
					: 0;
			String where = "dirty = " + anti + " AND "
					+ columnIn(column, messageIDs);
			try {
				updated = db.update("web_smss", values,
						where, null);
			} catch (SQLiteException ex) {
				Logger.log(ex);
			}
		}
		return updated;
	}

	/**
	 * Joins each element's toString with commas. Example: ("sms_id", [7, 8]) gives "sms_id IN
	 * (7,8)". An empty collection gives "sms_id IN ()", which SQLite accepts and matches nothing.
	 */
	public static String columnIn(String column, Collection<?> ids) {
		return column + " IN (" + TextUtils.join(COMMA_SEP, ids) + ")";
	}

	/**
	 * Writes each thread with INSERT OR REPLACE keyed by web_thread_id, so an existing row is
	 * replaced as a whole. Threads with a negative id are skipped, and an empty or null address
	 * list is stored as "".
	 */
	public void insertOrUpdateThreads(LongSparseArray<WebThread> threads) {
		synchronized (this) {
			SQLiteDatabase db = getDB();
			WebThread thread;
			final int sxSize = threads.size();
			long threadID;
			List<String> addresses;
			boolean empty;
			String []args = new String[2];
			try {
				
				db.beginTransaction();
				for (int i = 0; i < sxSize; i++) {
					thread = threads.get(threads.keyAt(i));
					threadID  = thread.getThreadID();
					if (threadID < 0)
						continue;
					args[0] = String.valueOf(threadID);
					addresses = thread.getAddresses();
					empty = addresses == null || addresses.isEmpty();
					args[1] = empty ? "" : TextUtils.join(",", addresses);
					db.execSQL(INSERT_OR_REPLACE_WEB_THREAD, args);
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException sqlException) {
				Logger.log(sqlException);
			} finally {
				db.endTransaction();
			}

		}
	}

	/**
	 * INDEX_DEVICE_ID and INDEX_WEB_ID are positions in PROJECTION and must change together with
	 * it.
	 */
	static private class AssociationsQuery {

		public static String[] PROJECTION = { "device_sms_id",
				"server_sms_id" };
		public static int INDEX_DEVICE_ID = 0;
		public static int INDEX_WEB_ID = 1;

	}
	 /**
	  * Holds the lock only while the cursor is created; the caller owns the returned cursor and
	  * must close it.
	  */
	 public Cursor rawQuerySync(String query, String[] ids) {
		 synchronized(sInstance) {
			 return getDB().rawQuery(query, ids);
		 }
		 
	 }
	 
	 /**
	  * Unread web messages, newest msts first, as ShortMessage objects. Returns null if the query
	  * throws, and an empty list when every row is read.
	  */
	 public ArrayList<ShortMessage> getAllIncomingUnseenMessages() {
		 ArrayList<ShortMessage> sms = null;
		 synchronized(sInstance) {
			 Cursor cur = null;
			 try {
			 cur = getDB().query("web_smss", WEB_SMS_UNREAD_PROJECTION, WEB_SMS_UNREAD_SELECTION, null, null, null, "msts DESC");
			 if (cur != null) {
				 String address;
				 long date;
				 String body;
				 sms = new ArrayList<ShortMessage>();
				 while (cur.moveToNext()) {
					 address = cur.getString(COL_ADDRESS);
					 date = cur.getLong(COL_DATE);
					 body = cur.getString(COL_TEXT);
					 ShortMessage msg = new ShortMessage(address, date, body);
					 sms.add(msg);
				 }
			 }
			 } catch (SQLiteException SQLError) {
				 Logger.log(SQLError);
			 } finally {
				 if (cur != null && !cur.isClosed()) {
					 cur.close();
				 }
			 }
		 }
		 return sms;
		 
	 }
	 
	/**
	 * Each INDEX_ constant is a position in this PROJECTION. INDEX_OWNER_ID reads device_id and
	 * INDEX_TEXT is the last column; the order differs from WebSmsUpdatedQuery.
	 */
	static class WebSMSQueries {
		static final int INDEX_ID = 0;
		static final int INDEX_THREAD_ID = 1;
		static final int INDEX_OWNER_ID = 2;
		static final int INDEX_DATE = 3;
		static final int INDEX_FROM = 4;
		static final int INDEX_TO = 5;
		static final int INDEX_TYPE_ID = 6;
		static final int INDEX_DESC = 7;
		static final int INDEX_READ = 8;
		static final int INDEX_SENDING_METHOD = 9;
		static final int INDEX_TEXT = 10;
		public static final String[] PROJECTION = {"sms_id","web_thread_id","device_id","msts","address_from","address_to",
			"sms_type_id","desc","read","sms_method_id","text"};
		
	}
 
	/**
	 * First checks that an unread row with this sms_id exists, then sets read 1 and dirty 1.
	 * Returns false when the row is missing or already read, or after a logged error. Not
	 * synchronized on the helper.
	 */
	public boolean markWebMessagesAsRead(long smsID) {
		String selection = "sms_id = " + smsID + " AND read != 1";
		SQLiteDatabase db = getDB();
		Cursor cur = null;
		try {
			cur = db.query("web_smss", null, selection, null, null, null, "msts LIMIT 1");
			boolean exists = cur.getCount() > 0;
			if (exists) {
				selection = "sms_id = " + smsID;
				db.update("web_smss", WebSMSMarkAsReadQuery.VALUES, selection, null);
				return true;
			}
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return false;
	}
	
	/**
	 * Marks unread rows of the thread whose sms_type_id is 1 as read and dirty, one update per row
	 * while the cursor is open. Returns true when at least one row changed.
	 */
	public boolean markIncomingWebMessagesAsRead(long threadID) {
		String selection = "web_thread_id = ? AND sms_type_id = ? AND read != ?";
		String[] selectargs = {String.valueOf(threadID),String.valueOf(1),String.valueOf(1)};
		SQLiteDatabase db = getDB();
		Cursor cur = null;
		int updated = 0;
		try {
			cur = db.query("web_smss", WebSMSMarkAsReadQuery.PROJECTION, selection, selectargs, null, null, "msts");
			String []updateArgs = new String[1];
			while (cur.moveToNext()) {
				updateArgs[0] = String.valueOf(cur.getLong(0));
				updated += db.update("web_smss", WebSMSMarkAsReadQuery.VALUES, "sms_id = ?", updateArgs);
				
			}
		} catch(Exception e) {
			Logger.log(e);
		}
		finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return updated > 0;
		
	}
	
	/**
	 * VALUES is shared by every mark-as-read call, so it must not be changed at run time.
	 */
	private static class WebSMSMarkAsReadQuery  {
		
		public static String[] PROJECTION = {"sms_id"};
		public static int INDEX_ID = 0;
		private static ContentValues VALUES = new ContentValues(2);
		
		static {
			VALUES.put("dirty", 1);
			VALUES.put("read", 1);
		}
	}
	
	/**
	 * sms_method_id of the row with this sms_id, or 0 when no row matches or the query fails.
	 */
	public int getSendingMethod(long serverSMSID) {
		int sending = 0;
		
		Cursor cur = null;
		try {
			String selection = "sms_id = " + serverSMSID;
			synchronized (this) {
				cur = getDB().query("web_smss", SENDING_METHOD_PROJECTION, selection,null, null, null, "device_id LIMIT 1");
				if (cur.moveToFirst()) {
					sending = cur.getInt(0);
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return sending;
	}
	
	/**
	 * Replacing on conflict lets insertOrUpdateThreads insert and update with one statement.
	 */
	private static final String INSERT_OR_REPLACE_WEB_THREAD = "INSERT OR REPLACE INTO web_threads (web_thread_id, addresses) VALUES (?, ?)"; 
	
	/**
	 * Maps each thread id to its addresses split on commas. Example: "a,b" becomes [a, b], and a
	 * stored "" becomes a one-element list holding "". Returns null for a null or empty id set, or
	 * when the query throws.
	 */
	public  HashMap<Long, List<String>> getAddressesOfWebThreads(HashSet<Long> webThreadsIds) {
		HashMap<Long , List<String>> webThreads = null;
		Cursor cur = null;
		
		if (webThreadsIds != null && !webThreadsIds.isEmpty()) {
			
			synchronized (this) {
			SQLiteDatabase db = getDB();
			try {
				cur = db.query("web_threads", null, columnIn("web_thread_id", webThreadsIds), null, null, null, "web_thread_id");
				int colId = cur.getColumnIndex("web_thread_id");
				int colAddress = cur.getColumnIndex("addresses");
				webThreads = new HashMap<Long, List<String>>();
				while (cur.moveToNext()) {
					long id = cur.getLong(colId);
					// Arrays.asList returns a fixed-size list, so callers cannot add or remove
					// addresses.
					List<String> address = Arrays.asList(cur.getString(colAddress).split(","));
					webThreads.put(id, address);
				}
			
				
			} catch(Exception e) {
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
		} else {
			webThreads = null;
		}
		
		return webThreads;	
	}

	/**
	 * Drops idRelations if it exists; onCreate does not create it again.
	 */
	public void dropRelationsTable() {
		synchronized (this) {
			getDB().execSQL(SQLiteBuilder.dropIfExists(RELATIONS_TABLE_NAME));
		}	
	}
	
	
	
	/**
	 * Reads columns 0 and 1 by position from an all-column query, relying on the create order
	 * web_thread_id, addresses. Returns null when no thread matches.
	 */
	public Set<WebThread> queryWebThreads(Set<Long> webThreadIds) {
		Cursor cur = null;
		HashSet <WebThread> mThreads = null;
		String selection = columnIn("web_thread_id", webThreadIds);
		try {
			
			cur = getDB().query("web_threads", null, selection, null,null,null,null);
			if (cur != null && cur.getCount() > 0){
				mThreads = new HashSet<WebThread>(cur.getCount());
				while (cur.moveToNext()) {
					long threadId = cur.getLong(0);
					List<String> addresses = Arrays.asList(cur.getString(1).split(","));
					mThreads.add(new WebThread(threadId,addresses));
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return mThreads;
	}

	/**
	 * Web messages with dirty = 1, oldest msts first. Returns null when none are dirty or the
	 * query fails.
	 */
	public List<WebMessage> getUpdatedWebMessages() {
		Cursor cur = null;
		List<WebMessage> updated = null;
		try {
			cur = getDB().query("web_smss",WebSmsUpdatedQuery.PROJECTION, WebSmsUpdatedQuery.SELECTION, null,null,null,"msts");
			if (cur != null && cur.getCount() > 0) {
				updated = new ArrayList<WebMessage>(cur.getCount());
				long serverID;
				long webThreadID;
				long ownerID;
				long date;
				String from;
				String to;
				String text;
				int type;
				int desc;
				int read;
				int sendingMethod;
				WebMessage messge;
				while (cur.moveToNext()) {
					serverID = cur.getLong(WebSmsUpdatedQuery.INDEX_ID);
					webThreadID = cur.getLong(WebSmsUpdatedQuery.INDEX_WEB_THREAD_ID);
					ownerID = cur.getLong(WebSmsUpdatedQuery.INDEX_OWNER_ID);
					date = cur.getLong(WebSmsUpdatedQuery.INDEX_DATE);
					from = cur.getString(WebSmsUpdatedQuery.INDEX_FROM);
					to = cur.getString(WebSmsUpdatedQuery.INDEX_TO);
					text = cur.getString(WebSmsUpdatedQuery.INDEX_TEXT);
					type = cur.getInt(WebSmsUpdatedQuery.INDEX_TYPE);
					desc = cur.getInt(WebSmsUpdatedQuery.INDEX_DESC);
					read = cur.getInt(WebSmsUpdatedQuery.INDEX_READ);
					sendingMethod = cur.getInt(WebSmsUpdatedQuery.INDEX_SENDING_METHOD);
					messge = WebMessage.buildWebMessage(serverID,webThreadID,ownerID,date,from,to,text,type,desc,read,sendingMethod);
					updated.add(messge);
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return updated;
		
	}
	

	/**
	 * In this projection text sits at position 6, unlike WebSMSQueries, so these indexes only fit
	 * this PROJECTION.
	 */
	private static class WebSmsUpdatedQuery {
		
		public static final String SELECTION = "dirty = 1";
		public static final String[] PROJECTION = {
			"sms_id","web_thread_id","device_id","msts","address_from","address_to","text",
			"sms_type_id","desc","read","sms_method_id"};
		
		public static int INDEX_ID = 0;	
		public static int INDEX_WEB_THREAD_ID = 1;
		public static int INDEX_OWNER_ID = 2;
		public static int INDEX_DATE = 3;
		public static int INDEX_FROM= 4;
		public static int INDEX_TO = 5;
		public static int INDEX_TEXT = 6;
		public static int INDEX_TYPE = 7;
		public static int INDEX_DESC = 8;
		public static int INDEX_READ = 9;
		public static int INDEX_SENDING_METHOD = 10;
		
	}
	
	private static class WebThreadsQuery {
		
		private static final String[] PROJECTION = {"web_thread_id","addresses"};
		private static final int INDEX_ID = 0;
		private static final int INDEX_ADDRESSES = 1;
		
	}
	
	/**
	 * The same column is used for the IN filter and for the sort. Returns null when nothing
	 * matches or anything throws.
	 */
	public List<WebMessage> getWebMessagesFrom(String column,Collection<Long> localIDs) {
		List <WebMessage> mList = null;
		Cursor cur = null;
		try {
			synchronized (this) {
				cur = getDB().query("web_smss", WebSMSQueries.PROJECTION, columnIn(column, localIDs) , null, null, null,column);
				if (cur != null && cur.getCount() > 0) {
					mList = new ArrayList<WebMessage>(cur.getCount());
					while (cur.moveToNext()) {
						long serverID = cur.getLong(WebSMSQueries.INDEX_ID);
						long webThreadID = cur.getLong(WebSMSQueries.INDEX_THREAD_ID);
						long ownerID = cur.getLong(WebSMSQueries.INDEX_OWNER_ID);
						long date = cur.getLong(WebSMSQueries.INDEX_DATE);
						String from = cur.getString(WebSMSQueries.INDEX_FROM);
						String to = cur.getString(WebSMSQueries.INDEX_TO);
						String text = cur.getString(WebSMSQueries.INDEX_TEXT);
						int type = cur.getInt(WebSMSQueries.INDEX_TYPE_ID);
						int desc = cur.getInt(WebSMSQueries.INDEX_DESC);
						int read = cur.getInt(WebSMSQueries.INDEX_READ);
						int sendingMethod = cur.getInt(WebSMSQueries.INDEX_SENDING_METHOD);
						WebMessage message = WebMessage.buildWebMessage(serverID,webThreadID,ownerID,date,from,to,text,type,desc,read,sendingMethod);
						mList.add(message);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return mList;
	 }
	
	private static class WebSMFromThreadQuery  {
		
		static final int INDEX_SERVER_ID = 0;
		private static final String[] WEB_SMS_PROJECTION = {"sms_id"};
		
	}
	
	/**
	 * sms_id values of one web thread in ascending order; null when the thread has none or the
	 * query fails.
	 */
	public List<Long> getWebSMSfromThread(long webThreadID) {
		List<Long> server = null;
		Cursor cur = null;
		try {
			String selection = "web_thread_id = " + webThreadID;
			synchronized (this) {
				cur = getDB().query("web_smss", WebSMFromThreadQuery.WEB_SMS_PROJECTION, selection, null,null,null, "sms_id");
				if (cur != null && cur.getCount() > 0) {
					 server = new ArrayList<Long>(cur.getCount());
					 while (cur.moveToNext()) {
						server.add(cur.getLong(WebSMFromThreadQuery.INDEX_SERVER_ID));
					 }
				}
			}
		} catch (Exception e) {
			server = null;
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return server;
	}
	
	/**
	 * Returns the first association from the sorted list, or null when no row matches.
	 */
	public SyncedAssociation getSyncedAssociationsFrom(String column,
			long messageID) {
		List<Long> ids = new ArrayList<Long>(1);
		ids.add(messageID);
		List<SyncedAssociation> one = getAssociationsFrom(column, ids);
		return one != null ? one.get(0) : null;
	}
	
	public SyncedAssociationList getSyncedAssociationsFromThreadID(long deviceThreadID) {
		List<Long> ids = new ArrayList<Long>(1);
		ids.add(deviceThreadID);
		return getAssociationsFrom("device_threadID", ids);
	}

	public SyncedAssociationList getAssociationsFromServerID(
			Collection<Long> ids) {
		return getAssociationsFrom("server_sms_id", ids);
	}

	/**
	 * Builds one SyncedAssociation per matching row, passing server_sms_id first and device_sms_id
	 * second. Returns null for an empty id set, when nothing matches, or after a logged error.
	 */
	public SyncedAssociationList getAssociationsFrom(String column,
			Collection<Long> ids) {
		isValidArgument(column, "device_sms_id", "server_sms_id" ,"device_threadID");
		SyncedAssociationList mList = null;
		if (ids != null && !ids.isEmpty()) {
			SQLiteDatabase db = getDB();
			Cursor cur = null;
			try {
				cur = db.query("synced_sms",
						AssociationsQuery.PROJECTION,
						column + " IN (" + TextUtils.join(COMMA_SEP, ids) + ")",
						null, null, null, column);
				int crSize = cur.getCount();
				if (crSize > 0) {
					mList = new SyncedAssociationList(crSize);
					while (cur.moveToNext()) {
						long serverID = cur
								.getLong(AssociationsQuery.INDEX_WEB_ID);
						long deviceID = cur
								.getLong(AssociationsQuery.INDEX_DEVICE_ID);
						SyncedAssociation asssociation = new SyncedAssociation(
								serverID, deviceID);
						mList.add(asssociation);
					}
				}
			} catch (Exception e) {
				Logger.log(e);
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
		return mList;
	}

	/**
	 * Returns the number of synced_sms rows deleted, or 0 after a logged SQLiteException.
	 */
	public int removeSyncedMessages(String column, List<Long> removedIds) {
		SQLiteDatabase db = getDB();
		int removed = 0;
		synchronized (this) {
			try {
				String where = column + " IN ("
						+ TextUtils.join(COMMA_SEP, removedIds) + ")";
				int deleted = db.delete("synced_sms", where,
						null);
				removed = deleted;
			} catch (SQLiteException SQLError) {
				Logger.log(SQLError);
			}
		}
		return removed;
	}
	
	/**
	 * True only when exactly one web_smss row was removed.
	 */
	public boolean removeWebMessages(String column, long removedId) {
		List<Long> removedIds = new ArrayList<Long>(1);
		removedIds.add(removedId);
		int deleted = removeWebMessages(column, removedIds);
		return deleted == 1;
	}
	
	public int removeWebMessages(String column, List<Long> removedIds) {
		SQLiteDatabase db = getDB();
		int removed = 0;
		synchronized (this) {
			try {
				String where = column + " IN ("
						+ TextUtils.join(COMMA_SEP, removedIds) + ")";
				int deleted = db.delete("web_smss", where,
						null);
				removed = deleted;
			} catch (SQLiteException SQLError) {
				Logger.log(SQLError);
			}
		}
		return removed;
	}
		
	/**
	 * Exact, case-sensitive match against each allowed value. A null arg gives false, and so does
	 * an empty list of allowed values.
	 */
	public static boolean isValidArgument(String arg, String ... valids) {
		boolean success = false;
		for (String valid : valids) {
			if (valid.equals(arg)) {
				success = true;
				break;
			}
		}
		return success;
	}

	


}
