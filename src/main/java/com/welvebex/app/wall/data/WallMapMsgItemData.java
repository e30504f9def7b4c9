/*
 * Wall item for a map message that adds no fields of its own. setMsgData marks it as a map item
 * and exposes the secondary content as its text, and parcelling is left entirely to
 * WallMsgItemData.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;

public class WallMapMsgItemData extends WallMsgItemData implements Parcelable {

    public WallMapMsgItemData(SubjectMessageData msgData, MemberData memberData) {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(SubjectMessageData msgData) {
        super.setMsgData(msgData);

        mItemType = ITEM_TYPE_MAP;

        // An empty secondary content only clears the show flag. mContentString keeps its previous
        // value, which is the empty string on a new item.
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

    protected WallMapMsgItemData(Parcel in) {
        super(in);
    }

    public static final Creator<WallMapMsgItemData> CREATOR = new Creator<WallMapMsgItemData>() {
        @Override
        public WallMapMsgItemData createFromParcel(Parcel in) {
            return new WallMapMsgItemData(in);
        }

        @Override
        public WallMapMsgItemData[] newArray(int size) {
            return new WallMapMsgItemData[size];
        }
    };

    /**
     * WallItemData.CREATOR calls this once the type int is read. The parent then reads the shared
     * message fields.
     */
    public WallMapMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
    }
}
