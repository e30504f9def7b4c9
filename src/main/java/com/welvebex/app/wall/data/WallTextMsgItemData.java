/*
 * Wraps one text wall message. setMsgData runs from the constructor before the member data is
 * attached; it sets the row type and makes the message body the text that is always shown.
 * Parcelling adds nothing beyond the superclass fields.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wall item for a text post; the message body itself is the display text.
 */
public class WallTextMsgItemData extends WallMsgItemData implements Parcelable {

    public WallTextMsgItemData(SubjectMessageData msgData, MemberData memberData) {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(SubjectMessageData msgData) {
        super.setMsgData(msgData);

        mItemType = ITEM_TYPE_TEXT;

        // Always shown; the text is MsgContent, not Content2.
        mContentShow = true;
        mContentString = mMsgData.getMsgContent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // There are no extra fields, so the parcel layout is exactly the superclass's, and both
        // Parcel constructors only delegate.
        super.writeToParcel(dest, flags);
    }

    protected WallTextMsgItemData(Parcel in) {
        super(in);
    }

    public static final Creator<WallTextMsgItemData> CREATOR = new Creator<WallTextMsgItemData>() {
        @Override
        public WallTextMsgItemData createFromParcel(Parcel in) {
            return new WallTextMsgItemData(in);
        }

        @Override
        public WallTextMsgItemData[] newArray(int size) {
            return new WallTextMsgItemData[size];
        }
    };

    /**
     * The caller has already read the row type, so it is passed to the superclass rather than read
     * here.
     */
    public WallTextMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
    }
}
