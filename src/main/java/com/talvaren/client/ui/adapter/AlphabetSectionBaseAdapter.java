package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.data.RegisteredNumbersCache;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Cursor adapter that inserts one header row before each letter section of a cursor sorted by the
 * indexed column. With Adam, Anna, Carl the list is: 0 header A, 1 Adam, 2 Anna, 3 header C, 4
 * Carl.
 */
public abstract class AlphabetSectionBaseAdapter extends CursorAdapter implements
        SectionIndexer {

    private static final String TAG = AlphabetSectionBaseAdapter.class
            .getSimpleName();

    private static final boolean DEBUG = false; // NEVER COMMIT WITH TRUE

    /** Normal row */
    public static final int TYPE_NORMAL = 0;
    /** Section header row */
    public static final int TYPE_HEADER = 1;
    /** Empty row */
    public static final int TYPE_INVISIBLE = 2;

    /**
     * getViewTypeCount reports these two types: normal and header.
     */
    public static final int TYPE_COUNT = 2;

    protected LayoutInflater mInflater;

    protected Resources res;

    private String mColumnIndexName;
    private int mColumnIndex;
    private boolean useHeaderContactsMap;
    public Set<Long> holaContacts;
    protected ArrayList<Long> myHeaderMap;

    /** indexer over the indexed cursor column */
    private AlphabetIndexer mAlphabetIndexer;
    /** index string with all section characters */
    private String mIndex;
    /** {@link Map} connecting the section number with its list position */
    private Map<Integer, Integer> sectionToPosition;
    /**
     * connects the section number with the number of header rows before it
     */
    private SparseIntArray sectionToOffset;
    /** array of all used section numbers */
    private int[] usedSectionNumbers = new int[0];

    public AlphabetSectionBaseAdapter(final Context context,
            final Cursor cursor, final String clIndexName,
            boolean useHeadContactsMap) {

        super(context, cursor, 0);
        this.mInflater = LayoutInflater.from(context);
        this.res = context.getResources();
        this.mColumnIndexName = clIndexName;
        // -1 means unresolved; initIndexSections looks the column up again once a cursor is
        // present.
        this.mColumnIndex = (cursor == null) ? -1 : cursor
                .getColumnIndex(mColumnIndexName);
        this.useHeaderContactsMap = useHeadContactsMap;

        initIndexSections(cursor);
    }

    /**
     * This constructor builds no index; sections appear only after notifyDataSetChanged with an
     * open cursor.
     */
    public AlphabetSectionBaseAdapter(final Context context,
            final String clIndexName) {

        super(context, null, false);
        this.mInflater = LayoutInflater.from(context);
        this.useHeaderContactsMap = false;
        this.mColumnIndex = -1;
        this.mColumnIndexName = clIndexName;

    }

    /**
     * Whether the sections should be used or not.
     *
     * The check here shall always run before the access of the indexer.
     *
     * @return {@code boolean} whether indexer should be used or not
     */
    protected boolean getSupportAlphabetSections() {
        return true;
    }

    /**
     * Make sure all methods check if the used index is available and if not use
     * default values.
     *
     * If the super method is not used for one, it has to be used for all.
     * Otherwise the data amount will be inconsistent!
     */
    @Override
    public int getCount() {
        final int s = super.getCount();
        // Adds one extra row per used section, so 3 names in sections A and C give 5. An empty
        // cursor gives 0 and no headers.
        return (s == 0 || !getSupportAlphabetSections()) ? s : (s
                + usedSectionNumbers.length);
    }

    @Override
    public Object getItem(int position) {
        // Headers return null. A normal row subtracts the headers up to and including its own:
        // Carl at position 4 has offset 1, giving cursor row 4 - 1 - 1 = 2.
        return !getSupportAlphabetSections() ? super.getItem(position)
                : (getItemViewType(position) != TYPE_NORMAL ? null
                        : super.getItem(position
                                - sectionToOffset
                                        .get(getSectionForPosition(position))
                                - 1));
    }

    @Override
    public long getItemId(int position) {
        // Header rows map to -1, for which the cursor gives an ID of 0.
        return super.getItemId(getCursorPositionForPosition(position));
    }

    @Override
    public int getPositionForSection(int section) {
        if (!indexerIsAccessible()) {
            return -1;
        }

        // An unused section maps to the header of the next used section, or to getCount() when it
        // lies past the last one.
        if ((sectionToOffset.indexOfKey(section)) < 0) {
            final int nSections = usedSectionNumbers.length;
            int i = 0;
            while (i < nSections && section > usedSectionNumbers[i]) {
                i++;
            }
            return (i == nSections ? getCount() : (mAlphabetIndexer
                    .getPositionForSection(usedSectionNumbers[i]) + sectionToOffset
                    .get(usedSectionNumbers[i])));
        }
        // The indexer's cursor position plus the headers before it gives the header row, e.g. C is
        // 2 + 1 = 3.
        return mAlphabetIndexer.getPositionForSection(section)
                + sectionToOffset.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (!indexerIsAccessible()) {
            // Without an index, the position stands in for the section number.
            return position;
        }
        final int nSections = usedSectionNumbers.length;
        int i = 0;
        // Finds the last used section whose header is at or before the position; sectionToPosition
        // already counts header rows.
        while (i < nSections
                && position >= sectionToPosition.get(usedSectionNumbers[i])) {
            i++;
        }

        final int tmp = i - 1;
        final boolean condition = tmp >= 0 && tmp <= nSections;
        // Only i == 0 falls back to the position itself.
        final int section = condition ? usedSectionNumbers[i - 1] : position;

        return section;
    }

    @Override
    public Object[] getSections() {
        return indexerIsAccessible() ? mAlphabetIndexer.getSections()
                : new Object[0];
    }

    @Override
    public int getItemViewType(final int position) {
        // -1 when sections are off. Otherwise a row is a header exactly when it sits at its
        // section's header position.
        return !getSupportAlphabetSections() ? -1
                : (position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER
                        : TYPE_NORMAL);
    }

    @Override
    public int getViewTypeCount() {
        return !getSupportAlphabetSections() ? 1 : TYPE_COUNT;
    }

    @Override
    public boolean isEmpty() {
        // A null cursor counts as empty.
        return getCursor() == null ? true : super.isEmpty();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View rv;
        final int itemViewType = getItemViewType(position);
        if (itemViewType == TYPE_HEADER) {
            if (v == null) {
                v = getInflater().inflate(R.layout.row_header, parent, false);
            }
            final TextView section = (TextView) v.findViewById(R.id.header);
            if (section != null) {
                // getSections is indexed by section number, which is what getSectionForPosition
                // returns here.
                section.setText((String) getSections()[getSectionForPosition(position)]);
            }
            rv = v;
        } else if (itemViewType == TYPE_INVISIBLE) {
            rv = mInflater.inflate(R.layout.row_empty_view, parent, false);
        } else {
            // When no offset is known, -1 leaves mPosition equal to position.
            int jumpBackSections = -1;

            if (sectionToOffset != null && getSupportAlphabetSections()) {
                jumpBackSections = sectionToOffset.get(
                        getSectionForPosition(position), -1);
            }
            final int mPosition = position - jumpBackSections - 1;
            // An out-of-range mapped position falls back to the raw list position.
            position = ((getCount() > mPosition) && (mPosition > -1)) ? mPosition
                    : position;

            rv = super.getView(position, v, parent);
        }
        return rv;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled, so header rows cannot be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) == TYPE_HEADER ? false : true);
    }

    @Override
    public abstract void bindView(View view, Context context, Cursor cursor);

    @Override
    public abstract View newView(Context context, Cursor cursor, ViewGroup arg2);

    private boolean indexerIsAccessible() {
        boolean res = false;

        if (getSupportAlphabetSections()) {
            // An empty cursor yields empty maps, so an empty list counts as having no index.
            res = mAlphabetIndexer != null && getCursor() != null
                    && !getCursor().isClosed();
            res = (res && sectionToOffset != null && sectionToOffset.size() > 0);
            res = (res && sectionToPosition
                    != null && sectionToPosition.size() > 0);
        }

        return res;
    }

    @Override
    public void notifyDataSetChanged() {
        final Cursor c = getCursor();
        if (c != null && !c.isClosed()) {
            // The index is rebuilt before notifying, so getCount and the view types already match
            // the new rows.
            initIndexSections(c);
        }

        super.notifyDataSetChanged();
    }

    /**
     * Initializes {@link #mAlphabetIndexer}, {@link #sectionToPosition},
     * {@link #sectionToOffset}, and {@link #usedSectionNumbers}.
     *
     * @param c
     *            The {@link Cursor} with all the names
     */
    private void initIndexSections(final Cursor c) {
        if (getSupportAlphabetSections() && c != null) {
            final int elementsOnCursor = c.getCount();

            // Resolves the column lazily when the constructor had no cursor. If the column is not
            // found, the previous index state is kept.
            mColumnIndex = mColumnIndex == -1 && mColumnIndexName != null ? c
                    .getColumnIndex(mColumnIndexName) : mColumnIndex;

            if (mColumnIndex != -1) {
                createIndex(c);

                mAlphabetIndexer = new AlphabetIndexer(c, mColumnIndex, mIndex);

                sectionToPosition = new TreeMap<Integer, Integer>();
                sectionToOffset = new SparseIntArray();

                //
                // get all used section numbers of the index (e.g. A, B, C, D)
                // and their first cursor position
                //

                // iterate backwards so each section keeps its first position
                for (int i = elementsOnCursor - 1; i >= 0; i--) {
                    sectionToPosition.put( // e.g. 1 -> 4 (A at index 1)
                            mAlphabetIndexer.getSectionForPosition(i), i);
                }
                int i = 0;
                // TreeMap keys iterate in ascending order, so usedSectionNumbers is sorted and
                // each offset counts the sections before it.
                usedSectionNumbers = new int[sectionToPosition.keySet().size()];
                for (final Integer key : sectionToPosition.keySet()) {
                    sectionToOffset.put(key, i); // e.g. 1 -> 0, 4 -> 1, ...
                    usedSectionNumbers[i] = key; // [0] -> 1 -> [1] -> 4...
                    i++;
                }
                // now add also the offset to the originals so we can directly
                // get the absolute position by index
                for (final Integer key : sectionToPosition.keySet()) {
                    // put on an existing key is not a structural change, so updating values while
                    // iterating keySet is allowed. C at cursor 2 with offset 1 becomes list
                    // position 3.
                    sectionToPosition.put(key, sectionToPosition.get(key)
                            + sectionToOffset.get(key));
                }
            }
        } else {
            // With sections off, createIndex does not run, so the header/contacts map is built
            // here when requested.
            clearIndexSets();

            // create index based on number contacts, need it for
            // add/remove contact from Favorites
            if (c != null && useHeaderContactsMap) {
                createONLYHeaderMap(c);
            }
        }
    }

    private void clearIndexSets() {
        usedSectionNumbers = new int[0];
        if (sectionToPosition != null) {
            sectionToPosition.clear();
        }
        if (sectionToOffset != null) {
            sectionToOffset.clear();
        }
        if (mAlphabetIndexer != null) {
            mAlphabetIndexer = null;
        }
    }

    /**
     * Creates the index string used by the AlphabetIndexer in the list view.
     *
     * The values get collected from a {@link Cursor}, which is moved back to
     * the first element afterwards.
     *
     * @param c the {@link Cursor} containing the indexing values.
     */
    private void createIndex(final Cursor c) {
        // initHeaderMap,because createIndex also create the header/contacts map
        if (useHeaderContactsMap) {
            initHeaderMap();
        }

        // PRIMARY strength ignores case and accents, so "É" following "E" adds no new section.
        final Collator myCollator = Collator.getInstance(Locale.getDefault());
        // check how strict the index should be.
        myCollator.setStrength(Collator.PRIMARY);
        mIndex = "";
        String lastChar = "";
        try {
            if (c.moveToFirst()) {

                // initialize colum list ID/phone, only if we update the
                // header/contacts map
                int columnIndexID = -1;
                int columnIndexPhone = -1;
                if (useHeaderContactsMap) {
                    columnIndexID = c
                            .getColumnIndex(Phone.CONTACT_ID);
                    columnIndexPhone = c
                            .getColumnIndex(Phone.NUMBER);
                }
                do {
                    // Each letter is compared only with the previous one, so an unsorted cursor
                    // can put a letter into mIndex twice.
                    lastChar = addLetterToIndex(c, myCollator, lastChar);
                    // if set add contact ID to header contact map
                    if (useHeaderContactsMap) {
                        addDataToContactHeader(c, columnIndexID,
                                columnIndexPhone);
                    }
                } while (c.moveToNext());
            }

            // Rewinds the cursor for the adapter. An exception is printed and swallowed, leaving
            // mIndex partial and the cursor where it stopped.
            c.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String addLetterToIndex(final Cursor c,
            final Collator myCollator, String lastChar) {
        String idx = c.getString(mColumnIndex);
        if (idx != null && idx.length() > 0) {
            // Only the first character counts, upper-cased in the default locale.
            idx = idx.substring(0, 1).toUpperCase(Locale.getDefault());
            if (!myCollator.equals(idx, lastChar)) {
                final char ch = idx.toCharArray()[0];
                final boolean isSpecialOrDigit = !Character.isLetter(ch);
                // All non-letters share one "#" section, which is appended only once.
                if (isSpecialOrDigit && !mIndex.contains("#")) {
                    lastChar = "#";
                    mIndex += lastChar;
                } else if (!isSpecialOrDigit) {
                    lastChar = idx;
                    mIndex += lastChar;
                }
            }
        }
        return lastChar;
    }

    /**
     * add ID to header map, if this ID correspond
     * to an registered hola number, then add ID to
     * holaContacts
     */

    private void addDataToContactHeader(final Cursor c,
            int columnIndexID, int columnIndexPhone) {
        Long contactID = c.getLong(columnIndexID);
        // save/update header contact Map
        myHeaderMap.add(contactID);
        // save registered contact ID, only in the case
        // that this number there is own and register user number
        String phone = c.getString(columnIndexPhone);
        // myHeaderMap keeps one entry per row, while holaContacts holds each registered contact ID
        // once.
        if (RegisteredNumbersCache.getInstance().isRegistered(phone)) {
            holaContacts.add(contactID);
        }

    }

    /**
     * Create empty map and lists
     */
    private void initHeaderMap() {
        if (myHeaderMap == null) {
            myHeaderMap = new ArrayList<Long>();
            // Both collections are created and cleared together.
            holaContacts = new HashSet<Long>();
        } else {
            myHeaderMap.clear();
            holaContacts.clear();
        }
    }

    /**
     * Call me when you only want to create/update header contact map
     */
    private void createONLYHeaderMap(final Cursor c) {
        if (useHeaderContactsMap == true && c != null && !c.isClosed()) {
            initHeaderMap();

            try {
                if (c.moveToFirst()) {
                    // initialize colum list ID/phone
                    int columnIndexID = c
                            .getColumnIndex(Phone.CONTACT_ID);
                    int columnIndexPhone = c
                            .getColumnIndex(Phone.NUMBER);
                    do {
                        addDataToContactHeader(c, columnIndexID,
                                columnIndexPhone);
                    } while (c.moveToNext());
                }

                c.moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Use this method instead of Cursor.moveToPosition for the addapter
     *
     * @return the cursor position, or -1 for a header row
     */
    public int getCursorPositionForPosition(int position) {
        // Header rows give -1. With sections off, the position already is a cursor position.
        if (getSupportAlphabetSections()) {
            if (getItemViewType(position) == TYPE_NORMAL) {
                position = position - sectionToOffset.get(getSectionForPosition(position)) - 1;
            } else {
                position = -1;
            }
        }
        return position;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

}
