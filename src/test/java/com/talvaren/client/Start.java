package com.talvaren.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvaren.client.connect.Connector;
import com.talvaren.client.ui.activity.BootScreen;
import com.talvaren.host.Host;
import com.talvaren.host.HostApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README, "Start"): the app in its host as a user starts it. HostApp does the host's
 * part (Host) before App starts; then the launcher activity starts, and what the screen shows is
 * written: its visible texts on standard output and a PNG, target/start.png. With
 * -Dstart.login=true a prepared account logs in first, through the app's own login against the
 * backend stand-in, so the main screen shows with that account's conversations. The default test
 * run leaves it out (StartTest covers it there).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** The prepared account: country code and number, and password. */
	static final String[] ACCOUNT = { "30", "6912345678" };
	static final String PASSWORD = "secret1";

	@Test
	public void start() throws Throwable {
		Activity screen = start(Boolean.getBoolean("start.login"));
		for (String text : texts(screen.getWindow().getDecorView())) {
			System.out.println(text);
		}
		File png = new File("target", "start.png");
		writePng(screen, png);
		System.out.println("PNG: " + png.getPath());
	}

	@After
	public void stopHost() {
		Host.get().stop();
	}

	/**
	 * Logs the prepared account in when asked, starts the app's launcher activity and, where it
	 * routes on (a finished BootScreen), the activity it started; lets the phone run until the
	 * screen is still. Returns the activity on screen.
	 */
	static Activity start(boolean login) throws Throwable {
		Host host = Host.get();
		Application app = RuntimeEnvironment.getApplication();
		if (login) {
			prepareAccount(host, app);
			Connector.logIn(app, ACCOUNT, PASSWORD);
		}
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(BootScreen.class, launcher).setup().get();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (screen.isFinishing() && next != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
					next).setup().get();
		}
		// Still when the texts stayed the same for a second (at most 20 s).
		List<String> shown = null;
		for (int still = 0, i = 0; still < 4 && i < 80; i++) {
			host.run(250);
			List<String> now = texts(screen.getWindow().getDecorView());
			still = now.equals(shown) ? still + 1 : 0;
			shown = now;
		}
		return screen;
	}

	/**
	 * The account on the backend with the price list its prices page shows, and on the phone two
	 * contacts, one of them an app user, with an SMS conversation each.
	 */
	private static void prepareAccount(Host host, Application app) {
		host.soap.backend.addAccount(ACCOUNT[0] + ACCOUNT[1], PASSWORD);
		host.soap.backend.addAccount("306922222222", "secret2");
		host.soap.backend.addPrice("Greece", "30", "GR", 202, "\u20ac0.04");
		host.soap.backend.addPrice("Cyprus", "357", "CY", 280, "\u20ac0.04");
		host.soap.backend.addPrice("Germany", "49", "DE", 262, "\u20ac0.06");
		host.soap.backend.addPrice("United Kingdom", "44", "GB", 234, "\u20ac0.05");
		host.soap.backend.addPrice("United States", "1", "US", 310, "\u20ac0.03");
		addContact(app, 1, "Anna Kowalski", "+306911111111");
		addContact(app, 2, "Nikos Petrou", "+306922222222");
		addSms(app, "inbox", "+306911111111", "See you at the station at 8?", 60);
		addSms(app, "sent", "+306922222222", "Happy birthday, Nikos!", 120);
	}

	private static void addContact(Application app, long id, String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, id);
		values.put(ContactsContract.Data.DISPLAY_NAME, name);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private static void addSms(Application app, String box, String address, String body, int minutesAgo) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", System.currentTimeMillis() - minutesAgo * 60000L);
		app.getContentResolver().insert(Uri.parse("content://sms/" + box), values);
	}

	/**
	 * The texts the view shows, in drawing order: each text view's on the screen, the hint of an
	 * empty field.
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return texts;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence text = TextUtils.isEmpty(tv.getText()) && tv instanceof EditText ? tv.getHint() : tv.getText();
			if (!TextUtils.isEmpty(text)) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(texts(group.getChildAt(i)));
			}
		}
		return texts;
	}

	/** Draws the activity's window into a PNG. */
	static void writePng(Activity screen, File png) throws Exception {
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
