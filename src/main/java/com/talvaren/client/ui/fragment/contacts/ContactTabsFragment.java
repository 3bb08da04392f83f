/*
 * Hosts two contact lists behind a radio group and swaps a Hola-only ContactListFragment or an
 * all-contacts one into a child container. The checked button's ID is kept in a_SelectedId, saved
 * and restored across re-creation, and defaults to the Hola tab.
 */
package com.talvaren.client.ui.fragment.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvaren.client.R;
import com.talvaren.client.ui.fragment.HolaFragment;

public class ContactTabsFragment extends HolaFragment {
	private static final String	TAG = "HolaContactsListFragment";

	private static final String ARG_SELECTED_ID = "com.talvaren.client.selected_id";

	private static final String F_TAG_HOLA_CONTACTS = "talvaren:contacts_hola_fragment";
	private static final String F_TAG_ALL_CONTACTS = "talvaren:contacts_all_fragment";

	private int a_SelectedId = R.id.group_hola;

	public static Fragment newInstance() {
		final ContactTabsFragment f = new ContactTabsFragment();
		return f;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_SELECTED_ID, this.a_SelectedId);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			this.a_SelectedId = savedInstanceState.getInt(ARG_SELECTED_ID);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_contacts, container, false);

		final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
		// Each check change replaces the child fragment and records the new ID for saving.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onSwitchScreenPerformed(checkedId);
				a_SelectedId = checkedId;
			}
		});

		// The listener is attached before the saved button is checked, so checking it can load the
		// matching list.
		final RadioButton button = (RadioButton) view.findViewById(a_SelectedId);
		button.setChecked(true);
		return view;
	}

	/**
	 * Any ID other than the Hola button maps to the all-contacts list; an existing child with the
	 * matching tag is reused rather than rebuilt, then placed in the container with replace.
	 */
	private void onSwitchScreenPerformed(final int checkedId) {
		String fragment_tag;
		if (checkedId == R.id.group_hola) {
			fragment_tag = F_TAG_HOLA_CONTACTS;
		} else {
			fragment_tag = F_TAG_ALL_CONTACTS;
		}

		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = fm.findFragmentByTag(fragment_tag);

		if (fragment == null) {
			if (checkedId == R.id.group_hola) {
				fragment = ContactListFragment.newInstance(ContactListFragment.SHOW_HOLA_CONTACTS);
			} else {
				fragment = ContactListFragment.newInstance();
			}
		}

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, fragment_tag);
		transaction.commit();
	}
}
