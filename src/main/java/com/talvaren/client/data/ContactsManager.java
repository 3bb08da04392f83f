/*
 * Resolves phone numbers and other addresses to Contact entries through the contacts provider's
 * PhoneLookup, keeping the results in a HashMap that is saved to and reloaded from a file.
 * getContact answers at once from the cache. When an entry is missing or flagged as changed, it
 * queues the raw address; a WorkerTask drains that queue off the main thread, queries the
 * provider, updates the cache and calls notifyListeners. notifyListeners batches listener
 * callbacks through an UpdateTimer that fires at once and repeats every two seconds only while
 * more notifications keep arriving. A content observer on Contacts flags every cached entry as
 * changed, so the next getContact for each one queries again.
 */
package com.talvaren.client.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.App;
import com.talvaren.client.entity.Contact;
import com.talvaren.client.observer.SimpleContentObserver;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactsManager {
    private static final String TAG = ContactsManager.class.getSimpleName();
    private static final String TAG_WORKER = TAG + "/Worker";
    /**
     * Built when the class loads, from App.getContext(); saveContacts, getContact and the worker
     * all reach the cache through this instance.
     */
    private static ContactsManager sInstance = new ContactsManager(App.getContext());

    /**
     * Keyed by getKeyFrom's result, so "555-1234" and "5551234" share one entry.
     */
    private HashMap<String, Contact> mCache;
    /**
     * Raw addresses waiting for the worker; being a set, repeated requests for one address before
     * the worker runs collapse into one lookup.
     */
    private Set<String> mQueue = new HashSet<>();
    private SimpleContentObserver mPhoneObserver;
    private UpdateTimer mUpdateTimer;
    private WorkerTask mTask;
    private Context mContext;
    private final HashSet<ContactChangeListener> mListeners = new HashSet<>();

    private static boolean markingAsChanged = false;
    private static final String cacheFileName = "contactcache.dat";
    private SimpleContentObserver mContactObserver;

    private static final boolean DEBUG = true;

    /**
     * Serializes the whole map while holding its lock, so no worker update can interleave with the
     * write.
     */
    public static void saveContacts(final Context context) {
    	synchronized (sInstance.mCache) {
    		Utils.saveObjectToFile(context, cacheFileName, sInstance.mCache);
    	}
    }
    
    public void addOnContactListener(ContactChangeListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeOnContactListener(ContactChangeListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public static ContactsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContactsManager(context);
        }
        return sInstance;
    }

    @SuppressWarnings("unchecked")
	public ContactsManager(Context context) {
    	// A null result means no saved cache exists, and an empty map is created below.
    	mCache = (HashMap<String, Contact>) Utils.getObjectFromFile(context, cacheFileName);
    	mContext = context.getApplicationContext();
    	
    	if (mCache == null) {
    		mCache = new HashMap<>();
			Log.i(TAG, "Creating new cache...");
    	} else {
    		for (Map.Entry<String, Contact> c : mCache.entrySet()) {
    			// Restored entries may be stale from an earlier run, so each is flagged to make
    			// its first getContact query the provider again.
    			c.getValue().setHasChanges(true);
    		}
			Log.i(TAG, "Resumed cache! (" + mCache.size() + ")");
    	}
        
    	// new Handler() binds to the current thread's Looper, so this constructor must run on a
    	// thread that has one.
    	mContactObserver = new SimpleContentObserver(new Handler());
    	mContactObserver.setMessageListener(new SimpleContentObserver.MessageListener() {
			@Override
			public void onContentChange() {
				if (DEBUG) Log.d(TAG, "Contacts changed");
				markAllAsChanged();
			}
		});
    	// notifyForDescendants is true, so a change under any individual contact URI also triggers
    	// the observer.
    	context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, 
    			mContactObserver);
    }

	/**
	 * Flags entries on a separate thread so the observer callback does not wait for the cache lock
	 * while the worker holds it.
	 */
	public void markAllAsChanged() {
		if (markingAsChanged) {
			// Already changing!
			return;
		}
		Thread mThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (mCache) {
					for (Map.Entry<String, Contact> c : mCache.entrySet()) {
		    			c.getValue().setHasChanges(true);
		    		}
					markingAsChanged = false;
				}
			}
		}, "ContactCache - markAsChanged");
		mThread.start();
	}
    
    private String getKeyFrom(String address) {
		// Phone numbers lose their separators ("555-1234" becomes "5551234"); other addresses are
		// used unchanged as keys.
		return TelephonyWrapper.Mms.isPhoneNumber(address) ? PhoneNumberUtils.stripSeparators(address) : address;
    }
    
    /**
     * Returns null for an empty address, for no match, or when the query throws, including a null
     * cursor that fails at moveToFirst.
     */
    private Contact queryContactFromNumber(String address) {
        Contact mReturn = null;
        if (!TextUtils.isEmpty(address)) {
            Uri contact = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(address));

            String[] projection = new String[]
                    {
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.PHOTO_ID,
                            ContactsContract.PhoneLookup._ID
                    };
            Cursor c = null;
            try {
                c = mContext.getContentResolver().query(contact, projection, null, null,
                        ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC LIMIT 1");
                if (c.moveToFirst()) {
                    int nameIndex = c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                    int idIndex = c.getColumnIndex(ContactsContract.PhoneLookup._ID);
                    String name = c.getString(nameIndex);
                    long id = c.getLong(idIndex);
					mReturn = new Contact(id, name);
                }
            } catch (Exception e) {
                // Lookup failed; the contact stays unresolved
            } finally {
                // Closed in finally so the cursor is released on the exception path as well.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return mReturn;
    }

    private void queueContact(String address) {
        synchronized (mQueue) {
            // add returns false for an address already queued, so the worker is started only for
            // new entries.
            if (mQueue.add(address)) {
                Log.v(TAG_WORKER, "Added " + address);
                startWorking(false);
            }
        }
    }

    private void startWorking(boolean forceIt) {
        // From onPostExecute the finishing task still reports RUNNING, so forceIt skips the check
        // there; otherwise a running task picks up new entries through onPostExecute.
        if (forceIt || mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = new WorkerTask();
            mTask.execute();
        } else {
            Log.w(TAG_WORKER, "Worker was already working");
        }
    }

    /**
     * Synchronized on the manager, like the timer's finish check, so each call either starts a new
     * timer or sets the extra-run flag before the running timer decides to stop. Trace: a first
     * call fires listeners at once; a second call within two seconds fires them once more at two
     * seconds, then the timer cancels; ten calls in that window still give only one extra run.
     */
    protected synchronized void notifyListeners() {
        if (mUpdateTimer == null || mUpdateTimer.hasFinished()) {
            mUpdateTimer = new UpdateTimer();
        } else {
            mUpdateTimer.scheduleExtraRun();
        }
    }

    /**
     * May return null or a stale entry; the caller learns of the refreshed value only through a
     * ContactChangeListener callback.
     */
    public Contact getContact(String number) {
        Contact value = null;
        if (!TextUtils.isEmpty(number)) {
            final String id = getKeyFrom(number);
            if ((value = mCache.get(id)) == null || value.hasChanged()) {
                sInstance.queueContact(number);
            }
        }
        return value;
    }

    /**
     * Synchronous variant: with allowQuery it queries the provider on the calling thread while
     * holding the cache lock.
     */
    private Contact getCachedContact(String phoneNumber, boolean allowQuery) {
        Contact mContact = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            synchronized (sInstance.mCache) {
                String id = getKeyFrom(phoneNumber);
                mContact = sInstance.mCache.get(id);
                if (allowQuery) {
                    if (mContact == null || mContact.hasChanged()) {
                        Contact tmp = queryContactFromNumber(phoneNumber);
                        boolean doNotify = false;
                        if (tmp != null) {
                            // A fresh result replaces the entry and notifies only when
                            // isIdenticalTo reports a difference.
                            doNotify = !tmp.isIdenticalTo(mContact);
                            if (doNotify) {
                                sInstance.mCache.put(id, tmp);
                            }
                        } else {
                            // A failed lookup drops the entry and notifies, even when nothing was
                            // cached under that key.
                            doNotify = true;
                            sInstance.mCache.remove(id);
                        }
                        if (doNotify) {
                            sInstance.notifyListeners();
                        }
                    }
                } else {
					mContact = sInstance.mCache.get(id);
                }
            }
        }
        return mContact;
    }

    /**
     * Clears the map and overwrites the saved file with the empty map, so the next startup also
     * begins empty.
     */
    public void deleteCache(Context activity) {
    	synchronized (mCache) {
    		mCache.clear();
    		Utils.saveObjectToFile(activity, cacheFileName, sInstance.mCache);
    	}
    }
    
    public static interface ContactChangeListener {
        public void onContactCacheUpdated();
    }

    private class WorkerTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final Set<String> currentQueue;
            // Snapshot and clear under the queue lock, so addresses queued during the slow queries
            // wait for the next run instead of being lost.
            synchronized (mQueue) {
                currentQueue = new HashSet<>(mQueue);
                mQueue.clear();
            }
            Log.v(TAG_WORKER, "Working with " + currentQueue);
            for (String address : currentQueue) {
            	// The normalized key is used both for the query and as the cache key.
            	address = getKeyFrom(address);
                final Contact call = queryContactFromNumber(address);
                
                synchronized (mCache) {
                // Checked before the update so that removing an entry that never existed sends no
                // notification; a found contact always notifies, even when unchanged.
                final boolean hasToNotify = mCache.containsKey(address);
                if (call != null) {

                    mCache.put(address, call);
                    notifyListeners();
                    
                } else {
                	if (hasToNotify) {
                		notifyListeners();
                	}
					mCache.remove(address);
                }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void id) {
            super.onPostExecute(id);
            synchronized (mQueue) {
                if (!mQueue.isEmpty()) {
                    startWorking(true);
                }
            }
        }
    }

    /**
     * Each instance owns its own Timer thread; the task below runs with no delay and then once per
     * UPDATE_PERIOD until cancelled.
     */
    private class UpdateTimer extends Timer {
        private static final int UPDATE_PERIOD = 2 * 1000; // 2 seconds
        private AtomicBoolean hasFinished = new AtomicBoolean(false);
        private AtomicBoolean hasExtraRun = new AtomicBoolean(false);

        public UpdateTimer() {
            schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (mListeners) {
                        for (ContactChangeListener l : mListeners) {
                            l.onContactCacheUpdated();
                        }
                    }
                    synchronized (ContactsManager.this) {
                        // Consumes a pending extra-run request and keeps the timer alive for one
                        // more period; with no request, the timer is marked finished and stops.
                        if (!hasExtraRun.compareAndSet(true, false)) {
                            hasFinished.set(true);
                            UpdateTimer.this.cancel();
                        }
                    }
                }
            }, 0, UPDATE_PERIOD);
        }

        public boolean hasFinished() {
            return hasFinished.get();
        }

        public void scheduleExtraRun() {
            hasExtraRun.set(true);
        }
    }
}
