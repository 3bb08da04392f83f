/*
 * Supplies invitation share text from a background task to two abstract callbacks. A preview
 * cached in preferences is reused while it is fresh and matches the current default locale;
 * otherwise, when online, one is fetched and cached, with the share_text string resource as the
 * fallback when nothing comes back. A SOAP fault is recorded during the background step and
 * reported on the main thread before onTaskFinished, which still receives the fallback text.
 */
package com.talvaren.client.util;

import android.content.Context;
import android.os.AsyncTask;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.entity.InvitePreview;

import java.util.Locale;

public abstract class InvitePreviewTask extends AsyncTask<Void, Void, String> {
	Context mContext;
	/**
	 * Set on the worker thread in doInBackground and read in onPostExecute; null means no fault
	 * was raised.
	 */
	SoapFaultError error;

    public InvitePreviewTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        String previewText;

        final InvitePreview storedInvitePreview = Prefs.getStoredInvitePreview(this.mContext);
        // 10*1000*60 is 600,000 ms, so a preview stored 599,999 ms ago is reused, while one stored
        // 600,000 ms ago or more is fetched again.
        if(null != storedInvitePreview && System.currentTimeMillis() - storedInvitePreview.date < 10*1000*60 //10 minutes
                && Utils.compare(storedInvitePreview.locale, Locale.getDefault().toString())){
            //use cached

            previewText = storedInvitePreview.preview;
        } else {
            InvitePreview preview = null;
            if(Utils.isOnline(mContext)){
                try {
                    preview = Connector.getInvitationPreview(mContext);
                    if(null != preview){
                        Prefs.setStoredInvitePreview(this.mContext, preview);
                    }
                } catch (SoapFaultException e) {
                    e.printStackTrace();
                    this.error = e.getError();
                }
            }

            if(null == preview){
                previewText = this.mContext.getString(R.string.share_text);
            } else {
                previewText = preview.preview;
            }
        }

        return previewText;
    }

    @Override
	protected void onPostExecute(String preview) {
		super.onPostExecute(preview);

        if(null != error){
            onSoapFaultThrown(error);
        }

        onTaskFinished(preview);
	}

    public abstract void onTaskFinished(String previewText);
	public abstract void onSoapFaultThrown(SoapFaultError error);
}
