/*
 * Wraps a list of Parcelables so it can travel as a single Parcelable. writeToParcel writes the
 * list with writeList. Android rebuilds it through CREATOR, which calls the Parcel constructor to
 * read the elements into a new ArrayList using this class's class loader. Element classes must
 * therefore be loadable by that loader, and the rebuilt list is a new ArrayList, not the instance
 * that was written.
 */
package com.talvaren.client.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelableList implements Parcelable{

    public static final Parcelable.Creator<ParcelableList> CREATOR = new Parcelable.Creator<ParcelableList>() {
        // Parcelling part
        @Override
        public ParcelableList createFromParcel(Parcel in) {
            return new ParcelableList(in);
        }

        @Override
        public ParcelableList[] newArray(int size) {
            return new ParcelableList[size];
        }
    };

    private List<? extends Parcelable> m_List;

    public ParcelableList(List<? extends Parcelable> list) {
        m_List = list;
    }

    public ParcelableList(Parcel in) {
        // readList fills an existing list, so it must not be null
        ArrayList<Parcelable> list = new ArrayList<Parcelable>();
        in.readList(list, ParcelableList.class.getClassLoader());
        m_List = list;
    }

    public List<? extends Parcelable> getList() {
        return m_List;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(m_List);
    }
}
