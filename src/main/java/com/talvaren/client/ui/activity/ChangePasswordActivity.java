/*
 * Hosts the change-password screen, whose layout supplies the form, and handles two events. The
 * action bar's home button returns to the preferences screen. The fragment's OnPasswordChanged
 * callback confirms success with a toast and closes the activity.
 */
package com.talvaren.client.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talvaren.client.R;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.fragment.ChangePasswordFragment;
import com.talvaren.client.ui.fragment.preference.PreferencesActivity;

public class ChangePasswordActivity extends HolaBaseActivity implements
		ChangePasswordFragment.OnPasswordChanged {

	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepassword);
		mContext = this;
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent inte = new Intent(mContext, PreferencesActivity.class);
			// CLEAR_TOP reuses a preferences activity already in the back stack and drops the
			// activities above it, instead of stacking a new copy.
			inte.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(inte);
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onSuccessfullyChanged() {
		Toast.makeText(mContext, R.string.change_password_success,
				Toast.LENGTH_LONG).show();
		finish();
	}

}
