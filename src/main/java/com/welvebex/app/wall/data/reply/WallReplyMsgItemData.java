/*
 * Base model for one reply message on a wall. It holds the ReplyMessageData, its sender's
 * MemberData, a caption with a show flag, and a relative time string. createWallReplyMsgItemData
 * picks a subclass by message type, and each subclass constructor calls its overriding setMsgData,
 * which first runs this class's setMsgData and then sets its own item type and caption. All fields
 * are written to a Parcel in a fixed order that both Parcel constructors read back, and subclasses
 * append their own fields after these.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.data.MsgCommandItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;
import com.welvebex.app.wall.data.WallItemData;

import java.util.ArrayList;

public class WallReplyMsgItemData extends WallItemData implements Parcelable
{
    protected ReplyMessageData mMsgData;
    protected MemberData mMemberData;
    protected boolean mContentShow;
    protected String mContentString;
    protected String mTimeString;

    /**
     * These placeholder values make the getters return objects and empty strings before setMsgData
     * and setMemberData are called. Subclass constructors rely on this no-argument constructor
     * running first.
     */
    public WallReplyMsgItemData()
    {
        mMsgData = new ReplyMessageData();
        mMemberData = new MemberData();
        mContentShow = false;
        mContentString = "";
        mTimeString = "";
    }

    public void updateTimeString()
    {
        try
        {
            // The string is derived from the message's create time. If the conversion throws, the
            // previous string ("" at first) stays.
            mTimeString = ACUtility.getRelativeDateString(mMsgData.getCreateTime());
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public ArrayList<MsgCommandItemData> getCommandList()
    {
        // A new list is built on each call, holding a single MsgCommandItemData constructed with
        // 1.
        ArrayList<MsgCommandItemData> dataList = new ArrayList<>();

        try
        {
            dataList.add(new MsgCommandItemData(1));
        }
        catch (Exception e) { e.printStackTrace(); }

        return dataList;
    }

    public ReplyMessageData getMsgData()
    {
        return mMsgData;
    }

    public void setMsgData(ReplyMessageData msgData)
    {
        try
        {
            mMsgData = msgData;

            // Recomputed here so the time string follows each newly set message.
            updateTimeString();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public MemberData getMemberData()
    {
        return mMemberData;
    }

    public void setMemberData(MemberData memberData)
    {
        mMemberData = memberData;
    }

    public boolean isContentShow()
    {
        return mContentShow;
    }

    public String getContentString()
    {
        return mContentString;
    }

    public String getTimeString()
    {
        return mTimeString;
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

        try
        {
            // The write order is msgData, memberData, show flag, caption, time string. The Parcel
            // constructors read in exactly this order, and subclass fields come after it.
            dest.writeParcelable(mMsgData, flags);
            dest.writeParcelable(mMemberData, flags);
            // A single boolean goes as a one-element array, matched by the boolean[1] read on the
            // other side.
            dest.writeBooleanArray(new boolean[]{mContentShow});
            dest.writeString(mContentString);
            dest.writeString(mTimeString);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public static final Creator<WallReplyMsgItemData> CREATOR = new Creator<WallReplyMsgItemData>()
    {
        @Override
        public WallReplyMsgItemData createFromParcel(Parcel in)
        {
            return new WallReplyMsgItemData(in);
        }

        @Override
        public WallReplyMsgItemData[] newArray(int size)
        {
            return new WallReplyMsgItemData[size];
        }
    };

    protected WallReplyMsgItemData(Parcel in)
    {
        super(in);

        try
        {
            mMsgData = in.readParcelable(MsgLogRecipientData.class.getClassLoader());
            mMemberData = in.readParcelable(MemberData.class.getClassLoader());

            boolean[] bArray = new boolean[1];
            in.readBooleanArray(bArray);
            mContentShow = bArray[0];

            mContentString = in.readString();
            mTimeString = in.readString();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    protected WallReplyMsgItemData(int itemType, Parcel in)
    {
        // Does the same reads as the constructor above, after handing itemType to the WallItemData
        // constructor that takes it.
        super(itemType, in);

        try
        {
            mMsgData = in.readParcelable(MsgLogRecipientData.class.getClassLoader());
            mMemberData = in.readParcelable(MemberData.class.getClassLoader());

            boolean[] bArray = new boolean[1];
            in.readBooleanArray(bArray);
            mContentShow = bArray[0];

            mContentString = in.readString();
            mTimeString = in.readString();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public static WallReplyMsgItemData createWallReplyMsgItemData(ReplyMessageData msgData, MemberData memberData)
    {
        WallReplyMsgItemData data = null;

        // Message types 1 to 7, 9, 11 and 98 each map to one subclass. Any other type, such as 8
        // or 10, falls through and the method returns null, so callers must check the result.
        switch (msgData.getMsgType())
        {
            case 1:
                data = new WallReplyTextMsgItemData(msgData, memberData);
                break;
            case 2:
                data = new WallReplyVoiceMsgItemData(msgData, memberData);
                break;
            case 3:
                data = new WallReplyVideoMsgItemData(msgData, memberData);
                break;
            case 4:
                data = new WallReplyPhotoMsgItemData(msgData, memberData);
                break;
            case 5:
                data = new WallReplyMapMsgItemData(msgData, memberData);
                break;
            case 6:
                data = new WallReplyContactMsgItemData(msgData, memberData);
                break;
            case 7:
                data = new WallReplyUrlMsgItemData(msgData, memberData);
                break;
            case 9:
                data = new WallReplyEventMsgItemData(msgData, memberData);
                break;
            case 11:
                data = new WallReplyFileMsgItemData(msgData, memberData);
                break;
            case 98:
                data = new WallReplyChannelMsgItemData(msgData, memberData);
                break;
        }

        return data;
    }
}
