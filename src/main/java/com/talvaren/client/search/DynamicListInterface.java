/*
 * Callback through which a search fragment pushes a new result set into whichever result view it
 * is currently showing.
 */
package com.talvaren.client.search;

public interface DynamicListInterface<ListType> {
	public void setData(SearchResults<ListType> data);
}
