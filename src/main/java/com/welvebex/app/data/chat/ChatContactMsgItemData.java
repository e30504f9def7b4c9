/*
 * Builds a chat list item for a message carrying a contact card. setMsgData has the parent store
 * the message, then chooses the item type by direction, takes Content2 as an optional caption and
 * derives a display name from the Content JSON. The derived name is written to the parcel after
 * the parent's fields and read back from the same place.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

/**
 * Contact card item; the shown name is built from FirstName and LastName in the Content JSON.
 */
public class ChatContactMsgItemData
        extends ChatMsgItemData
        implements Parcelable {

    private String mContactName;

    public ChatContactMsgItemData(MsgLogRecipientData msgData) {
        // Starts at "" so a card without names, or with unparsable Content, gives an empty name
        // rather than null.
        mContactName = "";
        setMsgData(msgData);
    }

    @Override
    public void setMsgData(MsgLogRecipientData msgData) {
        super.setMsgData(msgData);

        // in/out 1 is an outgoing message
        if (mMsgData.getInOut() == 1) {
            // 17 for outgoing and 7 for incoming; the outgoing code is the incoming one plus 10.
            mItemType = 17;
        } else {
            mItemType = 7;
        }

        // mContentShow becomes true only when Content2 holds text, which then becomes the content
        // string.
        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        extractContactName();
    }

    private void extractContactName() {
        try {
            JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getContent());
            String firstName = "";
            String lastName = "";

            // Each part counts only if its key exists and its text is non-empty, so a FirstName of
            // "" is treated like an absent key.
            if (tmpNode.has("FirstName") && !ACUtility.isNullOrEmptyString(tmpNode.get("FirstName").asText()))
                firstName = tmpNode.get("FirstName").asText();

            if (tmpNode.has("LastName") && !ACUtility.isNullOrEmptyString(tmpNode.get("LastName").asText()))
                lastName = tmpNode.get("LastName").asText();

            // "First Last" with both names, else the one present; with neither the name stays.
            if (!ACUtility.isNullOrEmptyString(firstName) && !ACUtility.isNullOrEmptyString(lastName)) {
                // FirstName "A" with LastName "B" gives "A B", joined by one space; with only
                // LastName "B" the name is "B".
                mContactName = firstName + " " + lastName;
            } else if (!ACUtility.isNullOrEmptyString(firstName)) {
                mContactName = firstName;
            } else if (!ACUtility.isNullOrEmptyString(lastName)) {
                mContactName = lastName;
            }
        } catch (Exception e) {
            // A parse failure is logged and leaves the name as it was before this call.
            e.printStackTrace();
        }
    }

    public String getContactName() {
        return mContactName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mContactName);
    }

    protected ChatContactMsgItemData(Parcel in) {
        super(in);
        mContactName = in.readString();
    }

    protected ChatContactMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
        mContactName = in.readString();
    }

    public static final Creator<ChatContactMsgItemData> CREATOR = new Creator<ChatContactMsgItemData>() {
        @Override
        public ChatContactMsgItemData createFromParcel(Parcel in) {
            return new ChatContactMsgItemData(in);
        }

        @Override
        public ChatContactMsgItemData[] newArray(int size) {
            return new ChatContactMsgItemData[size];
        }
    };

}
