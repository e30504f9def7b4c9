/*
 * Voice chat row built from a message record: setMsgData sets the row type from the message
 * direction, takes Content2 as a caption when it is non-empty, then lowers a stale FileStatus
 * through checkFile. checkFile asks MediaDownloadSingleton and ACUtility whether the download or
 * the local voice file named by Content still exists. The parcel constructors pass straight to the
 * superclass and do not call checkFile themselves.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.control.MediaDownloadSingleton;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

/**
 * Voice message item that corrects a stale file status after the data is set.
 */
public class ChatVoiceMsgItemData
        extends ChatMsgItemData
        implements Parcelable {

    /**
     * All setup runs in setMsgData, so the constructor and later re-binds behave the same.
     */
    public ChatVoiceMsgItemData(MsgLogRecipientData msgData) {
        setMsgData(msgData);
    }

    @Override
    public void setMsgData(MsgLogRecipientData msgData) {
        // The superclass call comes first because everything below reads mMsgData.
        super.setMsgData(msgData);

        // in/out 1 is an outgoing message
        if (mMsgData.getInOut() == 1) {
            // Outgoing voice items use 13 and incoming ones 3.
            mItemType = 13;
        } else {
            mItemType = 3;
        }

        // An empty or null Content2 only hides the caption; mContentString keeps whatever value it
        // already had.
        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        // Runs last, after the type and caption are set, and may change FileStatus on the message
        // object.
        checkFile();
    }

    // Resets the file status when the expected download or local file is missing
    private void checkFile() {
        try {
            // Incoming (InOut 0): status 1 falls back to 0 when the content is not in the download
            // queue, and status 2 or 3 falls back to 0 when the voice file is missing; other
            // statuses stay.
            if (mMsgData.getInOut() == 0) {
                switch (mMsgData.getFileStatus()) {
                    case 1:
                        if (!MediaDownloadSingleton.getInstance().isInDownloadQueue(mMsgData.getContent())) {
                            mMsgData.setFileStatus(0);
                        }
                        break;
                    case 2:
                    case 3:
                        if (!ACUtility.checkVoiceIsExist(mMsgData.getContent())) {
                            mMsgData.setFileStatus(0);
                        }
                        break;
                }
            } else {
                // Any InOut other than 0: status 3 with a missing voice file, or status 5 not in
                // the download queue, becomes 4; other statuses stay.
                switch (mMsgData.getFileStatus()) {
                    case 3:
                        if (!ACUtility.checkVoiceIsExist(mMsgData.getContent())) {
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
            // A failed lookup is only printed, so FileStatus keeps its value.
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ChatVoiceMsgItemData(Parcel in) {
        super(in);
    }

    protected ChatVoiceMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
    }

    public static final Creator<ChatVoiceMsgItemData> CREATOR = new Creator<ChatVoiceMsgItemData>() {
        @Override
        public ChatVoiceMsgItemData createFromParcel(Parcel in) {
            return new ChatVoiceMsgItemData(in);
        }

        @Override
        public ChatVoiceMsgItemData[] newArray(int size) {
            return new ChatVoiceMsgItemData[size];
        }
    };

}
