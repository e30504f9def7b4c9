/*
 * Backs an Android list of wall rows: it keeps its own copy of the item list and turns each item
 * into a row view chosen by the item's integer type code. setData swaps in a new list and tells
 * the list to refresh. getItemViewType reports the same type code, so the recycler only hands
 * getView a view that was built for that code. That is what lets getView cast a reused view
 * straight to the class for its case. Type codes run 0 to 22, which matches getViewTypeCount. Only
 * type 2 rows can be clicked.
 */
package com.welvebex.app.wall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvebex.app.wall.data.WallChannelMsgItemData;
import com.welvebex.app.wall.data.WallContactMsgItemData;
import com.welvebex.app.wall.data.WallEventMsgItemData;
import com.welvebex.app.wall.data.WallFileMsgItemData;
import com.welvebex.app.wall.data.WallItemData;
import com.welvebex.app.wall.data.WallMapMsgItemData;
import com.welvebex.app.wall.data.WallPhotoMsgItemData;
import com.welvebex.app.wall.data.WallSendingItemData;
import com.welvebex.app.wall.data.WallTextMsgItemData;
import com.welvebex.app.wall.data.WallUrlMsgItemData;
import com.welvebex.app.wall.data.WallVideoMsgItemData;
import com.welvebex.app.wall.data.WallVoiceMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyChannelMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyContactMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyEventMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyFileMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyLoadMoreItemData;
import com.welvebex.app.wall.data.reply.WallReplyMapMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyPhotoMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyTextMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyUrlMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyVideoMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyVoiceMsgItemData;
import com.welvebex.app.wall.widget.WallChannelMsgItemView;
import com.welvebex.app.wall.widget.WallContactMsgItemView;
import com.welvebex.app.wall.widget.WallEventMsgItemView;
import com.welvebex.app.wall.widget.WallFileMsgItemView;
import com.welvebex.app.wall.widget.WallLoadingItemView;
import com.welvebex.app.wall.widget.WallMapMsgItemView;
import com.welvebex.app.wall.widget.WallPhotoMsgItemView;
import com.welvebex.app.wall.widget.WallReplyChannelMsgItemView;
import com.welvebex.app.wall.widget.WallReplyContactMsgItemView;
import com.welvebex.app.wall.widget.WallReplyEventMsgItemView;
import com.welvebex.app.wall.widget.WallReplyFileMsgItemView;
import com.welvebex.app.wall.widget.WallReplyLoadMoreItemView;
import com.welvebex.app.wall.widget.WallReplyMapMsgItemView;
import com.welvebex.app.wall.widget.WallReplyPhotoMsgItemView;
import com.welvebex.app.wall.widget.WallReplyTextMsgItemView;
import com.welvebex.app.wall.widget.WallReplyUrlMsgItemView;
import com.welvebex.app.wall.widget.WallReplyVideoMsgItemView;
import com.welvebex.app.wall.widget.WallReplyVoiceMsgItemView;
import com.welvebex.app.wall.widget.WallSendingMsgItemView;
import com.welvebex.app.wall.widget.WallTextMsgItemView;
import com.welvebex.app.wall.widget.WallUrlMsgItemView;
import com.welvebex.app.wall.widget.WallVideoMsgItemView;
import com.welvebex.app.wall.widget.WallVoiceMsgItemView;

import java.util.ArrayList;

public class WallListViewAdapter extends BaseAdapter {
    /**
     * The adapter's own list, where each index is a list position. setData replaces it as a whole
     * and this class never changes it in place.
     */
    private ArrayList<WallItemData> mItemDataList;
    /**
     * Used only to build new row views in getView.
     */
    private Context mContext;

    public WallListViewAdapter(Context context) {
        try {
            // Starting with an empty list makes getCount return 0 until setData is called.
            mItemDataList = new ArrayList<WallItemData>();
            mContext = context;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setData(ArrayList<WallItemData> itemDataList) {
        try {
            // Copies the list, so later changes to the caller's list do not reach the rows until
            // setData runs again. A null argument makes the ArrayList constructor throw; that is
            // caught, the old list is kept and no refresh happens.
            mItemDataList = new ArrayList<WallItemData>(itemDataList);
            // Makes the list ask again for the count, the types and the views.
            notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return mItemDataList.size();
    }

    @Override
    public Object getItem(int position) {
        Object returnObject = null;

        try {
            // Only the upper bound is checked: a position at or past the end gives null, and a
            // negative index throws inside get, is caught, and also gives null.
            if(mItemDataList.size() > position)
                returnObject =  mItemDataList.get(position);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnObject;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when one is given. Because its type matches this position's
        // type code, the casts in each case hold.
        View v = convertView;

        try {
            // A position past the end gives null here, so getItemType throws. The exception is
            // caught and convertView is returned as given.
            WallItemData itemData = (WallItemData) getItem(position);

            // the item type code selects the row view
            switch (itemData.getItemType()) {
                // For example, a type 3 item with no recycled view gets a new WallTextMsgItemView
                // and is then bound. If the item is not a WallTextMsgItemData, the cast throws,
                // the exception is caught, and the view comes back unbound.
                case 3:
                    if (v == null) {
                        v = new WallTextMsgItemView(mContext);
                    }
                    ((WallTextMsgItemView)v).setItemData((WallTextMsgItemData)itemData);
                    break;
                case 4:
                    if (v == null) {
                        v = new WallVoiceMsgItemView(mContext);
                    }
                    ((WallVoiceMsgItemView)v).setItemData((WallVoiceMsgItemData)itemData);
                    break;
                case 5:
                    if (v == null) {
                        v = new WallVideoMsgItemView(mContext);
                    }
                    ((WallVideoMsgItemView)v).setItemData((WallVideoMsgItemData)itemData);
                    break;
                case 6:
                    if (v == null) {
                        v = new WallPhotoMsgItemView(mContext);
                    }
                    ((WallPhotoMsgItemView)v).setItemData((WallPhotoMsgItemData)itemData);
                    break;
                case 7:
                    if (v == null) {
                        v = new WallMapMsgItemView(mContext);
                    }
                    ((WallMapMsgItemView)v).setItemData((WallMapMsgItemData)itemData);
                    break;
                case 8:
                    if (v == null) {
                        v = new WallContactMsgItemView(mContext);
                    }
                    ((WallContactMsgItemView)v).setItemData((WallContactMsgItemData)itemData);
                    break;
                case 9:
                    if (v == null) {
                        v = new WallUrlMsgItemView(mContext);
                    }
                    ((WallUrlMsgItemView)v).setItemData((WallUrlMsgItemData)itemData);
                    break;
                case 10:
                    if (v == null) {
                        v = new WallEventMsgItemView(mContext);
                    }
                    ((WallEventMsgItemView)v).setItemData((WallEventMsgItemData)itemData);
                    break;
                case 11:
                    if (v == null) {
                        v = new WallFileMsgItemView(mContext);
                    }
                    ((WallFileMsgItemView)v).setItemData((WallFileMsgItemData)itemData);
                    break;
                case 12:
                    if (v == null) {
                        v = new WallChannelMsgItemView(mContext);
                    }
                    ((WallChannelMsgItemView)v).setItemData((WallChannelMsgItemData)itemData);
                    break;

                // Codes 13 to 22 are the reply forms of codes 3 to 12, in the same order: text,
                // voice, video, photo, map, contact, URL, event, file, channel.
                case 13:
                    if (v == null) {
                        v = new WallReplyTextMsgItemView(mContext);
                    }
                    ((WallReplyTextMsgItemView)v).setItemData((WallReplyTextMsgItemData)itemData);
                    break;
                case 14:
                    if (v == null) {
                        v = new WallReplyVoiceMsgItemView(mContext);
                    }
                    ((WallReplyVoiceMsgItemView)v).setItemData((WallReplyVoiceMsgItemData)itemData);
                    break;
                case 15:
                    if (v == null) {
                        v = new WallReplyVideoMsgItemView(mContext);
                    }
                    ((WallReplyVideoMsgItemView)v).setItemData((WallReplyVideoMsgItemData)itemData);
                    break;
                case 16:
                    if (v == null) {
                        v = new WallReplyPhotoMsgItemView(mContext);
                    }
                    ((WallReplyPhotoMsgItemView)v).setItemData((WallReplyPhotoMsgItemData)itemData);
                    break;
                case 17:
                    if (v == null) {
                        v = new WallReplyMapMsgItemView(mContext);
                    }
                    ((WallReplyMapMsgItemView)v).setItemData((WallReplyMapMsgItemData)itemData);
                    break;
                case 18:
                    if (v == null) {
                        v = new WallReplyContactMsgItemView(mContext);
                    }
                    ((WallReplyContactMsgItemView)v).setItemData((WallReplyContactMsgItemData)itemData);
                    break;
                case 19:
                    if (v == null) {
                        v = new WallReplyUrlMsgItemView(mContext);
                    }
                    ((WallReplyUrlMsgItemView)v).setItemData((WallReplyUrlMsgItemData)itemData);
                    break;
                case 20:
                    if (v == null) {
                        v = new WallReplyEventMsgItemView(mContext);
                    }
                    ((WallReplyEventMsgItemView)v).setItemData((WallReplyEventMsgItemData)itemData);
                    break;
                case 21:
                    if (v == null) {
                        v = new WallReplyFileMsgItemView(mContext);
                    }
                    ((WallReplyFileMsgItemView)v).setItemData((WallReplyFileMsgItemData)itemData);
                    break;
                case 22:
                    if (v == null) {
                        v = new WallReplyChannelMsgItemView(mContext);
                    }
                    ((WallReplyChannelMsgItemView)v).setItemData((WallReplyChannelMsgItemData)itemData);
                    break;

                // The load-more row, the only type that isEnabled lets through.
                case 2:
                    if (v == null) {
                        v = new WallReplyLoadMoreItemView(mContext);
                    }
                    ((WallReplyLoadMoreItemView)v).setItemData((WallReplyLoadMoreItemData)itemData);
                    break;
                // The loading row is created but never given item data, so it looks the same for
                // any item.
                case 0:
                    if (v == null) {
                        v = new WallLoadingItemView(mContext);
                    }
                    break;
                case 1:
                    if (v == null) {
                        v = new WallSendingMsgItemView(mContext);
                    }
                    ((WallSendingMsgItemView)v).setItemData((WallSendingItemData) itemData);
                    break;
                // For a code with no case, v stays as convertView, which may be null.
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        // One slot for each type code from 0 to 22. The value from getItemViewType must stay in
        // this range, because ListView's recycler uses it as an index.
        return 23;
    }

    @Override
    public int getItemViewType(int position) {
        int returnType = 0;

        try {
            // If the position is out of range or the item is null, the exception falls through and
            // type 0 is reported.
            returnType = mItemDataList.get(position).getItemType();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnType;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean isEnable = false;

        try {
            // only the load-more row is clickable
            if (getItemViewType(position) == 2) {
                // A failed type lookup reports 0, so such a row stays disabled.
                isEnable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isEnable;
    }
}
