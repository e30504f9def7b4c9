/*
 * Wraps a voice-type reply message as item type 14 and shows Content2 as a caption only when
 * isNullOrEmptyString rejects it. All its state lives in the base class, which also handles its
 * parceling.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;

public class WallReplyVoiceMsgItemData extends WallReplyMsgItemData implements Parcelable
{
    public WallReplyVoiceMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(ReplyMessageData msgData)
    {
        // This has to run before mMsgData is read, because the base method is where msgData is
        // stored and the time string recomputed.
        super.setMsgData(msgData);
        mItemType = 14;

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2()))
        {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        }
        else
        {
            // mContentString is not reset, so a caption from an earlier message stays stored but
            // hidden.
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

    public static final Creator<WallReplyVoiceMsgItemData> CREATOR = new Creator<WallReplyVoiceMsgItemData>()
    {
        @Override
        public WallReplyVoiceMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyVoiceMsgItemData(in);
        }

        @Override
        public WallReplyVoiceMsgItemData[] newArray(int size)
        {
            return new WallReplyVoiceMsgItemData[size];
        }
    };

    protected WallReplyVoiceMsgItemData(Parcel in)
    {
        super(in);
    }

    public WallReplyVoiceMsgItemData(int itemType, Parcel in)
    {
        // Hands itemType to the base constructor, which reads every field this class has from the
        // Parcel.
        super(itemType, in);
    }
}
