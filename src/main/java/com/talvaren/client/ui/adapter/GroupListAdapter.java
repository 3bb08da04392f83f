/*
 * Shows account-grouped rows from a Cursor as a list, with a header view placed before each run of
 * consecutive rows that share one account. calculateSectionHeaders walks the cursor and fills
 * sectionsIndexer, which maps each header's list position to the Group that header shows.
 * getCount, getItemViewType, getItem, getItemId and getView read that map to tell headers from
 * rows and to turn list positions back into cursor positions. The map is rebuilt when the
 * constructor runs, when swapCursor installs a cursor, and when the registered DataSetObserver
 * reports a change.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.contacts.AccountTypes;
import com.talvaren.client.contacts.GroupListItem;

import java.util.LinkedHashMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class GroupListAdapter extends CursorAdapter {

	private class GroupViewHolder {
		TextView groupName;
		TextView groupContacts;
	}

	public class ViewHolder {
		public TextView textViewType;
		public TextView textViewName;
	}

	/**
	 * Header label for one account; two groups are equal only when both type and name match, which
	 * is how consecutive rows are merged into one section.
	 */
	public class Group {
		String type;
		String name;

		@Override
		public int hashCode() {
			int hash = new HashCodeBuilder(19, 37).append(name)
					.append(type).toHashCode();
			return hash;
		}

		@Override
		public boolean equals(Object obj) {

			if (obj == null)
				return false;

			if (obj == this)
				return true;

			if (!(obj instanceof Group))
				return false;
			Group rhs = (Group) obj;
			return new EqualsBuilder().append(this.name, rhs.name)
					.append(this.type, rhs.type).isEquals();

		}

		/**
		 * The device-account check and the second AccountTypes check each get a fixed label and an
		 * empty name, so all such accounts collapse into a single section whatever their names.
		 */
		public void initByAccount(Context mContext, String _type,
				String _name) {
			if (AccountTypes.isDeviceAccount(_type, _name)) {
				type = mContext.getString(R.string.account_device);
				name = "";
				return;
			} else if (AccountTypes.isAllSamsungAccount(_type, _name)) {
				type = mContext.getString(R.string.account_other);
				name = "";
				return;
			}

			type = AccountTypes.getAccountType(mContext, _type);

			// A null raw type, or an empty label from getAccountType, also falls into the "other"
			// label with an empty name.
			if ((_type == null) || type.equals("")) {
				/* Missing or unknown type: treat as other */
				type = mContext.getString(R.string.account_other);
				name = "";
			} else {
				name = _name;
			}
		}

	}

	private static final String TAG = GroupListAdapter.class.getSimpleName();

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_NORMAL = 1;
	private static final int TYPE_COUNT = 2;

	private static final boolean debug = false;

	/**
	 * Keys are inserted in ascending list position, and getSectionForPosition relies on that
	 * order.
	 */
	private LinkedHashMap<Integer, Group> sectionsIndexer;

	Resources res;
	protected final LayoutInflater mLayoutInflater;

	/**
	 * A content change recomputes the headers; invalidation drops them, so getCount falls back to
	 * the bare row count.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		public void onChanged() {
			calculateSectionHeaders();
		}

		public void onInvalidated() {
			getSectionsIndexer().clear();
		}
	};

	public GroupListAdapter(Context context, Cursor c) {
		super(context, c, 0);
		setSectionsIndexer(new LinkedHashMap<Integer, Group>());
		mLayoutInflater = LayoutInflater.from(context);
		if (c != null) {
			calculateSectionHeaders();
			c.registerDataSetObserver(mDataSetObserver);
		}
		res = context.getResources();
	}

	/**
	 * Each header key is its cursor position plus the number of headers already placed. With rows
	 * A, A, B: row 0 opens A at key 0, and row 2 opens B at key 2+1=3. List positions are then 0
	 * header A, 1 row 0, 2 row 1, 3 header B, 4 row 2.
	 */
	private void calculateSectionHeaders() {

		int cursorPos = 0;
		int sectionIndex = 0;

		// The fresh Group has null fields, so the first row normally differs from it and opens the
		// first header.
		Group previous = new Group();
		Group current;

		Cursor c = getCursor();

		getSectionsIndexer().clear();

		for (c.moveToPosition(-1); c.moveToNext(); cursorPos++) {
			current = getGroup(c);
			if (!previous.equals(current)) {
				getSectionsIndexer().put(cursorPos + sectionIndex, current);
				previous = current;
				sectionIndex++;
			}
		}
	}

	/**
	 * Reads the cursor's current row, so the caller must have positioned the cursor first.
	 */
	private Group getGroup(Cursor c) {
		String type = c.getString(c.getColumnIndex("account_type"));
		String name = c.getString(c.getColumnIndex("account_name"));

		Group group = new Group();
		group.initByAccount(mContext, type, name);
		return group;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		// Row positions are translated to cursor positions before CursorAdapter binds the row
		// through newView and bindView.
		if (getItemViewType(position) == TYPE_NORMAL) {
			Cursor cursor = (Cursor) getItem(position);
			if (cursor == null) {
				v = mLayoutInflater.inflate(R.layout.row_group, null);
			} else {
				int mapCursorPos = getSectionForPosition(position);
				cursor.moveToPosition(mapCursorPos);
				v = super.getView(mapCursorPos, v, parent);
			}
		} else {
			v = getHeaderView(v, position);
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getCount() {
		// Each header adds one position, so the example's 3 rows and 2 headers give 5.
		return super.getCount() + getSectionsIndexer().size();
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_NORMAL;
	}

	public int getPositionForSection(int section) {
		return getSectionsIndexer().containsKey(section) ? section + 1
				: section;
	}

	/**
	 * Maps a position to a section, taking concatenated sections into account.
	 * The position provided is expected to already have accounted for the
	 * separator views.
	 */
	public int getSectionForPosition(int position) {
		int offset = 0;
		// Counts the headers before position, stopping at the first key at or past it. In the
		// example, position 4 has keys 0 and 3 before it and maps to cursor position 2.
		for (Integer pos : getSectionsIndexer().keySet()) {
			if (position <= pos) {
				break;
			} else {
				offset++;
			}
		}
		return position - offset;
	}

	@Override
	public Object getItem(int position) {
		return getItemViewType(position) == TYPE_NORMAL ? super.getItem(
				getSectionForPosition(position)) : super
				.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return getItemViewType(position) == TYPE_NORMAL ? super.getItemId(getSectionForPosition(position))
				: super.getItemId(position);
	}

	/**
	 * Yields -1 for header positions.
	 */
	public int getCursorPositionForPosition(int position) {
		return getItemViewType(position) == TYPE_NORMAL ? getSectionForPosition(position)
				: -1;
	}

	@Override
	public int getItemViewType(int position) {

		// A position is a header exactly when it is a key in sectionsIndexer, because only then
		// does getPositionForSection return a different value.
		int size = getPositionForSection(position);

		return (position == size) ? TYPE_NORMAL : TYPE_HEADER;

	}

	@Override
	public void changeCursor(Cursor cursor) {
		// Unlike swapCursor, this closes the replaced cursor.
		Cursor oldCursor = swapCursor(cursor);
		if (oldCursor != null) {
			oldCursor.close();
		}
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {

		// Detaching from the old cursor first stops its later changes from rebuilding headers for
		// the new one.
		if (getCursor() != null) {
			getCursor().unregisterDataSetObserver(mDataSetObserver);
		}

		getSectionsIndexer().clear();
		Cursor oldCursor = super.swapCursor(newCursor);

		if (newCursor != null) {
			calculateSectionHeaders();
			newCursor.registerDataSetObserver(mDataSetObserver);
		}
		return oldCursor;
	}

	public LinkedHashMap<Integer, Group> getSectionsIndexer() {
		return sectionsIndexer;
	}

	public void setSectionsIndexer(LinkedHashMap<Integer, Group> secIndex) {
		this.sectionsIndexer = secIndex;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		GroupViewHolder gvh = (GroupViewHolder) view.getTag();

		// The count both picks the plural form and is formatted into the text.
		GroupListItem group = GroupListItem.from(res, cursor);

		String groupName = group.mDisplayName;

		gvh.groupName.setText(groupName);

		int count = group.mContactNumber;
		String peopleFound = res.getQuantityString(R.plurals.number_of_people,
				count, count);

		gvh.groupContacts.setText(peopleFound);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mLayoutInflater.inflate(R.layout.row_group, parent, false);
		GroupViewHolder gh = new GroupViewHolder();
		gh.groupName = (TextView) v.findViewById(R.id.group_tv_title);
		gh.groupContacts = (TextView) v.findViewById(R.id.group_tv_subtitle);
		v.setTag(gh);
		return v;
	}

	protected View getHeaderView(View v, int position) {
		ViewHolder holder;

		if (v == null) {
			holder = new ViewHolder();
			// getViewTypeCount and getItemViewType keep ListView from handing a row view to this
			// method, so the ViewHolder cast holds.
			v = mLayoutInflater.inflate(R.layout.row_group_header, null);
			holder.textViewType = (TextView) v.findViewById(R.id.group_tv_type);
			holder.textViewName = (TextView) v.findViewById(R.id.group_tv_name);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		Group group = getSectionsIndexer().get(position);
		// A position with no Group keeps whatever text the recycled view already had.
		if(group != null){
			holder.textViewType.setText(group.type);
			holder.textViewName.setText(group.name);
		}

		return v;
	}

}
