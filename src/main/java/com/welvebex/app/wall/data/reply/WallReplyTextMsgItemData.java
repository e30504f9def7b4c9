/*
 * Wraps a text-type reply message as item type 13. Unlike the other reply types shown, it sets the
 * show flag unconditionally and takes the caption from the message content rather than Content2.
 * It adds nothing to the base Parcel layout.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.wall.data.MemberData;

public class WallReplyTextMsgItemData extends WallReplyMsgItemData implements Parcelable
{
    public WallReplyTextMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(ReplyMessageData msgData)
    {
        super.setMsgData(msgData);
        // Set after the base call, which stores msgData. The show flag is set to true regardless
        // of whether the content is empty.
        mItemType = 13;
        mContentShow = true;
        mContentString = mMsgData.getMsgContent();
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

    public static final Creator<WallReplyTextMsgItemData> CREATOR = new Creator<WallReplyTextMsgItemData>()
    {
        @Override
        public WallReplyTextMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyTextMsgItemData(in);
        }

        @Override
        public WallReplyTextMsgItemData[] newArray(int size)
        {
            return new WallReplyTextMsgItemData[size];
        }
    };

    protected WallReplyTextMsgItemData(Parcel in)
    {
        // Reads only base fields, matching writeToParcel, which writes nothing extra.
        super(in);
    }

    public WallReplyTextMsgItemData(int itemType, Parcel in)
    {
        super(itemType, in);
    }
}
