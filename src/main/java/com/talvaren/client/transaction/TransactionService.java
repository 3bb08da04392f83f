package com.talvaren.client.transaction;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.talvaren.client.HolaConfig;
import com.talvaren.client.Prefs;
import com.talvaren.client.pdu.GenericPdu;
import com.talvaren.client.pdu.MmsException;
import com.talvaren.client.pdu.PduParser;
import com.talvaren.client.pdu.PduPersister;
import com.talvaren.client.pdu.RetrieveConf;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.DownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an MMS from the content location of its notification row (extra "uri") and turns the
 * row into the retrieved message. Extra "type" 0 follows a notification that just arrived and
 * downloads only while MMS auto-download is on; 1 is a tap and always downloads. The download
 * state is kept in DownloadManager: 129 while it runs, 135 when it fails, 128 after it succeeds.
 */
public class TransactionService extends IntentService {
    private static final String TAG = "TransactionService";

    /**
     * X-Mms-Status of an M-NotifyResp.ind.
     */
    private static final int STATUS_RETRIEVED = 0x81;
    private static final int STATUS_DEFERRED = 0x83;

    public TransactionService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Uri uri = Uri.parse(intent.getStringExtra("uri"));
        int type = intent.getIntExtra("type", 0);

        String location = null;
        String transactionId = null;
        Cursor cursor = getContentResolver().query(uri, new String[] {
                TelephonyWrapper.Mms.CONTENT_LOCATION, TelephonyWrapper.Mms.TRANSACTION_ID
        }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    location = cursor.getString(0);
                    transactionId = cursor.getString(1);
                }
            } finally {
                cursor.close();
            }
        }
        if (location == null) {
            Log.e(TAG, "No notification at " + uri);
            return;
        }

        // A notification that is not downloaded now is deferred at the MMSC.
        if (type == 0 && !Prefs.getMMSAutodownloadEnabled(this)) {
            sendResponse(location, transactionId, STATUS_DEFERRED);
            return;
        }

        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.markState(uri, 129);
        boolean retrieved = false;
        try {
            GenericPdu pdu = new PduParser(get(location)).parse();
            if (pdu == null || pdu.getMessageType() != 132) {
                throw new MmsException("Invalid M-Retrieve.conf from " + location);
            }
            PduPersister.getPduPersister(this).updateRetrieved(uri, (RetrieveConf) pdu,
                    HolaConfig.grouped_enabled);
            retrieved = true;
            downloadManager.markState(uri, 128);
        } catch (Exception e) {
            Log.e(TAG, "Download of " + uri + " failed", e);
            downloadManager.markState(uri, 135);
        }

        // After a notification the MMSC is told the outcome (M-NotifyResp.ind); a download on a tap
        // is acknowledged when it succeeded (M-Acknowledge.ind).
        if (type == 0) {
            sendResponse(location, transactionId, retrieved ? STATUS_RETRIEVED : STATUS_DEFERRED);
        } else if (retrieved) {
            sendResponse(location, transactionId, 0);
        }
    }

    /**
     * Posts an M-NotifyResp.ind with the given status, or an M-Acknowledge.ind for status 0. It
     * goes to the content location when HolaConfig.getNotifyWapMMSC() says so; the app knows no
     * other MMSC address, so otherwise nothing is sent.
     */
    private static void sendResponse(String location, String transactionId, int status) {
        if (!HolaConfig.getNotifyWapMMSC()) {
            return;
        }
        byte[] id = PduPersister.getBytes(transactionId);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x8C); // X-Mms-Message-Type
        pdu.write(status == 0 ? 0x85 : 0x83);
        pdu.write(0x98); // X-Mms-Transaction-ID
        pdu.write(id, 0, id.length);
        pdu.write(0);
        pdu.write(0x8D); // X-Mms-MMS-Version 1.2
        pdu.write(0x92);
        if (status != 0) {
            pdu.write(0x95); // X-Mms-Status
            pdu.write(status);
        }

        try {
            HttpURLConnection conn = open(location);
            try {
                byte[] data = pdu.toByteArray();
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(data.length);
                conn.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "MMSC answered " + conn.getResponseCode());
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to notify the MMSC", e);
        }
    }

    /**
     * The body of a GET of url, failing on an HTTP error or above HolaConfig.getMaxMessageSize().
     */
    private static byte[] get(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (out.size() > HolaConfig.getMaxMessageSize()) {
                    throw new IOException("Message larger than " + HolaConfig.getMaxMessageSize());
                }
            }
            in.close();
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(HolaConfig.getHttpSocketTimeout());
        conn.setReadTimeout(HolaConfig.getHttpSocketTimeout());
        conn.setRequestProperty("User-Agent", HolaConfig.getUserAgent());
        conn.setRequestProperty(HolaConfig.getUaProfTagName(), HolaConfig.getUaProfUrl());
        conn.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
        return conn;
    }
}
