/*
 * Represents one category row of the channel market and builds a list of these rows from a
 * category API response. Besides its own Parcelable CREATOR, it offers a second Parcel constructor
 * for the base class CREATOR, which has already consumed the item type before delegating here.
 */
package com.welvebex.app.channel.market.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelMarketCategoryItemData extends ChannelMarketItemData{
	private int mCategoryNo = 0;
	private String mCategoryName = "";
	private String mDescription = "";
	private String mIcon = "";
	
	public ChannelMarketCategoryItemData(){
		mItemType = ChannelMarketItemData.ITEM_TYPE_CATEGORY;
		mCategoryNo = 0;
		mCategoryName = "";
		mDescription = "";
		mIcon = "";
	}

	public int getCategoryNo() {
		return mCategoryNo;
	}

	public void setCategoryNo(int categoryNo) {
		mCategoryNo = categoryNo;
	}

	public String getCategoryName() {
		return mCategoryName;
	}

	public void setCategoryName(String categoryName) {
		mCategoryName = categoryName;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeInt(mCategoryNo);
		dest.writeString(mCategoryName);
		dest.writeString(mDescription);
		dest.writeString(mIcon);
	}
	
	public static final Parcelable.Creator<ChannelMarketCategoryItemData> CREATOR 
		= new Creator<ChannelMarketCategoryItemData>() {
			
			@Override
			public ChannelMarketCategoryItemData[] newArray(int size) {
				return new ChannelMarketCategoryItemData[size];
			}
			
			@Override
			public ChannelMarketCategoryItemData createFromParcel(Parcel in) {
				return new ChannelMarketCategoryItemData(in);
			}
		};
	
	/**
	 * Used by this class's CREATOR. super(in) reads the item type written by the base
	 * writeToParcel, and the four fields follow in the order they were written.
	 */
	protected ChannelMarketCategoryItemData(Parcel in){
		super(in);
		
		mCategoryNo = in.readInt();
		mCategoryName = in.readString();
		mDescription = in.readString();
		mIcon = in.readString();
	}
	
	/**
	 * Used by the base class CREATOR after it has read the type itself, so this constructor reads
	 * only the four fields.
	 */
	protected ChannelMarketCategoryItemData(int itemType, Parcel in){
		mItemType = itemType;
		
		mCategoryNo = in.readInt();
		mCategoryName = in.readString();
		mDescription = in.readString();
		mIcon = in.readString();
	}
	
	/**
	 * 
	 * 解析分類 API 回傳的回應，並回傳解析後的ChannelMarketCategoryItemData arraylist
	 * 
	 * @param resultNode
	 * @return
	 */
	public static ArrayList<ChannelMarketCategoryItemData>parseCategoryResultNode(JsonNode resultNode){
		ArrayList<ChannelMarketCategoryItemData> dataList = new ArrayList<>();
		
		try {
			// Any other shape yields an empty list: a null or JSON null response, an IsSuccess
			// that is not true, or a Data field that is not an array. A response lacking IsSuccess
			// or Data makes get return null, which throws, is caught, and also ends in an empty
			// list.
			if(resultNode != null && resultNode != NullNode.instance){
				
				if(resultNode.get("IsSuccess").asBoolean(false)){
					
					if(resultNode.get("Data").isArray()){
						JsonNode dataArrayNode = resultNode.get("Data");
						Iterator<JsonNode> ite = dataArrayNode.elements();
						while (ite.hasNext()) {
							JsonNode dataNode = ite.next();
							// One try surrounds the whole loop, so an exception on one element
							// stops parsing and returns only the categories added before it.
							// Fields of the wrong type just stay at their defaults.
							ChannelMarketCategoryItemData cData = new ChannelMarketCategoryItemData();
							
							if(dataNode.has("CategoryNo") && dataNode.get("CategoryNo").isInt())
								cData.setCategoryNo(dataNode.get("CategoryNo").asInt(0));
							
							if(dataNode.has("CategoryName") && dataNode.get("CategoryName").isTextual())
								cData.setCategoryName(dataNode.get("CategoryName").asText());
							
							if(dataNode.has("Icon") && dataNode.get("Icon").isTextual())
								cData.setIcon(dataNode.get("Icon").asText());
							
							if(dataNode.has("Description") && dataNode.get("Description").isTextual())
								cData.setDescription(dataNode.get("Description").asText());
							
							dataList.add(cData);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dataList;
	}
}
