/*
 * Keeps MMSBundle objects in memory, keyed by message ID, in an LruCache sized by
 * ImageCache.calculateMemCacheSize(0.1f). init must run before getInstance returns anything but
 * null. Because mCache is static, each constructor call replaces the cache that every instance
 * shares. getMMSBundle and getPart perform the same lookup.
 */
package com.talvaren.client.data;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.talvaren.client.entity.MMSBundle;
import com.talvaren.client.images.ImageCache;

public class MMSBundleCache {
    private static final boolean DEBUG = false;

    private static final String TAG = MMSBundleCache.class.getSimpleName();

    private static MMSBundleCache sInstance;

    private static LruCache<Long, MMSBundle> mCache;

    public static MMSBundleCache getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        sInstance = new MMSBundleCache();
    }

    public MMSBundleCache() {
		mCache = new LruCache<Long, MMSBundle>(
				ImageCache.calculateMemCacheSize(0.1f));
    }

    public void resetCache() {
        synchronized (mCache) {
            mCache.evictAll();
        }
    }
    
    public MMSBundle getMMSBundle(Long _ID) {
		synchronized (mCache) {
			return mCache.get(_ID);
		}
	}


    public MMSBundle getPart(Long messageID) {
        synchronized (mCache) {
            return mCache.get(messageID);
        }
    }

    public void addPart(Long messageID, MMSBundle value) {
        synchronized (mCache) {
            mCache.remove(messageID);
            mCache.put(messageID, value);
        }
    }

    public void removePart(Long messageID) {
        // Unlike resetCache and addPart, this path calls evict on the bundle it takes out.
        MMSBundle bundle = mCache.remove(messageID);
        if (bundle != null) {
            bundle.evict();
        }
    }
}
