/*
 * Wraps a video-type reply message as item type 15, with Content2 as an optional caption. It
 * carries no extra fields, so its Parcel layout is exactly the base layout.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;

public class WallReplyVideoMsgItemData extends WallReplyMsgItemData implements Parcelable
{
    public WallReplyVideoMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(ReplyMessageData msgData)
    {
        // The base call stores msgData and refreshes the time string before the Content2 check
        // reads mMsgData.
        super.setMsgData(msgData);
        mItemType = 15;

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2()))
        {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        }
        else
        {
            // A Content2 that fails the check hides the caption without clearing mContentString.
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
        // There is nothing to add beyond the base fields, and the Parcel constructors read just
        // those.
        super.writeToParcel(dest, flags);
    }

    public static final Creator<WallReplyVideoMsgItemData> CREATOR = new Creator<WallReplyVideoMsgItemData>()
    {
        @Override
        public WallReplyVideoMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyVideoMsgItemData(in);
        }

        @Override
        public WallReplyVideoMsgItemData[] newArray(int size)
        {
            return new WallReplyVideoMsgItemData[size];
        }
    };

    protected WallReplyVideoMsgItemData(Parcel in)
    {
        super(in);
    }

    public WallReplyVideoMsgItemData(int itemType, Parcel in)
    {
        super(itemType, in);
    }
}
