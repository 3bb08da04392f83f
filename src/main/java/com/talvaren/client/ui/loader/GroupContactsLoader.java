package com.talvaren.client.ui.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

/**
 * Loads every phone number of every contact in one group as a MatrixCursor with one row per
 * number, on a worker thread.
 */
public class GroupContactsLoader extends AsyncTaskLoader<Cursor> {
    private Cursor mData;
    private long mGroupId;
    private ContentObserver mObserver;

    private static final String TAG = GroupContactsLoader.class.getSimpleName();

    public GroupContactsLoader(Context ctx, long groupId) {
        super(ctx);
        this.mGroupId = groupId;

    }

	@Override
    public Cursor loadInBackground() {
        Cursor data = getChildrenofGroup(mGroupId, getContext()
                .getContentResolver());
        return data;
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(Cursor data) {
        // A result that arrives after reset is closed and dropped, so mData never holds a cursor
        // from before the reset.
        if (isReset()) {
            // A filer background query came in while the loader is stopped.
            releaseResources(data);
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected
        Cursor oldData = mData;
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            // The identity check stops onStartLoading's redelivery of mData from closing the
            // cursor it just delivered.
            releaseResources(oldData);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // If we currently have a result available, deliver it immediately.
            deliverResult(mData);
        }
        // Registered once, then kept until onReset unregisters it and sets it to null, so the next
        // start registers again.
        if (mObserver == null) {
            mObserver = new LoggingContentObserver();

            Uri lookupUri = Contacts.CONTENT_URI;
            getContext().getContentResolver().registerContentObserver(
                    lookupUri, false, mObserver);
        }

        // The cached cursor is delivered first, then a reload runs only if a change was flagged or
        // nothing is cached.
        if (takeContentChanged() || mData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(Cursor data) {
        // A canceled result is never delivered, so it is closed here.
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data'
        // if needed.
        releaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'data'
        // if needed.
        if (mData != null) {
            releaseResources(mData);
            // Clearing the field makes a start after reset load again instead of delivering a
            // closed cursor.
            mData = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(
                    mObserver);
            mObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void releaseResources(Cursor data) {
        // For a simple List, there is nothing to do. For something like a
        // Cursor, we
        // would close it here.
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    /**
     * Rows are (_id, contact_id, display_name, number, type, label). _id is a running counter, not
     * a contact id, and contact_id repeats for each number. Two contacts with 2 and 1 numbers give
     * _id 0,1,2 and contact_id A,A,B. A negative group id throws. Any other failure returns the
     * rows gathered so far, possibly none. The result is never null.
     */
    MatrixCursor getChildrenofGroup(final long groupID, ContentResolver cr) {
        if (groupID < 0)
            throw new IllegalArgumentException(
                    "Input groupID cannot be less than zero!");
        MatrixCursor returnCursor;
        {
            int counter = 0;
            returnCursor = new MatrixCursor(new String[] { "_id", "contact_id",
                    "display_name", Phone.NUMBER,//"data1"
                    Phone.TYPE, Phone.LABEL, });

            String[] groupProjection = new String[] { "_id", "contact_id",
                    "display_name" };
            String[] phoneProjection = new String[] { "data1", "data2", "data3" };

            Cursor allGroupContacts = null;
            Cursor phones = null;
            try {
                // Sorting by display name keeps all numbers of one contact together in the output
                // order.
                allGroupContacts = cr
                        .query(Data.CONTENT_URI,
                                groupProjection,
                                Data.DATA1 + " = ? ",
                                new String[] { String.valueOf(groupID) },
                                //---GroupMembership类中已经定义DATA1= group_id---
                                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");//按照DISPLAY_NAME排序

                // A null provider result still returns a cursor with the columns and no rows.
                if (allGroupContacts == null)
                    return returnCursor;

                int colContactID = allGroupContacts
                        .getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int colName = allGroupContacts
                        .getColumnIndex(Contacts.DISPLAY_NAME);

                // On an empty cursor moveToFirst leaves it after last, so the loop body does not
                // run.
                allGroupContacts.moveToFirst();
                while (!allGroupContacts.isAfterLast()) {//使用cursor游标进行循环---------------------

                    long contactID = allGroupContacts.getLong(colContactID);
                    String displayName = allGroupContacts.getString(colName);

                    // One query per contact. The contact id is a long joined straight into the
                    // selection, rows without a number are excluded, and numbers come in data row
                    // id order.
                    phones = cr.query(Phone.CONTENT_URI, phoneProjection,
                            Phone.CONTACT_ID + " = " + contactID + " AND "
                                    + Phone.NUMBER + " NOT NULL", null,
                            ContactsContract.Data._ID);

                    int colAdress = phones.getColumnIndex(Phone.NUMBER);
                    int coltype = phones.getColumnIndex(Phone.TYPE);
                    int collabel = phones.getColumnIndex(Phone.LABEL);//获取coloumn的值

                    phones.moveToFirst();
                    while (!phones.isAfterLast()) {
                        String address = phones.getString(colAdress);
                        Integer type = phones.getInt(coltype);
                        String label = phones.getString(collabel);
                        returnCursor.addRow(new Object[] { counter, contactID, //_id
                                displayName, address, type, label });
                        counter++;
                        phones.moveToNext();
                    }
                    // Each per-contact cursor is closed inside the loop. The finally block only
                    // sees one still open if an exception stopped the inner loop.
                    phones.close();

                    allGroupContacts.moveToNext();
                }
            } catch (Exception e) {
                // The exception is logged and swallowed, and the rows added before it remain in
                // the result.
                Log.e(TAG, "Error while getting children of group ID " + groupID, e);
            } finally {
                if (allGroupContacts != null && !allGroupContacts.isClosed())
                    allGroupContacts.close();//关闭cursor并释放资源
                if (phones != null && !phones.isClosed())
                    phones.close();
            }
        }

        return returnCursor;
    }

    public class LoggingContentObserver extends ContentObserver {

        public LoggingContentObserver() {
            // The handler of the loader's thread brings each change there, where it flags the
            // content changed, so a started loader loads again.
            super(new Handler());
        }

        public boolean deliverSelfNotifications(){
            return true;
        }

        public void onChange(boolean selfChange){
            super.onChange(selfChange);
            Log.e(TAG, "~~~~~~" + selfChange);
            onContentChanged();
        }
    }

}
