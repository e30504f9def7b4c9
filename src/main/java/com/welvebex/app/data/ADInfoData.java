/*
 * Holds one advertisement record (number, serial, name, icon, background, description and push
 * description). It can be filled three ways: by Jackson databind through the @JsonProperty
 * accessors, by transferJsonNodeToObjectData from an already parsed JsonNode, or by unparceling
 * from an Android Parcel. Every string field starts empty and the serial starts at 0, so a field
 * absent from the JSON keeps that default. writeToParcel and the private Parcel constructor must
 * keep the same field order for an instance to survive being passed between components.
 */
package com.welvebex.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

public class ADInfoData implements Parcelable
{
    // ad no
    private String mADNO;

    // serial number
    private int mSN;

    // advertisement name
    private String mName;

    // advertisement icon
    private String mIcon;

    // advertisement background
    private String mBackground;

    // advertisement description
    private String mDescription;

    // push description
    private String mPushDescription;

    public ADInfoData()
    {
        mADNO = "";

        mSN = 0;

        mName = "";

        mIcon = "";

        mBackground = "";

        mDescription = "";

        mPushDescription = "";
    }

    /**
     * The annotations here and the manual lookups in transferJsonNodeToObjectData use the same
     * JSON key names, so renaming a key means changing both places.
     */
    @JsonProperty("ADNO")
    public String getADNO()
    {
        return mADNO;
    }

    @JsonProperty("ADNO")
    public void setADNO(String mADNO)
    {
        this.mADNO = mADNO;
    }

    @JsonProperty("SN")
    public int getSN()
    {
        return mSN;
    }

    @JsonProperty("SN")
    public void setSN(int mSN)
    {
        this.mSN = mSN;
    }

    @JsonProperty("Name")
    public String getName()
    {
        return mName;
    }

    @JsonProperty("Name")
    public void setName(String mName)
    {
        this.mName = mName;
    }

    @JsonProperty("Icon")
    public String getIcon()
    {
        return mIcon;
    }

    @JsonProperty("Icon")
    public void setIcon(String mIcon)
    {
        this.mIcon = mIcon;
    }

    @JsonProperty("Background")
    public String getBackground()
    {
        return mBackground;
    }

    @JsonProperty("Background")
    public void setBackground(String mBackground)
    {
        this.mBackground = mBackground;
    }

    @JsonProperty("Description")
    public String getDescription()
    {
        return mDescription;
    }

    @JsonProperty("Description")
    public void setDescription(String mDescription)
    {
        this.mDescription = mDescription;
    }

    @JsonProperty("PushDescription")
    public String getPushDescription()
    {
        return mPushDescription;
    }

    @JsonProperty("PushDescription")
    public void setPushDescription(String mPushDescription)
    {
        this.mPushDescription = mPushDescription;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The int serial is written second, between the first two strings. The Parcel constructor
        // reads in exactly this order, so any reordering or added field must be mirrored there or
        // every later field is read misaligned.
        dest.writeString(this.mADNO);
        dest.writeInt(this.mSN);
        dest.writeString(this.mName);
        dest.writeString(this.mIcon);
        dest.writeString(this.mBackground);
        dest.writeString(this.mDescription);
        dest.writeString(this.mPushDescription);
    }

    /**
     * Parcelable requires this under the name CREATOR; it rebuilds single instances and typed
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<ADInfoData> CREATOR = new Parcelable.Creator<ADInfoData>()
    {
        @Override
        public ADInfoData createFromParcel(Parcel in)
        {
            return new ADInfoData(in);
        }

        @Override
        public ADInfoData[] newArray(int size)
        {
            return new ADInfoData[size];
        }
    };

    private ADInfoData(Parcel in)
    {
        this.mADNO = in.readString();
        this.mSN = in.readInt();
        this.mName = in.readString();
        this.mIcon = in.readString();
        this.mBackground = in.readString();
        this.mDescription = in.readString();
        this.mPushDescription = in.readString();
    }

    /**
     * Starts from a default instance and copies only the keys present in the node, so missing keys
     * leave empty strings or 0. Values are coerced by Jackson's asText and asInt: an SN given as
     * the text "12" becomes 12, and a non-numeric SN text becomes 0.
     */
    public static ADInfoData transferJsonNodeToObjectData(JsonNode adInfoNode)
    {
        ADInfoData adInfo = new ADInfoData() ;
        // This compares identity with the shared NullNode singleton, so a JSON null returns the
        // all-default object without reading any keys.
        if (adInfoNode != NullNode.getInstance())
        {
            if (adInfoNode.has("ADNO"))
            {
                adInfo.setADNO(adInfoNode.get("ADNO").asText());
            }

            if (adInfoNode.has("SN"))
            {
                adInfo.setSN(adInfoNode.get("SN").asInt());
            }

            if (adInfoNode.has("Name"))
            {
                adInfo.setName(adInfoNode.get("Name").asText());
            }

            if (adInfoNode.has("Icon"))
            {
                adInfo.setIcon(adInfoNode.get("Icon").asText());
            }

            if (adInfoNode.has("Background"))
            {
                adInfo.setBackground(adInfoNode.get("Background").asText()) ;
            }

            if (adInfoNode.has("Description"))
            {
                adInfo.setDescription(adInfoNode.get("Description").asText());
            }

            if (adInfoNode.has("PushDescription"))
            {
                adInfo.setPushDescription(adInfoNode.get("PushDescription").asText());
            }
        }

        return adInfo;
    }
}
