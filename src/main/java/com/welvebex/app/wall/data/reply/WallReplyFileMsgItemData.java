/*
 * Wraps a file-type reply message for the wall reply list. setMsgData tags the item with type 21,
 * picks the Content2 caption, and parses the message content as JSON to pull out a stored file
 * name and a display name. Both names travel through a Parcel after the base fields, and the two
 * Parcel constructors read them back in the same order.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;
import com.fasterxml.jackson.databind.JsonNode;

public class WallReplyFileMsgItemData extends WallReplyMsgItemData implements Parcelable
{
    private String mFileSaveName;
    private String mFileShowName;

    public WallReplyFileMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        // These defaults are set before setMsgData because extractFile only overwrites a name when
        // its JSON key holds a value that passes the isNullOrEmptyString check. A message without
        // "FileName" therefore keeps "".
        mFileSaveName = "";
        mFileShowName = "";

        setMsgData(msgData);
        setMemberData(memberData);
    }

    @Override
    public void setMsgData(ReplyMessageData msgData)
    {
        super.setMsgData(msgData);
        mItemType = 21;

        // Without a Content2 caption only the show flag is cleared, and mContentString keeps
        // whatever it held before.
        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2()))
        {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        }
        else
        {
            mContentShow = false;
        }

        extractFile();
    }

    private void extractFile()
    {
        try
        {
            // Any parse failure is caught below and leaves both names at their previous values.
            JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getMsgContent());

            if (tmpNode.has("FileName") && !ACUtility.isNullOrEmptyString(tmpNode.get("FileName").asText()))
                mFileSaveName = tmpNode.get("FileName").asText();

            if (tmpNode.has("ShowName") && !ACUtility.isNullOrEmptyString(tmpNode.get("ShowName").asText()))
                mFileShowName = tmpNode.get("ShowName").asText();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public String getFileSaveName()
    {
        return mFileSaveName;
    }

    public String getFileShowName()
    {
        return mFileShowName;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // These are written after the base fields, and the Parcel constructors read the two
        // strings in this exact order.
        dest.writeString(mFileSaveName);
        dest.writeString(mFileShowName);
    }

    public static final Creator<WallReplyFileMsgItemData> CREATOR = new Creator<WallReplyFileMsgItemData>()
    {
        @Override
        public WallReplyFileMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyFileMsgItemData(in);
        }

        @Override
        public WallReplyFileMsgItemData[] newArray(int size)
        {
            return new WallReplyFileMsgItemData[size];
        }
    };

    protected WallReplyFileMsgItemData(Parcel in)
    {
        super(in);
        mFileSaveName = in.readString();
        mFileShowName = in.readString();
    }

    public WallReplyFileMsgItemData(int itemType, Parcel in)
    {
        super(itemType, in);
        mFileSaveName = in.readString();
        mFileShowName = in.readString();
    }
}
