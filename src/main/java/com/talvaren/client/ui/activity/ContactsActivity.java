/*
 * Shows one of two contact lists in a single fragment container, chosen by the is_contacts_select
 * extra: a selectable contact list or the contacts of a group. The intent's extras become the
 * fragment's arguments. The same extras set the action bar title and people-count subtitle on
 * every resume. The home button either cancels back to the caller in select mode or returns to the
 * main screen.
 */
package com.talvaren.client.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.R;
import com.talvaren.client.contacts.GroupListItem;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.fragment.contacts.ContactListFragment;
import com.talvaren.client.ui.fragment.contacts.GroupContactListFragment;

public class ContactsActivity extends HolaBaseActivity {
	private static final String TAG = ContactsActivity.class.getSimpleName();

	private boolean isSelectContacts = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);
		
		// A missing intent or extra leaves the activity in group mode.
		isSelectContacts = (getIntent() != null) ? getIntent()
				.getBooleanExtra("com.talvaren.client.is_contacts_select", false)
				: false;
		// This runs before the restore check below, so a recreated activity is tracked again.
		trackScreen();
		if (findViewById(R.id.fragment_container) != null) {
			// On recreation the fragment manager restores the fragment that was already added, so
			// adding another would put two lists in the container.
			if (savedInstanceState != null) {
				return;
			}
			Fragment frag;
			String tag_name;

			if (isSelectContacts) {
				frag = ContactListFragment.newInstance();
				tag_name = ContactListFragment.class.getSimpleName();
			} else {
				frag = GroupContactListFragment.newInstance();
				tag_name = GroupContactListFragment.class.getSimpleName();
			}

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				frag.setArguments(extras);
			} else {
				Log.e(TAG, "Expected arguments are null");
			}

			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, frag, tag_name).commit();
		}
	}

	private void trackScreen() {
		String ga_text;
		if (isSelectContacts) {
			ga_text = "Select Contacts";
		} else {
			ga_text = "Contacts of Groups";
		}
		HolaTrack.trackView(getApplicationContext(), ga_text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initActionBar();
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle args = getIntent().getExtras();
		if (args != null) {
			Resources res = getResources();
			if (args.containsKey("com.talvaren.client.group")) {
				GroupListItem item = args.getParcelable("com.talvaren.client.group");
				actionBar.setTitle(item.mDisplayName);
				int count = item.mContactNumber;
				// The count serves as both the plural selector and the format argument; in
				// English, for example, 1 picks the singular form and prints 1.
				String peopleFound = res.getQuantityString(
						R.plurals.number_of_people, count, count);
				actionBar.setSubtitle(peopleFound);
			} else if (args.containsKey("com.talvaren.client.contacts_number")) {
				actionBar.setTitle(R.string.select_contacts);
				int count = args.getInt("com.talvaren.client.contacts_number");
				String peopleFound = res.getQuantityString(
						R.plurals.number_of_selected_phones, count, count);
				actionBar.setSubtitle(peopleFound);
			}
		}
		actionBar.setDisplayShowTitleEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (isSelectContacts) {
				// A caller waiting for a result receives RESULT_CANCELED; in group mode the main
				// screen is brought forward instead, clearing the activities above it.
				setResult(RESULT_CANCELED);
			} else {
				Intent i = new Intent(this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
