/*
 * Models one conversation summary that is filled from a message, shown as a subtitle in the
 * conversation list and passed between Android components as a Parcelable. transferData copies a
 * message's key and last-message fields into a new instance, and getMsgRecordSubTitle turns the
 * stored message type into display text. writeToParcel and the private Parcel constructor carry
 * all eleven fields across a parcel in one fixed order. The unread count is set separately, since
 * neither the default constructor nor transferData fills it with anything but zero.
 */
package com.welvebex.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;

/**
 * One conversation: a row of the NewMsgLog table, keyed by Mobile (channel type 0 and 3), ChatID
 * (1) or ChannelID (2), holding its last message and its unread count. Every String starts as "",
 * so a conversation opened with only a channel type and a mobile can send.
 */
public class NewMsgLogData implements Parcelable
{
    private String mMobile;

    private int mChannelType;

    private String mChannelID;

    private String mChatID;

    private String mChatRecipients;

    // last message
    private String mBatchID;

    private int mMsgType;

    private String mContent;

    private String mContent2;

    private String mCreateTime;

    /**
     * Unread message count; 0 from the constructor, and transferData does not set it, so the
     * caller must add the count after converting a message.
     */
    private int mUnreadCount;

    public NewMsgLogData()
    {
        mMobile = "";
        mChannelType = 0;
        mChannelID = "";
        mChatID = "";
        mChatRecipients = "";
        mBatchID = "";
        mMsgType = 0;
        mContent = "";
        mContent2 = "";
        mCreateTime = "";
        mUnreadCount = 0;
    }

    /**
     * The conversation a message belongs to, with that message as its last one. A public
     * channel's recipient JSON names one subscriber only, so it is not taken into the conversation.
     */
    public static NewMsgLogData transferData(MsgLogRecipientData msgData)
    {
        // Builds a new object instead of changing the message, so the unread count starts at 0.
        NewMsgLogData newMsgLog = new NewMsgLogData();
        newMsgLog.setMobile(msgData.getMobile());
        newMsgLog.setChannelType(msgData.getChannelType());
        newMsgLog.setChannelID(msgData.getChannelID());
        newMsgLog.setChatID(msgData.getChatID());
        // Only channel type 1 keeps the recipient list; types 0, 2 and 3 get an empty string, so a
        // type 2 message yields a conversation with ChatRecipients "" whatever the message held.
        newMsgLog.setChatRecipients(msgData.getChannelType() == 1 ? msgData.getChatRecipients() : "");
        newMsgLog.setBatchID(msgData.getBatchID());
        newMsgLog.setMsgType(msgData.getMsgType());
        newMsgLog.setContent(msgData.getContent());
        newMsgLog.setContent2(msgData.getContent2());
        newMsgLog.setCreateTime(msgData.getCreateTime());
        return newMsgLog;
    }

    /**
     * The last message as the conversation list shows it: the text itself, a channel card's push
     * description, or the kind of media.
     */
    public String getMsgRecordSubTitle()
    {
        // Type 1 shows the text itself and 98 the Content2 field; media types map to fixed strings
        // from resources; any other type, such as 8 or 10, gives an empty subtitle rather than
        // null.
        switch (mMsgType)
        {
            case 1:
                return mContent;
            case 98:
                return mContent2;
            case 2:
                return ACUtility.getResourceString(R.string.notify_share_voice);
            case 3:
                return ACUtility.getResourceString(R.string.notify_share_video);
            case 4:
                return ACUtility.getResourceString(R.string.notify_share_photo);
            case 5:
                return ACUtility.getResourceString(R.string.notify_share_map);
            case 6:
                return ACUtility.getResourceString(R.string.notify_share_contact);
            case 7:
                return ACUtility.getResourceString(R.string.notify_share_url);
            case 9:
                return ACUtility.getResourceString(R.string.notify_share_event);
            case 11:
                return ACUtility.getResourceString(R.string.notify_share_file);
            default:
                return "";
        }
    }

    public String getMobile()
    {
        return mMobile;
    }

    public void setMobile(String mobile)
    {
        mMobile = mobile;
    }

    public int getChannelType()
    {
        return mChannelType;
    }

    public void setChannelType(int channelType)
    {
        mChannelType = channelType;
    }

    public String getChannelID()
    {
        return mChannelID;
    }

    public void setChannelID(String channelID)
    {
        mChannelID = channelID;
    }

    public String getChatID()
    {
        return mChatID;
    }

    public void setChatID(String chatID)
    {
        mChatID = chatID;
    }

    public String getChatRecipients()
    {
        return mChatRecipients;
    }

    public void setChatRecipients(String chatRecipients)
    {
        mChatRecipients = chatRecipients;
    }

    public String getBatchID()
    {
        return mBatchID;
    }

    public void setBatchID(String batchID)
    {
        mBatchID = batchID;
    }

    public int getMsgType()
    {
        return mMsgType;
    }

    public void setMsgType(int msgType)
    {
        mMsgType = msgType;
    }

    public String getContent()
    {
        return mContent;
    }

    public void setContent(String content)
    {
        mContent = content;
    }

    public String getContent2()
    {
        return mContent2;
    }

    public void setContent2(String content2)
    {
        mContent2 = content2;
    }

    public String getCreateTime()
    {
        return mCreateTime;
    }

    public void setCreateTime(String createTime)
    {
        mCreateTime = createTime;
    }

    public int getUnreadCount()
    {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount)
    {
        mUnreadCount = unreadCount;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This order is the contract with the Parcel constructor: Mobile, ChannelType, ChannelID,
        // ChatID, ChatRecipients, BatchID, MsgType, Content, Content2, CreateTime, UnreadCount; a
        // new field must go in at the same place in both.
        dest.writeString(mMobile);
        dest.writeInt(mChannelType);
        dest.writeString(mChannelID);
        dest.writeString(mChatID);
        dest.writeString(mChatRecipients);
        dest.writeString(mBatchID);
        dest.writeInt(mMsgType);
        dest.writeString(mContent);
        dest.writeString(mContent2);
        dest.writeString(mCreateTime);
        dest.writeInt(mUnreadCount);
    }

    /**
     * Android uses this creator to rebuild instances, and arrays of them, when a parcel is read
     * back.
     */
    public static final Parcelable.Creator<NewMsgLogData> CREATOR = new Parcelable.Creator<NewMsgLogData>()
    {
        @Override
        public NewMsgLogData createFromParcel(Parcel in)
        {
            return new NewMsgLogData(in);
        }

        @Override
        public NewMsgLogData[] newArray(int size)
        {
            return new NewMsgLogData[size];
        }
    };

    // same order as writeToParcel
    private NewMsgLogData(Parcel in)
    {
        // A read of the wrong type or at the wrong position shifts every later field; for example,
        // swapping two reads here would put MsgType into ChannelType's place and corrupt the rest.
        mMobile = in.readString();
        mChannelType = in.readInt();
        mChannelID = in.readString();
        mChatID = in.readString();
        mChatRecipients = in.readString();
        mBatchID = in.readString();
        mMsgType = in.readInt();
        mContent = in.readString();
        mContent2 = in.readString();
        mCreateTime = in.readString();
        mUnreadCount = in.readInt();
    }
}
