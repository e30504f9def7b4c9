/*
 * Wraps a ChannelData as a channel row of the channel market, together with the title and code
 * text shown for it. Two parsers turn a channel list response into these rows, differing only in
 * whether the title carries the channel's ranking. Both delegate field parsing to
 * ChannelData.pareDataFromJsonNode. Parcel support mirrors the category item, with one constructor
 * for this class's CREATOR and one for the base class CREATOR.
 */
package com.welvebex.app.channel.market.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelMarketChannelItemData extends ChannelMarketItemData{
	private ChannelData mChannelData = null;
	private String mTitle;
	private String mCodeString;
	
	public ChannelData getChannelData() {
		return mChannelData;
	}

	public void setChannelData(ChannelData channelData) {
		mChannelData = channelData;
	}
	
	/**
	 * 解析頻道列表回傳的回應，並回傳format好的資料
	 * 
	 * @param resultNode
	 * @return
	 */
	public static ArrayList<ChannelMarketChannelItemData> parseChannelMarketResultNode(JsonNode resultNode){
		ArrayList<ChannelMarketChannelItemData> dataList = new ArrayList<>();
		
		try {
			// Returns an empty list for a null or JSON null response, an IsSuccess that is not
			// true, or a Data field that is not an array. A missing IsSuccess or Data throws and
			// is caught, with the same result.
			if(resultNode != null && resultNode != NullNode.instance){
				
				if(resultNode.get("IsSuccess").asBoolean(false)){
					
					if(resultNode.get("Data").isArray()){
						JsonNode dataArrayNode = resultNode.get("Data");
						Iterator<JsonNode> ite = dataArrayNode.elements();
						
						// The label resource is read once per response rather than once per
						// element.
						String chSNLabel = ACUtility.getResourceString(R.string.channel_code);
						while (ite.hasNext()) {
							JsonNode dataNode = ite.next();
							
							// Each element has its own try, so a failure on one element skips only
							// that row and parsing continues with the next.
							try {
								
								ChannelData chData = ChannelData.pareDataFromJsonNode(dataNode);
								ChannelMarketChannelItemData itemData = new ChannelMarketChannelItemData();
								itemData.setChannelData(chData);
								itemData.setTitle(chData.getName());
								// The code text is the label, a space and the SN; an element with
								// no integer SN shows 0.
								itemData.setCodeString(chSNLabel + " " + chData.getSN());
								
								dataList.add(itemData);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dataList;
	}
	
	/**
	 * 解析排行榜頻道列表回傳的回應，並回傳format好的資料
	 * 
	 * @param resultNode
	 * @return
	 */
	public static ArrayList<ChannelMarketChannelItemData> parseChannelMarketResultNodeForRankedList(JsonNode resultNode){
		ArrayList<ChannelMarketChannelItemData> dataList = new ArrayList<>();
		
		try {
			if(resultNode != null && resultNode != NullNode.instance){
				
				if(resultNode.get("IsSuccess").asBoolean(false)){
					
					if(resultNode.get("Data").isArray()){
						JsonNode dataArrayNode = resultNode.get("Data");
						Iterator<JsonNode> ite = dataArrayNode.elements();
						
						String chSNLabel = ACUtility.getResourceString(R.string.channel_code);
						while (ite.hasNext()) {
							JsonNode dataNode = ite.next();
							
							try {
								
								ChannelData chData = ChannelData.pareDataFromJsonNode(dataNode);
								ChannelMarketChannelItemData itemData = new ChannelMarketChannelItemData();
								itemData.setChannelData(chData);
								// A channel with ranking 3 and name News gets the title "3. News";
								// a missing ranking shows as 0.
								itemData.setTitle(chData.getRanking() + ". " +chData.getName());
								itemData.setCodeString(chSNLabel + " " + chData.getSN());
								
								dataList.add(itemData);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dataList;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getCodeString() {
		return mCodeString;
	}

	public void setCodeString(String codeString) {
		mCodeString = codeString;
	}

	public ChannelMarketChannelItemData(){
		mItemType = ChannelMarketItemData.ITEM_TYPE_CHANNEL;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		// Title and code go first and the ChannelData last, matching both Parcel constructors.
		// writeParcelable also records the class name so that readParcelable can rebuild the
		// object with ChannelData's class loader. A null ChannelData is written, and read back, as
		// null.
		dest.writeString(mTitle);
		dest.writeString(mCodeString);
		dest.writeParcelable(mChannelData, 0);
	}
	
	public static final Parcelable.Creator<ChannelMarketChannelItemData> CREATOR 
		= new Creator<ChannelMarketChannelItemData>() {
			
			@Override
			public ChannelMarketChannelItemData[] newArray(int size) {
				return new ChannelMarketChannelItemData[size];
			}
			
			@Override
			public ChannelMarketChannelItemData createFromParcel(Parcel in) {
				return new ChannelMarketChannelItemData(in);
			}
		};
		
		protected ChannelMarketChannelItemData(Parcel in){
			super(in);
			
			mTitle = in.readString();
			mCodeString = in.readString();
			mChannelData = in.readParcelable(ChannelData.class.getClassLoader());
		}
		
		protected ChannelMarketChannelItemData(int itemType, Parcel in){
			mItemType = itemType;
			
			mTitle = in.readString();
			mCodeString = in.readString();
			mChannelData = in.readParcelable(ChannelData.class.getClassLoader());
		}

}
