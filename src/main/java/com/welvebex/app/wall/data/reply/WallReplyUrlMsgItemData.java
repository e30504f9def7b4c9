/*
 * Wraps a URL-type reply message as item type 19 and shows Content2 as the caption only when
 * isNullOrEmptyString rejects it. No fields are added, so parceling is left entirely to the base
 * class and both Parcel constructors only delegate.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;

public class WallReplyUrlMsgItemData extends WallReplyMsgItemData implements Parcelable
{
    public WallReplyUrlMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(ReplyMessageData msgData)
    {
        // This must precede the Content2 check, since the base setMsgData is what stores msgData
        // into mMsgData.
        super.setMsgData(msgData);
        mItemType = 19;

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2()))
        {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        }
        else
        {
            // The old caption text stays in mContentString; only its visibility changes.
            mContentShow = false;
        }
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
    }

    public static final Creator<WallReplyUrlMsgItemData> CREATOR = new Creator<WallReplyUrlMsgItemData>()
    {
        @Override
        public WallReplyUrlMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyUrlMsgItemData(in);
        }

        @Override
        public WallReplyUrlMsgItemData[] newArray(int size)
        {
            return new WallReplyUrlMsgItemData[size];
        }
    };

    protected WallReplyUrlMsgItemData(Parcel in)
    {
        super(in);
    }

    public WallReplyUrlMsgItemData(int itemType, Parcel in)
    {
        // Forwards itemType to the base constructor, which reads every field this type has.
        super(itemType, in);
    }
}
