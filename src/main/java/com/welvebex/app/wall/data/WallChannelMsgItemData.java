/*
 * Wall item for a channel message, fixed at type code 12, which the list adapter draws with
 * WallChannelMsgItemView. Setting message data picks the shown caption from Content2 and pulls the
 * channel name from the JSON held in MsgContent. The Parcel path writes parent fields first and
 * then the name, and both Parcel constructors read them back in that order.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class WallChannelMsgItemData extends WallMsgItemData implements Parcelable {
    private String mChannelName;

    public WallChannelMsgItemData(SubjectMessageData msgData, MemberData memberData) {
        super();
        // Set before setMsgData, which only overwrites it when the JSON has a non-empty Name.
        mChannelName = "";

        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(SubjectMessageData msgData) {
        super.setMsgData(msgData);
        // Set after the parent call, so this item always ends with type 12.
        mItemType = 12;

        // An empty Content2 hides the content and leaves mContentString as it was.
        if(!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        extractChannelName();
    }

    private void extractChannelName() {

        try {
            // If MsgContent cannot be read as JSON and this throws, the exception is caught and
            // the name stays unchanged.
            JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getMsgContent());

            if(tmpNode.has("Name") && !ACUtility.isNullOrEmptyString(tmpNode.get("Name").asText()))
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
        // Parent fields go first, so the Parcel constructors call super before reading the name.
        super.writeToParcel(dest, flags);
        dest.writeString(mChannelName);
    }


    public static final Parcelable.Creator<WallChannelMsgItemData> CREATOR = new Parcelable.Creator<WallChannelMsgItemData>()
    {
        public WallChannelMsgItemData createFromParcel(Parcel in) {
            return new WallChannelMsgItemData(in);
        }

        public WallChannelMsgItemData[] newArray(int size) {
            return new WallChannelMsgItemData[size];
        }
    };

    protected WallChannelMsgItemData(Parcel in) {
        super(in);
        mChannelName = in.readString();
    }

    /**
     * Passes the type code on to the parent's Parcel constructor, then reads the name last, as
     * writeToParcel wrote it.
     */
    public WallChannelMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
        mChannelName = in.readString();
    }
}
