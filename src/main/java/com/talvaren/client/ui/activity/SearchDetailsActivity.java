package com.talvaren.client.ui.activity;

import android.os.Bundle;

import com.talvaren.client.R;
import com.talvaren.client.search.SearchBaseFragment;
import com.talvaren.client.ui.HolaBaseActivity;

/**
 * All results of one search section, opened from that section's header.
 */
public class SearchDetailsActivity extends HolaBaseActivity {

    private static final String EXTRA_CONTENT_TO_LOAD = "com.talvaren.client.content_to_load";
    private static final String EXTRA_SEARCH_QUERY = "com.talvaren.client.EXTRA_SEARCH_QUERY";

    private static final String FM_TAG_RESULTS = "talvaren:search_details";

    /**
     * The query still to hand to the section; null once handed over.
     */
    private String mPendingQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // After recreation the restored section keeps its own query.
        if (savedInstanceState == null) {
            final int type = getIntent().getIntExtra(EXTRA_CONTENT_TO_LOAD, SearchBaseFragment.RESULT_TYPE_CONVERSATION);
            mPendingQuery = getIntent().getStringExtra(EXTRA_SEARCH_QUERY);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, SearchBaseFragment.createSearchFragment(type), FM_TAG_RESULTS).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The section has its views from here on; it needs them to take a query.
        if (mPendingQuery != null) {
            SearchBaseFragment<?> section = (SearchBaseFragment<?>) getSupportFragmentManager()
                    .findFragmentByTag(FM_TAG_RESULTS);
            section.onQueryTextChange(mPendingQuery);
            mPendingQuery = null;
        }
    }
}
