package com.talvaren.client;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.contacts.GroupListItem;
import com.talvaren.client.entity.InvitePreview;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.ui.activity.BootScreen;
import com.talvaren.client.ui.activity.BulkInviteActivity;
import com.talvaren.client.ui.activity.ContactsActivity;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.activity.PinActivationScreen;
import com.talvaren.client.ui.activity.ProductTour;
import com.talvaren.client.ui.activity.TutorialScreen;
import com.talvaren.client.util.InvitePreviewTask;
import com.talvaren.client.util.RecipientList;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that build intents for app screens and system apps; several log a UI event before
 * opening.
 */
public class Open {
    private static final String TAG = Open.class.getSimpleName();

    public static final String EXTRA_SERIAL_CONTACTS = "com.talvaren.client.contacts_map";

    public static final int ID_SELECT_CONTACTS = 0;

    public enum ComposeType {SEND_CONTACT, FW_MESSAGE}

    /**
     * Call the Contacts sub-Activity in MANAGE mode for a group
     *
     * @param a   the calling Activity
     * @param igl the group to list
     */
    public static void contactActivityByGroup(Context a, GroupListItem igl) {
        Intent i = new Intent(a, ContactsActivity.class);
        // False selects MANAGE mode; the group travels as an extra under the key below.
        i.putExtra("com.talvaren.client.is_contacts_select", false);
        i.putExtra("com.talvaren.client.group", igl);

        a.startActivity(i);
    }

    /**
     * Call the Contacts sub-Activity in SELECT mode
     *
     * @param a            the calling Context
     * @param f            the fragment receiving the result
     * @param recipients   the already selected recipients
     */
    public static void contactActivitySelect(Context a, Fragment f, RecipientList recipients) {
        Intent i = new Intent(a, ContactsActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("com.talvaren.client.contacts", recipients);
        bundle.putBoolean("com.talvaren.client.is_contacts_select", true);
        // recipients must not be null, since its size is read here and sent as a separate extra.
        bundle.putInt("com.talvaren.client.contacts_number", recipients.size());
        i.putExtras(bundle);

        // Started from the fragment, so the result reaches f.onActivityResult with request code
        // ID_SELECT_CONTACTS.
        f.startActivityForResult(i, ID_SELECT_CONTACTS);
    }

    /**
     * Opens an intent for dialing this contact from the address book
     *
     * @param tel the telephone number of the contact
     */
    public static void nativeDial(Context ac, String tel) {
        // A null or empty number does nothing at all, not even the tracking event.
        if (!TextUtils.isEmpty(tel)) {
            HolaTrack.trackUiEvent(ac.getApplicationContext(), HolaTrack.Action.phone_call);
            Uri uri = Uri.parse("tel:" + tel);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            Utils.openIntent(ac, intent);
        }
    }

    /**
     * Opens an intent for view this contact from the address book
     *
     * @param cont_id PhoneContact id in the system
     */
    public static void nativeViewContact(Context ac, long cont_id) {
        HolaTrack.trackUiEvent(ac.getApplicationContext(), HolaTrack.Action.view_contact_details);
        Intent viewContact = new Intent(Intent.ACTION_VIEW);
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cont_id);
        viewContact.setData(contactUri);
        // NEW_TASK lets this start from a context that is not an Activity.
        viewContact.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.openIntent(ac, viewContact);
    }

    /**
     * Opens Hola send activity with pre-filled text.
     *
     * @param message text to send by share intent
     * @param type    {Open.ComposeType.FW_MESSAGE,  Open.ComposeType.SEND_CONTACT}
     */
    public static void composeBody(Context cntx, String message, final ComposeType type) {
        // A null type only skips tracking; the compose screen still opens.
        if (type != null) {
            String action = null;
            switch (type) {
                case SEND_CONTACT:
                    action = HolaTrack.Action.send_contact_via_sms;
                    break;
                case FW_MESSAGE:
                    action = HolaTrack.Action.message_fw;
                    break;
                default:
                    break;
            }
            if (action != null) {
                HolaTrack.trackUiEvent(cntx.getApplicationContext(), action);
            }
        }
        // Always opens ConversationActivity directly, with the message as the shared text.
        nativeShareIntent(cntx, true, null, message);

    }

    /**
     * Starts Activity for inviting contacts from the phone book
     *
     * @param a_Context the calling Activity
     */
    public static void startBulkInvite(Context a_Context) {
        Intent intent = new Intent(a_Context, BulkInviteActivity.class);
        a_Context.startActivity(intent);
    }

    /**
     * Starts Activity for conversation view,
     *
     * @param context   the calling Activity
     * @param addresses a list of addresses for conversation
     */
    public static void startConversation(Context context,
                                         List<String> addresses) {
        Intent intent = ConversationActivity.getOpenIntent(context, addresses);
        context.startActivity(intent);
    }

    /**
     * Start Hola conversation with the supplied address
     */
    public static void startConversation(Context context, String address) {
        List<String> _addrs = new ArrayList<String>(1);
        _addrs.add(address);
        Intent intent = ConversationActivity.getOpenIntent(context, _addrs);
        context.startActivity(intent);
    }

    /**
     * Hola conversation with the phone number of the contact
     */
    public static void startConversation(Context context,
                                         PhoneContact address) {
        List<String> _addrs = new ArrayList<String>(1);
        // address must not be null; its number becomes the only conversation address.
        _addrs.add(address.getPhoneNumber());
        startConversation(context, _addrs);
    }

    /**
     * Launches Intent.ACTION_SEND for share invitation by other apps
     *
     * @param shareText text to share by invitation from other apps
     */
    public static void shareInvitationText(Context context, String shareText) {
        // A null or empty text falls back to R.string.share_text.
        String textToShare = TextUtils.isEmpty(shareText) ? context.getString(R.string.share_text) : shareText;
        String chooserTitle = context.getResources().getString(
                R.string.invite_friends);
        nativeShareIntent(context, false, chooserTitle, textToShare);
    }

    /**
     * Launches Intent.Action_SEND to create Hola SMS to share a message or to
     * share it through the chooser
     *
     * @param viaHOLA    TRUE to launch a Hola SMS, false to launch chooser
     * @param title      the chooser title
     * @param sharedText text to fill-in by calling Intent
     */
    public static void nativeShareIntent(Context context, boolean viaHOLA, String title, String sharedText) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        share.putExtra(Intent.EXTRA_TEXT, sharedText);

        // An explicit class means only ConversationActivity receives the share. Otherwise the
        // system chooser is shown with the given title.
        if (viaHOLA) {
            share.setClass(context, ConversationActivity.class);
        } else {
            share = Intent.createChooser(share, title);
        }
        Utils.openIntent(context, share);

    }

    /**
     * Shortcut for sharing conversation someplace through the native chooser
     *
     * @param _C             context
     * @param textToTeferral text to share
     */
    public static void shareConversationContent(Context _C,
                                                String textToTeferral) {
        nativeShareIntent(_C, false, _C.getString(R.string.share),
                textToTeferral);
    }

    /**
     * Shares an invitation, loading the invitation text first if it is not stored
     */
    public static void prepareAndShare(final Context context) {
        if (context == null)
            return;

        HolaTrack.trackUiEvent(context.getApplicationContext(), HolaTrack.Action.share);

        // A stored preview is shared at once; otherwise it is fetched first behind a progress
        // dialog. An empty stored preview falls back to the default share text.
        InvitePreview inv = Prefs.getStoredInvitePreview(context);
        if (inv != null) {
            String shareText = inv.preview;
            shareInvitationText(context, shareText);
        } else {
            InvitePreviewTask invitePreviewTask = new InvitePreviewTask(context) {
                private ProgressDialog d;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog is tied to the calling context and dismissed in onPostExecute.
                    d = ProgressDialog.show(context, null,
                            context.getString(R.string.loading));
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (d != null)
                        d.dismiss();
                }

                @Override
                public void onSoapFaultThrown(SoapFaultError error) {
                }

                @Override
                public void onTaskFinished(String preview) {
                    // The fetched preview goes through shareInvitationText, so an empty result
                    // still shares the default text.
                    shareInvitationText(context, preview);
                }

            };
            invitePreviewTask.execute();
        }
    }

    /**
     * @param context the calling context
     */
    public static void startBoot(Context context) {
        Intent i = new Intent(context, BootScreen.class);
        // CLEAR_TOP closes any activities above an existing BootScreen in the task.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Launches Product Tour
     *
     * @param context caller context
     */
    public static void startTour(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ProductTour.class);
        context.startActivity(intent);
    }

    /**
     * Opens PIN activation, or the Main activity if the user is already logged in
     *
     * @param context the calling context
     */
    public static void startPinActivation(Context context) {
        // A non-empty user ID counts as logged in, so activation is skipped.
        if (!TextUtils.isEmpty(Prefs.getUserID(context))) {
            Log.d(TAG, "User already logged in");
            Intent main = new Intent(context,
                    MainActivity.class);
            context.startActivity(main);
        } else {
            Intent activation = new Intent(context, PinActivationScreen.class);
            // REORDER_TO_FRONT brings an existing activation screen forward instead of stacking a
            // new one.
            activation.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activation.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(activation);
        }

    }

    /**
     * Opens the web browser to show a buy link
     *
     * @param ac the calling context
     * @return TRUE if success, FALSE if url fails to open
     */
    public static boolean visitBuyURL(Context ac) {
        HolaTrack.trackUiEvent(ac.getApplicationContext(), HolaTrack.Action.buy);
        Intent browser = new Intent(Intent.ACTION_VIEW);
        // The session ID is appended to the buy link as is, with no separator added here.
        browser.setData(Uri.parse(Prefs.getBuyLink(ac)
                + Prefs.getSessionID(ac)));

        return Utils.openIntent(ac, browser);
    }

    /**
     * Opens the web browser to show a page address
     *
     * @param ac  calling context
     * @param url the url address
     * @return TRUE if success, FALSE if url fails to open
     */
    public static boolean visitURL(Context ac, String url) {
        Intent openPageIntent = new Intent(Intent.ACTION_VIEW);
        openPageIntent.setData(Uri.parse(url));
        return Utils.openIntent(ac, openPageIntent);
    }

    /**
     * Opens the tutorial screen as an info dialog
     *
     * @param theme color of the dialog, 0 to 2
     */
    public static void showTutorialDialog(Context context,
                                          CharSequence title, CharSequence message, int theme,
                                          int a_TitleImage, int a_SideImage) {
        Intent tutor = new Intent(context, TutorialScreen.class);

        tutor.putExtra(
                "com.talvaren.client.title",
                title);
        tutor.putExtra(
                "com.talvaren.client.message",
                message);
        // 0 means no image, and the extra is then left out.
        if (a_TitleImage != 0) {
            tutor.putExtra(
                    "com.talvaren.client.title_image",
                    a_TitleImage);
        }
        if (a_SideImage != 0) {
            tutor.putExtra(
                    "com.talvaren.client.side_image",
                    a_SideImage);
        }
        // Only themes 0 to 2 are passed on. Any other value is logged, and the screen still starts
        // without the color extra.
        switch (theme) {
            case 0:
            case 1:
            case 2: {
                tutor.putExtra(
                        "com.talvaren.client.color", theme);
                break;
            }
            default: {
                Log.e(TAG, "Invalid color for tutorial Dialog");
                break;
            }
        }
        context.startActivity(tutor);
    }

    public static void startWirelessSettings(Context ac) {
        ac.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * @param openUri the conversation uri
     * @return true if success
     */
    public static boolean openConversation(Context context, Uri openUri) {
        // A null uri returns false without starting anything.
        if (openUri == null) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, openUri);
        intent.setData(openUri);
        context.startActivity(intent);
        return true;
    }
}
