package com.talvaren.client.ui.fragment.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.talvaren.client.FreshApp;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.MailBox;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.ui.activity.ContactsActivity;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contacts jobs from the main screen: the app users and all contacts with their row and avatar
 * menus, a group's contacts, and contacts picked as the recipients of a new message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class ContactsTest {

	private static final String ANNA = "+306911111111", BOB = "+306922222222", CARL = "+306933333333";

	private Application app;
	private Host host;

	@Before
	public void setUp() throws Throwable {
		app = RuntimeEnvironment.getApplication();
		host = Host.get();
		host.soap.backend.addAccount("306912345678", "secret1");
		assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
		addData(1, "Anna Kowalski", Phone.CONTENT_ITEM_TYPE, ANNA);
		addData(2, "Bob Stone", Phone.CONTENT_ITEM_TYPE, BOB);
		addData(3, "Carl Berg", Phone.CONTENT_ITEM_TYPE, CARL);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void appUsersAllContactsAndTheirMenus() throws Exception {
		RegisteredNumbersCache.getInstance().addNumber(ANNA);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment tabs = page(main, ContactTabsFragment.class);
		ListView users = list(tabs.getView(), 2);
		assertEquals(Arrays.asList("A", "Anna Kowalski"), names(users));
		// Carl turns out to be a user after the list was loaded: the list takes him in.
		MailBox.onContactRegistered(app, CARL);
		assertEquals(Arrays.asList("A", "Anna Kowalski", "C", "Carl Berg"), names(list(tabs.getView(), 4)));

		// A row opens the number's menu: an app user gets no invite; sending opens the conversation.
		users.performItemClick(users.getChildAt(1), 1, 0);
		assertEquals(Arrays.asList("Send message", "Call", "Delete number"), items(menu()));
		shadowOf(menu()).clickOnItem(0);
		idle();
		assertEquals("smsto:" + ANNA, started(main, ConversationActivity.class).getDataString());

		tabs.getView().findViewById(R.id.group_all).performClick();
		idle();
		ListView all = list(tabs.getView(), 6);
		assertEquals(Arrays.asList("A", "Anna Kowalski", "B", "Bob Stone", "C", "Carl Berg"), names(all));
		all.performItemClick(all.getChildAt(3), 3, 0);
		assertTrue(items(menu()).contains(app.getString(R.string.invite_to_hola)));

		// The avatar opens the contact's menu: its card goes into a new message.
		all.getChildAt(3).findViewById(R.id.contact_iv_photo).performClick();
		assertEquals("Bob Stone", shadowOf(menu()).getTitle().toString());
		shadowOf(menu()).clickOnItem(1);
		idle();
		String card = started(main, ConversationActivity.class).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(card, card.startsWith("Bob Stone") && card.contains(BOB));
	}

	@Test
	public void groupOpensItsContacts() throws Exception {
		ContentValues group = new ContentValues();
		group.put(ContactsContract.Groups.TITLE, "Family");
		group.put(ContactsContract.Groups.ACCOUNT_TYPE, "com.google");
		group.put(ContactsContract.Groups.ACCOUNT_NAME, "me@localhost");
		long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group));
		addData(1, "Anna Kowalski", GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id));
		addData(3, "Carl Berg", GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView groups = list(page(main, GroupListFragment.class).getView(), 2);
		assertEquals(Arrays.asList("Family", "2 people"), texts(groups.getChildAt(1)));
		groups.performItemClick(groups.getChildAt(1), 1, 0);

		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class,
				started(main, ContactsActivity.class)).setup().get();
		assertEquals("Family", contacts.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("A", "Anna Kowalski", "C", "Carl Berg"), names(list(contacts.getWindow().getDecorView(), 4)));

		// Bob joins the group while it is shown: the list takes him in.
		addData(2, "Bob Stone", GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id));
		assertEquals(Arrays.asList("A", "Anna Kowalski", "B", "Bob Stone", "C", "Carl Berg"),
				names(list(contacts.getWindow().getDecorView(), 6)));
	}

	@Test
	public void pickedContactsBecomeTheRecipients() throws Exception {
		ConversationActivity compose = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		compose.findViewById(R.id.conversation_ib_selectRecipients).performClick();
		Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;

		// The picker gets its own copy of the request, as from the system, and turns with a
		// contact selected, its state kept across.
		ActivityController<ContactsActivity> picker = Robolectric.buildActivity(ContactsActivity.class, parcel(pick)).setup();
		ListView list = list(picker.get().getWindow().getDecorView(), 6);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Bundle state = new Bundle();
		picker.saveInstanceState(state).pause().stop().destroy();
		picker = Robolectric.buildActivity(ContactsActivity.class, picker.getIntent()).setup(parcel(state));
		list = list(picker.get().getWindow().getDecorView(), 6);
		list.performItemClick(list.getChildAt(3), 3, 0);

		Activity contacts = picker.get();
		RoboMenu menu = new RoboMenu(contacts);
		contacts.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		contacts.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.action_save).isVisible());
		contacts.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_save));
		assertTrue(contacts.isFinishing());

		shadowOf(compose).receiveResult(pick, shadowOf(contacts).getResultCode(), parcel(shadowOf(contacts).getResultIntent()));
		List<String> recipients = new ArrayList<String>(compose.getRecipientList().getAddresses());
		assertEquals(2, recipients.size());
		assertTrue(recipients.toString(), recipients.containsAll(Arrays.asList(ANNA, BOB)));
	}

	private static <T extends Fragment> T page(MainActivity main, Class<T> type) {
		idle();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError(type.getSimpleName());
	}

	/**
	 * The list under the view once it holds the given rows (sections and contacts), at most 10 s.
	 */
	private static ListView list(View root, int rows) throws InterruptedException {
		ListView list = (ListView) root.findViewById(android.R.id.list);
		for (int i = 0; i < 200 && list.getChildCount() < rows; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(rows, list.getChildCount());
		return list;
	}

	/** The first text of each row: a section's letter, a contact's name. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(texts(list.getChildAt(i)).get(0));
		}
		return names;
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The context menu on screen. */
	private static AlertDialog menu() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return items;
	}

	/** The last activity of that class the screen started. */
	private static Intent started(Activity screen, Class<?> type) {
		Intent found = null;
		for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null;) {
			if (type.getName().equals(intent.getComponent().getClassName())) {
				found = intent;
			}
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <T extends android.os.Parcelable> T parcel(T value) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(value, 0);
			parcel.setDataPosition(0);
			return (T) parcel.readParcelable(ContactsTest.class.getClassLoader());
		} finally {
			parcel.recycle();
		}
	}

	private void addData(long contactId, String name, String mimeType, String data1) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, contactId);
		values.put(ContactsContract.Data.DISPLAY_NAME, name);
		values.put(ContactsContract.Data.MIMETYPE, mimeType);
		values.put(ContactsContract.Data.DATA1, data1);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
