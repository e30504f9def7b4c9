/*
 * Builds the category entries of the promotion list from a server JSON reply and passes them
 * between Android components as Parcelables. parseChannelPromotionResultNode turns each element of
 * the reply's Data array into a ChannelPromotionData, then copies its category name and number
 * into a new item that also keeps the full record. writeToParcel writes the base item type first,
 * then title, code and record. The Parcel constructor reads them back in that order. The
 * (itemType, Parcel) constructor reads only the fields after the type.
 */
package com.welvebex.app.channel.promotion.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelPromotionCategoryItemData extends ChannelPromotionItemData
{
    private String mTitle;
    private String mCodeString;
    private ChannelPromotionData mChannelPromotionData;

    public ChannelPromotionData getChannelData()
    {
        return mChannelPromotionData;
    }

    public void setChannelData(ChannelPromotionData channelPromotionData)
    {
        mChannelPromotionData = channelPromotionData;
    }

    /**
     * Returns an empty list, never null, when the reply is null, is a JSON null, has a false
     * IsSuccess or has a non-array Data. A missing IsSuccess or Data key makes Jackson's get
     * return null. The exception that follows is caught by the outer handler, which also yields an
     * empty list.
     */
    public static ArrayList<ChannelPromotionCategoryItemData> parseChannelPromotionResultNode(JsonNode resultNode)
    {
        ArrayList<ChannelPromotionCategoryItemData> dataList = new ArrayList<>();

        try
        {
            if (resultNode == null || resultNode == NullNode.getInstance() ||
                    !resultNode.get("IsSuccess").asBoolean(false) || !resultNode.get("Data").isArray())
            {
                // Not good...
            }
            else
            {
                JsonNode dataArrayNode = resultNode.get("Data");
                for (Iterator<JsonNode> ite = dataArrayNode.elements(); ite.hasNext();)
                {
                    JsonNode dataNode = ite.next();

                    // An exception while building one item drops only that element, and the loop
                    // goes on with the rest of the array.
                    try
                    {
                        ChannelPromotionData chData = ChannelPromotionData.pareDataFromJsonNode(dataNode);

                        ChannelPromotionCategoryItemData itemData = new ChannelPromotionCategoryItemData();
                        itemData.setChannelData(chData);
                        itemData.setTitle(chData.getCategoryName());
                        // The code is the category number as text. For example, CategoryNo 7 gives
                        // "7", while a missing or non-int CategoryNo stays at the default 0 and
                        // gives "0".
                        itemData.setCodeString(String.valueOf(chData.getCategoryNo()));
                        dataList.add(itemData);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return dataList;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getCodeString()
    {
        return mCodeString;
    }

    public void setCodeString(String codeString)
    {
        mCodeString = codeString;
    }

    /**
     * Marks the item as a category entry so that the base CREATOR sends it back to this class when
     * it is read from a Parcel.
     */
    public ChannelPromotionCategoryItemData()
    {
        mItemType = ITEM_TYPE_CATEGORY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mTitle);
        dest.writeString(this.mCodeString);
        // writeParcelable records the record's class before its fields, and readParcelable needs
        // ChannelPromotionData's class loader to rebuild it from that.
        dest.writeParcelable(this.mChannelPromotionData, 0);
    }

    protected ChannelPromotionCategoryItemData(Parcel in) {
        super(in);
        this.mTitle = in.readString();
        this.mCodeString = in.readString();
        this.mChannelPromotionData = in.readParcelable(ChannelPromotionData.class.getClassLoader());
    }

    public static final Parcelable.Creator<ChannelPromotionCategoryItemData> CREATOR = new Parcelable.Creator<ChannelPromotionCategoryItemData>() {
        @Override
        public ChannelPromotionCategoryItemData createFromParcel(Parcel source) {
            return new ChannelPromotionCategoryItemData(source);
        }

        @Override
        public ChannelPromotionCategoryItemData[] newArray(int size) {
            return new ChannelPromotionCategoryItemData[size];
        }
    };

    /**
     * Used by the base CREATOR, which has already read the type int, so reading starts at the
     * title. The reads after the type must stay in the same order as writeToParcel.
     */
    protected ChannelPromotionCategoryItemData(int itemType, Parcel in)
    {
        mItemType = itemType;
        mTitle = in.readString();
        mCodeString = in.readString();
        this.mChannelPromotionData = in.readParcelable(ChannelPromotionData.class.getClassLoader());
    }
}
