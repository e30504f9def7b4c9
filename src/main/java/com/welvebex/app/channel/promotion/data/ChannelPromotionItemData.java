/*
 * Base of the promotion list items, which holds only the item type that tells a category entry
 * from a channel entry. Each subclass's writeToParcel calls this one first, so the type int always
 * comes first in a Parcel. This class's CREATOR reads that int and hands the rest of the Parcel to
 * the matching subclass's (itemType, Parcel) constructor.
 */
package com.welvebex.app.channel.promotion.data;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ChannelPromotionItemData implements Parcelable
{
    public static final int ITEM_TYPE_CATEGORY = 0;
    public static final int ITEM_TYPE_CHANNEL = 1;

    protected int mItemType;

    public int getItemType()
    {
        return mItemType;
    }

    /**
     * The default type is category, and subclass constructors overwrite it.
     */
    public ChannelPromotionItemData()
    {
        mItemType = ITEM_TYPE_CATEGORY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mItemType);
    }

    protected ChannelPromotionItemData(Parcel in)
    {
        mItemType = in.readInt();
    }

    /**
     * Sets the type that the caller has already read and takes nothing from the Parcel, leaving
     * the remaining fields to the subclass.
     */
    protected ChannelPromotionItemData(int itemType, Parcel in)
    {
        mItemType = itemType;
    }

    public static final Parcelable.Creator<ChannelPromotionItemData> CREATOR = new Parcelable.Creator<ChannelPromotionItemData>()
    {
        @Override
        public ChannelPromotionItemData createFromParcel(Parcel source)
        {
            // Type 0 builds a category item and type 1 a channel item. Any other value falls back
            // to a category item.
            int itemType = source.readInt();
            ChannelPromotionItemData data;
            switch (itemType)
            {
                case ITEM_TYPE_CATEGORY:
                    data = new ChannelPromotionCategoryItemData(itemType, source);
                    break;
                case ITEM_TYPE_CHANNEL:
                    data = new ChannelPromotionChannelItemData(itemType, source);
                    break;
                default:
                    data = new ChannelPromotionCategoryItemData(itemType, source);
                    break;
            }

            return data;
        }

        @Override
        public ChannelPromotionItemData[] newArray(int size)
        {
            return new ChannelPromotionItemData[size];
        }
    };
}
