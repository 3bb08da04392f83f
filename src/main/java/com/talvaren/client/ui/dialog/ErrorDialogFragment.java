/*
 * Shows an alert for a server fault, picking a fixed message by error ID or falling back to the
 * fault's localised description. createDialog stores the ID and the localised text in the fragment
 * arguments, so the dialog can be rebuilt after recreation. For IDs 420 and 421 the positive
 * button opens the market link and the dialog cannot be cancelled. For 5, 6712 and 6715 the dialog
 * is flagged so that dismissing it starts an unsync of this device and kicks the user. The flag
 * survives recreation through the saved instance state.
 */
package com.talvaren.client.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.service.UnsyncService;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Utils;

public class ErrorDialogFragment extends HolaBaseDialog {

    private static final String DISMISSABLE = "com.talvaren.client.DISMISSABLE";
    /**
     * Set only in onCreateDialog for the not_authorized IDs. When true, onDismiss unsyncs the
     * device and kicks the user.
     */
    private boolean mUserDismissable;

    private static final String ARG_ERROR_ID = "com.talvaren.client.error_id";
    private static final String ARG_LOCALISED_ERROR = "com.talvaren.client.localised_error";
    /**
     * Prefix used by getMessageTag; ID 480 yields the tag error_message_tag:480.
     */
    private static final String ERROR_MESSAGE_TAG = "error_message_tag:";

    public static ErrorDialogFragment createDialog(Context context, SoapFaultError error) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_ERROR_ID, error.getErrorID());
        // The description is resolved with the caller's context now and stored as text, so the
        // fallback message no longer needs the SoapFaultError.
        bundle.putString(ARG_LOCALISED_ERROR, error.getLocalisedErrorDescription(context));
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag after recreation. On first creation it stays false until
        // onCreateDialog sets it.
        if(savedInstanceState != null)
            mUserDismissable = savedInstanceState.getBoolean(DISMISSABLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DISMISSABLE, mUserDismissable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final int errorID = getArguments().getInt(ARG_ERROR_ID);
        final String localisedMessage = getArguments().getString(ARG_LOCALISED_ERROR);
        // Each listed ID maps to its own string resource with an OK button; any other ID shows
        // localisedMessage instead.
        if (errorID == 480) {
            builder.setMessage(R.string.invalid_phone_number).setPositiveButton(R.string.ok, null);
        } else if (errorID == 6698) {
            builder.setMessage(R.string.banned_msisdn_details).setPositiveButton(R.string.ok, null);
        } else if (errorID == 435) {
            builder.setMessage(R.string.invalid_password).setPositiveButton(R.string.ok, null);
        } else if(errorID == 487 || errorID == 497) {
            builder.setMessage(R.string.request_pin_many_requests).setPositiveButton(R.string.ok, null);
        } else if(errorID == 421 || errorID == 420) {
            // The update message is a format string filled in with the app name.
            final String message = String.format(getString(R.string.update_to_latest_detailed), getString(R.string.app_name));
            // setCancelable(false) means the user must choose either the store button or Cancel.
            builder.setTitle(R.string.updated_required)
            .setMessage(message).setIcon(R.drawable.ic_launcher)
            .setPositiveButton(R.string.go_to_play, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Builds an ACTION_VIEW intent for the market link from Prefs and opens it
                    // through Utils.openIntent.
                    final String link = Prefs.getMarketLink(getActivity());
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    Utils.openIntent(getActivity(), intent);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false);
        }else if(errorID == 6712 || errorID == 6715 || errorID == 5){
            // Set while the dialog is being built, so the dismissal that follows triggers the
            // logout steps in onDismiss.
            mUserDismissable = true;
            builder.setMessage(R.string.not_authorized).setPositiveButton(R.string.ok, null);
        } else {
            builder.setMessage(localisedMessage).setPositiveButton(R.string.ok, null);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // isAdded guards the calls that need getActivity, so a dismissal after the fragment has
        // detached does nothing more.
        if (mUserDismissable && isAdded()) {
            final Long myDeviceID = Prefs.getDeviceID(getActivity());
            UnsyncService.startUnsync(getActivity(), myDeviceID);
            // The unsync is started before the kick, and both use the current activity.
            HolaUtils.kickUser(getActivity(), 2);
        }
    }

    public static String getMessageTag(int errorID) {
        return ERROR_MESSAGE_TAG + errorID;
    }
}
