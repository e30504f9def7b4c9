/*
 * Placeholder channel market list item that carries no data beyond the item type inherited from
 * ChannelMarketItemData. The no-argument constructor sets type 0, and the boolean constructor
 * picks 1 when forCategory is true and 0 otherwise. Parceling goes entirely through the parent
 * class.
 */
package com.welvebex.app.channel.market.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelMarketLoadingItemData extends ChannelMarketItemData {
    // - Constructor

    public ChannelMarketLoadingItemData() {
        super();
        mItemType = 0;
    }

    public ChannelMarketLoadingItemData(boolean forCategory) {
        super();
        if (forCategory) {
            mItemType = 1;
        } else {
            mItemType = 0;
        }
    }

    // - Implement Parcelable

    public static final Parcelable.Creator<ChannelMarketLoadingItemData> CREATOR = new Parcelable.Creator<ChannelMarketLoadingItemData>() {
        @Override
        public ChannelMarketLoadingItemData createFromParcel(Parcel in) {
            return new ChannelMarketLoadingItemData(in);
        }

        @Override
        public ChannelMarketLoadingItemData[] newArray(int size) {
            return new ChannelMarketLoadingItemData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ChannelMarketLoadingItemData(Parcel in) {
        super(in);
    }

    /**
     * Takes the type from the caller and reads nothing from the parcel.
     */
    protected ChannelMarketLoadingItemData(int itemType, Parcel in) {
        mItemType = itemType;
    }
}
