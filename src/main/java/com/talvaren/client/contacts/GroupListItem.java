/*
 * Holds a contacts group row for display and passes it between Android components as a Parcelable.
 * from() fills it from a ContactsContract Groups cursor. The Parcel constructor and writeToParcel
 * must read and write the fields in the same order: long, string, int, string.
 */
package com.talvaren.client.contacts;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.Groups;

public class GroupListItem implements Parcelable
{
	/**
	 * -1 marks a value that was not present in the cursor.
	 */
	public Long mGroupId = -1L;
	public int mContactNumber = -1;
	public String mDisplayName;
	
	public String mSrcId;
	
	/**
	 * Reads the cursor's current row. Absent columns keep their defaults.
	 */
	public static GroupListItem from(Resources res, Cursor cursor) {
		final GroupListItem item = new GroupListItem();

		final int col_group_ID = cursor.getColumnIndex(Groups._ID);
		// SUMMARY_WITH_PHONES is the count of group members that have phone numbers, stored in
		// mContactNumber.
		final int col_cont_ID = cursor.getColumnIndex(Groups.SUMMARY_WITH_PHONES);
		final int col_display = cursor.getColumnIndex(Groups.TITLE);
		final int col_src_id = cursor.getColumnIndex(Groups.SOURCE_ID);

		if (col_group_ID != -1) {
			item.mGroupId = cursor.getLong(col_group_ID);
		}
		if (col_cont_ID != -1) {
			item.mContactNumber = cursor.getInt(col_cont_ID);
		}
		if (col_display != -1) {
			item.mDisplayName = cursor.getString(col_display);
		}
		if (col_src_id != -1) {
			item.mSrcId = cursor.getString(col_src_id);
		}
		return item;
    }
	
	public GroupListItem() {
	}

	/**
	 * Reads in exactly the order writeToParcel wrote. Swapping two reads would misread every field
	 * after them.
	 */
	public GroupListItem(Parcel p) {
		mGroupId = p.readLong();
		mDisplayName = p.readString();
		mContactNumber = p.readInt();
		mSrcId = p.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mGroupId);
		dest.writeString(mDisplayName);
		dest.writeInt(mContactNumber);
		dest.writeString(mSrcId);
	}

	/**
	 * Android uses CREATOR to rebuild instances from a Parcel, so this field must stay public,
	 * static and named CREATOR.
	 */
	public static final Parcelable.Creator<GroupListItem> CREATOR =
	new Parcelable.Creator<GroupListItem>() {
		@Override
		public GroupListItem createFromParcel(Parcel p) {
			return new GroupListItem(p);
		}

		@Override
		public GroupListItem[] newArray(int size) {
			return new GroupListItem[size];
		}
	};
	
}
