/*
 * Holds one channel's details and carries them between components as a Parcelable. Instances come
 * from pareDataFromJsonNode for server JSON or from channelDataFromNewMsgLogData for a message log
 * entry, and getADInfoData copies a subset of the fields into an ADInfoData. Both factories
 * consult application-wide singletons to decide the subscribed flag, which is derived locally
 * rather than read as a plain field. writeToParcel and the private Parcel constructor must keep
 * the same field order.
 */
package com.welvebex.app.channel.market.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.data.ADInfoData;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.NewMsgLogData;
import com.fasterxml.jackson.databind.JsonNode;

public class ChannelData implements Parcelable{
	private int mSN = 0;
	private String mADNo = "";
	private int mUserNo = 0;
	private String mName = "";
	private String mIcon = "";
	private String mBackground = "";
	private String mDescription = "";
	private int mRanking = 0;
	private int mCategoryNo = 0;
	private String mCategoryName = "";
	private int mEvaluate = 0;
	private int mSubscribersNumber = 0;
	
	
	// 非傳入參數
	private boolean mSubscribed = false;
	
	public ChannelData(){
		mSN = 0;
		mADNo = "";
		mUserNo = 0;
		mName = "";
		mIcon = "";
		mBackground = "";
		mDescription = "";
		mRanking = 0;
		mCategoryNo = 0;
		mCategoryName = "";
		mEvaluate = 0;
		mSubscribersNumber = 0;
		// 非傳入參數
		mSubscribed = false;
	}
	
	/**
	 * Copies only SN, ADNo, name, icon, background and description. User number, ranking,
	 * category, evaluation, subscriber count and the subscribed flag are not carried over.
	 */
	public ADInfoData getADInfoData(){
		ADInfoData adInfo  = new ADInfoData();
		
		try {
			adInfo.setSN(mSN);
			adInfo.setADNO(mADNo);
			adInfo.setName(mName);
			adInfo.setIcon(mIcon);
			adInfo.setBackground(mBackground);
			adInfo.setDescription(mDescription);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return adInfo;
	}
	
	public int getSN() {
		return mSN;
	}

	public void setSN(int sN) {
		mSN = sN;
	}

	public String getADNo() {
		return mADNo;
	}

	public void setADNo(String aDNo) {
		mADNo = aDNo;
	}

	public int getUserNo() {
		return mUserNo;
	}

	public void setUserNo(int userNo) {
		mUserNo = userNo;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public String getBackground() {
		return mBackground;
	}

	public void setBackground(String background) {
		mBackground = background;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public int getRanking() {
		return mRanking;
	}

	public void setRanking(int ranking) {
		mRanking = ranking;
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

	public int getEvaluate() {
		return mEvaluate;
	}

	public void setEvaluate(int evaluate) {
		mEvaluate = evaluate;
	}

	public boolean isSubscribed() {
		return mSubscribed;
	}

	public void setSubscribed(boolean subscribed) {
		mSubscribed = subscribed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here is the wire format: the private Parcel constructor reads the fields
		// back in exactly this sequence, so adding or moving a field means editing both places.
		dest.writeInt(mSN);
		dest.writeString(mADNo);
		dest.writeInt(mUserNo);
		dest.writeString(mName);
		dest.writeString(mIcon);
		dest.writeString(mBackground);
		dest.writeString(mDescription);
		dest.writeInt(mRanking);
		dest.writeInt(mCategoryNo);
		dest.writeString(mCategoryName);
		dest.writeInt(mEvaluate);
		dest.writeInt(mSubscribersNumber);
		// The flag goes out as a one-element boolean array, and the reader must allocate an array
		// of the same length before reading it back.
		dest.writeBooleanArray(new boolean[]{mSubscribed});
	}
	
	public static final Parcelable.Creator<ChannelData> CREATOR
        = new Parcelable.Creator<ChannelData>() {
		public ChannelData createFromParcel(Parcel in) {
		    return new ChannelData(in);
		}
		
		public ChannelData[] newArray(int size) {
		    return new ChannelData[size];
		}
	};
	
	private ChannelData(Parcel in){
		mSN = in.readInt();
		mADNo = in.readString();
		mUserNo = in.readInt();
		mName = in.readString();
		mIcon = in.readString();
		mBackground = in.readString();
		mDescription = in.readString();
		mRanking = in.readInt();
		mCategoryNo = in.readInt();
		mCategoryName = in.readString();
		mEvaluate = in.readInt();
		mSubscribersNumber =  in.readInt();
		// readBooleanArray fills an existing array, and that array's length has to match the
		// written length of one.
		boolean[] booleanArray = new boolean[1];
		in.readBooleanArray(booleanArray);
		mSubscribed = booleanArray[0];
	}
	
	/**
	 * 
	 * 建立ChannelData，
	 * 
	 * @param msgData
	 * @return
	 */
	public static ChannelData channelDataFromNewMsgLogData(NewMsgLogData msgData){
		
		// Stays null, and is returned as null, unless the message's channel type is 3; it is also
		// null when msgData itself is null.
		ChannelData chData = null;
		
		try {
			if(msgData.getChannelType() == 3){
				chData = new ChannelData();
				
				// The message's mobile field serves as the channel's ADNo and is the key for all
				// three lookups below.
				chData.setADNo(msgData.getMobile());
				
				// The SN lookup stores text, so a non-numeric value throws and is caught below.
				// The object is then returned with only ADNo set, skipping name, icon and
				// subscription.
				if(WELVEBEXApplication.getContactsSingletonInstance().getADSNDic().containsKey(chData.getADNo()))
					chData.setSN(Integer.parseInt(WELVEBEXApplication.getContactsSingletonInstance().getADSNDic().get(chData.getADNo())));
				
				if(WELVEBEXApplication.getContactsSingletonInstance().getContactDic().containsKey(chData.getADNo())){
					ContactData tmpContact = WELVEBEXApplication.getContactsSingletonInstance().getContactDic().get(chData.getADNo());
					chData.setName(tmpContact.getName());
					chData.setIcon(tmpContact.getPhotoFileName());
					chData.setBackground(tmpContact.getBackgroundFileName());
				}
				
				if(WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains(chData.getADNo()))
					chData.setSubscribed(true);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return chData;
	}
	
	public static ChannelData pareDataFromJsonNode(JsonNode dataNode){
		ChannelData chData = null;
		
		
		try {
			// Created before any parsing, so the method returns a default object rather than null,
			// even when dataNode is null or a step throws. Fields filled before a failure keep
			// their values.
			chData = new ChannelData();
			
			// Each field is taken only when present with the expected JSON type; otherwise its
			// default stays. For example, {"SN":"12"} is textual, fails isInt, and leaves SN at 0.
			// isInt also rejects numbers too large for an int.
			if(dataNode.has("SN") && dataNode.get("SN").isInt())
				chData.setSN(dataNode.get("SN").asInt(0));
			
			if(dataNode.has("ADNO") && dataNode.get("ADNO").isTextual())
				chData.setADNo(dataNode.get("ADNO").asText());
			
			if(dataNode.has("UserNo") && dataNode.get("UserNo").isInt())
				chData.setUserNo(dataNode.get("UserNo").asInt(0));
			
			if(dataNode.has("Name") && dataNode.get("Name").isTextual())
				chData.setName(dataNode.get("Name").asText());
			
			if(dataNode.has("Icon") && dataNode.get("Icon").isTextual())
				chData.setIcon(dataNode.get("Icon").asText());
			
			if(dataNode.has("Background") && dataNode.get("Background").isTextual())
				chData.setBackground(dataNode.get("Background").asText());
			
			if(dataNode.has("Description") && dataNode.get("Description").isTextual())
				chData.setDescription(dataNode.get("Description").asText());
			
			if(dataNode.has("CategoryName") && dataNode.get("CategoryName").isTextual())
				chData.setCategoryName(dataNode.get("CategoryName").asText());
			
			if(dataNode.has("Ranking") && dataNode.get("Ranking").isInt())
				chData.setRanking(dataNode.get("Ranking").asInt(0));
			
			if(dataNode.has("CategoryNo") && dataNode.get("CategoryNo").isInt())
				chData.setCategoryNo(dataNode.get("CategoryNo").asInt(0));
			
			if(dataNode.has("Evaluate") && dataNode.get("Evaluate").isInt())
				chData.setEvaluate(dataNode.get("Evaluate").asInt(0));
			
			if(dataNode.has("SubscribersNumber") && dataNode.get("SubscribersNumber").isInt())
				chData.setSubscribersNumber(dataNode.get("SubscribersNumber").asInt(0));
			
			// Subscription is decided in priority order. A channel owned by the current user
			// counts as subscribed, then one whose ADNo is in the locally kept subscribed list,
			// then one whose IsSubscribe is 1. Anything else, including a missing or non-integer
			// IsSubscribe, yields false.
			if(chData.getUserNo() == WELVEBEXApplication.getUserInfoSingletonInstance().getUserNo())
				chData.setSubscribed(true);
			else if(WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains(chData.getADNo()))
				chData.setSubscribed(true);
			else if(dataNode.has("IsSubscribe") && dataNode.get("IsSubscribe").isInt())
				if(dataNode.get("IsSubscribe").asInt(0) == 1)
					chData.setSubscribed(true);
				else 
					chData.setSubscribed(false);
			else chData.setSubscribed(false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return chData;
	}

	public int getSubscribersNumber() {
		return mSubscribersNumber;
	}

	public void setSubscribersNumber(int subscribersNumber) {
		this.mSubscribersNumber = subscribersNumber;
	}
}
