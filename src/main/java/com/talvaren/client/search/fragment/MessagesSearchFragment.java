/*
 * Shows message matches for the current search query. Loader id 2 builds a MessageSearchLoader
 * from getSearchQuery() and getMaxResults(). Its results go through setSearchResults to the
 * MessageSearchAdapter made by constructListViewAdapter. The loader starts when the activity is
 * created and restarts on every query change. Unlike the contact and conversation fragments, this
 * one does not listen for contact cache updates. Tapping a row opens ConversationActivity at that
 * message with the query, and tapping the header opens SearchDetailsActivity with content code 1.
 */
package com.talvaren.client.search.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.talvaren.client.R;
import com.talvaren.client.search.SearchBaseFragment;
import com.talvaren.client.search.SearchResults;
import com.talvaren.client.search.fragment.adapter.BaseSearchAdapter;
import com.talvaren.client.search.fragment.adapter.MessageSearchAdapter;
import com.talvaren.client.search.fragment.loader.MessageSearchLoader;
import com.talvaren.client.sync.WebMessage;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.activity.SearchDetailsActivity;

public class MessagesSearchFragment extends SearchBaseFragment<WebMessage> implements LoaderManager.LoaderCallbacks<SearchResults<WebMessage>> {
    /**
     * Set only by constructListViewAdapter, which must run before getResultView.
     */
    private BaseSearchAdapter<WebMessage> mAdapter;

    /**
     * {@inheritDoc}
     */
    @Override
    protected BaseSearchAdapter<WebMessage> constructListViewAdapter() {
        // isDisplayingAList() is read once, when the adapter is built.
        mAdapter = new MessageSearchAdapter(getActivity(), isDisplayingAList());
        return mAdapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View getResultView(WebMessage data) {
        // Builds a standalone row with a null parent, bound with the live query.
        View view = mAdapter.newView(getLayoutInflater(null), getActivity(), null);
        mAdapter.bindView(view, getActivity(), data, getSearchQuery());
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResultItemClicked(View view, WebMessage item) {
        // The open intent carries the message and the query.
        Intent intent = ConversationActivity.getOpenIntent(getActivity(), item, getSearchQuery());
        startActivity(intent);
    }

    public void onStart() {
        super.onStart();

        getSearchResultHeader().setOnHeaderClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = getActivity();
                Intent i = new Intent(context, SearchDetailsActivity.class);
                // Content code 1 is this fragment's value; the conversation and contact fragments
                // send 0 and 2.
                i.putExtra("com.talvaren.client.content_to_load", 1);
                i.putExtra("com.talvaren.client.EXTRA_SEARCH_QUERY", getSearchQuery());

                context.startActivity(i);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSearchTitleRes() {
        return R.string.messages;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If a loader with id 2 already exists, initLoader reuses it; otherwise it calls
        // onCreateLoader. Progress stays visible until the load finishes or resets.
        getLoaderManager().initLoader(2, null, this);
        setProgressVisibility(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        super.onQueryTextChange(newText);

        // Restarting makes onCreateLoader build a new loader with the query that getSearchQuery()
        // returns now.
        getLoaderManager().restartLoader(2, null, this);
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<SearchResults<WebMessage>> onCreateLoader(int id, Bundle args) {
        // Any id other than 2 yields null.
        return id == 2 ? new MessageSearchLoader(getActivity(), getSearchQuery(), getMaxResults())
                : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<SearchResults<WebMessage>> loader, SearchResults<WebMessage> results) {
        // Only the loader with id 2 updates the results.
        if (loader.getId() == 2) {
            setProgressVisibility(false);
            setSearchResults(results);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<SearchResults<WebMessage>> loader) {
        if (loader.getId() == 2) {
            setProgressVisibility(false);
            // Passing null clears the shown message results.
            setSearchResults(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSearchIndicatorIcon() {
        return R.drawable.ic_search_message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSearchIndicatorDetailsIcon() {
        return R.drawable.ic_ab_search_message;
    }
}
