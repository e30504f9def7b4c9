/*
 * Wraps a map-type reply message as item type 17 and shows Content2 as the caption only when
 * isNullOrEmptyString rejects it. It adds no fields, so its Parcel layout is the base class layout
 * and both Parcel constructors just delegate.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;

public class WallReplyMapMsgItemData extends WallReplyMsgItemData implements Parcelable
{
    public WallReplyMapMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(ReplyMessageData msgData)
    {
        // The base call must run first: it stores msgData in mMsgData and refreshes the time
        // string, and the Content2 check below reads mMsgData.
        super.setMsgData(msgData);
        mItemType = 17;

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2()))
        {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        }
        else
        {
            // mContentString is left untouched here, so an earlier caption survives but is hidden.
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

    public static final Creator<WallReplyMapMsgItemData> CREATOR = new Creator<WallReplyMapMsgItemData>()
    {
        @Override
        public WallReplyMapMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyMapMsgItemData(in);
        }

        @Override
        public WallReplyMapMsgItemData[] newArray(int size)
        {
            return new WallReplyMapMsgItemData[size];
        }
    };

    protected WallReplyMapMsgItemData(Parcel in)
    {
        super(in);
    }

    public WallReplyMapMsgItemData(int itemType, Parcel in)
    {
        super(itemType, in);
    }
}
