/*
 * Turns a link message record into a chat row. setMsgData lets ChatMsgItemData fill the time and
 * sender fields, then sets the item type from the direction and uses Content2 as the visible text
 * when it is non-empty. The Parcel data is exactly the base class's.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

public class ChatUrlMsgItemData
        extends ChatMsgItemData
        implements Parcelable {

    public ChatUrlMsgItemData(MsgLogRecipientData msgData) {
        setMsgData(msgData);
    }

    @Override
    public void setMsgData(MsgLogRecipientData msgData) {
        super.setMsgData(msgData);

        // in/out 1 is an outgoing message
        if (mMsgData.getInOut() == 1) {
            mItemType = 18;
        } else {
            mItemType = 8;
        }

        // An empty or null Content2 only hides the text; mContentString is not cleared, so a
        // reused item keeps its earlier value hidden.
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

    protected ChatUrlMsgItemData(Parcel in) {
        super(in);
    }

    protected ChatUrlMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
    }

    public static final Creator<ChatUrlMsgItemData> CREATOR = new Creator<ChatUrlMsgItemData>() {
        @Override
        public ChatUrlMsgItemData createFromParcel(Parcel in) {
            return new ChatUrlMsgItemData(in);
        }

        @Override
        public ChatUrlMsgItemData[] newArray(int size) {
            return new ChatUrlMsgItemData[size];
        }
    };

}
