/*
 * Base for wall items built from a subject message and its sender. It keeps the message, the
 * member, a time string, the display text and two visibility flags, and a static factory picks the
 * subclass from the message type. Subclasses override setMsgData and call this version first, so
 * the time string is refreshed before they set their type and content. The parcel layout is
 * written in one place and read in two constructors, which must keep the same order.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.data.MsgCommandItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

import java.util.ArrayList;

public class WallMsgItemData extends WallItemData implements Parcelable {

    protected SubjectMessageData mMsgData;
    protected MemberData mMemberData;
    protected String mTimeString;
    protected String mContentString;
    protected boolean mContentShow;
    protected boolean mReplyRegionShow;

    public boolean isReplyRegionShow() {
        return mReplyRegionShow;
    }

    public void setReplyRegionShow(boolean replyRegionShow) {
        this.mReplyRegionShow = replyRegionShow;
    }

    /**
     * Recomputes the time string from the message's create time through ACUtility. If that fails,
     * the previous string is kept.
     */
    public void updateTimeString() {
        try {
            mTimeString = ACUtility.getRelativeDateString(mMsgData.getCreateTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns a list that holds a single MsgCommandItemData built from 1.
     */
    public ArrayList<MsgCommandItemData> getCommandList() {
        final ArrayList<MsgCommandItemData> dataList = new ArrayList<>();
        try {
            dataList.add(new MsgCommandItemData(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataList;
    }

    public SubjectMessageData getMsgData() {
        return mMsgData;
    }

    /**
     * Subclasses call this through super before setting their own type and content, so mMsgData is
     * already in place when they read it. A failure in the time update is caught here, and the
     * message stays stored.
     */
    public void setMsgData(SubjectMessageData msgData) {
        try {
            this.mMsgData = msgData;
            updateTimeString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MemberData getMemberData() {
        return mMemberData;
    }

    public void setMemberData(MemberData memberData) {
        this.mMemberData = memberData;
    }

    public boolean isContentShow() {
        return mContentShow;
    }

    public String getContentString() {
        return mContentString;
    }

    public String getTimeString() {
        return mTimeString;
    }

    /**
     * These defaults run first in every subclass constructor that builds from a message, and
     * setMsgData then overwrites them. The reply region starts shown, while content starts hidden
     * and empty.
     */
    public WallMsgItemData() {
        mMsgData = new SubjectMessageData();
        mMemberData = new MemberData();
        mContentShow = false;
        mContentString = "";
        mTimeString = "";
        mReplyRegionShow = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        try {
            dest.writeParcelable(mMsgData, flags);
            dest.writeParcelable(mMemberData, flags);
            // The two flags travel as one two-element array. Readers allocate exactly two
            // elements, because Parcel.readBooleanArray rejects a length different from the one
            // written.
            dest.writeBooleanArray(new boolean[] {mContentShow, mReplyRegionShow});
            dest.writeString(mContentString);
            dest.writeString(mTimeString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both parcel constructors read the message, the member, the flag array, the content and the
     * time in the order writeToParcel wrote them. This one first reads the type int itself. If a
     * read throws, the remaining fields stay null or false, because the no-argument defaults never
     * run on this path.
     */
    protected WallMsgItemData(Parcel in) {
        super(in);

        try {
            mMsgData = in.readParcelable(MsgLogRecipientData.class.getClassLoader());
            mMemberData = in.readParcelable(MemberData.class.getClassLoader());
            final boolean[] bArray = new boolean[2];
            in.readBooleanArray(bArray);
            mContentShow = bArray[0];
            mReplyRegionShow = bArray[1];
            mContentString = in.readString();
            mTimeString = in.readString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Creator<WallMsgItemData> CREATOR = new Creator<WallMsgItemData>() {
        @Override
        public WallMsgItemData createFromParcel(Parcel in) {
            return new WallMsgItemData(in);
        }

        @Override
        public WallMsgItemData[] newArray(int size) {
            return new WallMsgItemData[size];
        }
    };

    /**
     * WallItemData.CREATOR enters here after reading the type int. The field order must match the
     * other parcel constructor and writeToParcel.
     */
    protected WallMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
        try {
            mMsgData = in.readParcelable(MsgLogRecipientData.class.getClassLoader());
            mMemberData = in.readParcelable(MemberData.class.getClassLoader());
            final boolean[] bArray = new boolean[2];
            in.readBooleanArray(bArray);
            mContentShow = bArray[0];
            mReplyRegionShow = bArray[1];
            mContentString = in.readString();
            mTimeString = in.readString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static WallMsgItemData createWallMsgItemData(SubjectMessageData msgData, MemberData memberData) {

        WallMsgItemData tmpData = null;

        // Message types 1 to 7, 9, 11 and 98 map to subclasses, and any other value, such as 8 or
        // 10, leaves the result null. A null msgData throws here, and the parsers catch that for
        // each message.
        switch (msgData.getMsgType()) {

            case 1:
                tmpData = new WallTextMsgItemData(msgData, memberData);
                break;
            case 2:
                tmpData = new WallVoiceMsgItemData(msgData, memberData);
                break;
            case 3:
                tmpData = new WallVideoMsgItemData(msgData, memberData);
                break;
            case 4:
                tmpData = new WallPhotoMsgItemData(msgData, memberData);
                break;
            case 5:
                tmpData = new WallMapMsgItemData(msgData, memberData);
                break;
            case 6:
                tmpData = new WallContactMsgItemData(msgData, memberData);
                break;
            case 7:
                tmpData = new WallUrlMsgItemData(msgData, memberData);
                break;
            case 9:
                tmpData = new WallEventMsgItemData(msgData, memberData);
                break;
            case 11:
                tmpData = new WallFileMsgItemData(msgData, memberData);
                break;
            case 98:
                tmpData = new WallChannelMsgItemData(msgData, memberData);
                break;
        }

        return tmpData;
    }
}
