/*
 * Turns a SubjectMessageData for a link post into a wall row of the URL type with an optional
 * caption. The public constructor runs setMsgData before setMemberData. The row adds no fields of
 * its own, so writing to and reading from a Parcel is left wholly to WallMsgItemData.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;

/**
 * Wall item for a link message; MsgContent is the URL.
 */
public class WallUrlMsgItemData extends WallMsgItemData implements Parcelable {

    public WallUrlMsgItemData(SubjectMessageData msgData, MemberData memberData) {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(SubjectMessageData msgData) {
        // The parent's setup runs first, so the type and caption set below come last.
        super.setMsgData(msgData);

        mItemType = ITEM_TYPE_URL;

        // Content2 is the caption, shown only when it is non-empty.
        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            // Only the flag is cleared here; mContentString keeps whatever it held before.
            mContentShow = false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No fields are added, so both Parcel constructors need read nothing beyond the parent.
        super.writeToParcel(dest, flags);
    }

    protected WallUrlMsgItemData(Parcel in) {
        super(in);
    }

    public static final Creator<WallUrlMsgItemData> CREATOR = new Creator<WallUrlMsgItemData>() {
        @Override
        public WallUrlMsgItemData createFromParcel(Parcel in) {
            return new WallUrlMsgItemData(in);
        }

        @Override
        public WallUrlMsgItemData[] newArray(int size) {
            return new WallUrlMsgItemData[size];
        }
    };

    /**
     * Called from WallItemData.CREATOR once the type int has been consumed.
     */
    public WallUrlMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
    }
}
