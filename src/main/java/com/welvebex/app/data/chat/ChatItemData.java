package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of every chat list entry. mItemType picks the row kind (0 loading, 1 date, 2-11 incoming
 * and 12-21 outgoing messages, see ChatListViewAdapter) and is the first value in every parcel.
 */
public class ChatItemData implements Parcelable {

    protected int mItemType;

    public int getItemType() {
        return mItemType;
    }

    public ChatItemData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mItemType);
    }

    public static final Creator<ChatItemData> CREATOR = new Creator<ChatItemData>() {
        @Override
        public ChatItemData createFromParcel(Parcel in) {
            // The type is read first to pick the subclass, whose (int, Parcel) constructor reads
            // the rest; an unknown type yields null.
            final int itemType = in.readInt();

            ChatItemData tmpData = null;
            switch (itemType) {
                case 0:
                    tmpData = new ChatLoadingItemData(itemType, in);
                    break;
                case 1:
                    tmpData = new ChatDateItemData(itemType, in);
                    break;
                case 2:
                case 12:
                    tmpData = new ChatTextMsgItemData(itemType, in);
                    break;
                case 3:
                case 13:
                    tmpData = new ChatVoiceMsgItemData(itemType, in);
                    break;
                case 4:
                case 14:
                    tmpData = new ChatVideoMsgItemData(itemType, in);
                    break;
                case 5:
                case 15:
                    tmpData = new ChatPhotoMsgItemData(itemType, in);
                    break;
                case 6:
                case 16:
                    tmpData = new ChatMapMsgItemData(itemType, in);
                    break;
                case 7:
                case 17:
                    tmpData = new ChatContactMsgItemData(itemType, in);
                    break;
                case 8:
                case 18:
                    tmpData = new ChatUrlMsgItemData(itemType, in);
                    break;
                case 9:
                case 19:
                    tmpData = new ChatEventMsgItemData(itemType, in);
                    break;
                case 10:
                case 20:
                    tmpData = new ChatFileMsgItemData(itemType, in);
                    break;
                case 11:
                case 21:
                    tmpData = new ChatChannelMsgItemData(itemType, in);
                    break;
            }

            return tmpData;
        }

        @Override
        public ChatItemData[] newArray(int size) {
            return new ChatItemData[size];
        }
    };

    /**
     * Reads the type from the parcel itself; used when a concrete subclass CREATOR is called.
     */
    protected ChatItemData(Parcel in) {
        mItemType = in.readInt();
    }

    /**
     * The type has already been read by ChatItemData.CREATOR, so nothing is read here.
     */
    protected ChatItemData(int itemType, Parcel in) {
        mItemType = itemType;
    }
}
