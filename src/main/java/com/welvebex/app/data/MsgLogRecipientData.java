package com.welvebex.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

/**
 * One message: a row of the MsgLogRecipient table and a record of GetMyNewMessageService.
 * As a Comparator it orders messages by CreateTime, oldest first.
 */
public class MsgLogRecipientData implements Parcelable, Comparator<MsgLogRecipientData>
{
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    private String mBatchID;

    // 1 text, 2 voice, 3 video, 4 photo, 5 map, 6 contact, 7 url, 9 event, 11 file, 98 channel card
    private int mMsgType;

    // peer (type 0), sender (type 1, 2, -1) or channel ADNo (type 3)
    private String mMobile;

    // -1 reply, 0 one to one, 1 group, 2 private channel, 3 public channel
    private int mChannelType;

    // private channel id, or the subject's BatchID for a reply
    private String mChannelID;

    private String mChatID;

    private String mChatRecipients;

    private String mContent;

    private String mContent2;

    // yyyy-MM-dd HH:mm:ss Z
    private String mCreateTime;

    // 0 received, 1 sent
    private int mInOut;

    // 2 read
    private int mStatus;

    // local file state: 0 created, 1 transferring, 2 downloaded, 3 done, 4 not on device, 5 downloading
    private int mFileStatus;

    public MsgLogRecipientData()
    {
        mBatchID = "";
        // a new message starts as a text message (WallMessageEditorActivity relies on it)
        mMsgType = 1;
        mMobile = "";
        mChannelType = 0;
        mChannelID = "";
        mChatID = "";
        mChatRecipients = "";
        mContent = "";
        mContent2 = "";
        mCreateTime = "";
        mInOut = 0;
        mStatus = 0;
        mFileStatus = 0;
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

    public int getInOut()
    {
        return mInOut;
    }

    public void setInOut(int inOut)
    {
        mInOut = inOut;
    }

    public int getStatus()
    {
        return mStatus;
    }

    public void setStatus(int status)
    {
        mStatus = status;
    }

    public int getFileStatus()
    {
        return mFileStatus;
    }

    public void setFileStatus(int fileStatus)
    {
        mFileStatus = fileStatus;
    }

    /**
     * CreateTime in milliseconds, 0 when it does not parse; the database sorts by it.
     */
    public static long getTimeValue(String createTime)
    {
        try
        {
            return new SimpleDateFormat(DATETIME_FORMAT, Locale.US).parse(createTime).getTime();
        }
        catch (ParseException | NullPointerException e)
        {
            return 0;
        }
    }

    @Override
    public int compare(MsgLogRecipientData lhs, MsgLogRecipientData rhs)
    {
        long l = getTimeValue(lhs.getCreateTime());
        long r = getTimeValue(rhs.getCreateTime());
        return l < r ? -1 : (l == r ? 0 : 1);
    }

    /**
     * Reads a message record; absent keys keep the defaults ("" or 0).
     */
    public static MsgLogRecipientData transferJsonNodeToObjectData(JsonNode msgNode)
    {
        MsgLogRecipientData msgData = new MsgLogRecipientData();

        if (msgNode != null && msgNode.isObject())
        {
            msgData.setMsgType(msgNode.path("MsgType").asInt(0));
            msgData.setMobile(readText(msgNode, "Mobile"));
            msgData.setChannelType(msgNode.path("ChannelType").asInt(0));
            msgData.setChannelID(readText(msgNode, "ChannelID"));
            msgData.setChatID(readText(msgNode, "ChatID"));
            msgData.setChatRecipients(readText(msgNode, "ChatRecipients"));
            msgData.setBatchID(readText(msgNode, "BatchID"));
            msgData.setContent(readText(msgNode, "Content"));
            msgData.setContent2(readText(msgNode, "Content2"));
            msgData.setCreateTime(readText(msgNode, "CreateTime"));
            msgData.setInOut(msgNode.path("InOut").asInt(0));
            msgData.setStatus(msgNode.path("Status").asInt(0));
        }

        return msgData;
    }

    /**
     * Reads the record that a type-97 message carries in its Content (a message this user sent
     * from the web); null when the content is not a JSON object.
     */
    public static MsgLogRecipientData transferJsonNodeToObjectDataByWebSend(JsonNode msgNode)
    {
        if (msgNode == null || !msgNode.isObject())
        {
            return null;
        }

        return transferJsonNodeToObjectData(msgNode);
    }

    // A JSON object or array value (e.g. an event or file Content) is kept as its JSON text.
    private static String readText(JsonNode node, String key)
    {
        JsonNode value = node.get(key);
        if (value == null || value.isNull())
        {
            return "";
        }
        return value.isValueNode() ? value.asText() : value.toString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mBatchID);
        dest.writeInt(mMsgType);
        dest.writeString(mMobile);
        dest.writeInt(mChannelType);
        dest.writeString(mChannelID);
        dest.writeString(mChatID);
        dest.writeString(mChatRecipients);
        dest.writeString(mContent);
        dest.writeString(mContent2);
        dest.writeString(mCreateTime);
        dest.writeInt(mInOut);
        dest.writeInt(mStatus);
        dest.writeInt(mFileStatus);
    }

    public static final Parcelable.Creator<MsgLogRecipientData> CREATOR = new Parcelable.Creator<MsgLogRecipientData>()
    {
        @Override
        public MsgLogRecipientData createFromParcel(Parcel in)
        {
            return new MsgLogRecipientData(in);
        }

        @Override
        public MsgLogRecipientData[] newArray(int size)
        {
            return new MsgLogRecipientData[size];
        }
    };

    // same order as writeToParcel
    private MsgLogRecipientData(Parcel in)
    {
        mBatchID = in.readString();
        mMsgType = in.readInt();
        mMobile = in.readString();
        mChannelType = in.readInt();
        mChannelID = in.readString();
        mChatID = in.readString();
        mChatRecipients = in.readString();
        mContent = in.readString();
        mContent2 = in.readString();
        mCreateTime = in.readString();
        mInOut = in.readInt();
        mStatus = in.readInt();
        mFileStatus = in.readInt();
    }
}
