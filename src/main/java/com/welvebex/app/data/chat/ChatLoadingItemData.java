/*
 * Loading row whose type is always 0: the public constructor sets it, the own CREATOR reads it
 * back through ChatItemData(Parcel), and ChatItemData.CREATOR passes the already-read type in
 * through the (int, Parcel) constructor.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Spinner row shown at the top while earlier messages load; its parcel holds only the type.
 */
public class ChatLoadingItemData extends ChatItemData implements Parcelable {

    public ChatLoadingItemData() {
        mItemType = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing beyond the type is written, so both read paths consume exactly one int.
        super.writeToParcel(dest, flags);
    }

    protected ChatLoadingItemData(Parcel in) {
        super(in);
    }

    protected ChatLoadingItemData(int itemType, Parcel in) {
        super(itemType, in);
    }

    /**
     * Reads the type itself, unlike ChatItemData.CREATOR, which reads it before choosing this
     * class.
     */
    public static final Creator<ChatLoadingItemData> CREATOR = new Creator<ChatLoadingItemData>() {
        @Override
        public ChatLoadingItemData createFromParcel(Parcel in) {
            return new ChatLoadingItemData(in);
        }

        @Override
        public ChatLoadingItemData[] newArray(int size) {
            return new ChatLoadingItemData[size];
        }
    };
}
