package com.talvaren.client.images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps into ImageViews on worker threads. Subclasses decode the image in
 * {@link #processBitmap(Object)}. While a row waits, it shows the loading image, and a result that
 * arrives for a row already bound to other data is dropped.
 */
public abstract class ImageLoader {

	/**
	 * Longest time a worker waits while work is paused; after it, the worker goes on, so a loader
	 * dropped while paused never holds its threads for good.
	 */
	private static final long MAX_PAUSE_MS = 10000L;

	/**
	 * Own threads, so a paused loader never holds up AsyncTask's shared executor.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private final Resources mResources;
	private final int mImageSize;
	private Bitmap mLoadingBitmap;
	private ImageCache mImageCache;

	private final Object mPauseWorkLock = new Object();
	private boolean mPauseWork = false;

	public ImageLoader(Context context, int imageSize) {
		mResources = context.getResources();
		mImageSize = imageSize;
	}

	/**
	 * Runs on a worker thread. Returning null leaves the loading image in place and caches
	 * nothing.
	 */
	protected abstract Bitmap processBitmap(Object data);

	public int getImageSize() {
		return mImageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
		mImageCache = ImageCache.getInstance(fragmentManager, memCacheSizePercent);
	}

	/**
	 * Cached bitmap for the key, or null. Safe on any thread.
	 */
	protected Bitmap getImageCacheData(String key) {
		return mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
	}

	/**
	 * A null bitmap, or a loader without a cache, is ignored.
	 */
	public void addCachedAvatar(String key, Bitmap bitmap) {
		if (mImageCache != null && bitmap != null) {
			mImageCache.addBitmapToCache(key, bitmap);
		}
	}

	/**
	 * Shows the cached bitmap for String.valueOf(data) at once. Otherwise the loading image is
	 * shown and the bitmap is loaded in the background, unless the same data is already loading
	 * into this view.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			return;
		}
		Bitmap bitmap = getImageCacheData(String.valueOf(data));
		if (bitmap != null) {
			// Replacing the drawable also detaches any worker still loading into this view.
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			final BitmapWorker worker = new BitmapWorker(data, imageView);
			imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, worker));
			sExecutor.execute(worker);
		}
	}

	/**
	 * While paused, workers wait before decoding (e.g. during a fling or a sync).
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Cancels the view's worker if it loads other data. Returns false when the same data is
	 * already loading.
	 */
	private boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorker worker = getBitmapWorker(imageView);
		if (worker != null) {
			if (data.equals(worker.mData)) {
				return false;
			}
			worker.cancel();
		}
		return true;
	}

	private static BitmapWorker getBitmapWorker(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorker();
			}
		}
		return null;
	}

	private class BitmapWorker implements Runnable {
		private final Object mData;
		private final WeakReference<ImageView> mImageViewReference;
		private volatile boolean mCancelled;

		BitmapWorker(Object data, ImageView imageView) {
			mData = data;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		void cancel() {
			mCancelled = true;
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		@Override
		public void run() {
			final long pauseEnd = System.currentTimeMillis() + MAX_PAUSE_MS;
			synchronized (mPauseWorkLock) {
				long left;
				while (mPauseWork && !mCancelled && (left = pauseEnd - System.currentTimeMillis()) > 0) {
					try {
						mPauseWorkLock.wait(left);
					} catch (InterruptedException e) {
						break;
					}
				}
			}

			Bitmap bitmap = null;
			if (!mCancelled && getAttachedImageView() != null) {
				bitmap = processBitmap(mData);
			}
			if (bitmap == null) {
				return;
			}
			addCachedAvatar(String.valueOf(mData), bitmap);

			final Bitmap result = bitmap;
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					final ImageView imageView = getAttachedImageView();
					if (!mCancelled && imageView != null) {
						imageView.setImageBitmap(result);
					}
				}
			});
		}

		/**
		 * The view, while it still shows this worker's loading drawable; null once it was rebound.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = mImageViewReference.get();
			return getBitmapWorker(imageView) == this ? imageView : null;
		}
	}

	/**
	 * Loading image that remembers the worker bound to its view.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorker> mWorkerReference;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorker worker) {
			super(res, bitmap);
			mWorkerReference = new WeakReference<BitmapWorker>(worker);
		}

		BitmapWorker getBitmapWorker() {
			return mWorkerReference.get();
		}
	}
}
