package com.talvaren.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.talvaren.client.FreshApp;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.activity.SearchDetailsActivity;
import com.talvaren.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opening what the search found: a message opens its conversation scrolled to it with the
 * query in bold, a contact from the full list offers its actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class SearchHitTest {

	private Application app;
	private Host host;

	@Before
	public void setUp() throws Throwable {
		app = RuntimeEnvironment.getApplication();
		host = Host.get();
		host.soap.backend.addAccount("306912345678", "secret1");
		assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void messageHitOpensItsConversationAtIt() throws Exception {
		for (int i = 0; i < 30; i++) {
			ContentValues sms = new ContentValues();
			sms.put("address", "+306911111111");
			sms.put("body", i == 3 ? "Picnic at noon?" : "Message " + i);
			sms.put("date", 1000000L + i * 60000);
			app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem search = menu.findItem(1);
		search.expandActionView();
		((SearchView) ((ViewGroup) search.getActionView()).getChildAt(0)).setQuery("picnic", false);
		ViewGroup messages = (ViewGroup) main.findViewById(R.id.main_search_messages).findViewById(R.id.results_container);
		for (int i = 0; i < 200 && messages.getChildCount() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(1, messages.getChildCount());
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		messages.getChildAt(0).performClick();

		ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) conversation.findViewById(R.id.conversation_list);
		for (int i = 0; i < 200 && list.getCount() < 30; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(3, list.getFirstVisiblePosition());
		TextView body = (TextView) list.getChildAt(0).findViewById(android.R.id.text1);
		Spanned text = (Spanned) body.getText();
		StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		assertEquals("Picnic", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
	}

	@Test
	public void contactHitOffersItsActions() throws Exception {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, 1L);
		values.put(ContactsContract.Data.DISPLAY_NAME, "Bob Stone");
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, "+306922222222");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());

		// The full list, as the contacts section's header opens it.
		Intent all = new Intent(app, SearchDetailsActivity.class);
		all.putExtra("com.talvaren.client.content_to_load", SearchBaseFragment.RESULT_TYPE_CONTACTS);
		all.putExtra("com.talvaren.client.EXTRA_SEARCH_QUERY", "bob");
		SearchDetailsActivity details = Robolectric.buildActivity(SearchDetailsActivity.class, all).setup().get();
		ListView list = (ListView) details.findViewById(android.R.id.list);
		for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();

		// Not an app user, and the app is the default SMS app: the invitation is offered too.
		AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Bob Stone", shadowOf(actions).getTitle().toString());
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < actions.getListView().getCount(); i++) {
			items.add(actions.getListView().getAdapter().getItem(i).toString());
		}
		assertEquals(Arrays.asList(app.getString(R.string.send_sms), app.getString(R.string.call),
				app.getString(R.string.invite_to_hola), app.getString(R.string.view_contact),
				app.getString(R.string.send_contact_via_sms)), items);
		shadowOf(actions).clickOnItem(0);
		Intent send = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		assertEquals("smsto:+306922222222", send.getDataString());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
