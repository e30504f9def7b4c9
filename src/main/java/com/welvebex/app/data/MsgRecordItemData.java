/*
 * Holds what one conversation list row displays: an icon given as a resource ID or as a file name
 * or URL, a title, a subtitle, a channel label and a relative date, plus the row's source object.
 * Each field starts at a default (empty strings, the default image, no data object), so a row
 * built for the loading or more slot needs no setters.
 */
package com.welvebex.app.data;

import com.welvebex.app.R;

/**
 * Row model for the conversation list. Item type 0 loading, 1 poster (data object a PosterData),
 * 2 conversation (data object a NewMsgLogData), 3 more.
 */
public class MsgRecordItemData
{
    /**
     * Chooses the row kind; the default 0 makes a new row a loading row until a caller sets
     * another type.
     */
    private int mItemType;

    // file name, or URL when mUrlIcon is set
    private String mIcon;

    /**
     * Drawable resource for the icon; starts as the default_img drawable.
     */
    private int mIconResID;

    private boolean mUrlIcon;

    private String mTitle;

    private String mSubTitle;

    // channel code label
    private String mSN;

    private String mRelativeDate;

    private String mPositionTag;

    /**
     * Untyped, so readers must cast it to the class that mItemType calls for; null for a new row
     * and for rows that have no source object.
     */
    private Object mDataObject;

    public MsgRecordItemData()
    {
        mItemType = 0;
        mIcon = "";
        mIconResID = R.drawable.default_img;
        mUrlIcon = false;
        mTitle = "";
        mSubTitle = "";
        mSN = "";
        mRelativeDate = "";
        mPositionTag = "";
        mDataObject = null;
    }

    public int getItemType()
    {
        return mItemType;
    }

    public void setItemType(int itemType)
    {
        mItemType = itemType;
    }

    public String getIcon()
    {
        return mIcon;
    }

    public void setIcon(String icon)
    {
        mIcon = icon;
    }

    public int getIconResID()
    {
        return mIconResID;
    }

    public void setIconResID(int iconResID)
    {
        mIconResID = iconResID;
    }

    public boolean isUrlIcon()
    {
        return mUrlIcon;
    }

    public void setUrlIcon(boolean urlIcon)
    {
        mUrlIcon = urlIcon;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getSubTitle()
    {
        return mSubTitle;
    }

    public void setSubTitle(String subTitle)
    {
        mSubTitle = subTitle;
    }

    public String getSN()
    {
        return mSN;
    }

    public void setSN(String sn)
    {
        mSN = sn;
    }

    public String getRelativeDate()
    {
        return mRelativeDate;
    }

    public void setRelativeDate(String relativeDate)
    {
        mRelativeDate = relativeDate;
    }

    public String getPositionTagString()
    {
        return mPositionTag;
    }

    public Object getDataObject()
    {
        return mDataObject;
    }

    public void setDataObject(Object dataObject)
    {
        mDataObject = dataObject;
    }
}
