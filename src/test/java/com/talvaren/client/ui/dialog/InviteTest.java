package com.talvaren.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.service.InvititationService;
import com.talvaren.client.ui.activity.BulkInviteActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.fragment.contacts.ContactTabsFragment;
import com.talvaren.host.Backend;
import com.talvaren.host.ContactsStore;
import com.talvaren.host.SoapServer;
import com.talvaren.host.TelephonyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Inviting contacts who do not use the app: one from the contacts list, several through bulk
 * invite (at most 10), each time with the server's invitation text shown before the server sends
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	private static final String ME = "+306912345678";

	private Application app;
	private SoapServer server;

	@Before
	public void setUp() throws Throwable {
		app = RuntimeEnvironment.getApplication();
		TelephonyStore.register();
		ContactsStore.register();
		server = SoapServer.start();
		server.pointAt(app);
		server.backend.addAccount(ME.substring(1), "secret1");
		assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void inviteFromTheContactsList() throws Exception {
		addPhone(1, "Bob Stone", "+306922222222");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment tabs = null;
		idle();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ContactTabsFragment) {
				tabs = fragment;
			}
		}
		tabs.getView().findViewById(R.id.group_all).performClick();
		idle();
		ListView all = (ListView) tabs.getView().findViewById(android.R.id.list);
		for (int i = 0; i < 200 && all.getChildCount() < 2; i++) {
			run(50);
		}
		all.getChildAt(1).findViewById(R.id.contact_iv_invite).performClick();

		AlertDialog dialog = preview("Invite Bob Stone");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("+306922222222", sent().get(0).to);
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			run(50);
		}
		assertEquals(app.getString(R.string.invitation_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bulkInviteTakesUpToTenContacts() throws Exception {
		for (int i = 0; i < 11; i++) {
			addPhone(i + 1, (char) ('A' + i) + " Stone", "+3069200000" + (10 + i));
		}
		// With no app users among the contacts, their list offers the bulk invite.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.btn_bulk_invite).performClick();
		Intent start = null;
		for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null;) {
			if (BulkInviteActivity.class.getName().equals(intent.getComponent().getClassName())) {
				start = intent;
			}
		}
		BulkInviteActivity invite = Robolectric.buildActivity(BulkInviteActivity.class, start).setup().get();
		ListView list = (ListView) invite.findViewById(android.R.id.list);
		for (int i = 0; i < 200 && list.getCount() < 22; i++) {
			run(50);
		}
		// Rows alternate: each contact under its own letter.
		for (int position = 1; position < 22; position += 2) {
			list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		}
		assertEquals(app.getString(R.string.bulk_invite_limit_reached, 10), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.bulk_invite_header_subtitle, 10, 10), invite.getSupportActionBar().getSubtitle());

		RoboMenu menu = new RoboMenu(invite);
		invite.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		invite.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		invite.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_save));
		preview(String.format(app.getString(R.string.invite_header_multiple), 10)).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		assertEquals(10, sent().size());
		Intent back = shadowOf(invite).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
	}

	/**
	 * The invitation dialog once the server's preview shows in it.
	 */
	private AlertDialog preview(String title) throws InterruptedException {
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		TextView preview = (TextView) dialog.findViewById(R.id.invitepreview_preview);
		for (int i = 0; i < 200 && preview.length() == 0; i++) {
			run(50);
		}
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(ME + " invites you to send messages for free. Install the app to answer for free.",
				preview.getText().toString());
		return dialog;
	}

	/**
	 * The invitations the server sent, once the app's invitation service has run (at most 10 s).
	 */
	private List<Backend.Sms> sent() throws InterruptedException {
		List<Backend.Sms> sms = new ArrayList<Backend.Sms>();
		for (int i = 0; i < 200 && sms.isEmpty(); i++) {
			run(50);
			sms.addAll(server.backend.takeSms());
		}
		for (Backend.Sms one : sms) {
			assertEquals(ME, one.from);
		}
		return sms;
	}

	/**
	 * Lets the phone run for about the given time: the main looper, and the invitation service as
	 * the system starts it.
	 */
	private void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				if (InvititationService.class.getName().equals(intent.getComponent().getClassName())) {
					Robolectric.buildService(InvititationService.class, intent).create().startCommand(0, 1);
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		idle();
	}

	private void addPhone(long contactId, String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, contactId);
		values.put(ContactsContract.Data.DISPLAY_NAME, name);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
