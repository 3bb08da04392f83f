package com.talvaren.client.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;

import com.talvaren.client.util.Utils;

/**
 * Lists the links of a message and opens the chosen one.
 */
public class URLActionSelectionDialog extends HolaBaseDialog {

    private static final String ARG_URLS = "com.talvaren.client.urls";

    /**
     * Only the URL strings are kept, in the arguments, so the list survives recreation.
     */
    public static URLActionSelectionDialog newInstance(URLSpan[] spans) {
        String[] urls = new String[spans.length];
        for (int i = 0; i < spans.length; i++) {
            urls[i] = spans[i].getURL();
        }
        URLActionSelectionDialog dialog = new URLActionSelectionDialog();
        Bundle args = new Bundle();
        args.putStringArray(ARG_URLS, urls);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] urls = getArguments().getStringArray(ARG_URLS);
        return new AlertDialog.Builder(getActivity())
                .setItems(urls, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urls[which]));
                        Utils.openIntent(getActivity(), intent);
                    }
                }).create();
    }
}
