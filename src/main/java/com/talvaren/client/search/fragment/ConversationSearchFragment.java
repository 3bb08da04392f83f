/*
 * Shows conversation matches for the current search query. Loader id 0 builds a
 * ConversationSearchLoader from getSearchQuery() and getMaxResults(), and setResults passes its
 * results to the ConversationSearchAdapter made by constructListViewAdapter. The loader starts
 * when the activity is created and restarts on every query change. While the fragment is
 * registered with ContactsManager, from onResume to onStop, each contact cache update restarts it
 * and also redraws the rows already shown. Tapping a row lets the conversation open itself.
 * Tapping the header opens SearchDetailsActivity with content code 0 and the query.
 */
package com.talvaren.client.search.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.search.SearchBaseFragment;
import com.talvaren.client.search.SearchResults;
import com.talvaren.client.search.fragment.adapter.BaseSearchAdapter;
import com.talvaren.client.search.fragment.adapter.ConversationSearchAdapter;
import com.talvaren.client.search.fragment.loader.ConversationSearchLoader;
import com.talvaren.client.ui.activity.SearchDetailsActivity;

public class ConversationSearchFragment extends SearchBaseFragment<ConversationContainer> implements
        LoaderManager.LoaderCallbacks<SearchResults<ConversationContainer>>, ContactsManager.ContactChangeListener {
    /**
     * Set only by constructListViewAdapter. getResultView and mNotifyAdapterRunnable both use it,
     * so it must be built before either runs.
     */
    private BaseSearchAdapter<ConversationContainer> mAdapter;
    

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSearchTitleRes() {
        return R.string.conversations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSearchIndicatorIcon() {
        return R.drawable.ic_search_conversation;
    }

    public void onStart() {
        super.onStart();

        getSearchResultHeader().setOnHeaderClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = getActivity();
                Intent i = new Intent(context, SearchDetailsActivity.class);
                // Content code 0 is this fragment's value; the message and contact fragments send
                // 1 and 2.
                i.putExtra("com.talvaren.client.content_to_load", 0);
                i.putExtra("com.talvaren.client.EXTRA_SEARCH_QUERY", getSearchQuery());

                context.startActivity(i);
            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If a loader with id 0 already exists, initLoader reuses it; otherwise it calls
        // onCreateLoader. Progress stays visible until the load finishes or resets.
        getLoaderManager().initLoader(0, null, this);
        setProgressVisibility(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        super.onQueryTextChange(newText);

        // The new loader is built by onCreateLoader with the query that getSearchQuery() returns
        // at restart time.
        getLoaderManager().restartLoader(0, null, this);
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<SearchResults<ConversationContainer>> onCreateLoader(int id, Bundle args) {
        // Any id other than 0 yields null.
        return id == 0 ? new ConversationSearchLoader(getActivity(), getSearchQuery(),
                getMaxResults()) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<SearchResults<ConversationContainer>> loader,
            SearchResults<ConversationContainer> results) {
        // Results from other loader ids are ignored.
        if (loader.getId() == 0) {
            setProgressVisibility(false);
            setResults(results);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<SearchResults<ConversationContainer>> loader) {
        // This reset clears the shown results without checking the loader id.
        setProgressVisibility(false);
        // clean the current results
        setResults(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResultItemClicked(View view, ConversationContainer item) {
        // The clicked conversation starts its own activity from the hosting activity.
        item.startActivity(getActivity());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BaseSearchAdapter<ConversationContainer> constructListViewAdapter() {
        mAdapter = new ConversationSearchAdapter(getActivity());
        return mAdapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View getResultView(ConversationContainer data) {
        // Builds a standalone row with a null parent and binds it with the live query.
        View view = mAdapter.newView(getLayoutInflater(null), getActivity(), null);
        mAdapter.bindView(view, getActivity(), data, getSearchQuery());
        return view;
    }

    public void onResume() {
        super.onResume();

        ContactsManager.getInstance(getActivity()).addOnContactListener(this);
    }

    public void onStop() {
        super.onStop();

        ContactsManager.getInstance(getActivity()).removeOnContactListener(this);
    }
    
    
    /**
     * Kept as a field so the same Runnable is reused on each cache update. It rebinds the rows
     * already on screen while the restarted load is still running.
     */
    private Runnable mNotifyAdapterRunnable = new Runnable() {

        @Override
        public void run() {
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onContactCacheUpdated() {
        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);

            // runOnUiThread runs the runnable at once when called on the UI thread and otherwise
            // posts it there, so the adapter is notified on the UI thread only.
            getActivity().runOnUiThread(mNotifyAdapterRunnable);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getSearchIndicatorDetailsIcon() {
        return R.drawable.ic_ab_search_conversation;
    }
}
