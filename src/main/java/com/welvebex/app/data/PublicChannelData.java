package com.welvebex.app.data;

/**
 * A public channel shown in the main menu (mine or subscribed); unread counts are keyed by ADNo.
 */
public class PublicChannelData
{
    private String mADNo;

    private String mName;

    private String mIcon;

    public PublicChannelData()
    {
        mADNo = "";
        mName = "";
        mIcon = "";
    }

    public String getADNo()
    {
        return mADNo;
    }

    public void setADNo(String adNo)
    {
        mADNo = adNo;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getIcon()
    {
        return mIcon;
    }

    public void setIcon(String icon)
    {
        mIcon = icon;
    }
}
