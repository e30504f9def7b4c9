/*
 * Wraps one video wall message. setMsgData, called by the constructor, sets the video row type and
 * shows Content2 as a caption only when it is non-empty. The file name stays in the message data,
 * and the parcel holds only the superclass fields.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;

/**
 * Wall item for a video message; MsgContent is the stored video file name.
 */
public class WallVideoMsgItemData extends WallMsgItemData implements Parcelable {

    public WallVideoMsgItemData(SubjectMessageData msgData, MemberData memberData) {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    /**
     * Because this is a public override, replacing the message later sets the row type and caption
     * again, not only at construction.
     */
    @Override
    public void setMsgData(SubjectMessageData msgData) {
        super.setMsgData(msgData);

        mItemType = ITEM_TYPE_VIDEO;

        // Content2 is the caption, shown only when it is non-empty.
        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected WallVideoMsgItemData(Parcel in) {
        super(in);
    }

    public static final Creator<WallVideoMsgItemData> CREATOR = new Creator<WallVideoMsgItemData>() {
        @Override
        public WallVideoMsgItemData createFromParcel(Parcel in) {
            return new WallVideoMsgItemData(in);
        }

        @Override
        public WallVideoMsgItemData[] newArray(int size) {
            return new WallVideoMsgItemData[size];
        }
    };

    /**
     * For a caller that has already read the row type from the parcel; the superclass receives
     * that value instead of reading it.
     */
    public WallVideoMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
    }
}
