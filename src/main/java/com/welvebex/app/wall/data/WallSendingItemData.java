/*
 * Wraps a locally stored outgoing MsgLogRecipientData as a wall row of the sending type. The
 * display text and a relative time string are worked out once, at construction, and the getters
 * then serve them to the list view. writeToParcel appends the four fields after the parent's data,
 * and both Parcel constructors read them back through readFromParcel in that same order.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;

/**
 * Row for the user's own post or reply that is stored locally and not yet sent. A text message
 * shows its Content; any other type shows its Content2 caption when there is one.
 */
public class WallSendingItemData extends WallItemData implements Parcelable {

    private MsgLogRecipientData mMsgData;
    private boolean mContentShow;
    private String mContentString;
    private String mTimeString;

    public WallSendingItemData(MsgLogRecipientData msgData) {
        mItemType = ITEM_TYPE_SENDING;
        mMsgData = msgData;
        // These defaults are what the row keeps if reading the message throws below.
        mContentShow = false;
        mContentString = "";
        mTimeString = "";

        // Any exception is only printed. Fields assigned before the failure keep their values, and
        // the rest keep the defaults above.
        try {
            // Type 1 is treated as text. For example, a type 1 message with Content "hi" shows
            // "hi", and a photo with an empty Content2 shows nothing.
            if (mMsgData.getMsgType() == 1) {
                mContentString = mMsgData.getContent();
                mContentShow = true;
            } else if (!ACUtility.isNullOrEmptyString(mMsgData.getContent2())) {
                mContentString = mMsgData.getContent2();
                mContentShow = true;
            }
            // The relative time is computed only here, so the shown value does not change until
            // the row is built again.
            mTimeString = ACUtility.getRelativeDateString(mMsgData.getCreateTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MsgLogRecipientData getMsgData() {
        return mMsgData;
    }

    public boolean isContentShow() {
        return mContentShow;
    }

    public String getContentString() {
        return mContentString;
    }

    public String getTimeString() {
        return mTimeString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as both Parcel constructors read: message, shown flag, content, time.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mMsgData, flags);
        // The flag is written as a one-element boolean array, and readFromParcel reads it back the
        // same way.
        dest.writeBooleanArray(new boolean[] {mContentShow});
        dest.writeString(mContentString);
        dest.writeString(mTimeString);
    }

    protected WallSendingItemData(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    public static final Creator<WallSendingItemData> CREATOR = new Creator<WallSendingItemData>() {
        @Override
        public WallSendingItemData createFromParcel(Parcel in) {
            return new WallSendingItemData(in);
        }

        @Override
        public WallSendingItemData[] newArray(int size) {
            return new WallSendingItemData[size];
        }
    };

    /**
     * Called from WallItemData.CREATOR once the type int has been consumed.
     */
    public WallSendingItemData(int itemType, Parcel in) {
        super(itemType, in);
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // The class loader of MsgLogRecipientData is passed so the nested Parcelable can be
        // rebuilt.
        mMsgData = in.readParcelable(MsgLogRecipientData.class.getClassLoader());
        final boolean[] bArray = new boolean[1];
        in.readBooleanArray(bArray);
        mContentShow = bArray[0];
        mContentString = in.readString();
        mTimeString = in.readString();
    }
}
