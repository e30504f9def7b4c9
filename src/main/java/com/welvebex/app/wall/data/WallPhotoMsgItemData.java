/*
 * Wraps one photo wall message for the list. setMsgData, run from the constructor, sets the row
 * type, the optional caption and the thumbnail URL. The parcel methods write the superclass fields
 * followed by that URL, so a copy does not have to compute it again.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;

/**
 * Wall item for a photo message; MsgContent is the stored image name, and the thumbnail is
 * stored as "small_" plus that name.
 */
public class WallPhotoMsgItemData extends WallMsgItemData implements Parcelable {

    /**
     * Set only in setMsgData. For MsgContent "p1.jpg" it is the download URL path of
     * "small_p1.jpg".
     */
    private String mSmallImageUrl;

    public WallPhotoMsgItemData(SubjectMessageData msgData, MemberData memberData) {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(SubjectMessageData msgData) {
        super.setMsgData(msgData);

        mItemType = ITEM_TYPE_PHOTO;

        // Content2 is the caption, shown only when it is non-empty.
        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        mSmallImageUrl = ACUtility.getDownloadUrlPathString("small_" + mMsgData.getMsgContent());
    }

    public String getSmallImageUrl() {
        return mSmallImageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields. Both Parcel constructors read it back from this
        // same position, so the write and read order must stay paired.
        dest.writeString(mSmallImageUrl);
    }

    protected WallPhotoMsgItemData(Parcel in) {
        super(in);
        mSmallImageUrl = in.readString();
    }

    public static final Creator<WallPhotoMsgItemData> CREATOR = new Creator<WallPhotoMsgItemData>() {
        @Override
        public WallPhotoMsgItemData createFromParcel(Parcel in) {
            return new WallPhotoMsgItemData(in);
        }

        @Override
        public WallPhotoMsgItemData[] newArray(int size) {
            return new WallPhotoMsgItemData[size];
        }
    };

    /**
     * Takes a row type the caller has already read from the parcel and passes it to the superclass
     * instead of reading it again.
     */
    public WallPhotoMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
        mSmallImageUrl = in.readString();
    }
}
