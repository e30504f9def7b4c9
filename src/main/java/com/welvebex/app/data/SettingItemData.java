/*
 * Plain holder of one settings row: a title and a description plus two integer codes, the view
 * type for the layout and the item type for the action, all starting at empty strings or 0.
 */
package com.welvebex.app.data;

/**
 * Row model for the settings list: mViewType picks the row layout, mItemType the action.
 */
public class SettingItemData
{
    private String mTitle;

    private String mDescription;

    /**
     * 0 by default, so a row left unset shares its action code with any row that is deliberately
     * given 0.
     */
    private int mItemType;

    private int mViewType;

    public SettingItemData()
    {
        mTitle = "";
        mDescription = "";
        mItemType = 0;
        mViewType = 0;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        mDescription = description;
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
}
