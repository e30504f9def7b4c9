/*
 * Represents a date separator in the chat list: the no-argument constructor marks the item as type
 * 1, and the date text is set afterwards and carried through parcels after the parent's fields.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Date header row placed before the first message of each day; holds the day as text.
 */
public class ChatDateItemData extends ChatItemData implements Parcelable {

    /**
     * Null until setDateString is called, since neither the constructor nor a field initializer
     * sets it.
     */
    private String mDateString;

    public ChatDateItemData() {
        mItemType = 1;
    }

    public String getDateString() {
        return mDateString;
    }

    public void setDateString(String dateString) {
        mDateString = dateString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mDateString);
    }

    protected ChatDateItemData(Parcel in) {
        super(in);
        mDateString = in.readString();
    }

    /**
     * Works like the other Parcel constructor, but first passes the given item type to the
     * parent's matching constructor and then reads the date.
     */
    protected ChatDateItemData(int itemType, Parcel in) {
        super(itemType, in);
        mDateString = in.readString();
    }

    public static final Creator<ChatDateItemData> CREATOR = new Creator<ChatDateItemData>() {
        @Override
        public ChatDateItemData createFromParcel(Parcel in) {
            return new ChatDateItemData(in);
        }

        @Override
        public ChatDateItemData[] newArray(int size) {
            return new ChatDateItemData[size];
        }
    };
}
