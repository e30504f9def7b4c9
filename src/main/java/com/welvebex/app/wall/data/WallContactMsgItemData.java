/*
 * Wall item for a contact message, fixed at type code 8, which the adapter draws with
 * WallContactMsgItemView. Setting message data takes the caption from Content2 and builds a
 * display name from the FirstName and LastName fields of the JSON in MsgContent. Parcel support
 * adds that name after the parent's fields.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class WallContactMsgItemData extends WallMsgItemData implements Parcelable {
    private String mContactName;

    public WallContactMsgItemData(SubjectMessageData msgData, MemberData memberData) {
        super();
        // Starts as "", so the name stays empty when the JSON has no usable name parts.
        mContactName = "";

        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(SubjectMessageData msgData) {
        super.setMsgData(msgData);
        // Assigned after the parent call, so this item always reports type 8.
        mItemType = 8;

        // When Content2 is empty the content is hidden and mContentString is left untouched.
        if(!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        extractContactName();
    }

    /**
     * A name part counts only when it is present and not empty. For example, FirstName "Ann" and
     * LastName "Lee" give "Ann Lee", only LastName "Lee" gives "Lee", and neither leaves the
     * earlier value.
     */
    private void extractContactName() {

        try {
            // If MsgContent does not parse and this throws, the exception is caught and
            // mContactName keeps its value.
            JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getMsgContent());
            String firstName = "";
            String lastName = "";

            if(tmpNode.has("FirstName") && !ACUtility.isNullOrEmptyString(tmpNode.get("FirstName").asText()))
                firstName = tmpNode.get("FirstName").asText();

            if(tmpNode.has("LastName") && !ACUtility.isNullOrEmptyString(tmpNode.get("LastName").asText()))
                lastName = tmpNode.get("LastName").asText();

            // Both parts present are joined with one space, first name first.
            if(!ACUtility.isNullOrEmptyString(firstName) && !ACUtility.isNullOrEmptyString(lastName)) {
                mContactName = new StringBuilder(firstName).append(" ").append(lastName).toString();
            } else if (!ACUtility.isNullOrEmptyString(firstName)){
                mContactName = firstName;
            } else if (!ACUtility.isNullOrEmptyString(lastName)){
                mContactName = lastName;
            }

        } catch (Exception e) {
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
        // Parent data is written first and the name last; both Parcel constructors read in that
        // order.
        super.writeToParcel(dest, flags);
        dest.writeString(mContactName);
    }

    public static final Parcelable.Creator<WallContactMsgItemData> CREATOR = new Parcelable.Creator<WallContactMsgItemData>()
    {
        public WallContactMsgItemData createFromParcel(Parcel in) {
            return new WallContactMsgItemData(in);
        }

        public WallContactMsgItemData[] newArray(int size) {
            return new WallContactMsgItemData[size];
        }
    };

    /**
     * Used by CREATOR: the parent reads its own fields from the parcel, then the name is read.
     */
    protected WallContactMsgItemData(Parcel in) {
        super(in);
        mContactName = in.readString();
    }

    /**
     * Passes the given type code to the parent's Parcel constructor, then reads the contact name
     * written last by writeToParcel.
     */
    public WallContactMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
        mContactName = in.readString();
    }
}
