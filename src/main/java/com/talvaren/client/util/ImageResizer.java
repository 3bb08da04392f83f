package com.talvaren.client.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images subsampled by a power of two, so that the result is still at least as large as
 * the requested size.
 */
public class ImageResizer {

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * The first stream gives the bounds, the second the image; both are closed here. Null streams
	 * give null.
	 */
	public static Bitmap decodeSampledBitmapFromAssetFileInputStream(FileInputStream boundsStream, FileInputStream imageStream, int reqWidth, int reqHeight) {
		return decodeSampledBitmapFromStreams(boundsStream, imageStream, reqWidth, reqHeight);
	}

	/**
	 * The first stream gives the bounds, the second the image; both are closed here. Null streams
	 * give null.
	 */
	public static Bitmap decodeSampledBitmapFromByteArrayInputStream(ByteArrayInputStream boundsStream, ByteArrayInputStream imageStream, int reqWidth, int reqHeight) {
		return decodeSampledBitmapFromStreams(boundsStream, imageStream, reqWidth, reqHeight);
	}

	private static Bitmap decodeSampledBitmapFromStreams(InputStream boundsStream, InputStream imageStream, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		if (boundsStream != null && imageStream != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(boundsStream, null, options);

			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(imageStream, null, options);
		}
		close(boundsStream);
		close(imageStream);
		return bitmap;
	}

	/**
	 * Largest power of two that keeps both sides at or above the request, e.g. 400x400 to 96x96
	 * gives 4. A zero or negative request (a view not laid out yet) decodes at full size.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
