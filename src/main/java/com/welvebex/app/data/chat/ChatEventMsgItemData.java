/*
 * Builds a chat list item for a calendar event message. setMsgData has the parent store the
 * message, picks type 19 for outgoing or 9 for incoming, takes Content2 as an optional caption and
 * reads the event title from the Content JSON. The title is written to the parcel after the
 * parent's fields.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

/**
 * Calendar event item; the shown title is "Title" of the Content JSON.
 */
public class ChatEventMsgItemData
        extends ChatMsgItemData
        implements Parcelable {

    private String mEventTitle;

    public ChatEventMsgItemData(MsgLogRecipientData msgData) {
        // Set before setMsgData so the title is "" rather than null even when parsing fails.
        mEventTitle = "";
        setMsgData(msgData);
    }

    @Override
    public void setMsgData(MsgLogRecipientData msgData) {
        super.setMsgData(msgData);

        // in/out 1 is an outgoing message
        if (mMsgData.getInOut() == 1) {
            mItemType = 19;
        } else {
            mItemType = 9;
        }

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        extractEventTitle();
    }

    private void extractEventTitle() {
        try {
            final JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getContent());
            String title = "";
            if (tmpNode.has("Title") && !ACUtility.isNullOrEmptyString(tmpNode.get("Title").asText())) {
                title = tmpNode.get("Title").asText();
            }
            // Unlike the channel and contact names, the title is overwritten on every successful
            // parse, so a second setMsgData with no Title clears an earlier title to "".
            mEventTitle = title;
        } catch (Exception e) {
            // Only a parse error keeps the previous title; the error is logged and not rethrown.
            e.printStackTrace();
        }
    }

    public String getEventTitle() {
        return mEventTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order, parent first and then the title, must match both Parcel constructors.
        super.writeToParcel(dest, flags);
        dest.writeString(mEventTitle);
    }

    protected ChatEventMsgItemData(Parcel in) {
        super(in);
        mEventTitle = in.readString();
    }

    protected ChatEventMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
        mEventTitle = in.readString();
    }

    public static final Creator<ChatEventMsgItemData> CREATOR = new Creator<ChatEventMsgItemData>() {
        @Override
        public ChatEventMsgItemData createFromParcel(Parcel in) {
            return new ChatEventMsgItemData(in);
        }

        @Override
        public ChatEventMsgItemData[] newArray(int size) {
            return new ChatEventMsgItemData[size];
        }
    };

}
