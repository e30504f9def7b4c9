/*
 * Wraps a single int code naming a message command, such as delete, copy, share, reply, block or
 * save. The code is ITEM_TYPE_UNKNOWN unless it is given to the constructor or set later.
 */
package com.welvebex.app.data;

public class MsgCommandItemData
{
    public static final int ITEM_TYPE_UNKNOWN = 0;

    public static final int ITEM_TYPE_DELETE = 1;

    public static final int ITEM_TYPE_COPY = 2;

    public static final int ITEM_TYPE_SHARE = 3;

    public static final int ITEM_TYPE_FB_POST = 4;

    public static final int ITEM_TYPE_REPLY = 5;

    public static final int ITEM_TYPE_BLOCK = 6;

    public static final int ITEM_TYPE_SAVE = 7;

    private int mItemType;

    public MsgCommandItemData()
    {
        this.mItemType = ITEM_TYPE_UNKNOWN;
    }

    public MsgCommandItemData(int itemType)
    {
        this.mItemType = itemType;
    }

    public int getItemType()
    {
        return mItemType;
    }

    public void setItemType(int itemType)
    {
        mItemType = itemType;
    }
}
