package com.talvaren.client.images;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Memory cache of bitmaps keyed by string, sized as a fraction of the heap. One cache is kept per
 * FragmentManager, in a retained fragment, so it survives a rotation.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";

	/**
	 * Caches whose retained fragment may still wait in a pending transaction, so a second call in
	 * the same frame does not find it by tag yet.
	 */
	private static final Map<FragmentManager, WeakReference<RetainFragment>> sPending = new WeakHashMap<FragmentManager, WeakReference<RetainFragment>>();

	private final LruCache<String, Bitmap> mMemoryCache;

	private ImageCache(float memCacheSizePercent) {
		mMemoryCache = new LruCache<String, Bitmap>(calculateMemCacheSize(memCacheSizePercent)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// In kilobytes, like the maximum size; at least 1 so every entry counts.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	/**
	 * Returns the cache kept for this FragmentManager, creating it on the first call.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, float memCacheSizePercent) {
		RetainFragment retainFragment;
		synchronized (sPending) {
			WeakReference<RetainFragment> pending = sPending.get(fragmentManager);
			retainFragment = pending == null ? null : pending.get();
			if (retainFragment == null) {
				retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
			}
			if (retainFragment == null) {
				retainFragment = new RetainFragment();
				fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
			}
			sPending.put(fragmentManager, new WeakReference<RetainFragment>(retainFragment));
		}

		if (retainFragment.mCache == null) {
			retainFragment.mCache = new ImageCache(memCacheSizePercent);
		}
		return retainFragment.mCache;
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		mMemoryCache.put(data, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return data == null ? null : mMemoryCache.get(data);
	}

	/**
	 * The given fraction of the maximum heap, in kilobytes. For example 0.1f of a 64 MB heap gives
	 * 6554.
	 */
	public static int calculateMemCacheSize(float percent) {
		return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
	}

	/**
	 * Headless fragment that holds the cache across configuration changes.
	 */
	public static class RetainFragment extends Fragment {
		private ImageCache mCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
