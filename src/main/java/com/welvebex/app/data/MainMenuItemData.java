/*
 * Describes one row of a main menu: a title, an icon given either as a drawable resource id or a
 * URL, an item type saying what the row stands for, a view type saying which kind of row it is,
 * and an untyped attached object. The two type codes are independent int constants, so any item
 * type can be paired with any view type. A new item starts as an unknown-type section row with the
 * default_img drawable and no attached object.
 */
package com.welvebex.app.data;

import com.welvebex.app.R;

public class MainMenuItemData
{
    // view type
    public static final int VIEW_TYPE_SECTION = 0;			// section

    public static final int VIEW_TYPE_FIX = 1;				// fix menu

    public static final int VIEW_TYPE_CHANNEL = 2;			// channel

    public static final int VIEW_TYPE_USER_PHOTO = 3;       // user photo

    // item type
    public static final int ITEM_TYPE_UNKNOWN = 0;          // unknown

    public static final int ITEM_TYPE_USERPROFILE = 1;      // user profile

    public static final int ITEM_TYPE_MSG_RECORD = 2;       // msg record

    public static final int ITEM_TYPE_SETTING = 3;          // setting

    public static final int ITEM_TYPE_CHANNEL_MARKET = 4;   // channel market

    public static final int ITEM_TYPE_CHANNEL_SEARCH = 5;	// channel search

    public static final int ITEM_TYPE_PROMOTION = 6;        // promotion

    public static final int ITEM_TYPE_TMS_SERVICE = 7;      // tms service

    public static final int ITEM_TYPE_MY_PUBLIC_CHANNEL = 8; // my public channel

    public static final int ITEM_TYPE_MY_PRIVATE_CHANNEL = 9; // my private channel

    public static final int ITEM_TYPE_JOINED_PRIVATE_CHANNEL = 10;

    public static final int ITEM_TYPE_SUBSCRIBED_PUBLIC_CHANNEL = 11;

    // menu title
    private String mTitle;

    private int mIconResID;

    private String mIconUrl;

    // item type
    private int mItemType;

    // view type
    private int mViewType;

    /**
     * This is an untyped payload. Callers that store something here must cast it back themselves,
     * and it stays null until setDataObject is called.
     */
    private Object mDataObject;

    public MainMenuItemData()
    {
        mTitle = "";

        // An item that only sets an icon URL still keeps a drawable resource id here.
        mIconResID = R.drawable.default_img;

        mIconUrl = "";

        mItemType = ITEM_TYPE_UNKNOWN;

        mViewType = VIEW_TYPE_SECTION;

        mDataObject = null;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public int getIconResID()
    {
        return mIconResID;
    }

    public void setIconResID(int iconResID)
    {
        mIconResID = iconResID;
    }

    public String getIconUrl()
    {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl)
    {
        mIconUrl = iconUrl;
    }

    public int getItemType()
    {
        return mItemType;
    }

    public void setItemType(int itemType)
    {
        mItemType = itemType;
    }

    public int getViewType()
    {
        return mViewType;
    }

    public void setViewType(int viewType)
    {
        mViewType = viewType;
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
