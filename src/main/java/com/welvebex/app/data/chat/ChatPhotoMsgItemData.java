/*
 * Turns a photo message record into a chat row. setMsgData lets ChatMsgItemData fill the time and
 * sender fields, then chooses the item type by direction, shows Content2 as the caption when
 * present, builds the thumbnail URL and finally runs checkFile. checkFile rewrites the record's
 * file status when its queued download or local image is gone, which changes the caller's record
 * object itself. The thumbnail URL is appended after the base Parcel data and read back in the
 * same position.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.control.MediaDownloadSingleton;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

public class ChatPhotoMsgItemData
        extends ChatMsgItemData
        implements Parcelable {

    /**
     * Download URL of the small_ variant of the photo file, computed in setMsgData and carried
     * through the Parcel.
     */
    private String mSmallImageUrl;

    public ChatPhotoMsgItemData(MsgLogRecipientData msgData) {
        setMsgData(msgData);
    }

    @Override
    public void setMsgData(MsgLogRecipientData msgData) {
        super.setMsgData(msgData);

        // in/out 1 is an outgoing message
        if (mMsgData.getInOut() == 1) {
            mItemType = 15;
        } else {
            mItemType = 5;
        }

        if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
            mContentString = mMsgData.getContent2();
            mContentShow = true;
        } else {
            mContentShow = false;
        }

        // For example, Content "a.jpg" asks ACUtility.getDownloadUrlPathString for "small_a.jpg";
        // a null Content would give "small_null".
        mSmallImageUrl = ACUtility.getDownloadUrlPathString("small_" + mMsgData.getContent());

        checkFile();
    }

    // Resets the file status when the expected download or local file is missing
    private void checkFile() {
        try {
            // Incoming records with in/out 0: status 1 falls back to 0 when MediaDownloadSingleton
            // no longer queues the file, and status 2 or 3 falls back to 0 when
            // ACUtility.checkImageIsExist reports the image missing. Other statuses stay.
            if (mMsgData.getInOut() == 0) {
                switch (mMsgData.getFileStatus()) {
                    case 1:
                        if (!MediaDownloadSingleton.getInstance().isInDownloadQueue(mMsgData.getContent())) {
                            mMsgData.setFileStatus(0);
                        }
                        break;
                    case 2:
                        if (!ACUtility.checkImageIsExist(mMsgData.getContent())) {
                            mMsgData.setFileStatus(0);
                        }
                        break;
                    case 3:
                        if (!ACUtility.checkImageIsExist(mMsgData.getContent())) {
                            mMsgData.setFileStatus(0);
                        }
                        break;
                }
            } else {
                // Every non-zero in/out value takes this branch: status 3 becomes 4 when the image
                // is missing, and status 5 becomes 4 when it is no longer queued.
                switch (mMsgData.getFileStatus()) {
                    case 3:
                        if (!ACUtility.checkImageIsExist(mMsgData.getContent())) {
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

    public String getSmallImageUrl() {
        return mSmallImageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written after the base block, so both Parcel constructors read it last, after super.
        dest.writeString(mSmallImageUrl);
    }

    protected ChatPhotoMsgItemData(Parcel in) {
        super(in);

        mSmallImageUrl = in.readString();
    }

    protected ChatPhotoMsgItemData(int itemType, Parcel in) {
        super(itemType, in);

        mSmallImageUrl = in.readString();
    }

    public static final Creator<ChatPhotoMsgItemData> CREATOR = new Creator<ChatPhotoMsgItemData>() {
        @Override
        public ChatPhotoMsgItemData createFromParcel(Parcel in) {
            return new ChatPhotoMsgItemData(in);
        }

        @Override
        public ChatPhotoMsgItemData[] newArray(int size) {
            return new ChatPhotoMsgItemData[size];
        }
    };

}
