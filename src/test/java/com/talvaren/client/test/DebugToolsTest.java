package com.talvaren.client.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talvaren.client.App;
import com.talvaren.client.FreshApp;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.ui.activity.BootScreen;
import com.talvaren.client.ui.activity.MainActivity;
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

import java.io.File;

/**
 * The debug tools of a debuggable build from the main screen's menu: a faked incoming SMS
 * lands in the inbox, the MQTT info screen sees the running service, the database is dumped and
 * mailed, and the environment switch unregisters from push, flips the servers and starts over
 * logged out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class DebugToolsTest {

	private Application app;
	private Host host;

	@Before
	public void setUp() throws Throwable {
		app = RuntimeEnvironment.getApplication();
		host = Host.get();
		host.soap.backend.addAccount("306912345678", "secret1");
		assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void fakeSmsLandsInTheInbox() throws Exception {
		debugMenu();
		choose("SMS Faker");
		AlertDialog faker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText sender = (EditText) faker.findViewById(R.id.fake_recipient);
		assertEquals("306912345678", sender.getText().toString());
		sender.setText("+306911111111");
		((EditText) faker.findViewById(R.id.fake_body)).setText("hello");
		((CheckBox) faker.findViewById(R.id.fake_write)).setChecked(true);
		faker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Cursor inbox = null;
		for (int i = 0; i < 100 && (inbox == null || inbox.getCount() == 0); i++) {
			host.run(100);
			inbox = app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "address", "body" },
					null, null, null);
		}
		assertTrue(inbox.moveToFirst());
		assertEquals("+306911111111", inbox.getString(0));
		assertEquals("0)hello", inbox.getString(1));
		inbox.close();

		MainActivity main = debugMenu();
		choose("Mqtt info");
		TextView info = (TextView) Robolectric.buildActivity(ActivityMqttDebug.class,
				shadowOf(main).getNextStartedActivity()).setup().get().findViewById(R.id.testing_textView);
		assertTrue(info.getText().toString().startsWith("Mqtt service is running."));
	}

	@Test
	public void databaseDumpIsMailed() throws Exception {
		MainActivity main = debugMenu();
		choose("Dump & Send DB");
		File dump = new File(Environment.getExternalStorageDirectory(), "debug_" + HolaDBHelper.DATABASE_NAME);
		Intent chooser = null;
		for (int i = 0; i < 100 && chooser == null; i++) {
			host.run(100);
			for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null;) {
				if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
					chooser = intent;
				}
			}
		}
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(dump), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(app.getDatabasePath(HolaDBHelper.DATABASE_NAME).length(), dump.length());
	}

	@Test
	public void environmentSwitchStartsOverOnTheOtherServers() throws Exception {
		// The switch waits for the push library to unregister, so the app registers first.
		for (int i = 0; i < 100 && host.push.getRecipients().isEmpty(); i++) {
			host.run(100);
		}
		MainActivity main = debugMenu();
		assertEquals("staging", Connector.getEnvironment(app));
		choose("Environment: staging");
		for (int i = 0; i < 100 && !"PRODUCTION".equals(Connector.getEnvironment(app)); i++) {
			host.run(100);
		}
		assertEquals("PRODUCTION", Connector.getEnvironment(app));

		// After a pause the user is logged out and the app starts over.
		Intent boot = null;
		for (int i = 0; i < 50 && boot == null; i++) {
			host.run(100);
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
				if (BootScreen.class.getName().equals(intent.getComponent().getClassName())) {
					boot = intent;
				}
			}
		}
		assertTrue(boot != null);
		assertFalse(App.isLoggedIn());
		assertEquals(3, Prefs.getLogoutReason(app));
		assertTrue(main.isFinishing());
	}

	/** The main screen with its debug menu open. */
	private MainActivity debugMenu() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.run(0);
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem debug = null;
		for (int i = 0; i < menu.size(); i++) {
			if ("Debug".equals(menu.getItem(i).getTitle().toString())) {
				debug = menu.getItem(i);
			}
		}
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, debug);
		return main;
	}

	/** Picks the entry of the list dialog on screen. */
	private void choose(String entry) throws InterruptedException {
		host.run(0);
		AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int i = 0; i < choices.getListView().getCount(); i++) {
			if (entry.equals(choices.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(choices).clickOnItem(i);
				host.run(0);
				return;
			}
		}
		throw new AssertionError(entry);
	}
}
