/*
 * Turns a map message record into a chat row. The constructor passes the record to setMsgData,
 * which lets ChatMsgItemData fill the time and sender fields, then picks the item type from the
 * direction and uses Content2 as the caption. Parcel writing and reading add nothing to the base
 * class, so the base field order is the whole format.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

public class ChatMapMsgItemData
        extends ChatMsgItemData
        implements Parcelable {

    public ChatMapMsgItemData(MsgLogRecipientData msgData) {
        setMsgData(msgData);
    }

    @Override
    public void setMsgData(MsgLogRecipientData msgData) {
        super.setMsgData(msgData);

        // in/out 1 is an outgoing message
        if (mMsgData.getInOut() == 1) {
            mItemType = 16;
        } else {
            mItemType = 6;
        }

        // An empty or null Content2 only hides the caption; mContentString is not cleared, so a
        // reused item keeps its earlier text hidden.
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

    protected ChatMapMsgItemData(Parcel in) {
        super(in);
    }

    protected ChatMapMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
    }

    public static final Creator<ChatMapMsgItemData> CREATOR = new Creator<ChatMapMsgItemData>() {
        @Override
        public ChatMapMsgItemData createFromParcel(Parcel in) {
            return new ChatMapMsgItemData(in);
        }

        @Override
        public ChatMapMsgItemData[] newArray(int size) {
            return new ChatMapMsgItemData[size];
        }
    };

}
