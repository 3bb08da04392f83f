/*
 * Keeps an in-memory set of registered phone numbers, loaded by HolaUtils and persisted through
 * saveCache. init builds the singleton and starts a background fill; getInstance returns null
 * until init has run. mFillLock guards the set and mChangeListenersLock guards the listeners.
 * Lookups and addNumber compare numbers in PhoneNumberUtils.toCallerIDMinMatch form, while fill
 * copies HolaUtils' set as it is returned. Listeners are called when fill finds a different set or
 * when notifyListeners is called directly.
 */
package com.talvaren.client.data;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.test.Print;
import com.talvaren.client.util.HolaUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegisteredNumbersCache 
{
	private static final String TAG = "HolaNumbers";
	private static final boolean LOCAL_DEBUG = false;

	private final Set<String> mCache;

	private final Object mFillLock = new Object(); // lock for modifying the cache
	private final Object mChangeListenersLock = new Object(); // used to protect mChangeListeners

	private final HashSet<OnRegisteredNumbersListener> mChangeListeners 
	= new HashSet<OnRegisteredNumbersListener>(2);

	private static RegisteredNumbersCache sInstance;
	private Context mContext;

	public interface OnRegisteredNumbersListener {
		void onRegisteredNumbersModified();
	}

	/**
	 * Package-private; other code obtains the instance through init and getInstance.
	 */
	RegisteredNumbersCache(Context context) {
		mCache = new HashSet<String>();
		mContext = context.getApplicationContext();
	}

	public static RegisteredNumbersCache getInstance() {
		return sInstance;
	}

	public static void init(Context context) {
		sInstance = new RegisteredNumbersCache(context.getApplicationContext());
		// The fill runs on its own thread, so init returns at once and queries see an empty set
		// until that load completes.
		sInstance.refresh();
	}

	public void refresh() { 
		new Thread(new Runnable() {
			@Override
			public void run() {
				fill();
			}
		}, "RegisteredNumbersCache.refresh").start();
	}

	/**
	 * A null result from HolaUtils leaves the cache as it was. The changed flag is true only when
	 * the new set differs from the old one. In that case the listeners are called after mFillLock
	 * is released.
	 */
	public void fill() {
		// Loaded outside mFillLock, so a slow load does not block isRegistered callers.
		Set<String> newRegisteredNumbers = HolaUtils.getRegisteredNumbers(sInstance.mContext);
		if (newRegisteredNumbers != null) {
			boolean changed = false;
			synchronized (mFillLock) {
				if (!sInstance.mCache.equals(newRegisteredNumbers)) {
					changed = true;
				} else {
					changed = false;
				}
				// The set is refilled in place even when equal, so every reader keeps the same Set
				// object.
				sInstance.mCache.clear();
				sInstance.mCache.addAll(newRegisteredNumbers);
			}
			if (changed) {
				// Notify outside the lock
				synchronized (mChangeListenersLock) {
					for (OnRegisteredNumbersListener l : mChangeListeners) {
						l.onRegisteredNumbersModified();
					}
				}
			}
		}
	}

	public void addOnRegisteredChangedListener(
			OnRegisteredNumbersListener l) {
		synchronized (mChangeListenersLock) {
			mChangeListeners.add(l);
		}
	}

	public void removeOnRegisteredChangedListener(
			OnRegisteredNumbersListener l) {
		synchronized (mChangeListenersLock) {
			mChangeListeners.remove(l);
		}
	}

	/**
	 * Prints all registered numbers for debug purposes
	 */
	public void dump() {
		synchronized (mFillLock) {
			Log.d(TAG, "*** RegisteredNumber cache dump ***");
			Print.print(TAG, sInstance.mCache);
		}
	}

	/**
	 * Both stored and queried numbers are compared in min-match form, so differently formatted
	 * versions of one number can match.
	 */
	public boolean isRegistered(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		synchronized (mFillLock) {
			return sInstance.mCache.contains(
					PhoneNumberUtils.toCallerIDMinMatch(number));
		}
	}

	/**
	 * True only when every number is registered; a null or empty list gives false rather than a
	 * vacuous true.
	 */
	public boolean isRegistered(List<String> numbers) {
		if (numbers == null || numbers.isEmpty()) {
			return false;
		}
		synchronized (mFillLock) {
			for (String number : numbers) {
				if (!sInstance.mCache.contains(
						PhoneNumberUtils.toCallerIDMinMatch(number))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * True only for a mix: one registered and one unregistered number give true, while all
	 * registered or all unregistered give false.
	 */
	public boolean isRegisteredAndUnregistered(List<String> numbers) {
		if (numbers == null || numbers.isEmpty()) {
			return false;
		}
		synchronized (mFillLock) {
			boolean registered = false;
			boolean unregistered = false;
			for (String number : numbers) {
				if (sInstance.mCache.contains(PhoneNumberUtils.toCallerIDMinMatch(number))) {
					registered = true;
				} else {
					unregistered = true;
				}
			}
			return registered && unregistered;
		}
	}

	/**
	 * Same all-must-match rule as the list version, applied to each contact's phone number.
	 */
	public boolean isRegisteredContacts(List<PhoneContact> mContacts) {
		if (mContacts == null || mContacts.isEmpty()) {
			return false;
		}
		synchronized (mFillLock) {
			for (PhoneContact number : mContacts) {
				if (!sInstance.mCache.contains(
						PhoneNumberUtils.toCallerIDMinMatch(number.getPhoneNumber()))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * True only when the number was not already present; no listener is told, so callers use
	 * notifyListeners for that.
	 */
	public boolean addNumber(String address) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		synchronized (mFillLock) {
			return sInstance.mCache.add(PhoneNumberUtils.toCallerIDMinMatch(address));
		}
	}
	
	/**
	 * True when the min-match form was present and has been removed; listeners are not notified.
	 */
	public boolean removeNumber(String address) {
		synchronized (mFillLock) {
			return sInstance.mCache.remove(PhoneNumberUtils.toCallerIDMinMatch(address));
		}
	}

	public void notifyListeners() {
		synchronized (mChangeListenersLock) {
			for (OnRegisteredNumbersListener l : mChangeListeners) {
				l.onRegisteredNumbersModified();
			}
		}
	}

	/**
	 * Copied under the lock so HolaUtils writes the snapshot without holding mFillLock.
	 */
	public boolean saveCache() {
		Set<String> snapshot;
		synchronized (mFillLock) {
			snapshot = new HashSet<String>(sInstance.mCache);
		}
		return HolaUtils.saveRegisteredNumbers(mContext, snapshot);
	}

	/**
	 * Empties the set without notifying listeners or touching the saved copy.
	 */
	public void clear() {
		synchronized (mFillLock) {
			sInstance.mCache.clear();
		}
	}

	/**
	 * One number per line, or "[EMPTY]" when the set has none.
	 */
	public String toDebugString() {
		StringBuilder builder = new StringBuilder();
		synchronized (mFillLock) {
			Set<String> keys = sInstance.mCache;
			for (String threadId : keys) {
				if (builder.length() != 0) {
					builder.append("\n");
				}
				builder.append(threadId);
			}
		}
		if (builder.length() == 0) {
			builder.append("[EMPTY]\n");
		}
		return builder.toString();
	}
}
