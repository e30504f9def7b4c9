/*
 * Placeholder entry in the promotion list that carries only an item type: category by default, or
 * channel when the boolean constructor gets false. Its Parcel form is just the base type int,
 * which this class's own CREATOR reads back through the base Parcel constructor.
 */
package com.welvebex.app.channel.promotion.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelPromotionLoadingItemData extends ChannelPromotionItemData
{
    public ChannelPromotionLoadingItemData()
    {
        mItemType = ITEM_TYPE_CATEGORY;
    }

    public ChannelPromotionLoadingItemData(boolean isForCategory)
    {
        if (isForCategory)
        {
            mItemType = ITEM_TYPE_CATEGORY;
        }
        else
        {
            mItemType = ITEM_TYPE_CHANNEL;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing but the item type is written, so the Parcel constructors read nothing beyond it.
        super.writeToParcel(dest, flags);
    }

    protected ChannelPromotionLoadingItemData(Parcel in) {
        super(in);
    }

    /**
     * Takes the type that the caller has already read and reads nothing further from the Parcel.
     */
    protected ChannelPromotionLoadingItemData(int itemType, Parcel in)
    {
        mItemType = itemType;
    }

    public static final Parcelable.Creator<ChannelPromotionLoadingItemData> CREATOR = new Parcelable.Creator<ChannelPromotionLoadingItemData>() {
        @Override
        public ChannelPromotionLoadingItemData createFromParcel(Parcel source) {
            return new ChannelPromotionLoadingItemData(source);
        }

        @Override
        public ChannelPromotionLoadingItemData[] newArray(int size) {
            return new ChannelPromotionLoadingItemData[size];
        }
    };
}
