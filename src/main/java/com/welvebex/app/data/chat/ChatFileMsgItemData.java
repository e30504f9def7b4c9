/*
 * Builds a chat list item for a file message and brings the message's file status in line with the
 * local file and the download queue. setMsgData has the parent store the message, chooses type 20
 * for outgoing or 10 for incoming, takes Content2 as an optional caption, and reads the saved file
 * name from Content. Only then does it check the status, since that check needs the name. The file
 * name travels in parcels after the parent's fields.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.control.MediaDownloadSingleton;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

/**
 * File message item; Content is JSON {FileName, ShowName}; the file is kept under FileName.
 */
public class ChatFileMsgItemData
        extends ChatMsgItemData
        implements Parcelable {

    /**
     * File name from the Content JSON's FileName key; "" until one is found, and used for the
     * existence check in checkFile.
     */
    private String mFileSaveName;

    public ChatFileMsgItemData(MsgLogRecipientData msgData) {
        mFileSaveName = "";
        setMsgData(msgData);
    }

    @Override
    public void setMsgData(MsgLogRecipientData msgData) {
        super.setMsgData(msgData);

        // in/out 1 is an outgoing message
        if (mMsgData.getInOut() == 1) {
            mItemType = 20;
        } else {
            mItemType = 10;
        }

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        extractFile();

        // Must follow extractFile, because the status check looks for the file under
        // mFileSaveName.
        checkFile();
    }

    private void extractFile() {
        try {
            final JsonNode tmpNode = ACUtility.readJsonNode(mMsgData.getContent());
            if (tmpNode.has("FileName") && !ACUtility.isNullOrEmptyString(tmpNode.get("FileName").asText())) {
                // A missing or empty FileName, or unparsable Content, leaves the name unchanged.
                mFileSaveName = tmpNode.get("FileName").asText();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Resets the file status when the expected download or local file is missing
    private void checkFile() {
        try {
            // Incoming (0): status 1 drops to 0 when Content is no longer queued, and 2 or 3 drop
            // to 0 when the file is gone. Outgoing: 3 becomes 4 when the file is gone, and 5
            // becomes 4 when not queued. All other statuses are left as they are.
            if (mMsgData.getInOut() == 0) {
                switch (mMsgData.getFileStatus()) {
                    case 1:
                        // The download queue is looked up by the whole Content string, not by the
                        // file name.
                        if (!MediaDownloadSingleton.getInstance().isInDownloadQueue(mMsgData.getContent())) {
                            mMsgData.setFileStatus(0);
                        }
                        break;
                    case 2:
                    case 3:
                        if (!ACUtility.checkFileIsExist(mFileSaveName)) {
                            mMsgData.setFileStatus(0);
                        }
                        break;
                }
            } else {
                switch (mMsgData.getFileStatus()) {
                    case 3:
                        if (!ACUtility.checkFileIsExist(mFileSaveName)) {
                            mMsgData.setFileStatus(4);
                        }
                        break;
                    case 5:
                        if (!MediaDownloadSingleton.getInstance().isInDownloadQueue(mMsgData.getContent())) {
                            mMsgData.setFileStatus(4);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFileSaveName() {
        return mFileSaveName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mFileSaveName);
    }

    protected ChatFileMsgItemData(Parcel in) {
        super(in);
        mFileSaveName = in.readString();
    }

    protected ChatFileMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
        mFileSaveName = in.readString();
    }

    public static final Creator<ChatFileMsgItemData> CREATOR = new Creator<ChatFileMsgItemData>() {
        @Override
        public ChatFileMsgItemData createFromParcel(Parcel in) {
            return new ChatFileMsgItemData(in);
        }

        @Override
        public ChatFileMsgItemData[] newArray(int size) {
            return new ChatFileMsgItemData[size];
        }
    };

}
