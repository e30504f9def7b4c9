/*
 * Turns a video message record into a chat row. setMsgData lets ChatMsgItemData fill the time and
 * sender fields, picks the item type by direction, shows Content2 as the caption when present and
 * then runs checkFile. checkFile follows the same status rules as the photo row but tests the file
 * with ACUtility.checkVideoIsExist, and it changes the caller's record object directly. The Parcel
 * data is exactly the base class's.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.control.MediaDownloadSingleton;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

public class ChatVideoMsgItemData
        extends ChatMsgItemData
        implements Parcelable {

    public ChatVideoMsgItemData(MsgLogRecipientData msgData) {
        setMsgData(msgData);
    }

    @Override
    public void setMsgData(MsgLogRecipientData msgData) {
        super.setMsgData(msgData);

        // in/out 1 is an outgoing message
        if(mMsgData.getInOut() == 1) {
            mItemType = 14;
        } else {
            mItemType = 4;
        }

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        // Must run after super.setMsgData has stored mMsgData; any status it rewrites is then
        // visible to everything holding the same record.
        checkFile();
    }

    // Resets the file status when the expected download or local file is missing
    private void checkFile() {
        try {
            // Incoming with in/out 0: status 1 resets to 0 if the download queue no longer holds
            // Content, and status 2 or 3 resets to 0 if the video file is missing.
            if (mMsgData.getInOut() == 0) {
                switch (mMsgData.getFileStatus()) {
                    case 1:
                        if (!MediaDownloadSingleton.getInstance().isInDownloadQueue(mMsgData.getContent())) {
                            mMsgData.setFileStatus(0);
                        }
                        break;
                    case 2:
                        if (!ACUtility.checkVideoIsExist(mMsgData.getContent())) {
                            mMsgData.setFileStatus(0);
                        }
                        break;
                    case 3:
                        if (!ACUtility.checkVideoIsExist(mMsgData.getContent())) {
                            mMsgData.setFileStatus(0);
                        }
                        break;
                }
            } else {
                // Any non-zero in/out lands here: status 3 becomes 4 when the video file is
                // missing, and status 5 becomes 4 when it is no longer queued. For example, status
                // 5 with Content absent from the queue becomes 4. Other statuses are left alone.
                switch (mMsgData.getFileStatus()) {
                    case 3:
                        if (!ACUtility.checkVideoIsExist(mMsgData.getContent())) {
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ChatVideoMsgItemData(Parcel in) {
        super(in);
    }

    protected ChatVideoMsgItemData(int itemType, Parcel in) {
        super(itemType, in);
    }

    public static final Creator<ChatVideoMsgItemData> CREATOR = new Creator<ChatVideoMsgItemData>() {
        @Override
        public ChatVideoMsgItemData createFromParcel(Parcel in) {
            return new ChatVideoMsgItemData(in);
        }

        @Override
        public ChatVideoMsgItemData[] newArray(int size) {
            return new ChatVideoMsgItemData[size];
        }
    };

}
