/*
 * Builds a reply row of item type 18 for a shared contact card. The caption comes from Content2,
 * and the display name is built from FirstName and LastName in the JSON held in MsgContent.
 * setMsgData runs the parent's setup, then sets the type and caption, and then calls extract. The
 * name is appended after the parent's Parcel data, and both Parcel constructors read it back last.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reply item for a contact card; the name is built from FirstName and LastName in the JSON held in the message content.
 */
public class WallReplyContactMsgItemData extends WallReplyMsgItemData implements Parcelable
{
    private String mContactName;

    public WallReplyContactMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        // The name is set before setMsgData because extract leaves it unchanged when parsing fails
        // or both names are empty.
        mContactName = "";

        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(ReplyMessageData msgData)
    {
        super.setMsgData(msgData);
        // The type is assigned after the parent call, so the row ends with 18 whatever the parent
        // sets.
        mItemType = 18;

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

            // A missing key gives "". A present value is taken through asText, so a number such as
            // 42 becomes "42".
            String firstName = tmpNode.has("FirstName") ? tmpNode.get("FirstName").asText() : "";
            // For example, "Mei" and "Lin" give "Mei Lin". Only LastName "Lin" gives "Lin". With
            // neither, the earlier value stays.
            String lastName = tmpNode.has("LastName") ? tmpNode.get("LastName").asText() : "";

            // "First Last" with both names, else whichever one is present.
            if (!ACUtility.isNullOrEmptyString(firstName) && !ACUtility.isNullOrEmptyString(lastName))
                mContactName = firstName + " " + lastName;
            else if (!ACUtility.isNullOrEmptyString(firstName))
                mContactName = firstName;
            else if (!ACUtility.isNullOrEmptyString(lastName))
                mContactName = lastName;
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public String getContactName()
    {
        return mContactName;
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
        dest.writeString(mContactName);
    }

    public static final Creator<WallReplyContactMsgItemData> CREATOR = new Creator<WallReplyContactMsgItemData>()
    {
        @Override
        public WallReplyContactMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyContactMsgItemData(in);
        }

        @Override
        public WallReplyContactMsgItemData[] newArray(int size)
        {
            return new WallReplyContactMsgItemData[size];
        }
    };

    protected WallReplyContactMsgItemData(Parcel in)
    {
        super(in);
        mContactName = in.readString();
    }

    public WallReplyContactMsgItemData(int itemType, Parcel in)
    {
        super(itemType, in);
        mContactName = in.readString();
    }
}
