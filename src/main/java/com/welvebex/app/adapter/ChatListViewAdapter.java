/*
 * Feeds a chat ListView, turning each ChatItemData into one of 22 row widgets chosen by its item
 * type. Callers replace the whole list with setData or drop one entry with deleteData, and each
 * change calls notifyDataSetChanged so the list asks again for counts and views. getItemViewType
 * returns the same number that getView switches on, so ListView only hands back a recycled view of
 * the widget class that case casts to. Type 0 is a loading row and type 1 a date row; 2 to 11 use
 * the In widgets and 12 to 21 the Out widgets for the same ten message kinds in the same order.
 * Only types above 1 are clickable.
 */
package com.welvebex.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvebex.app.data.chat.ChatChannelMsgItemData;
import com.welvebex.app.data.chat.ChatContactMsgItemData;
import com.welvebex.app.data.chat.ChatDateItemData;
import com.welvebex.app.data.chat.ChatEventMsgItemData;
import com.welvebex.app.data.chat.ChatFileMsgItemData;
import com.welvebex.app.data.chat.ChatItemData;
import com.welvebex.app.data.chat.ChatMapMsgItemData;
import com.welvebex.app.data.chat.ChatPhotoMsgItemData;
import com.welvebex.app.data.chat.ChatTextMsgItemData;
import com.welvebex.app.data.chat.ChatUrlMsgItemData;
import com.welvebex.app.data.chat.ChatVideoMsgItemData;
import com.welvebex.app.data.chat.ChatVoiceMsgItemData;
import com.welvebex.app.widget.chat.ChatChannelMsgInItemView;
import com.welvebex.app.widget.chat.ChatChannelMsgOutItemView;
import com.welvebex.app.widget.chat.ChatContactMsgInItemView;
import com.welvebex.app.widget.chat.ChatContactMsgOutItemView;
import com.welvebex.app.widget.chat.ChatDateItemView;
import com.welvebex.app.widget.chat.ChatEventMsgInItemView;
import com.welvebex.app.widget.chat.ChatEventMsgOutItemView;
import com.welvebex.app.widget.chat.ChatFileMsgInItemView;
import com.welvebex.app.widget.chat.ChatFileMsgOutItemView;
import com.welvebex.app.widget.chat.ChatLoadingItemView;
import com.welvebex.app.widget.chat.ChatMapMsgInItemView;
import com.welvebex.app.widget.chat.ChatMapMsgOutItemView;
import com.welvebex.app.widget.chat.ChatPhotoMsgInItemView;
import com.welvebex.app.widget.chat.ChatPhotoMsgOutItemView;
import com.welvebex.app.widget.chat.ChatTextMsgInItemView;
import com.welvebex.app.widget.chat.ChatTextMsgOutItemView;
import com.welvebex.app.widget.chat.ChatUrlMsgInItemView;
import com.welvebex.app.widget.chat.ChatUrlMsgOutItemView;
import com.welvebex.app.widget.chat.ChatVideoMsgInItemView;
import com.welvebex.app.widget.chat.ChatVideoMsgOutItemView;
import com.welvebex.app.widget.chat.ChatVoiceMsgInItemView;
import com.welvebex.app.widget.chat.ChatVoiceMsgOutItemView;

import java.util.ArrayList;

public class ChatListViewAdapter extends BaseAdapter {

    /**
     * Used only to construct new row widgets in getView.
     */
    private Context mContext;
    /**
     * Starts empty so getCount is 0 before setData, and is replaced by a fresh copy on each
     * setData call.
     */
    private ArrayList<ChatItemData> mChatItemDataList;

    public ChatListViewAdapter(Context context) {
        this.mContext = context;
        this.mChatItemDataList = new ArrayList<>();
    }

    /**
     * Copies the list, so later changes the caller makes to its own list do not alter the rows
     * until setData is called again. A null argument makes the copy throw; the exception is
     * printed and the previous rows stay shown with no refresh.
     */
    public void setData(ArrayList<ChatItemData> itemDataList) {
        try {
            this.mChatItemDataList = new ArrayList<>(itemDataList);
            notifyDataSetChanged();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first entry equal to itemData by equals and refreshes only when one was found;
     * deleting an item that is not in the list does nothing.
     */
    public void deleteData(ChatItemData itemData) {
        try {
            if(this.mChatItemDataList.contains(itemData)) {
                this.mChatItemDataList.remove(itemData);
                notifyDataSetChanged();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public int getCount() {
        return this.mChatItemDataList.size();
    }

    /**
     * Returns null for any position at or past the end, e.g. position 5 of a 5-row list, instead
     * of throwing.
     */
    public Object getItem(int position) {
        return this.mChatItemDataList != null && this.mChatItemDataList.size() > position ? this.mChatItemDataList.get(position) : null;
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A non-null convertView is a recycled row that ListView matched by getItemViewType, so it
        // is already the widget class the case below casts to and is filled again rather than
        // rebuilt.
        View v = convertView;

        try {
            // If the item is null or a cast fails, the exception is printed and v is returned as
            // it stands at that moment, which is the given convertView, possibly null, when the
            // failure comes before any widget is built.
            ChatItemData itemData = (ChatItemData)getItem(position);
            switch(itemData.getItemType()) {
                // The loading row carries no data, so a recycled one is returned as it is.
                case 0:
                    if (v == null) {
                        v = new ChatLoadingItemView(this.mContext);
                    }
                    break;
                // The date row shows only the date string, and its item must be a ChatDateItemData
                // or the cast throws.
                case 1:
                    if (v == null) {
                        v = new ChatDateItemView(this.mContext);
                    }
                    ((ChatDateItemView)v).setDateText(((ChatDateItemData)itemData).getDateString());
                    break;

                // Each message case casts the item to the data class paired with its widget, so an
                // item's type number must agree with its runtime class, e.g. type 4 needs a
                // ChatVideoMsgItemData.
                case 2:
                    if (v == null) {
                        v = new ChatTextMsgInItemView(this.mContext);
                    }
                    ((ChatTextMsgInItemView)v).setItemData((ChatTextMsgItemData)itemData);
                    break;

                case 3:
                    if (v == null) {
                        v = new ChatVoiceMsgInItemView(this.mContext);
                    }
                    ((ChatVoiceMsgInItemView)v).setItemData((ChatVoiceMsgItemData)itemData);
                    break;

                case 4:
                    if (v == null) {
                        v = new ChatVideoMsgInItemView(this.mContext);
                    }
                    ((ChatVideoMsgInItemView)v).setItemData((ChatVideoMsgItemData)itemData);
                    break;

                case 5:
                    if (v == null) {
                        v = new ChatPhotoMsgInItemView(this.mContext);
                    }
                    ((ChatPhotoMsgInItemView)v).setItemData((ChatPhotoMsgItemData)itemData);
                    break;

                case 6:
                    if (v == null) {
                        v = new ChatMapMsgInItemView(this.mContext);
                    }
                    ((ChatMapMsgInItemView)v).setItemData((ChatMapMsgItemData)itemData);
                    break;

                case 7:
                    if (v == null) {
                        v = new ChatContactMsgInItemView(this.mContext);
                    }
                    ((ChatContactMsgInItemView)v).setItemData((ChatContactMsgItemData)itemData);
                    break;

                case 8:
                    if (v == null) {
                        v = new ChatUrlMsgInItemView(this.mContext);
                    }
                    ((ChatUrlMsgInItemView)v).setItemData((ChatUrlMsgItemData)itemData);
                    break;

                case 9:
                    if (v == null) {
                        v = new ChatEventMsgInItemView(this.mContext);
                    }
                    ((ChatEventMsgInItemView)v).setItemData((ChatEventMsgItemData)itemData);
                    break;

                case 10:
                    if (v == null) {
                        v = new ChatFileMsgInItemView(this.mContext);
                    }
                    ((ChatFileMsgInItemView)v).setItemData((ChatFileMsgItemData)itemData);
                    break;

                case 11:
                    if (v == null) {
                        v = new ChatChannelMsgInItemView(this.mContext);
                    }
                    ((ChatChannelMsgInItemView)v).setItemData((ChatChannelMsgItemData)itemData);
                    break;


                // From here the Out widgets repeat the In sequence: type n plus 10 takes the same
                // data class as type n for n from 2 to 11, e.g. 12 pairs with 2 for text and 21
                // with 11 for channel.
                case 12:
                    if (v == null) {
                        v = new ChatTextMsgOutItemView(this.mContext);
                    }
                    ((ChatTextMsgOutItemView)v).setItemData((ChatTextMsgItemData)itemData);
                    break;

                case 13:
                    if (v == null) {
                        v = new ChatVoiceMsgOutItemView(this.mContext);
                    }
                    ((ChatVoiceMsgOutItemView)v).setItemData((ChatVoiceMsgItemData)itemData);
                    break;

                case 14:
                    if (v == null) {
                        v = new ChatVideoMsgOutItemView(this.mContext);
                    }
                    ((ChatVideoMsgOutItemView)v).setItemData((ChatVideoMsgItemData)itemData);
                    break;

                case 15:
                    if (v == null) {
                        v = new ChatPhotoMsgOutItemView(this.mContext);
                    }
                    ((ChatPhotoMsgOutItemView)v).setItemData((ChatPhotoMsgItemData)itemData);
                    break;

                case 16:
                    if (v == null) {
                        v = new ChatMapMsgOutItemView(this.mContext);
                    }
                    ((ChatMapMsgOutItemView)v).setItemData((ChatMapMsgItemData)itemData);
                    break;

                case 17:
                    if (v == null) {
                        v = new ChatContactMsgOutItemView(this.mContext);
                    }
                    ((ChatContactMsgOutItemView)v).setItemData((ChatContactMsgItemData)itemData);
                    break;

                case 18:
                    if (v == null) {
                        v = new ChatUrlMsgOutItemView(this.mContext);
                    }
                    ((ChatUrlMsgOutItemView)v).setItemData((ChatUrlMsgItemData)itemData);
                    break;

                case 19:
                    if (v == null) {
                        v = new ChatEventMsgOutItemView(this.mContext);
                    }
                    ((ChatEventMsgOutItemView)v).setItemData((ChatEventMsgItemData)itemData);
                    break;

                case 20:
                    if (v == null) {
                        v = new ChatFileMsgOutItemView(this.mContext);
                    }
                    ((ChatFileMsgOutItemView)v).setItemData((ChatFileMsgItemData)itemData);
                    break;

                case 21:
                    if (v == null) {
                        v = new ChatChannelMsgOutItemView(this.mContext);
                    }
                    ((ChatChannelMsgOutItemView)v).setItemData((ChatChannelMsgItemData)itemData);
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A type outside 0 to 21 matches no case, so convertView comes back unchanged.
        return v;
    }
    /**
     * Must be one more than the largest type getItemViewType returns; with types 0 to 21 that is
     * 22, and a new row type means raising it.
     */
    @Override
    public int getViewTypeCount() {
        return 22;
    }
    @Override
    public int getItemViewType(int position) {
        // Falls back to 0, the loading type, when the position is out of range or the item is
        // null, because the exception is swallowed.
        int type = 0;

        try {
            type = mChatItemDataList.get(position).getItemType();
        } catch(Exception e) {
        }

        return type;
    }



    @Override
    public boolean isEnabled(int position) {

        boolean enable = false;

        try {
            // Types 0 and 1, the loading and date rows, cannot be clicked; every type from 2 up
            // can.
            if(getItemViewType(position) > 1) {
                enable = true;
            }
        }  catch(Exception e) {
            e.printStackTrace();
        }

        return enable;
    }
}
