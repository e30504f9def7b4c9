/*
 * Holds one promotion record, covering both category and channel details, and fills it in one of
 * two ways: from a JSON element of the server reply, or from a message log entry plus in-memory
 * lookups in the application's contact and main menu singletons. Fields start as 0, empty strings
 * and false, so any value the source lacks keeps its default. The subscribed flag is derived from
 * the current user number, the main menu's list of subscribed channel IDs and the reply's own
 * flag, in that order. getADInfoData copies a subset into an ADInfoData, and the Parcelable code
 * writes and reads all fields in one fixed order.
 */
package com.welvebex.app.channel.promotion.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.data.ADInfoData;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.NewMsgLogData;
import com.fasterxml.jackson.databind.JsonNode;

public class ChannelPromotionData implements Parcelable
{
    private int mCategoryNo;
    private String mCategoryName;
    private int mSN;
    private String mName;
    private String mADNo;
    private int mUserNo;
    private String mSubject;
    private String mIcon;
    private String mBackground;
    private String mDescription;
    private String mStartTime;
    private String mEndTime;
    private boolean mSubscribed;

    /**
     * Copies only SN, channel ID, name, icon, background and description into a new ADInfoData.
     * Category fields, subject, times, user number and the subscribed flag are not carried over.
     * If a setter throws, the object is returned with whatever was set before the exception.
     */
    public ADInfoData getADInfoData()
    {
        ADInfoData data = new ADInfoData();

        try
        {
            data.setSN(mSN);
            data.setADNO(mADNo);
            data.setName(mName);
            data.setIcon(mIcon);
            data.setBackground(mBackground);
            data.setDescription(mDescription);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return data;
    }

    public int getCategoryNo() {
        return mCategoryNo;
    }

    public void setCategoryNo(int categoryNo) {
        this.mCategoryNo = categoryNo;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String mCategoryName) {
        this.mCategoryName = mCategoryName;
    }

    public int getSN() {
        return mSN;
    }

    public void setSN(int mSN) {
        this.mSN = mSN;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getADNo() {
        return mADNo;
    }

    public void setADNo(String mADNo) {
        this.mADNo = mADNo;
    }

    public int getUserNo() {
        return mUserNo;
    }

    public void setUserNo(int mUserNo) {
        this.mUserNo = mUserNo;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String mSubject) {
        this.mSubject = mSubject;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String mIcon) {
        this.mIcon = mIcon;
    }

    public String getBackground() {
        return mBackground;
    }

    public void setBackground(String mBackground) {
        this.mBackground = mBackground;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String mStartTime) {
        this.mStartTime = mStartTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String mEndTime) {
        this.mEndTime = mEndTime;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    public void setSubscribed(boolean mSubscribed) {
        this.mSubscribed = mSubscribed;
    }

    /**
     * With these defaults, the getters return empty strings rather than null for fields that no
     * source has filled.
     */
    public ChannelPromotionData()
    {
        mCategoryNo = 0;
        mCategoryName = "";
        mSN = 0;
        mName = "";
        mADNo = "";
        mUserNo = 0;
        mSubject = "";
        mIcon = "";
        mBackground = "";
        mDescription = "";
        mStartTime = "";
        mEndTime = "";
        mSubscribed = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the private Parcel constructor field by field. The boolean
     * goes in as a one-element array.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mCategoryNo);
        dest.writeString(this.mCategoryName);
        dest.writeInt(this.mSN);
        dest.writeString(this.mName);
        dest.writeString(this.mADNo);
        dest.writeInt(this.mUserNo);
        dest.writeString(this.mSubject);
        dest.writeString(this.mIcon);
        dest.writeString(this.mBackground);
        dest.writeString(this.mDescription);
        dest.writeString(this.mStartTime);
        dest.writeString(this.mEndTime);
        dest.writeBooleanArray(new boolean[]{this.mSubscribed});
    }

    private ChannelPromotionData(Parcel in) {
        this.mCategoryNo = in.readInt();
        this.mCategoryName = in.readString();
        this.mSN = in.readInt();
        this.mName = in.readString();
        this.mADNo = in.readString();
        this.mUserNo = in.readInt();
        this.mSubject = in.readString();
        this.mIcon = in.readString();
        this.mBackground = in.readString();
        this.mDescription = in.readString();
        this.mStartTime = in.readString();
        this.mEndTime = in.readString();
        // The array must have the same length as the one written, which is one element, for
        // readBooleanArray to fill it.
        boolean[] tmpBool = new boolean[1];
        in.readBooleanArray(tmpBool);
        this.mSubscribed = tmpBool[0];
    }

    public static final Parcelable.Creator<ChannelPromotionData> CREATOR = new Parcelable.Creator<ChannelPromotionData>()
    {
        @Override
        public ChannelPromotionData createFromParcel(Parcel source)
        {
            return new ChannelPromotionData(source);
        }

        @Override
        public ChannelPromotionData[] newArray(int size)
        {
            return new ChannelPromotionData[size];
        }
    };

    /**
     * The message's mobile value is used as the channel ID, and the other fields are looked up by
     * that ID in the application singletons. If msgData is null, the exception is caught and the
     * default object created just before is returned. The method returns null only if that
     * constructor itself fails.
     */
    public static ChannelPromotionData channelDataFromNewMsgLogData(NewMsgLogData msgData)
    {
        ChannelPromotionData chData = null;

        try
        {
            chData = new ChannelPromotionData();
            chData.setADNo(msgData.getMobile());

            // The serial number is stored as text in this map and parsed here. Text that is not a
            // number throws, so the fields after this step keep their defaults.
            if (WELVEBEXApplication.getContactsSingletonInstance().getADSNDic().containsKey(chData.getADNo()))
            {
                chData.setSN(Integer.parseInt(WELVEBEXApplication.getContactsSingletonInstance().getADSNDic().get(chData.getADNo())));
            }

            // A known contact provides the name and uses its photo and background file names as
            // the icon and background.
            if (WELVEBEXApplication.getContactsSingletonInstance().getContactDic().containsKey(chData.getADNo()))
            {
                ContactData tmpContact = WELVEBEXApplication.getContactsSingletonInstance().getContactDic().get(chData.getADNo());
                chData.setName(tmpContact.getName());
                chData.setIcon(tmpContact.getPhotoFileName());
                chData.setBackground(tmpContact.getBackgroundFileName());
            }

            if (WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains(chData.getADNo()))
            {
                chData.setSubscribed(true);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return chData;
    }

    /**
     * Spelled as it stands, this is the parser the two item classes call for each Data element. It
     * always returns a new object, and on an exception the fields set before it are kept.
     */
    public static ChannelPromotionData pareDataFromJsonNode(JsonNode dataNode)
    {
        ChannelPromotionData chData = new ChannelPromotionData();

        try
        {
            // Each key is taken only when it is present and has the expected JSON type: isInt for
            // numbers and isTextual for strings. Otherwise the default stays. For example, a
            // CategoryNo sent as the text "7" is ignored and the field stays 0.
            if (dataNode.has("CategoryNo") && dataNode.get("CategoryNo").isInt())
            {
                chData.setCategoryNo(dataNode.get("CategoryNo").asInt(0));
            }

            if (dataNode.has("CategoryName") && dataNode.get("CategoryName").isTextual())
            {
                chData.setCategoryName(dataNode.get("CategoryName").asText());
            }

            if (dataNode.has("SN") && dataNode.get("SN").isInt())
            {
                chData.setSN(dataNode.get("SN").asInt(0));
            }

            if (dataNode.has("Name") && dataNode.get("Name").isTextual())
            {
                chData.setName(dataNode.get("Name").asText());
            }

            // The reply's ChannelID fills the channel ID, and its Pic fills the icon.
            if (dataNode.has("ChannelID") && dataNode.get("ChannelID").isTextual())
            {
                chData.setADNo(dataNode.get("ChannelID").asText());
            }

            if (dataNode.has("Subject") && dataNode.get("Subject").isTextual())
            {
                chData.setSubject(dataNode.get("Subject").asText());
            }

            if (dataNode.has("Pic") && dataNode.get("Pic").isTextual())
            {
                chData.setIcon(dataNode.get("Pic").asText());
            }

            if (dataNode.has("Background") && dataNode.get("Background").isTextual())
            {
                chData.setBackground(dataNode.get("Background").asText());
            }

            if (dataNode.has("Description") && dataNode.get("Description").isTextual())
            {
                chData.setDescription(dataNode.get("Description").asText());
            }

            if (dataNode.has("StartTime") && dataNode.get("StartTime").isTextual())
            {
                chData.setStartTime(dataNode.get("StartTime").asText());
            }

            if (dataNode.has("EndTime") && dataNode.get("EndTime").isTextual())
            {
                chData.setEndTime(dataNode.get("EndTime").asText());
            }

            // User number is never read from the JSON, so it is still 0 here; this branch marks
            // the channel subscribed only when a non-zero user number matches the current user.
            if (chData.getUserNo() != 0 && chData.getUserNo() == WELVEBEXApplication.getUserInfoSingletonInstance().getUserNo())
            {
                chData.setSubscribed(true);
            }
            else if (WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains(chData.getADNo()))
            {
                // The main menu's list of subscribed channel IDs is checked before the reply's own
                // flag. For example, IsSubscribe 0 for a listed channel still gives true.
                chData.setSubscribed(true);
            }
            else if (dataNode.has("IsSubscribe") && dataNode.get("IsSubscribe").isInt())
            {
                // IsSubscribe counts only as an int: 1 means subscribed and any other int does
                // not. A textual "1" or a missing key reaches the last branch and gives false.
                if (dataNode.get("IsSubscribe").asInt(0) == 1)
                {
                    chData.setSubscribed(true);
                }
                else
                {
                    chData.setSubscribed(false);
                }
            }
            else
            {
                chData.setSubscribed(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return chData;
    }
}
