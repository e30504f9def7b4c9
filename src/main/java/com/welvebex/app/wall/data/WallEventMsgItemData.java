/*
 * Builds the wall entry for an event message from a subject message and its sender. setMsgData
 * fills the inherited fields, marks the item as an event, uses the secondary content as visible
 * text when there is any, and pulls a title from the JSON body. The title is the only extra state;
 * it is appended after the parent's fields when parcelled, so both parcel constructors read it
 * last.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class WallEventMsgItemData extends WallMsgItemData implements Parcelable {

    private String mEventTitle;

    /**
     * The title is set to empty before setMsgData runs, so a body that fails to parse leaves an
     * empty title instead of null.
     */
    public WallEventMsgItemData(SubjectMessageData msgData, MemberData memberData) {
        mEventTitle = "";
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(SubjectMessageData msgData) {
        super.setMsgData(msgData);

        mItemType = ITEM_TYPE_EVENT;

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
            final JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getMsgContent());
            String title = "";
            // The title takes the text of the "Title" field only when that field exists and is
            // non-empty, and is otherwise empty. If parsing throws, the assignment below is
            // skipped, so a later setMsgData call keeps the earlier title.
            if (tmpNode.has("Title") && !ACUtility.isNullOrEmptyString(tmpNode.get("Title").asText())) {
                title = tmpNode.get("Title").asText();
            }
            mEventTitle = title;
        } catch (Exception e) {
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
        super.writeToParcel(dest, flags);
        dest.writeString(mEventTitle);
    }

    protected WallEventMsgItemData(Parcel in) {
        super(in);
        mEventTitle = in.readString();
    }

    public static final Creator<WallEventMsgItemData> CREATOR = new Creator<WallEventMsgItemData>() {
        @Override
        public WallEventMsgItemData createFromParcel(Parcel in) {
            return new WallEventMsgItemData(in);
        }

        @Override
        public WallEventMsgItemData[] newArray(int size) {
            return new WallEventMsgItemData[size];
        }
    };

    /**
     * WallItemData.CREATOR calls this after it has already read the type int. The title must be
     * read after the parent's fields, matching writeToParcel.
     */
    public WallEventMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
        mEventTitle = in.readString();
    }
}
