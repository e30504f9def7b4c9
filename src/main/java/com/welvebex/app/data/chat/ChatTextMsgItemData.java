/*
 * Turns a text message record into a chat row. setMsgData lets ChatMsgItemData fill the time and
 * sender fields, then sets the item type from the direction and always shows Content as the text.
 * Parcel handling adds nothing to the base class.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.data.MsgLogRecipientData;

public class ChatTextMsgItemData
        extends ChatMsgItemData
        implements Parcelable {

    public ChatTextMsgItemData(MsgLogRecipientData msgData) {
        setMsgData(msgData);
    }

    @Override
    public void setMsgData(MsgLogRecipientData msgData) {
        super.setMsgData(msgData);

        // in/out 1 is an outgoing message
        if (mMsgData.getInOut() == 1) {
            mItemType = 12;
        } else {
            mItemType = 2;
        }

        // Unlike the media rows, the text comes from Content rather than Content2 and is shown
        // even when it is null or empty.
        mContentShow = true;
        mContentString = mMsgData.getContent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ChatTextMsgItemData(Parcel in) {
        super(in);
    }

    protected ChatTextMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
    }

    public static final Creator<ChatTextMsgItemData> CREATOR = new Creator<ChatTextMsgItemData>() {
        @Override
        public ChatTextMsgItemData createFromParcel(Parcel in) {
            return new ChatTextMsgItemData(in);
        }

        @Override
        public ChatTextMsgItemData[] newArray(int size) {
            return new ChatTextMsgItemData[size];
        }
    };

}
