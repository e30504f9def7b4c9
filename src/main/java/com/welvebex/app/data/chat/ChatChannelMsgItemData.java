/*
 * Turns a message carrying a channel card into a chat list item. setMsgData lets the parent store
 * the message, then picks the incoming or outgoing item type, sets the caption from Content2 and
 * parses the channel name out of the Content JSON. The name is carried through parcels after the
 * parent's fields.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

/**
 * Channel card item; the channel name is "Name" of the Content JSON, Content2 the caption.
 */
public class ChatChannelMsgItemData
        extends ChatMsgItemData
        implements Parcelable {

    private String mChannelName;

    public ChatChannelMsgItemData(MsgLogRecipientData msgData) {
        // Set before setMsgData so the name is "" rather than null when Content has no usable
        // Name.
        mChannelName = "";
        setMsgData(msgData);
    }

    @Override
    public void setMsgData(MsgLogRecipientData msgData) {
        super.setMsgData(msgData);

        // in/out 1 is an outgoing message
        if (mMsgData.getInOut() == 1) {
            // Outgoing items use 21 and incoming items 11, ten apart as in the other message item
            // classes.
            mItemType = 21;
        } else {
            mItemType = 11;
        }

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        extractChannelName();
    }

    private void extractChannelName() {
        try {
            JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getContent());
            // A missing or empty Name, or Content that fails to parse, leaves the previous name in
            // place; parse errors are only logged.
            if (tmpNode.has("Name") && !ACUtility.isNullOrEmptyString(tmpNode.get("Name").asText()))
                mChannelName = tmpNode.get("Name").asText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getChannelName() {
        return mChannelName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first and the name last, matching the order in which the Parcel
        // constructors read them.
        super.writeToParcel(dest, flags);
        dest.writeString(mChannelName);
    }

    protected ChatChannelMsgItemData(Parcel in) {
        super(in);
        mChannelName = in.readString();
    }

    protected ChatChannelMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
        mChannelName = in.readString();
    }

    public static final Creator<ChatChannelMsgItemData> CREATOR = new Creator<ChatChannelMsgItemData>() {
        @Override
        public ChatChannelMsgItemData createFromParcel(Parcel in) {
            return new ChatChannelMsgItemData(in);
        }

        @Override
        public ChatChannelMsgItemData[] newArray(int size) {
            return new ChatChannelMsgItemData[size];
        }
    };

}
