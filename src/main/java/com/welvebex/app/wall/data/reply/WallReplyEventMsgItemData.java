/*
 * Builds a reply row of item type 20 for a shared event. The caption comes from Content2, and the
 * event title is parsed from "Title" in the JSON held in MsgContent. setMsgData runs the parent's
 * setup, then sets the type and caption, and then calls extract. The title is appended after the
 * parent's Parcel data, and both Parcel constructors read it back last.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reply item for an event; the title comes from "Title" in the JSON held in the message content.
 */
public class WallReplyEventMsgItemData extends WallReplyMsgItemData implements Parcelable
{
    private String mEventTitle;

    public WallReplyEventMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        // The title is set before setMsgData because extract leaves it unchanged when parsing
        // fails or Title is empty.
        mEventTitle = "";

        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(ReplyMessageData msgData)
    {
        super.setMsgData(msgData);
        // The type is assigned after the parent call, so the row ends with 20 whatever the parent
        // sets.
        mItemType = 20;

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
            // A parse failure is only printed, and the title keeps its earlier value.
            JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getMsgContent());

            // For example, {"Title":"Meetup"} gives "Meetup". A missing or empty Title keeps the
            // earlier value.
            if (tmpNode.has("Title") && !ACUtility.isNullOrEmptyString(tmpNode.get("Title").asText()))
                mEventTitle = tmpNode.get("Title").asText();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public String getEventTitle()
    {
        return mEventTitle;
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
        // The title is written after the parent's fields. Both Parcel constructors read it from
        // that same position.
        dest.writeString(mEventTitle);
    }

    public static final Creator<WallReplyEventMsgItemData> CREATOR = new Creator<WallReplyEventMsgItemData>()
    {
        @Override
        public WallReplyEventMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyEventMsgItemData(in);
        }

        @Override
        public WallReplyEventMsgItemData[] newArray(int size)
        {
            return new WallReplyEventMsgItemData[size];
        }
    };

    protected WallReplyEventMsgItemData(Parcel in)
    {
        super(in);
        mEventTitle = in.readString();
    }

    public WallReplyEventMsgItemData(int itemType, Parcel in)
    {
        super(itemType, in);
        mEventTitle = in.readString();
    }
}
