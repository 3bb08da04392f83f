package com.talvaren.client.test;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log files in the app's private files, one HTML line per entry.
 */
public class LogFile {

	private static final String TAG = "LogFile";

	/**
	 * Authority of the app's FileProvider, which serves the dumps from the cache directory.
	 */
	private static final String AUTHORITY_SUFFIX = ".fileprovider";

	/**
	 * Adds msg as one HTML line with the time and level; append false starts the file anew.
	 */
	public static synchronized void commitToFile(Context context, String file, String msg, int logLevel, boolean append) {
		String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
		String line = "<font color=\"" + getColor(logLevel) + "\">" + time + " " + Html.escapeHtml(msg) + "</font><br/>\n";
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(file, append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
			out.write(line.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "Cannot write " + file, e);
		} finally {
			close(out);
		}
	}

	/**
	 * The whole file, or "" if there is none.
	 */
	public static synchronized String readFromFile(Context context, String file) {
		FileInputStream in = null;
		try {
			in = context.openFileInput(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} catch (FileNotFoundException e) {
			return "";
		} catch (IOException e) {
			Log.e(TAG, "Cannot read " + file, e);
			return "";
		} finally {
			close(in);
		}
	}

	/**
	 * Copies the file to the cache directory in the background, then offers it as a mail
	 * attachment through the app's FileProvider.
	 */
	public static void asyncDumpLogtoSDAttachToMail(Context context, final String file) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File dump = new File(appContext.getCacheDir(), file);
				FileInputStream in = null;
				FileOutputStream out = null;
				try {
					in = appContext.openFileInput(file);
					out = new FileOutputStream(dump);
					copy(in, out);
				} catch (IOException e) {
					Log.e(TAG, "Cannot dump " + file, e);
					return;
				} finally {
					close(in);
					close(out);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Uri uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + AUTHORITY_SUFFIX, dump);
						Intent send = new Intent(Intent.ACTION_SEND);
						send.setType("text/html");
						send.putExtra(Intent.EXTRA_SUBJECT, file);
						send.putExtra(Intent.EXTRA_STREAM, uri);
						send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Intent chooser = Intent.createChooser(send, file);
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appContext.startActivity(chooser);
					}
				});
			}
		}, "LogFile.dump").start();
	}

	private static String getColor(int logLevel) {
		switch (logLevel) {
			case Log.ERROR :
			case Log.ASSERT :
				return "red";
			case Log.WARN :
				return "#ff8800";
			case Log.INFO :
				return "blue";
			default :
				return "black";
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
