/*
 * Keeps one country's ISO code, dialing code and name, each an empty string until set, and writes
 * them to and reads them from a Parcel so an entry can travel inside an Intent.
 */
package com.welvebex.app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of res/raw/country_code_json, handed back by CountryCodeSelectorActivity.
 */
public class CountryCodeData implements Parcelable
{
    // e.g. "TW"
    private String mISOCode;

    // e.g. "+886"
    private String mCountryCode;

    /**
     * The display name of the country.
     */
    private String mCountryName;

    public CountryCodeData()
    {
        mISOCode = "";
        mCountryCode = "";
        mCountryName = "";
    }

    public String getISOCode()
    {
        return mISOCode;
    }

    public void setISOCode(String isoCode)
    {
        mISOCode = isoCode;
    }

    public String getCountryCode()
    {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode)
    {
        mCountryCode = countryCode;
    }

    public String getCountryName()
    {
        return mCountryName;
    }

    public void setCountryName(String countryName)
    {
        mCountryName = countryName;
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The three strings are written in a fixed order that the Parcel constructor reads back in
        // the same order, so adding or moving a field means changing both places.
        dest.writeString(mISOCode);
        dest.writeString(mCountryCode);
        dest.writeString(mCountryName);
    }

    /**
     * Android looks for a public static field with exactly this name when it rebuilds the object
     * from a Parcel.
     */
    public static final Parcelable.Creator<CountryCodeData> CREATOR = new Parcelable.Creator<CountryCodeData>()
    {
        @Override
        public CountryCodeData createFromParcel(Parcel in)
        {
            return new CountryCodeData(in);
        }

        @Override
        public CountryCodeData[] newArray(int size)
        {
            // Returns an array of empty slots for the Parcel to fill.
            return new CountryCodeData[size];
        }
    };

    private CountryCodeData(Parcel in)
    {
        // Reads the fields in the order writeToParcel wrote them.
        mISOCode = in.readString();
        mCountryCode = in.readString();
        mCountryName = in.readString();
    }
}
