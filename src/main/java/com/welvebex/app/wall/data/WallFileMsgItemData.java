/*
 * Builds the wall entry for a file message, holding a stored file name and a display name taken
 * from the JSON body. setMsgData fills the inherited fields, sets the file item type, exposes the
 * secondary content as text when present, and then extracts both names. Parcelling appends the two
 * names, save name first, after the parent's fields, and both parcel constructors read them back
 * in that order.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class WallFileMsgItemData extends WallMsgItemData implements Parcelable {

    private String mFileSaveName;
    private String mFileShowName;

    /**
     * Both names start empty, so a body without them, or one that fails to parse, leaves empty
     * strings rather than null.
     */
    public WallFileMsgItemData(SubjectMessageData msgData, MemberData memberData) {
        mFileSaveName = "";
        mFileShowName = "";
        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(SubjectMessageData msgData) {
        super.setMsgData(msgData);

        mItemType = ITEM_TYPE_FILE;

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        extractFile();
    }

    private void extractFile() {
        try {
            final JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getMsgContent());
            // Each name is overwritten only when its field is present and non-empty. A later
            // setMsgData whose body lacks a field therefore keeps the earlier name, unlike the
            // event title, which is reset to empty.
            if (tmpNode.has("FileName") && !ACUtility.isNullOrEmptyString(tmpNode.get("FileName").asText())) {
                mFileSaveName = tmpNode.get("FileName").asText();
            }
            if (tmpNode.has("ShowName") && !ACUtility.isNullOrEmptyString(tmpNode.get("ShowName").asText())) {
                mFileShowName = tmpNode.get("ShowName").asText();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFileSaveName() {
        return mFileSaveName;
    }

    public String getFileShowName() {
        return mFileShowName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order here, save name then show name, must match both parcel constructors, or the
        // two names come back swapped.
        dest.writeString(mFileSaveName);
        dest.writeString(mFileShowName);
    }

    protected WallFileMsgItemData(Parcel in) {
        super(in);
        mFileSaveName = in.readString();
        mFileShowName = in.readString();
    }

    public static final Creator<WallFileMsgItemData> CREATOR = new Creator<WallFileMsgItemData>() {
        @Override
        public WallFileMsgItemData createFromParcel(Parcel in) {
            return new WallFileMsgItemData(in);
        }

        @Override
        public WallFileMsgItemData[] newArray(int size) {
            return new WallFileMsgItemData[size];
        }
    };

    /**
     * WallItemData.CREATOR uses this after it has consumed the type int. The parent reads its
     * fields first, then the two names follow in written order.
     */
    public WallFileMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
        mFileSaveName = in.readString();
        mFileShowName = in.readString();
    }
}
