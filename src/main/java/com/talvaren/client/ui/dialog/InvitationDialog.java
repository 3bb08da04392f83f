/*
 * Asks the user to confirm an invitation for one or more phone contacts, showing a preview of the
 * invite text while it loads. The contacts travel in the fragment arguments as a ParcelableList.
 * onStart starts a PreviewFetcherTask, which prefers a stored preview, then a server fetch, then a
 * local share text. Pressing OK hands the contacts to InvititationService and then notifies the
 * optional close listener. An empty preview result reports any SOAP fault and closes the dialog.
 */
package com.talvaren.client.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvaren.client.App;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.entity.InvitePreview;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.service.InvititationService;
import com.talvaren.client.util.ParcelableList;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InvitationDialog extends HolaBaseDialog {
    private static final String TAG = InvitationDialog.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Argument keys; only ARGS_CONTACTS is written by the factories shown here.
     */
    private static final String ARGS_DISPLAYNAME = "com.talvaren.client.invite_display_name";
    private static final String ARGS_MSISDN = "com.talvaren.client.invite_msisdn";
    private static final String ARGS_CONTACTS = "com.talvaren.client.invite_contacts";

    /**
     * Optional; when it is null, the OK button only sends the invitations.
     */
    private OnDialogCnangedListener m_OnDialogCnangedListener;

    private ProgressBar loadingBar;
    private TextView previewText;

    /**
     * The running or last preview task. It is kept so that onStart does not start a second task
     * while one is running.
     */
    private PreviewFetcherTask mPreviewTask;
    /**
     * Set on the task's background thread to the stored or fetched preview, or to null when the
     * fallback text is used. onStart reads it to fill the text without a new fetch.
     */
    private InvitePreview mInvitePreview;

    public static InvitationDialog newInstance(PhoneContact contact) {
        List<PhoneContact> contacts = new ArrayList<PhoneContact>();
        contacts.add(contact);
        return newInstance(contacts);
    }

    public InvitePreview getInvitePreview() {
        return mInvitePreview;
    }


    /**
     * Returns null instead of a dialog when msisdn is null. A null display name is allowed, and
     * the title then falls back to the number.
     */
    public static InvitationDialog newInstance(String displayname, String msisdn) {
        if (msisdn != null) {
            PhoneContact contact = new PhoneContact(displayname, null, null, msisdn);
            return newInstance(contact);
        } else {
            return null;
        }
    }

    public static InvitationDialog newInstance(String msisdn) {
        return newInstance(null, msisdn);
    }

    /**
     * A null or empty list throws NullPointerException. An entry that is not a contact and has an
     * empty phone number throws IllegalArgumentException. A null entry fails at the isContact
     * call.
     */
    public static InvitationDialog newInstance(List<PhoneContact> a_Contacts) {
        if (a_Contacts == null || a_Contacts.isEmpty()) {
            throw new NullPointerException("Argument [a_Contacts] cannot be NULL or empty.");
        }
        for (PhoneContact contact : a_Contacts) {
            if (!contact.isContact() && TextUtils.isEmpty(contact.getPhoneNumber())) {
                throw new IllegalArgumentException("Contacts list should contain contacts " +
                        "that have a phone number.");
            }
        }

        InvitationDialog dialog = new InvitationDialog();
        final Bundle arguments = new Bundle();
        arguments.putParcelable(ARGS_CONTACTS, new ParcelableList(a_Contacts));
        dialog.setArguments(arguments);
        return dialog;
    }


    /**
     * The context is the attached HolaBaseActivity, so this requires onAttach to have run. The
     * contacts list read back here is the one captured by the OK button handler.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getHolaActivity();

        @SuppressWarnings("unchecked")
        final List<PhoneContact> contacts = (List<PhoneContact>) ((ParcelableList) getArguments().getParcelable(ARGS_CONTACTS)).getList();

        HolaTrack.trackUiEvent(context.getApplicationContext(), "invite to hola");        

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_invite_preview, null, false);
        loadingBar = (ProgressBar)view.findViewById(R.id.invitepreview_loadingbar);
        previewText = (TextView) view.findViewById(R.id.invitepreview_preview);

        // Example: with 3 contacts the title is invite_header_multiple formatted with 3. With one
        // contact that has an empty display name, invite_header is formatted with that contact's
        // phone number.
        String title;
        if(contacts.size() > 1) {
            title = String.format(context.getString(R.string.invite_header_multiple), contacts.size());
        }
        else {
            PhoneContact contact = contacts.get(0);
            String displayname = (TextUtils.isEmpty(contact.getDisplayName())) ? contact.getPhoneNumber() : contact.getDisplayName();
            title = String.format(context.getString(R.string.invite_header), displayname);
        }

        final AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(title)
                .setView(view)
                .setInverseBackgroundForced(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The invites are sent first and the listener is told afterwards; the
                        // AlertDialog closes itself after the button handler returns.
                        InvititationService.inviteContacts(context, contacts);

                        if (m_OnDialogCnangedListener != null) {
                            m_OnDialogCnangedListener.onClose();
                        }
                    }
                });

        return dialog.create();
    }


    /**
     * Views come from onCreateDialog, which runs before onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        // A non-empty text means the preview is already shown, so a restart does nothing.
        if(TextUtils.isEmpty(previewText.getText())) {
            if(mInvitePreview == null) {
                loadingBar.setVisibility(View.VISIBLE);
                previewText.setVisibility(View.GONE);

                // A new task is created when none exists or the last one is pending or finished,
                // because an AsyncTask can be executed only once.
                if (mPreviewTask == null || mPreviewTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mPreviewTask = new PreviewFetcherTask();
                    mPreviewTask.execute();
                }
            }
            else {
                previewText.setText(mInvitePreview.preview);
                loadingBar.setVisibility(View.GONE);
                previewText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Produces the preview text off the UI thread and keeps any SOAP fault so that onPostExecute
     * can report it.
     */
    private class PreviewFetcherTask extends AsyncTask<Void, Void, String> {
        SoapFaultError error;
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected String doInBackground(Void... unused) {
            String preview = null;
            InvitePreview previousPreview = Prefs.getStoredInvitePreview(getHolaActivity());

            // 10*60*1000 = 600000 ms. Example: a preview stored 9 minutes ago, whose locale
            // Utils.compare matches with the current default locale string, is reused without any
            // network call. At 11 minutes, or after a locale change, it is fetched again.
            if(previousPreview!=null && (System.currentTimeMillis() - previousPreview.date) < 10*60*1000 //If no more than 10 minutes elapsed
            		&& Utils.compare(previousPreview.locale, Locale.getDefault().toString())) {
                mInvitePreview = previousPreview;
                preview = previousPreview.preview;
            } else {
                InvitePreview invitePreview = null;
                // When offline no request is made, so invitePreview stays null and the fallback
                // text is used.
                if(Utils.isOnline(App.getContext())) {
                    try {
                        invitePreview = Connector.getInvitationPreview(App.getContext());
                        if(invitePreview != null) {
                            // Only a non-null result is stored, so a failed fetch keeps the
                            // earlier stored preview.
                            Prefs.setStoredInvitePreview(App.getContext(), invitePreview);
                        }
                    } catch (SoapFaultException e) {
                        e.printStackTrace();
                        error = e.getError();
                    }
                }
                // This covers offline, a null response and a SOAP fault alike: share_text
                // formatted with the invite link.
                if(invitePreview == null) {
                    mInvitePreview = null;
                    preview = String.format(App.getContext().getString(R.string.share_text), Prefs.getInviteLink());

                }
                else {
                    mInvitePreview = invitePreview;
                    preview = invitePreview.preview;
                }
            }

            return preview;
        }
        /**
         * Runs on the UI thread.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // When the result is empty, the error is reported; error is null unless a SOAP fault
            // occurred. The dialog is then dismissed; both calls are guarded in the base class.
            if(TextUtils.isEmpty(result)) {
                displayErrors(error);
                InvitationDialog.this.dismiss();
            }
            else if(isAdded()) {
                previewText.setText(result);
                loadingBar.setVisibility(View.GONE);
                previewText.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Receives onClose after OK has started the invitations.
     */
    public interface OnDialogCnangedListener {
        void onClose();
    }


    public void setOnDialogCnangedListener(OnDialogCnangedListener a_Listener) {
        m_OnDialogCnangedListener = a_Listener;
    }
}
