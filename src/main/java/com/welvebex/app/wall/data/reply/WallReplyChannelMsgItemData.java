/*
 * Builds a reply row of item type 22 for a shared channel. The caption comes from Content2, and
 * the channel name is parsed from the JSON held in MsgContent. setMsgData runs the parent's setup,
 * then sets the type and caption, and then calls extract. The name is appended after the parent's
 * Parcel data, and both Parcel constructors read it back last.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reply item for a channel card; the channel name comes from "Name" in the JSON held in the message content.
 */
public class WallReplyChannelMsgItemData extends WallReplyMsgItemData implements Parcelable
{
    private String mChannelName;

    public WallReplyChannelMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        // The name is set before setMsgData because extract leaves it unchanged when parsing fails
        // or Name is empty.
        mChannelName = "";

        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(ReplyMessageData msgData)
    {
        super.setMsgData(msgData);
        // The type is assigned after the parent call, so the row ends with 22 whatever the parent
        // sets.
        mItemType = 22;

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2()))
        {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        }
        else
        {
            mContentShow = false;
        }

        extract();
    }

    private void extract()
    {
        try
        {
            // A parse failure is only printed, and the name keeps its earlier value.
            JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getMsgContent());

            // For example, {"Name":"News"} gives "News". A missing or empty Name keeps the earlier
            // value.
            if (tmpNode.has("Name") && !ACUtility.isNullOrEmptyString(tmpNode.get("Name").asText()))
                mChannelName = tmpNode.get("Name").asText();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public String getChannelName()
    {
        return mChannelName;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // The name is written after the parent's fields. Both Parcel constructors read it from
        // that same position.
        dest.writeString(mChannelName);
    }

    public static final Creator<WallReplyChannelMsgItemData> CREATOR = new Creator<WallReplyChannelMsgItemData>()
    {
        @Override
        public WallReplyChannelMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyChannelMsgItemData(in);
        }

        @Override
        public WallReplyChannelMsgItemData[] newArray(int size)
        {
            return new WallReplyChannelMsgItemData[size];
        }
    };

    protected WallReplyChannelMsgItemData(Parcel in)
    {
        super(in);
        mChannelName = in.readString();
    }

    public WallReplyChannelMsgItemData(int itemType, Parcel in)
    {
        super(itemType, in);
        mChannelName = in.readString();
    }
}
