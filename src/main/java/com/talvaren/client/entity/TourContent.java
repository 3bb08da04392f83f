/*
 * Carries one tour page's position and its image, title and body resource ids, and flattens them
 * into a Parcel so they can travel between Android components.
 */
package com.talvaren.client.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class TourContent implements Parcelable {

	public int mCurrentPosition = 0;

	public int mImageResourse = 0;
	public int mTitleResourse = 0;
	public int mBodyResourse = 0;

	public TourContent(int currentPos, int imageID, int titleID, int bodyID) {

		mCurrentPosition = currentPos;
		mImageResourse = imageID;
		mTitleResourse = titleID;
		mBodyResourse = bodyID;
	}

	/**
	 * Reads the four ints in exactly the order writeToParcel writes them; changing one order
	 * without the other would swap fields.
	 */
	public TourContent(Parcel src) {
		mCurrentPosition = src.readInt();
		mImageResourse = src.readInt();
		mTitleResourse = src.readInt();
		mBodyResourse = src.readInt();
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(mCurrentPosition);
		dest.writeInt(mImageResourse);
		dest.writeInt(mTitleResourse);
		dest.writeInt(mBodyResourse);

	}

	public static final Parcelable.Creator<TourContent> CREATOR = new Parcelable.Creator<TourContent>() {
		public TourContent createFromParcel(Parcel pc) {
			return new TourContent(pc);
		}

		public TourContent[] newArray(int size) {
			return new TourContent[size];
		}
	};

}
