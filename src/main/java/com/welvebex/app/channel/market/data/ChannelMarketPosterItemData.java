/*
 * Channel market list item that holds a list of PosterData along with the inherited item type,
 * which the constructors set to 2 or take from the caller. Parceling writes the parent's fields
 * first and then the posters as one Parcelable array. The Parcel constructor reads them back in
 * that same order, so the two must change together. A missing array on read yields an empty list
 * rather than null.
 */
package com.welvebex.app.channel.market.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.data.PosterData;

import java.util.ArrayList;
import java.util.Arrays;

public class ChannelMarketPosterItemData extends ChannelMarketItemData implements Parcelable {
    // Instance Variable
    private ArrayList<PosterData> mPosterDataList;

    // - Constructor

    public ChannelMarketPosterItemData() {
        super();
        mItemType = 2;
        mPosterDataList = new ArrayList<>();
    }

    // - Public

    public ArrayList<PosterData> getPosterDataList() {
        return mPosterDataList;
    }

    public void setPosterDataList(ArrayList<PosterData> posterDataList) {
        mPosterDataList = posterDataList;
    }

    // - Implement Parcelable
    public static final Creator<ChannelMarketPosterItemData> CREATOR = new Creator<ChannelMarketPosterItemData>() {
        @Override
        public ChannelMarketPosterItemData createFromParcel(Parcel in) {
            return new ChannelMarketPosterItemData(in);
        }

        @Override
        public ChannelMarketPosterItemData[] newArray(int size) {
            return new ChannelMarketPosterItemData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Copies the list into a PosterData array of the same size, written with flags 0.
        dest.writeParcelableArray(mPosterDataList.toArray(new PosterData[mPosterDataList.size()]), 0);
    }

    protected ChannelMarketPosterItemData(Parcel in) {
        super(in);
        Parcelable[] dataArray = in.readParcelableArray(PosterData.class.getClassLoader());
        if (dataArray != null) {
            // readParcelableArray returns a Parcelable[], so copy into a typed array instead of casting
            mPosterDataList = new ArrayList<>(Arrays.asList(Arrays.copyOf(dataArray, dataArray.length, PosterData[].class)));
        } else {
            mPosterDataList = new ArrayList<>();
        }
    }

    /**
     * Skips super(in), so only the poster array is read from the parcel's current position, and
     * the type comes from the argument.
     */
    protected ChannelMarketPosterItemData(int itemType, Parcel in) {
        mItemType = itemType;
        Parcelable[] dataArray = in.readParcelableArray(PosterData.class.getClassLoader());
        if (dataArray != null) {
            mPosterDataList = new ArrayList<>(Arrays.asList(Arrays.copyOf(dataArray, dataArray.length, PosterData[].class)));
        } else {
            mPosterDataList = new ArrayList<>();
        }
    }
}
