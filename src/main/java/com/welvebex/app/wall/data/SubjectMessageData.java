/*
 * A Parcelable record for one subject message, holding sender mobile, batch ID, type, two content
 * strings, creation time and reply count. pareDataFromJsonNode fills it from a Jackson node,
 * keeping the constructor defaults for missing or wrongly typed fields. The private Parcel
 * constructor rebuilds it in the order writeToParcel writes.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

public class SubjectMessageData	implements Parcelable {
    private String mMobile;
    private String mBatchID;
    private int mMsgType;
    private String mMsgContent;
    private String mContent2;
    private String mCreateTime;
    private int mReplyCount;

    public SubjectMessageData() {
        mMobile = "";
        mBatchID = "";
        // The message type defaults to 1, not 0, and keeps that value when JSON gives none.
        mMsgType = 1;
        mMsgContent = "";
        mContent2 = "";
        mCreateTime = "";
        mReplyCount = 0;
    }

    public String getMsgContent() {
        return mMsgContent;
    }

    public void setMsgContent(String msgContent) {
        this.mMsgContent = msgContent;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    public String getBatchID() {
        return mBatchID;
    }

    public void setBatchID(String batchID) {
        this.mBatchID = batchID;
    }

    public int getMsgType() {
        return mMsgType;
    }

    public void setMsgType(int msgType) {
        this.mMsgType = msgType;
    }

    public String getContent2() {
        return mContent2;
    }

    public void setContent2(String content2) {
        this.mContent2 = content2;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(String createTime) {
        this.mCreateTime = createTime;
    }

    public int getReplyCount() {
        return mReplyCount;
    }

    public void setReplyCount(int replyCount) {
        this.mReplyCount = replyCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor: string, string, int, three strings, int.
        dest.writeString(mMobile);
        dest.writeString(mBatchID);
        dest.writeInt(mMsgType);
        dest.writeString(mMsgContent);
        dest.writeString(mContent2);
        dest.writeString(mCreateTime);
        dest.writeInt(mReplyCount);
    }

    public static final Parcelable.Creator<SubjectMessageData> CREATOR = new Parcelable
            .Creator<SubjectMessageData>() {
        public SubjectMessageData createFromParcel(Parcel in) {
            return new SubjectMessageData(in);
        }

        public SubjectMessageData[] newArray(int size) {
            return new SubjectMessageData[size];
        }
    };

    /**
     * Reads back in the same sequence writeToParcel writes; any change to one side must be made on
     * the other.
     */
    private	SubjectMessageData(Parcel in) {
        mMobile = in.readString();
        mBatchID = in.readString();
        mMsgType = in.readInt();
        mMsgContent = in.readString();
        mContent2 = in.readString();
        mCreateTime = in.readString();
        mReplyCount = in.readInt();
    }

    /**
     * Each field is copied only when its JSON value has the expected type. For example,
     * "MsgType":"3" is textual, so the type stays 1, and "ReplyCount":2.0 is not an int, so the
     * count stays 0. A null node throws, is caught, and the defaults come back.
     */
    public static SubjectMessageData pareDataFromJsonNode(JsonNode dataNode) {
        SubjectMessageData data = new SubjectMessageData();

        try {

            if(dataNode.has("Mobile") && dataNode.get("Mobile").isTextual())
                data.setMobile(dataNode.get("Mobile").asText());

            if(dataNode.has("BatchID") && dataNode.get("BatchID").isTextual())
                data.setBatchID(dataNode.get("BatchID").asText());

            if(dataNode.has("MsgType") && dataNode.get("MsgType").isInt())
                data.setMsgType(dataNode.get("MsgType").asInt(1));

            if(dataNode.has("MsgContent") && dataNode.get("MsgContent").isTextual())
                data.setMsgContent(dataNode.get("MsgContent").asText());

            if(dataNode.has("Content2") && dataNode.get("Content2").isTextual())
                data.setContent2(dataNode.get("Content2").asText());

            if(dataNode.has("CreateTime") && dataNode.get("CreateTime").isTextual())
                data.setCreateTime(dataNode.get("CreateTime").asText());

            if(dataNode.has("ReplyCount") && dataNode.get("ReplyCount").isInt())
                data.setReplyCount(dataNode.get("ReplyCount").asInt(0));


        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
