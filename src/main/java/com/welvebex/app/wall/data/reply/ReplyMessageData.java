/*
 * Holds one reply as five strings and an int message type. It is filled either from a server
 * JsonNode by pareDataFromJsonNode or from a Parcel through CREATOR. The no-argument constructor
 * sets the defaults, empty strings and type 1, and these stay for any key that is missing or has
 * the wrong JSON type. writeToParcel and the private Parcel constructor must list the six fields
 * in the same order.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A reply under a wall post, as read from the server. Same keys as SubjectMessageData, without a
 * reply count; MsgType defaults to 1.
 */
public class ReplyMessageData implements Parcelable
{
    private String mMobile;
    private String mBatchID;
    private int mMsgType;
    private String mMsgContent;
    private String mContent2;
    private String mCreateTime;

    public ReplyMessageData()
    {
        mMobile = "";
        mBatchID = "";
        mMsgType = 1;
        mMsgContent = "";
        mContent2 = "";
        mCreateTime = "";
    }

    public String getMobile()
    {
        return mMobile;
    }

    public void setMobile(String mobile)
    {
        mMobile = mobile;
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

    public String getMsgContent()
    {
        return mMsgContent;
    }

    public void setMsgContent(String msgContent)
    {
        mMsgContent = msgContent;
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

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Read back in this order by the Parcel constructor.
        dest.writeString(mMobile);
        dest.writeString(mBatchID);
        // This is the only int in the layout. Swapping it with a string next to it would shift
        // every later read.
        dest.writeInt(mMsgType);
        dest.writeString(mMsgContent);
        dest.writeString(mContent2);
        dest.writeString(mCreateTime);
    }

    public static final Parcelable.Creator<ReplyMessageData> CREATOR = new Parcelable.Creator<ReplyMessageData>()
    {
        public ReplyMessageData createFromParcel(Parcel in)
        {
            return new ReplyMessageData(in);
        }

        public ReplyMessageData[] newArray(int size)
        {
            return new ReplyMessageData[size];
        }
    };

    /**
     * The constructor is private, so rebuilding from a Parcel goes only through CREATOR.
     */
    private ReplyMessageData(Parcel in)
    {
        mMobile = in.readString();
        mBatchID = in.readString();
        mMsgType = in.readInt();
        mMsgContent = in.readString();
        mContent2 = in.readString();
        mCreateTime = in.readString();
    }

    /**
     * Each field is set only when its key holds a string (or an int for MsgType); otherwise the
     * default stays.
     */
    public static ReplyMessageData pareDataFromJsonNode(JsonNode dataNode)
    {
        // Starting from the defaults means a node with only some keys still gives an object with
        // no null fields.
        ReplyMessageData data = new ReplyMessageData();

        try
        {
            // isTextual keeps a JSON null or a number under Mobile from replacing "" with "null"
            // or with digits.
            if (dataNode.has("Mobile") && dataNode.get("Mobile").isTextual())
                data.setMobile(dataNode.get("Mobile").asText());

            if (dataNode.has("BatchID") && dataNode.get("BatchID").isTextual())
                data.setBatchID(dataNode.get("BatchID").asText());

            // isInt accepts only an integer node. For example, {"MsgType":2} sets 2, while
            // {"MsgType":"2"} or {"MsgType":2.5} keeps 1.
            if (dataNode.has("MsgType") && dataNode.get("MsgType").isInt())
                data.setMsgType(dataNode.get("MsgType").asInt(1));

            if (dataNode.has("MsgContent") && dataNode.get("MsgContent").isTextual())
                data.setMsgContent(dataNode.get("MsgContent").asText());

            if (dataNode.has("Content2") && dataNode.get("Content2").isTextual())
                data.setContent2(dataNode.get("Content2").asText());

            if (dataNode.has("CreateTime") && dataNode.get("CreateTime").isTextual())
                data.setCreateTime(dataNode.get("CreateTime").asText());
        }
        catch (Exception e) { e.printStackTrace(); }

        // A null node throws inside the try and is caught, so the defaults come back. A failure
        // partway through keeps the fields set before it.
        return data;
    }
}
