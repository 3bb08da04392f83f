/*
 * Shows a menu of actions for a phone contact: send SMS, call, an optional invite, view contact,
 * and send the contact card by SMS. While the list is built, each option's position is written to
 * a static index field, and the click handler compares the clicked position against those fields.
 * The invite option is added only when the app is the default SMS notifier, the number is valid
 * and the number is not registered. Choosing invite, when online, shows an InvitationDialog under
 * a fixed fragment tag.
 */
package com.talvaren.client.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.talvaren.client.HolaTrack;
import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;

public final class PhoneActionDialog extends HolaBaseDialog{

	private static final String KEY_CONTACT = "arg_contact";

	/**
	 * Written on every onCreateDialog and shared by all instances; the click handler reads them.
	 */
	private static int INDEX_SEND_SMS;
	private static int INDEX_CALL;

	private static int INDEX_VIEW_CONTACT;
	private static int INDEX_INVITE;
	private static int INDEX_SEND_CONTACT;

	/**
	 * A null contact throws NullPointerException.
	 */
	public final static PhoneActionDialog newInstance(PhoneContact contact) {
		if(contact == null){
			throw new NullPointerException("PhoneActionDialog cannot take null as an argument");
		}
		final PhoneActionDialog dialog = new PhoneActionDialog();

		final Bundle arguments = new Bundle(1);
		arguments.putParcelable(KEY_CONTACT, contact);
		dialog.setArguments(arguments);
		dialog.setCancelable(true);
		return dialog;
	}

	protected static final String FM_TAG_INVITE = "talvaren:invite";

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final PhoneContact contact = (PhoneContact)getArguments().get(KEY_CONTACT);
		final boolean isDefault = MessagingUtils.isDefaultSmsAppNotifier(getActivity());

		ArrayList<String> array = new ArrayList<String>();

		// array.add(index, value) with index = array.size() appends, and the assignment records
		// that position. Example: without invite the indexes are SMS 0, call 1, view 2, send
		// contact 3. With invite they are invite 2, view 3, send contact 4.
		array.add(INDEX_SEND_SMS = array.size(), getString(R.string.send_sms));
		array.add(INDEX_CALL = array.size(), getString(R.string.call));
		// No invite entry unless it is added below
		INDEX_INVITE = -1;
		// INDEX_INVITE stays -1 when the option is left out, and since no clicked position is -1,
		// that branch is never taken.
		if(isDefault
				&& HolaUtils.isValidNumber(contact.getPhoneNumber())
				&& !contact.isRegisteredNumber()) {
			array.add(INDEX_INVITE = array.size(), getString(R.string.invite_to_hola));
		}
		array.add(INDEX_VIEW_CONTACT = array.size(), getString(R.string.view_contact));
		array.add(INDEX_SEND_CONTACT = array.size(), getString(R.string.send_contact_via_sms));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1, array);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(contact.getDisplayName())
				.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Each index is distinct, so at most one branch runs per click.
						if (which == INDEX_SEND_SMS) {
							HolaTrack.trackUiEvent(getActivity().getApplicationContext(), "send sms");
							Open.startConversation(getActivity(), contact.getPhoneNumber());
						} else if (which == INDEX_CALL) {
							Open.nativeDial(getActivity(), contact.getPhoneNumber());
						} else if (which == INDEX_INVITE) {
							// When offline, a network prompt is shown instead of the invitation
							// dialog.
							if(Utils.isOnline(getHolaActivity())) {
                                InvitationDialog invDialog = (InvitationDialog) getFragmentManager()
                                        .findFragmentByTag(FM_TAG_INVITE);
                                // An existing fragment under FM_TAG_INVITE is reused. If it is
                                // already added it is dismissed first, and then it is shown again.
                                if (invDialog == null) {
                                    invDialog = InvitationDialog.newInstance(contact);
                                } else {
                                    if(invDialog.isAdded()){
                                        invDialog.dismiss();
                                    }
                                }
                                invDialog.show(getFragmentManager(), FM_TAG_INVITE);
                            }
							else {
								HolaUtils.dialogNetworkprompt(getActivity()).show();
							}
						} else if (which == INDEX_VIEW_CONTACT) {
							// This uses the contact's linked contact record for its ID.
							Open.nativeViewContact(getHolaActivity(),
									contact.getContact().getContactID());
						} else if(which == INDEX_SEND_CONTACT) {
							// The contact card text from ContactUtils becomes the body of a new
							// SEND_CONTACT compose screen.
							String body = ContactUtils.getContactsContactCard(contact,getActivity());
							Open.composeBody(getActivity(), body, Open.ComposeType.SEND_CONTACT);
						}
					}
				}).create();

		return dialog;
	}
}
