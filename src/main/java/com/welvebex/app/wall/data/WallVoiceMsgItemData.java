/*
 * Wraps one voice wall message. The constructor runs setMsgData, which sets the voice row type and
 * shows a non-empty Content2 as the caption, and then attaches the member data. No field is added,
 * so parcelling is done entirely by the superclass.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;

/**
 * Wall item for a voice message; MsgContent is the stored audio file name.
 */
public class WallVoiceMsgItemData extends WallMsgItemData implements Parcelable {

    public WallVoiceMsgItemData(SubjectMessageData msgData, MemberData memberData) {
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(SubjectMessageData msgData) {
        super.setMsgData(msgData);

        mItemType = ITEM_TYPE_VOICE;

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

    /**
     * Nothing is written after the superclass fields, so neither Parcel constructor below reads
     * anything of its own.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected WallVoiceMsgItemData(Parcel in) {
        super(in);
    }

    public static final Creator<WallVoiceMsgItemData> CREATOR = new Creator<WallVoiceMsgItemData>() {
        @Override
        public WallVoiceMsgItemData createFromParcel(Parcel in) {
            return new WallVoiceMsgItemData(in);
        }

        @Override
        public WallVoiceMsgItemData[] newArray(int size) {
            return new WallVoiceMsgItemData[size];
        }
    };

    /**
     * Used when the caller has already taken the row type from the parcel; the value is forwarded
     * to the superclass.
     */
    public WallVoiceMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
    }
}
