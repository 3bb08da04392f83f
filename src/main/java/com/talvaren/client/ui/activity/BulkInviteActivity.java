package com.talvaren.client.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talvaren.client.R;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.fragment.contacts.AbstractContactListFragment;
import com.talvaren.client.ui.fragment.contacts.ContactListFragment;

/**
 * Invites several contacts at once: the contacts who do not use the app, to select from.
 */
public class BulkInviteActivity extends HolaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.invite_friends);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            // Search stays on: the Save action that sends the invitations is in its menu.
            Fragment fragment = ContactListFragment.newInstance(ContactListFragment.SHOW_NON_HOLA_CONTACTS);
            Bundle args = new Bundle();
            args.putBoolean(AbstractContactListFragment.EXTRA_SELECT_CONTACTS_ENABLED, true);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, ContactListFragment.class.getSimpleName()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
