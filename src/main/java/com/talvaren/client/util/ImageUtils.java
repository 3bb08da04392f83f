package com.talvaren.client.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Contact photos and small bitmap helpers.
 */
public class ImageUtils {

	/**
	 * The fingerprint is the average colour of each cell of a GRID x GRID split of the image.
	 */
	private static final int GRID = 4;

	/**
	 * The contact's thumbnail as a ByteArrayInputStream, or null if it has none.
	 */
	public static InputStream openPhoto(long contactId, ContentResolver cr) {
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = null;
		try {
			cursor = cr.query(photoUri, new String[] { Contacts.Photo.PHOTO }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					return new ByteArrayInputStream(data);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The contact's full-size photo as a FileInputStream, or null if it has none.
	 */
	public static InputStream openDisplayPhoto(long contactId, ContentResolver cr) {
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		Uri displayPhotoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO);
		try {
			AssetFileDescriptor fd = cr.openAssetFileDescriptor(displayPhotoUri, "r");
			return fd == null ? null : fd.createInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Average ARGB colour of each cell of a 4x4 grid, row by row. The same image always gives the
	 * same 16 values, so two runs can be compared with Arrays.equals.
	 */
	public static int[] getMostValuablePixels(Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		final int[] result = new int[GRID * GRID];
		for (int row = 0; row < GRID; row++) {
			for (int col = 0; col < GRID; col++) {
				// Cells of an image smaller than the grid repeat its last row or column.
				final int top = Math.min(row * height / GRID, height - 1), bottom = Math.max(top + 1, (row + 1) * height / GRID);
				final int left = Math.min(col * width / GRID, width - 1), right = Math.max(left + 1, (col + 1) * width / GRID);
				long a = 0, r = 0, g = 0, b = 0;
				for (int y = top; y < bottom; y++) {
					for (int x = left; x < right; x++) {
						final int p = pixels[y * width + x];
						a += p >>> 24;
						r += (p >> 16) & 0xff;
						g += (p >> 8) & 0xff;
						b += p & 0xff;
					}
				}
				final long count = (bottom - top) * (right - left);
				result[row * GRID + col] = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
			}
		}
		return result;
	}

	/**
	 * {1,2,3} gives "1,2,3"; null gives "".
	 */
	public static String getCommaSeparatedPixels(int[] pixels) {
		StringBuilder builder = new StringBuilder();
		if (pixels != null) {
			for (int pixel : pixels) {
				if (builder.length() != 0) builder.append(",");
				builder.append(pixel);
			}
		}
		return builder.toString();
	}

	/**
	 * The bitmap as a JPEG, Base64 encoded on one line.
	 */
	public static String toBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * The bitmap cropped to the circle centred in it, transparent outside.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size (at
	 * least 1x1).
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		final int width = Math.max(1, drawable.getIntrinsicWidth());
		final int height = Math.max(1, drawable.getIntrinsicHeight());
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
