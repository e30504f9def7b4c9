/*
 * Placeholder list item of the loading type that carries nothing beyond the inherited type int, so
 * its parcel form is that single int. Both parcel constructors defer entirely to WallItemData: one
 * reads the type itself, and the other takes it from CREATOR.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

public class WallLoadingItemData extends WallItemData implements Parcelable {

    public WallLoadingItemData() {
        mItemType = ITEM_TYPE_LOADING;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected WallLoadingItemData(Parcel in) {
        super(in);
    }

    public static final Creator<WallLoadingItemData> CREATOR = new Creator<WallLoadingItemData>() {
        @Override
        public WallLoadingItemData createFromParcel(Parcel in) {
            return new WallLoadingItemData(in);
        }

        @Override
        public WallLoadingItemData[] newArray(int size) {
            return new WallLoadingItemData[size];
        }
    };

    public WallLoadingItemData(int itemType, Parcel in) {
        super(itemType, in);
    }
}
