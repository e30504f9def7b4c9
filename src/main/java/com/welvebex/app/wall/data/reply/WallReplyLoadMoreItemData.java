/*
 * Represents the load-more row of the reply list as item type 2. It has a single loading flag that
 * callers toggle through setLoadMoring and that survives parceling.
 */
package com.welvebex.app.wall.data.reply;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.wall.data.WallItemData;

public class WallReplyLoadMoreItemData extends WallItemData implements Parcelable
{
    private boolean mLoadMoring;

    public WallReplyLoadMoreItemData()
    {
        mItemType = 2;
        mLoadMoring = false;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // The flag is sent as a one-element boolean array. readBooleanArray needs a destination of
        // the same length, so both Parcel constructors allocate boolean[1].
        dest.writeBooleanArray(new boolean[]{mLoadMoring});
    }

    public static final Creator<WallReplyLoadMoreItemData> CREATOR = new Creator<WallReplyLoadMoreItemData>()
    {
        public WallReplyLoadMoreItemData createFromParcel(Parcel in)
        {
            return new WallReplyLoadMoreItemData(in);
        }

        public WallReplyLoadMoreItemData[] newArray(int size)
        {
            return new WallReplyLoadMoreItemData[size];
        }
    };

    protected WallReplyLoadMoreItemData(Parcel in)
    {
        super(in);
        boolean[] bArray = new boolean[1];
        in.readBooleanArray(bArray);
        mLoadMoring = bArray[0];
    }

    public WallReplyLoadMoreItemData(int itemType, Parcel in)
    {
        // Passes itemType on to WallItemData before reading the flag, so the flag is read after
        // the base fields, in the order writeToParcel wrote them.
        super(itemType, in);
        boolean[] bArray = new boolean[1];
        in.readBooleanArray(bArray);
        mLoadMoring = bArray[0];
    }

    public boolean isLoadMoring()
    {
        return mLoadMoring;
    }

    public void setLoadMoring(boolean loadMoring)
    {
        mLoadMoring = loadMoring;
    }
}
