package com.talvaren.client.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a search loader kept for a query, and how many matched in all. The total can exceed
 * the items held when the loader capped its list.
 */
public class SearchResults<T> {

	private List<T> mResults;
	private final String mQuery;
	private int mTotalCount;

	public SearchResults(String query) {
		this(new ArrayList<T>(), query, 0);
	}

	public SearchResults(List<T> results, String query, int totalCount) {
		mResults = results;
		mQuery = query;
		mTotalCount = totalCount;
	}

	/**
	 * May be null.
	 */
	public List<T> getResults() {
		return mResults;
	}

	public int getResultCount() {
		return mResults == null ? 0 : mResults.size();
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	public void setTotalResultsCount(int totalCount) {
		mTotalCount = totalCount;
	}

	public String getQuery() {
		return mQuery;
	}

	/**
	 * Adds the item unless an equal one is held. The total is left to the caller.
	 * @return true if it was added
	 */
	public boolean addIfNotContained(T item) {
		if (mResults == null)
			mResults = new ArrayList<T>();
		if (mResults.contains(item))
			return false;
		return mResults.add(item);
	}

	/**
	 * Adds every item of the other results that is not held yet; the total is left to the caller.
	 */
	public void addAllResultsIfNotContained(SearchResults<T> other) {
		if (other == null || other.getResults() == null)
			return;
		for (T item : other.getResults()) {
			addIfNotContained(item);
		}
	}
}
