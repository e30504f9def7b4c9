/*
 * Builds the channel entries of the promotion list from a server JSON reply and passes them
 * between Android components as Parcelables. parseChannelPromotionResultNode parses each element
 * of the reply's Data array into a ChannelPromotionData, then copies its channel ID, subject,
 * start and end times and serial number into a new item that keeps the full record too.
 * writeToParcel writes the base item type, then five strings and the record. The Parcel
 * constructor reads that order back, and the (itemType, Parcel) constructor starts after the type
 * for the base CREATOR.
 */
package com.welvebex.app.channel.promotion.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelPromotionChannelItemData extends ChannelPromotionItemData
{
    private String mADNo;
    private String mTitle;
    private String mCodeString;
    private String mStartTime;
    private String mEndTime;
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
     * Gives an empty list when the reply is null, is a JSON null, reports IsSuccess as false or
     * has no array under Data. If either key is absent, the null that get returns throws inside
     * the try and the outer catch still returns the empty list.
     */
    public static ArrayList<ChannelPromotionChannelItemData> parseChannelPromotionResultNode(JsonNode resultNode)
    {
        ArrayList<ChannelPromotionChannelItemData> dataList = new ArrayList<>();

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

                    // An element that throws is skipped on its own, so one malformed entry does
                    // not lose the rest of the list.
                    try
                    {
                        ChannelPromotionData chData = ChannelPromotionData.pareDataFromJsonNode(dataNode);

                        ChannelPromotionChannelItemData itemData = new ChannelPromotionChannelItemData();
                        itemData.setChannelData(chData);
                        itemData.setADNo(chData.getADNo());
                        // The title comes from the record's Subject, not its Name. The start and
                        // end times are copied as the raw text from the reply, without parsing.
                        itemData.setTitle(chData.getSubject());
                        itemData.setStartTime(chData.getStartTime());
                        itemData.setEndTime(chData.getEndTime());
                        // The code is the serial number as text. For example, SN 42 gives "42",
                        // and a missing or non-int SN leaves 0, which gives "0".
                        itemData.setCodeString(String.valueOf(chData.getSN()));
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

    public String getADNo()
    {
        return mADNo;
    }

    public void setADNo(String ADNo)
    {
        mADNo = ADNo;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getStartTime()
    {
        return mStartTime;
    }

    public void setStartTime(String startTime)
    {
        mStartTime = startTime;
    }

    public String getEndTime()
    {
        return mEndTime;
    }

    public void setEndTime(String endTime)
    {
        mEndTime = endTime;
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
     * The channel type makes the base CREATOR choose this class when reading a Parcel.
     */
    public ChannelPromotionChannelItemData()
    {
        mItemType = ITEM_TYPE_CHANNEL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes the item type first. The order of the strings here is the order
        // every Parcel constructor of this class must read.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mADNo);
        dest.writeString(this.mTitle);
        dest.writeString(this.mCodeString);
        dest.writeString(this.mStartTime);
        dest.writeString(this.mEndTime);
        dest.writeParcelable(this.mChannelPromotionData, 0);
    }

    protected ChannelPromotionChannelItemData(Parcel in) {
        super(in);
        this.mADNo = in.readString();
        this.mTitle = in.readString();
        this.mCodeString = in.readString();
        this.mStartTime = in.readString();
        this.mEndTime = in.readString();
        this.mChannelPromotionData = in.readParcelable(ChannelPromotionData.class.getClassLoader());
    }

    public static final Parcelable.Creator<ChannelPromotionChannelItemData> CREATOR = new Parcelable.Creator<ChannelPromotionChannelItemData>() {
        @Override
        public ChannelPromotionChannelItemData createFromParcel(Parcel source) {
            return new ChannelPromotionChannelItemData(source);
        }

        @Override
        public ChannelPromotionChannelItemData[] newArray(int size) {
            return new ChannelPromotionChannelItemData[size];
        }
    };

    /**
     * Called by the base CREATOR after it has consumed the type int, so this reads from the
     * channel ID onward, in writeToParcel's order.
     */
    protected ChannelPromotionChannelItemData(int itemType, Parcel in)
    {
        mItemType = itemType;
        mADNo = in.readString();
        mTitle = in.readString();
        mCodeString = in.readString();
        mStartTime = in.readString();
        mEndTime = in.readString();
        mChannelPromotionData = in.readParcelable(ChannelPromotionData.class.getClassLoader());
    }
}
