/*
 * Lists a group's recipients in an alert dialog and loads each contact's photo thumbnail through
 * an ImageLoader. The recipient list is held in the fragment arguments. onCreateDialog reads it
 * and builds the loader and the adapter, and updateRecipients later replaces the list in both the
 * arguments and the adapter. Tapping a saved contact passes its contact ID to
 * Open.nativeViewContact. Tapping an unsaved, valid number offers to add it as a contact.
 */
package com.talvaren.client.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.ui.adapter.GroupDetailAdapter;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.RecipientList;

public class GroupDetailsDialog extends HolaBaseDialog {
    private static final String ARG_RECIPIENTS = "com.talvaren.client.recipients";
    private ImageLoader mImageLoader;

    /**
     * Built in onCreateDialog. updateRecipients uses it, so it must not be called before the
     * dialog is created.
     */
    GroupDetailAdapter adapter;


    public GroupDetailsDialog() {
        // Public no-arg constructor required for dialog fragment.
        setRetainInstance(false);
    }


    public static GroupDetailsDialog newInstance(RecipientList recipientList) {
        GroupDetailsDialog dialog = new GroupDetailsDialog();
        final Bundle args = new Bundle();
        args.putParcelable(ARG_RECIPIENTS, recipientList);
        dialog.setArguments(args);
        return dialog;
    }

    public void updateRecipients(RecipientList recipientList) {
        // Writing the arguments as well keeps the new list if the dialog is recreated.
        getArguments().putParcelable(ARG_RECIPIENTS, recipientList);
        adapter.setRecipients(recipientList);
        adapter.notifyDataSetChanged();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final RecipientList recipients = getArguments().getParcelable(ARG_RECIPIENTS);

        // Thumbnails are requested at the ic_contact_size dimension for both width and height.
        mImageLoader = new ImageLoader(getHolaActivity(), getHolaActivity().getResources().getDimensionPixelSize(R.dimen.ic_contact_size)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // data is the contact ID.
                return loadContactPhotoThumbnail((Long) data, getImageSize());
            }

            // Asks ContactUtils for a square thumbnail of the given size for that contact ID.
            private Bitmap loadContactPhotoThumbnail(Long data, int imageSize) {
                return ContactUtils.getContactThumbnail(data, getHolaActivity().getContentResolver(), imageSize, imageSize);
            }
        };

        // Shows ic_contact until a photo loads. The cache is added through the activity's fragment
        // manager with a size fraction of 0.1.
        mImageLoader.setLoadingImage(R.drawable.ic_contact);
        mImageLoader.addImageCache(getHolaActivity().getSupportFragmentManager(), 0.1f);
        adapter = new GroupDetailAdapter(getHolaActivity(), recipients, mImageLoader);
        AlertDialog.Builder builder = new AlertDialog.Builder(getHolaActivity());
        ListView listView = new ListView(getHolaActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, final long itemId) {
                final PhoneContact clickedRecipient = (PhoneContact) adapter.getItem(position);
                // A null item is ignored.
                if(clickedRecipient!= null) {
                    if (clickedRecipient.isContact()) {
                        Open.nativeViewContact(getHolaActivity(), clickedRecipient.getContact().getContactID());
                    } else {
                        final String saveNumber = String.format(getHolaActivity().getString(R.string.save_address_to_contacts), clickedRecipient.getPhoneNumber());
                        // A number that fails HolaUtils.isValidNumber gets no prompt.
                        if (HolaUtils.isValidNumber(clickedRecipient.getPhoneNumber())) {
                            AlertDialog dialog = new AlertDialog.Builder(getHolaActivity())
                                    .setMessage(saveNumber)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A contact is added only on Yes; No just closes the
                                            // prompt.
                                            ContactUtils.addContact(getHolaActivity(), clickedRecipient.getPhoneNumber());
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .create();

                            dialog.show();
                        }
                    }
                }
            }
        });
        // The list is the dialog's whole content, with a single OK button that only dismisses it.
        builder.setTitle(R.string.group_details)
                .setView(listView)
                .setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();

        return dialog;
    }

}
