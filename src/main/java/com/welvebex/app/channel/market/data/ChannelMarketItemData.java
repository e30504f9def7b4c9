/*
 * Abstract base of every channel market row, holding the row type that decides how the row is
 * parceled and which view the list adapter builds. The type constants 0 to 4 double as the
 * adapter's view type indices, so their values must stay contiguous from 0.
 */
package com.welvebex.app.channel.market.data;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ChannelMarketItemData implements Parcelable{
	public static final int ITEM_TYPE_LOADING_CHANNEL = 0;
	public static final int ITEM_TYPE_LOADING_CATEGORY = 1;
	public static final int ITEM_TYPE_POSTER = 2;
	public static final int ITEM_TYPE_CATEGORY = 3;
	public static final int ITEM_TYPE_CHANNEL = 4;
	
	protected int mItemType = ITEM_TYPE_LOADING_CHANNEL;
	
	public int getItemType(){
		return mItemType;
	}
	
	public ChannelMarketItemData(){
		mItemType = ITEM_TYPE_LOADING_CHANNEL;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mItemType);
	}


	
	/**
	 * Reads the leading type int written by writeToParcel and hands the rest of the parcel to the
	 * matching subclass's (type, Parcel) constructor. Both loading types and any unknown value
	 * become a ChannelMarketLoadingItemData.
	 */
	public static final Parcelable.Creator<ChannelMarketItemData> CREATOR
	        = new Parcelable.Creator<ChannelMarketItemData>() {
			public ChannelMarketItemData createFromParcel(Parcel in) {
				
				int itemType = in.readInt();
				ChannelMarketItemData data = null;
				
				switch (itemType) {
				case ITEM_TYPE_CATEGORY:
					data = new ChannelMarketCategoryItemData(itemType, in);
					break;
					
				case ITEM_TYPE_CHANNEL:
					data = new ChannelMarketChannelItemData(itemType, in);
					break;
					
				case ITEM_TYPE_LOADING_CATEGORY:
					data = new ChannelMarketLoadingItemData(itemType, in);
					break;
					
				case ITEM_TYPE_LOADING_CHANNEL:
					data = new ChannelMarketLoadingItemData(itemType, in);
					break;
					
				case ITEM_TYPE_POSTER:
					data = new ChannelMarketPosterItemData(itemType, in);
					break;

				default:
					data = new ChannelMarketLoadingItemData(itemType, in);
					break;
				}
			    return data;
			}
			
			public ChannelMarketItemData[] newArray(int size) {
			    return new ChannelMarketItemData[size];
			}
		};
	
	protected ChannelMarketItemData(Parcel in){
		mItemType = in.readInt();
	}
	
	/**
	 * Leaves the parcel untouched, since the caller has already read the type.
	 */
	protected ChannelMarketItemData(int itemType, Parcel in){
		mItemType = itemType;
	}
}
