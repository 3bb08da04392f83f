package com.talvaren.client.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.ui.activity.MainActivity;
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

/**
 * The prices page of the main screen: the server's countries under their letters, or the
 * no-connection text when the server cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class PricesTest {

	private Application app;
	private SoapServer server;

	@Before
	public void setUp() throws Throwable {
		app = RuntimeEnvironment.getApplication();
		TelephonyStore.register();
		ContactsStore.register();
		server = SoapServer.start();
		server.pointAt(app);
		server.backend.addAccount("306912345678", "secret1");
		assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void pricesByCountry() throws Exception {
		server.backend.addPrice("Greece", "30", "GR", 202, "\u20ac0.04");
		server.backend.addPrice("Australia", "61", "AU", 505, "\u20ac0.09");
		server.backend.addPrice("Germany", "49", "DE", 262, "\u20ac0.06");
		View prices = pricesPage();
		ListView list = (ListView) prices.findViewById(android.R.id.list);
		for (int i = 0; i < 200 && list.getCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, prices.findViewById(R.id.prices_header).getVisibility());
		assertEquals("A", text(list, 0, R.id.header));
		assertEquals("Australia", text(list, 1, R.id.country_name));
		assertEquals("\u20ac0.09", text(list, 1, R.id.country_price));
		assertEquals("G", text(list, 2, R.id.header));
		assertEquals("Greece", text(list, 4, R.id.country_name));
		assertEquals("\u20ac0.04", text(list, 4, R.id.country_price));
	}

	@Test
	public void noServerShowsNoConnection() throws Exception {
		server.stop();
		View prices = pricesPage();
		TextView empty = (TextView) prices.findViewById(android.R.id.empty);
		for (int i = 0; i < 200 && empty.length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(app.getString(R.string.no_data_connection), empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, prices.findViewById(R.id.prices_header).getVisibility());
		assertEquals(View.GONE, prices.findViewById(R.id.prices_loading).getVisibility());
	}

	private static View pricesPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof PricesListFragment) {
				return fragment.getView();
			}
		}
		throw new AssertionError();
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
