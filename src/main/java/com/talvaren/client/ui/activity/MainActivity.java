package com.talvaren.client.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.talvaren.client.App;
import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.VersionCodes;
import com.talvaren.client.guide.Guide;
import com.talvaren.client.search.SearchBaseFragment;
import com.talvaren.client.test.DebugActionsDialog;
import com.talvaren.client.test.DebugConf;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.fragment.InboxListFragment;
import com.talvaren.client.ui.fragment.PricesListFragment;
import com.talvaren.client.ui.fragment.contacts.ContactTabsFragment;
import com.talvaren.client.ui.fragment.contacts.GroupListFragment;
import com.talvaren.client.ui.fragment.preference.PreferencesActivity;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * The main screen: conversations, contacts, groups and prices as pages, and a search over
 * conversations, messages and contacts in the action bar.
 */
public class MainActivity extends HolaBaseActivity {

    /**
     * The current date, refreshed by MessagingUtils on every time stamp it formats.
     */
    public static Calendar currentCalendar;

    private static final int PAGE_INBOX = 0;
    private static final int PAGE_COUNT = 4;

    /**
     * Result rows each search section shows before its header counts the rest.
     */
    private static final int SEARCH_PREVIEW_RESULTS = 3;

    private static final String FM_TAG_SEARCH_CONVERSATIONS = "talvaren:search_conversations";
    private static final String FM_TAG_SEARCH_MESSAGES = "talvaren:search_messages";
    private static final String FM_TAG_SEARCH_CONTACTS = "talvaren:search_contacts";
    private static final String FM_TAG_DEBUG = "talvaren:debug";

    private static final int ID_SEARCH = 1;
    private static final int ID_NEW_MESSAGE = 2;
    private static final int ID_SETTINGS = 3;
    private static final int ID_SHARE = 4;
    private static final int ID_BUY = 5;
    private static final int ID_DEBUG = 6;

    private ViewPager mViewPager;
    private View mSearchResults;

    @Override
    protected boolean listensToSyncProgress() {
        // The pull-to-refresh of the inbox ends only through the sync callbacks.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!App.isLoggedIn()) {
            Open.startBoot(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        addReceiveAction(Guide.ACTION_START_GREEN_CONTACTS_TUTORIAL);

        Utils.initPagerTabStrip(this, (PagerTabStrip) findViewById(R.id.main_pager_strip));
        mViewPager = (ViewPager) findViewById(R.id.main_pager);
        mViewPager.setOffscreenPageLimit(PAGE_COUNT - 1);
        mViewPager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager()));
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The inbox guide bubble shows only over the inbox page.
                InboxListFragment inbox = getInboxFragment();
                if (inbox != null) {
                    if (position == PAGE_INBOX) {
                        inbox.showGuideifVisible();
                    } else {
                        inbox.hideGuideifVisible();
                    }
                }
            }
        });

        mSearchResults = findViewById(R.id.main_search);

        // After recreation the fragment manager restores the search sections.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_search_conversations, SearchBaseFragment.createSearchFragment(
                            SearchBaseFragment.RESULT_TYPE_CONVERSATION, SEARCH_PREVIEW_RESULTS), FM_TAG_SEARCH_CONVERSATIONS)
                    .add(R.id.main_search_messages, SearchBaseFragment.createSearchFragment(
                            SearchBaseFragment.RESULT_TYPE_MESSAGES, SEARCH_PREVIEW_RESULTS), FM_TAG_SEARCH_MESSAGES)
                    .add(R.id.main_search_contacts, SearchBaseFragment.createSearchFragment(
                            SearchBaseFragment.RESULT_TYPE_CONTACTS, SEARCH_PREVIEW_RESULTS), FM_TAG_SEARCH_CONTACTS)
                    .commit();
            startStartupScreens();
        }
    }

    /**
     * The two-base upgrade comes first; otherwise the default SMS prompt when it is due, and the
     * tour on the first login.
     */
    private void startStartupScreens() {
        if (TwoBaseUpgradeActivity.shouldUpgrade(this)) {
            Intent upgrade = new Intent(this, TwoBaseUpgradeActivity.class);
            upgrade.putExtra(TwoBaseUpgradeActivity.EXTRA_VERSION_TO_UPGRADE_TO, VersionCodes.TWO_DB);
            startActivity(upgrade);
            return;
        }
        if (!MessagingUtils.isDefaultSmsAppNotifier(this) && DefaultSMSAppActivity.isTimeToShowActivity(this)) {
            startActivity(new Intent(this, DefaultSMSAppActivity.class));
        }
        if (Guide.isFirstTimeLoginTour(this)) {
            Open.startTour(this);
        }
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        if (Guide.ACTION_START_GREEN_CONTACTS_TUTORIAL.equals(intent.getAction())) {
            InboxListFragment inbox = getInboxFragment();
            if (inbox != null) {
                mViewPager.setCurrentItem(PAGE_INBOX);
                inbox.startGreenContactTutorial();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchQueryChanged(newText);
                return true;
            }
        });
        MenuItem search = menu.add(Menu.NONE, ID_SEARCH, 0, R.string.search)
                .setIcon(R.drawable.abs__ic_search)
                .setActionView(searchView)
                .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        setSearchShown(true);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        setSearchShown(false);
                        return true;
                    }
                });
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, ID_NEW_MESSAGE, 0, R.string.new_message)
                .setIcon(R.drawable.ic_add_recipients)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, ID_SETTINGS, 0, R.string.settings);
        menu.add(Menu.NONE, ID_SHARE, 0, R.string.share);
        menu.add(Menu.NONE, ID_BUY, 0, R.string.buy);
        if (DebugConf.isReallyInDebug(this)) {
            menu.add(Menu.NONE, ID_DEBUG, 0, "Debug");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ID_NEW_MESSAGE:
                startActivity(new Intent(this, ConversationActivity.class));
                return true;
            case ID_SETTINGS:
                startActivity(new Intent(this, PreferencesActivity.class));
                return true;
            case ID_SHARE:
                Open.prepareAndShare(this);
                return true;
            case ID_BUY:
                Open.visitBuyURL(this);
                return true;
            case ID_DEBUG:
                DebugActionsDialog.newInstance().show(getSupportFragmentManager(), FM_TAG_DEBUG);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the pages for the search sections while the search view is open.
     */
    private void setSearchShown(boolean shown) {
        mSearchResults.setVisibility(shown ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(shown ? View.GONE : View.VISIBLE);
        InboxListFragment inbox = getInboxFragment();
        if (inbox != null) {
            if (shown) {
                inbox.hideGuideifVisible();
            } else if (mViewPager.getCurrentItem() == PAGE_INBOX) {
                inbox.showGuideifVisible();
            }
        }
    }

    private void onSearchQueryChanged(String query) {
        final FragmentManager fm = getSupportFragmentManager();
        for (String tag : new String[] { FM_TAG_SEARCH_CONVERSATIONS, FM_TAG_SEARCH_MESSAGES, FM_TAG_SEARCH_CONTACTS }) {
            SearchBaseFragment<?> section = (SearchBaseFragment<?>) fm.findFragmentByTag(tag);
            // A section reads its views on a query, so it gets one only once it has them.
            if (section != null && section.getView() != null) {
                section.onQueryTextChange(query);
            }
        }
    }

    private InboxListFragment getInboxFragment() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof InboxListFragment) {
                    return (InboxListFragment) fragment;
                }
            }
        }
        return null;
    }

    private static class MainPagerAdapter extends FragmentPagerAdapter {

        private final Context mContext;

        MainPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_INBOX:
                    return InboxListFragment.newInstance();
                case 1:
                    return ContactTabsFragment.newInstance();
                case 2:
                    return GroupListFragment.newInstance();
                default:
                    return PricesListFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_INBOX:
                    return mContext.getString(R.string.conversations);
                case 1:
                    return mContext.getString(R.string.contacts);
                case 2:
                    return mContext.getString(R.string.groups);
                default:
                    return mContext.getString(R.string.prices);
            }
        }
    }
}
