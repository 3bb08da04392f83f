package com.talvaren.client.search.fragment.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.talvaren.client.search.SearchResults;

public abstract class SearchLoader<T> extends AsyncTaskLoader<SearchResults<T>>
{
	private static final boolean DEBUG = true;
	/**
	 * RETURN_ALL means no cap. Any other value caps the list, while subclasses still count every
	 * match toward the total.
	 */
	public static final int RETURN_ALL = -1;
	
	private SearchResults<T> mSearchResults;
	private String mQuery;

	private int maxResultCount;
	public SearchLoader(Context context, String query, int maxResultCount)
	{
		super(context);
		// The query is trimmed once here. A null or whitespace-only query skips the subclass
		// entirely and yields a null result.
		mQuery = query == null ? null : query.trim();
		this.maxResultCount = maxResultCount;
	}
	
	@Override
	public final SearchResults<T> loadInBackground() {
		final SearchResults<T> returning;
		if(TextUtils.isEmpty(mQuery))
		{
			returning = null;
		}
		else
		{			
			returning = loadInBackground(mQuery, maxResultCount);
			// Enforces the rule that subclasses never return more items than requested. RETURN_ALL
			// and 0 are not checked because of the > 0 test.
			if(DEBUG) {
				if(returning != null && maxResultCount > 0 &&  returning.getResultCount() > maxResultCount)
				{
					throw new RuntimeException("SearchLoader's loadInBackground must not return more results than requested ["+returning.getResultCount()+"/"+maxResultCount+"]");
				}
			}
		}
		return returning;
	}
	/**
	 * Called only with a non-empty, trimmed query. It may return null, and its total may exceed
	 * the number of items.
	 */
	abstract SearchResults<T> loadInBackground(String query, int maxResultCount);
	
	@Override
	public void deliverResult(SearchResults<T> convs) {
		if (isReset()) {
			// An async query came in while the loader is stopped.  We
			// don't need the result.
			onReleaseResources(convs);
		}
		
		SearchResults<T> oldData = mSearchResults;
		mSearchResults = convs;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(convs);
		}
		
		// At this point we can release the resources associated with
		// 'oldData' if needed; now that the new result is delivered we
		// know that it is no longer in use.
		if (oldData != null) {
			onReleaseResources(oldData);
		}
	}
	
	/**
	 * Starts an asynchronous load of the search results. When the result is ready the callbacks
	 * will be called on the UI thread. If a previous load has been completed and is still valid
	 * the result may be passed to the callbacks immediately.
	 *
	 * Must be called from the UI thread
	 */
	@Override
	protected void onStartLoading() {
		if (mSearchResults != null) {
			deliverResult(mSearchResults);
		}

		// A cached result is delivered at once, and a fresh load still runs if the content changed
		// since.
		if (mSearchResults == null || takeContentChanged()) {
		// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * Must be called from the UI thread
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		if (mSearchResults != null) {
			onReleaseResources(mSearchResults);
			mSearchResults = null;
		}
		
	}

	@Override
	public void onCanceled(SearchResults<T> data) {
		// A cancelled load still hands over non-null data instead of dropping it.
		if (data != null) {
			deliverResult(data);
		}

		super.onCanceled(data);
		
		// The load has been canceled, so we should release the resources
		// associated with 'data'.
		onReleaseResources(data);
	}

	private void onReleaseResources(SearchResults<T> data) {
		// Search results hold no resources to release.
	}

}
