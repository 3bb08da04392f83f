package com.talvaren.client.search;

/**
 * Shows a set of search results; null clears it.
 */
public interface SearchResultAdapter<T> {
	public void setResults(SearchResults<T> results);
}
