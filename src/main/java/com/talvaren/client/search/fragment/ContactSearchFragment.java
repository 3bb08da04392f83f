/*
 * Shows contact matches for the current search query. Loader id 1 builds a ContactsSearchLoader
 * from getSearchQuery() and getMaxResults(), and its results go to setResults, which the adapter
 * from constructListViewAdapter renders. The loader starts when the activity is created. It
 * restarts on every query change, and also on each contact cache update while the fragment is
 * added and registered with ContactsManager, which is from onResume to onStop. Tapping a row opens
 * a phone action dialog, and tapping the results header opens SearchDetailsActivity with content
 * code 2 and the query.
 */
package com.talvaren.client.search.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.talvaren.client.R;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.search.DetailedPhoneContact;
import com.talvaren.client.search.SearchBaseFragment;
import com.talvaren.client.search.SearchResults;
import com.talvaren.client.search.fragment.adapter.BaseSearchAdapter;
import com.talvaren.client.search.fragment.adapter.ContactSearchAdapter;
import com.talvaren.client.search.fragment.loader.ContactsSearchLoader;
import com.talvaren.client.ui.activity.SearchDetailsActivity;
import com.talvaren.client.ui.dialog.PhoneActionDialog;

public final class ContactSearchFragment extends SearchBaseFragment<DetailedPhoneContact> implements LoaderManager.LoaderCallbacks<SearchResults<DetailedPhoneContact>>,
        ContactsManager.ContactChangeListener {
    /**
     * Fragment manager tag under which the phone action dialog is shown.
     */
    private static final String FM_TAG_ACTIONS = "talvaren:actions";
    /**
     * Set only by constructListViewAdapter, and read by getResultView, so that method must run
     * before any result view is built.
     */
    private BaseSearchAdapter<DetailedPhoneContact> mAdapter;

    /**
     * {@inheritDoc}
     */
    @Override
    protected BaseSearchAdapter<DetailedPhoneContact> constructListViewAdapter() {
        mAdapter = new ContactSearchAdapter(getActivity());
        return mAdapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View getResultView(DetailedPhoneContact data) {
        Context context = getActivity();

        // Builds a standalone row outside the list, with a null parent. It is bound with the live
        // getSearchQuery() rather than the query stored with the adapter's last results.
        View view = mAdapter.newView(getLayoutInflater(null), context, null);
        mAdapter.bindView(view, context, data, getSearchQuery());
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        super.onQueryTextChange(newText);

        // Restarting drops the running load and calls onCreateLoader again. That call reads
        // getSearchQuery() at that moment, so every text change starts a fresh search.
        getLoaderManager().restartLoader(1, null, this);
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSearchTitleRes() {
        return R.string.contacts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResultItemClicked(View view, DetailedPhoneContact item) {
        PhoneActionDialog dialog = PhoneActionDialog.newInstance(item);
        dialog.show(getFragmentManager(), FM_TAG_ACTIONS);
    }

    public void onStart() {
        super.onStart();

        // The listener is set again on each start. The header click sends content code 2 with the
        // query, while the conversation and message fragments send 0 and 1.
        getSearchResultHeader().setOnHeaderClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = getActivity();
                Intent i = new Intent(context, SearchDetailsActivity.class);
                i.putExtra("com.talvaren.client.content_to_load", 2);
                i.putExtra("com.talvaren.client.EXTRA_SEARCH_QUERY", getSearchQuery());

                context.startActivity(i);
            }
        });
    }

    public void onResume() {
        super.onResume();

        ContactsManager.getInstance(getActivity()).addOnContactListener(this);
    }

    public void onStop() {
        super.onStop();

        ContactsManager.getInstance(getActivity()).removeOnContactListener(this);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If a loader with id 1 already exists, initLoader reuses it; otherwise it calls
        // onCreateLoader. The progress indicator stays on until onLoadFinished or onLoaderReset
        // turns it off.
        getLoaderManager().initLoader(1, null, this);
        setProgressVisibility(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<SearchResults<DetailedPhoneContact>> onCreateLoader(int id, Bundle args) {
        // Any id other than 1 yields null, so this fragment builds only its own loader.
        return id == 1 ? new ContactsSearchLoader(getActivity(), getSearchQuery(), getMaxResults())
                : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<SearchResults<DetailedPhoneContact>> loader,
            SearchResults<DetailedPhoneContact> results) {
        // Callbacks for other loader ids are ignored.
        if (loader.getId() == 1) {
            setProgressVisibility(false);
            setResults(results);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<SearchResults<DetailedPhoneContact>> loader) {
        if (loader.getId() == 1) {
            setProgressVisibility(false);
            // clean the current results
            setResults(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSearchIndicatorIcon() {
        return R.drawable.ic_search_contact;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContactCacheUpdated() {
        // isAdded is checked first, so no loader is restarted while the fragment has no activity.
        if (isAdded())
            getLoaderManager().restartLoader(1, null, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSearchIndicatorDetailsIcon() {
        return R.drawable.ic_ab_search_contact;
    }
}
