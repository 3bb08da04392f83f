package com.talvaren.client.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * An indeterminate progress dialog with an optional title and a message.
 */
public class ProgressDialogFragment extends HolaBaseDialog {

    private static final String ARG_TITLE = "com.talvaren.client.title";
    private static final String ARG_MESSAGE = "com.talvaren.client.message";

    public static ProgressDialogFragment newInstance(String message) {
        return newInstance(null, message);
    }

    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        Bundle args = getArguments();
        if (args != null) {
            dialog.setTitle(args.getString(ARG_TITLE));
            dialog.setMessage(args.getString(ARG_MESSAGE));
        }
        // DialogFragment applies setCancelable to this dialog in onActivityCreated.
        return dialog;
    }
}
