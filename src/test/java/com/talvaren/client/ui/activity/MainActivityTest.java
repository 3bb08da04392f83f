package com.talvaren.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.talvaren.client.R;
import com.talvaren.client.VersionCodes;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.ui.fragment.InboxListFragment;
import com.talvaren.client.ui.fragment.PricesListFragment;
import com.talvaren.client.ui.fragment.contacts.ContactTabsFragment;
import com.talvaren.client.ui.fragment.contacts.GroupListFragment;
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
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The main screen and the search: the four pages, the first-start screens, and a query
 * typed into the action bar's search view reaching the sections and the full result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
    public void showsPagesAndStartsTheFirstLoginTour() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.conversations), pager.getAdapter().getPageTitle(0));
        List<Class<?>> pages = new ArrayList<Class<?>>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                pages.add(fragment.getClass());
            }
        }
        assertTrue(pages.contains(InboxListFragment.class));
        assertTrue(pages.contains(ContactTabsFragment.class));
        assertTrue(pages.contains(GroupListFragment.class));
        assertTrue(pages.contains(PricesListFragment.class));

        // The first start shows the default SMS prompt and the tour. Once the prompt has shown,
        // the next start shows neither: the tour comes once, the prompt once a week.
        assertEquals(Arrays.asList(DefaultSMSAppActivity.class.getName(), ProductTour.class.getName()), startedActivities());
        Robolectric.buildActivity(DefaultSMSAppActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Collections.emptyList(), startedActivities());
    }

    @Test
    public void defaultSmsAppNotYetUpgradedStartsTheUpgradeScreen() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(TwoBaseUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(VersionCodes.TWO_DB, upgrade.getIntExtra(TwoBaseUpgradeActivity.EXTRA_VERSION_TO_UPGRADE_TO, -1));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void searchFindsContactAndHeaderOpensAllResults() throws Exception {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, 1L);
        values.put(ContactsContract.Data.DISPLAY_NAME, "Anna Kowalski");
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, "+1 555 010 2345");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem search = menu.findItem(1);
        search.expandActionView();
        ((SearchView) ((ViewGroup) search.getActionView()).getChildAt(0)).setQuery("Kowal", false);

        // The pages give way to the sections, and the contacts section lists the contact.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_search).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_pager).getVisibility());
        final View contacts = main.findViewById(R.id.main_search_contacts);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) contacts.findViewById(R.id.results_container)).getChildCount() == 1;
            }
        });
        assertEquals("Anna Kowalski", ((TextView) contacts.findViewById(R.id.result_displayname)).getText().toString());

        startedActivities();
        contacts.findViewById(R.id.search_header).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchDetailsActivity.class.getName(), details.getComponent().getClassName());
        final SearchDetailsActivity all = Robolectric.buildActivity(SearchDetailsActivity.class, details).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) all.findViewById(android.R.id.list)).getCount() == 1;
            }
        });

        search.collapseActionView();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_pager).getVisibility());
    }

    private List<String> startedActivities() {
        List<String> started = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        Collections.sort(started);
        return started;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.call());
    }
}
