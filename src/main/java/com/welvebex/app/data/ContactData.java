/*
 * Holds a contact's name, mobile, email, photo and background file names and two flags, and
 * carries them across Android components as a Parcelable. setMobile keeps a second, display form
 * of the number in step with the stored one, and that display form is parcelled too. Fields are
 * written and read in one fixed order, with the two flags packed into a single boolean array.
 */
package com.welvebex.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

public class ContactData implements Parcelable
{
    // username
    private String mName;

    // user mobile
    private String mMobile;

    // display mobile
    private String mDisplayMobile;

    // user email
    private String mEmail;

    // user photo file name
    private String mPhotoFileName;

    // user background file name
    private String mBackgroundFileName;

    // is e8d

    private boolean mE8DUser;

    // need sync

    private boolean mNeedSync;

    public ContactData()
    {
        mName = "";

        mMobile = "";

        mEmail = "";

        mPhotoFileName = "";

        mBackgroundFileName = "";

        mE8DUser = false;

        mNeedSync = false;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getMobile()
    {
        return mMobile;
    }

    /**
     * Each call recomputes the display number. A number starting with +886 has that text replaced
     * by 0, so "+886912345678" becomes "0912345678"; any other number is copied unchanged. A null
     * argument throws at startsWith.
     */
    public void setMobile(String mobile)
    {
        mMobile = mobile;

        if (mMobile.startsWith("+886"))
        {
            mDisplayMobile = mMobile.replace("+886", "0");
        }
        else
        {
            mDisplayMobile = mMobile;
        }
    }

    public String getEmail()
    {
        return mEmail;
    }

    public void setEmail(String email)
    {
        mEmail = email;
    }

    public String getPhotoFileName()
    {
        return mPhotoFileName;
    }

    public void setPhotoFileName(String photoFileName)
    {
        mPhotoFileName = photoFileName;
    }

    public String getBackgroundFileName()
    {
        return mBackgroundFileName;
    }

    public void setBackgroundFileName(String backgroundFileName)
    {
        mBackgroundFileName = backgroundFileName;
    }

    public boolean isE8DUser()
	{
	    return mE8DUser;
	}

	public void setE8DUser(boolean mE8DUser)
	{
	    this.mE8DUser = mE8DUser;
	}

	public boolean isNeedSync()
    {
        return mNeedSync;
    }

    public void setNeedSync(boolean needSync)
    {
        mNeedSync = needSync;
    }

	@Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The display number is written sixth, after the file names and not next to the mobile.
        // The Parcel constructor reads it in the same position.
        dest.writeString(this.mName);
        dest.writeString(this.mMobile);
        dest.writeString(this.mEmail);
        dest.writeString(this.mPhotoFileName);
        dest.writeString(this.mBackgroundFileName);
        dest.writeString(this.mDisplayMobile);
        // Both flags travel as one two-element array, with the E8D flag first and the need-sync
        // flag second.
        dest.writeBooleanArray(new boolean[]{mE8DUser, mNeedSync});
    }

    public static final Parcelable.Creator<ContactData> CREATOR = new Parcelable.Creator<ContactData>()
    {
        @Override
        public ContactData createFromParcel(Parcel in)
        {
            return new ContactData(in);
        }

        @Override
        public ContactData[] newArray(int size)
        {
            return new ContactData[size];
        }
    };

    private ContactData(Parcel in)
    {
        this.mName = in.readString();
        this.mMobile = in.readString();
        this.mEmail = in.readString();
        this.mPhotoFileName = in.readString();
        this.mBackgroundFileName = in.readString();
        this.mDisplayMobile = in.readString();
        // The array length must match the two flags that were written. readBooleanArray fills the
        // array in place, and the indexes follow the write order.
        boolean[] arr = new boolean[2];
        in.readBooleanArray(arr);
        this.mE8DUser = arr[0];
        this.mNeedSync = arr[1];
    }

    public static ContactData transferJsonNodeToObjectData(JsonNode msgNode)
    {
        ContactData contactData = new ContactData() ;

        return contactData;
    }

    public String getDisplayMobile() {
        return mDisplayMobile;
    }
}
