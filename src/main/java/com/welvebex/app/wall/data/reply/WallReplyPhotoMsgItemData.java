/*
 * Wraps a photo-type reply message as item type 16. It uses Content2 as an optional caption and
 * adds a derived small-image URL that is parceled after the base fields.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;

public class WallReplyPhotoMsgItemData extends WallReplyMsgItemData implements Parcelable
{
    private String mSmallImageUrl;

    public WallReplyPhotoMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(ReplyMessageData msgData)
    {
        // This runs first so mMsgData holds the new message before Content2 and the message
        // content are read below.
        super.setMsgData(msgData);
        mItemType = 16;

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2()))
        {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        }
        else
        {
            mContentShow = false;
        }

        // The URL comes from prefixing the message content with "small_": content "a.jpg" becomes
        // "small_a.jpg" before ACUtility.getDownloadUrlPathString turns it into a download path.
        // It is recomputed on every setMsgData call.
        mSmallImageUrl = ACUtility.getDownloadUrlPathString("small_" + mMsgData.getMsgContent());
    }

    public String getSmallImageUrl()
    {
        return mSmallImageUrl;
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
        // Appended after the base fields, so both Parcel constructors read it last.
        dest.writeString(mSmallImageUrl);
    }

    public static final Creator<WallReplyPhotoMsgItemData> CREATOR = new Creator<WallReplyPhotoMsgItemData>()
    {
        @Override
        public WallReplyPhotoMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyPhotoMsgItemData(in);
        }

        @Override
        public WallReplyPhotoMsgItemData[] newArray(int size)
        {
            return new WallReplyPhotoMsgItemData[size];
        }
    };

    protected WallReplyPhotoMsgItemData(Parcel in)
    {
        super(in);
        mSmallImageUrl = in.readString();
    }

    public WallReplyPhotoMsgItemData(int itemType, Parcel in)
    {
        super(itemType, in);
        mSmallImageUrl = in.readString();
    }
}
