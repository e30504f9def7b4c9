/*
 * Feeds the main menu ListView from a list of MainMenuItemData, drawing each entry in one of four
 * layouts picked by its view type: 0 section header, 1 Fix row, 2 item row with an image URL, 3
 * user profile photo row. setData swaps in the menu list, the unread map and the total unread
 * count together and refreshes. getView dispatches to one builder per layout, and each builder
 * keeps a view holder in the row's tag so recycled rows skip the findViewById lookups. Unread
 * badges come from the map for channel entries and from the total for one Fix entry type.
 */
package com.welvebex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.MainMenuItemData;
import com.welvebex.app.data.PrivateChannelData;
import com.welvebex.app.data.PublicChannelData;
import com.welvebex.app.widget.ACImageView;
import com.welvebex.app.widget.SCImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenuListViewAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Shares the caller's list from setData rather than copying it.
     */
    private ArrayList<MainMenuItemData> mMenuDataList;
    /**
     * Unread counts keyed by a public channel's getADNo or a private channel's getChannelID; a
     * missing key hides that row's badge.
     */
    private HashMap<String, Integer> mUnreadCountDictionary;
    /**
     * Badge value for Fix rows whose item type is 2; 0 or less keeps the badge hidden.
     */
    private int mTotalUnreadCount;

    /**
     * Fix and item rows use separate holder classes although their fields match, so each builder
     * casts the tag to its own class; a recycled view always comes from the same view type, so the
     * cast holds.
     */
    class FixItemViewHolder {
        ACImageView iconImageView;
        TextView titleTextView;
        TextView subTitleTextView;
    }

    class ItemViewHolder {
        ACImageView iconImageView;
        TextView titleTextView;
        TextView subTitleTextView;
    }

    class UserPhotoViewHolder {
        SCImageView PhotoImageView;
        TextView SubjectTextView;
    }

    class SectionViewHolder {
        TextView sectionTextView;
    }

    public MainMenuListViewAdapter(Context context) {
        this.mContext = context;
        this.mTotalUnreadCount = 0;
        this.mMenuDataList = new ArrayList<MainMenuItemData>();
        this.mUnreadCountDictionary = new HashMap<String, Integer>();
    }

    /**
     * The list and map must not be null, since getCount and the badge lookups use them directly.
     */
    public void setData(ArrayList<MainMenuItemData> menuDataList, HashMap<String, Integer> unreadCountDictionary, int totalUnreadCount) {
        this.mMenuDataList = menuDataList;
        this.mUnreadCountDictionary = unreadCountDictionary;
        this.mTotalUnreadCount = totalUnreadCount;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.mMenuDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null at or past the end, and getView then returns convertView unchanged.
        return this.mMenuDataList.size() > position ? this.mMenuDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        Object dataObj = getItem(position);
        if (dataObj != null) {
            MainMenuItemData itemData = (MainMenuItemData) dataObj;

            // A view type outside 0 to 3 matches no case and convertView is returned as it is.
            switch(itemData.getViewType()) {
                case 0:
                    v = getSectionItemView(itemData, convertView);
                    break;

                case 1:
                    v = getFixItemView(itemData, convertView);
                    break;

                case 2:
                    v = getItemView(itemData, convertView);
                    break;

                case 3:
                    v = getUserProfilePhotoItemView(itemData, convertView);
                    break;
            }
        }

        return v;
    }

    private View getSectionItemView(MainMenuItemData itemData, View convertView) {
        View v = convertView;
        SectionViewHolder svh;
        if(v == null) {
            LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_view_item_main_menu_section, null);

            svh = new SectionViewHolder();
            svh.sectionTextView = (TextView)v.findViewById(R.id.textViewSection);
            v.setTag(svh);
        } else {
            // A recycled section row already carries its holder in the tag, set when it was first
            // inflated.
            svh = (SectionViewHolder)v.getTag();
        }

        svh.sectionTextView.setText(itemData.getTitle());

        return v;
    }

    private View getFixItemView(MainMenuItemData itemData, View convertView) {
        View v = convertView;
        FixItemViewHolder fivh;
        if(v == null) {
            LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_view_item_main_menu_fix, null);

            fivh = new FixItemViewHolder();
            fivh.iconImageView = (ACImageView)v.findViewById(R.id.imageViewIcon);
            fivh.titleTextView = (TextView)v.findViewById(R.id.textViewTitle);
            fivh.subTitleTextView = (TextView)v.findViewById(R.id.textViewUnread);
            v.setTag(fivh);
        } else {
            fivh = (FixItemViewHolder)v.getTag();
        }

        fivh.iconImageView.setImageResource(itemData.getIconResID());
        fivh.titleTextView.setText(itemData.getTitle());
        // The badge is cleared and hidden first because a recycled row may still show the count
        // from the entry it last held.
        fivh.subTitleTextView.setText("");
        fivh.subTitleTextView.setVisibility(View.GONE);
        // Only the Fix entry with item type 2 shows the total; e.g. a total of 7 shows "7", while
        // 0 leaves the badge hidden.
        if(itemData.getItemType() == 2 && this.mTotalUnreadCount > 0) {
            fivh.subTitleTextView.setText(String.valueOf(this.mTotalUnreadCount));
            fivh.subTitleTextView.setVisibility(View.VISIBLE);
        }

        return v;
    }

    private View getItemView(MainMenuItemData itemData, View convertView) {
        View v = convertView;
        ItemViewHolder ivh;
        if(v == null) {
            LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_view_item_main_menu, null);

            ivh = new ItemViewHolder();
            ivh.iconImageView = (ACImageView)v.findViewById(R.id.imageViewIcon);
            ivh.titleTextView = (TextView)v.findViewById(R.id.textViewTitle);
            ivh.subTitleTextView = (TextView)v.findViewById(R.id.textViewUnread);
            v.setTag(ivh);
        } else {
            ivh = (ItemViewHolder)v.getTag();
        }

        ivh.iconImageView.setPlaceholderImage(itemData.getIconResID());
        ivh.iconImageView.setImageUrl(itemData.getIconUrl());
        ivh.titleTextView.setText(itemData.getTitle());

        // Item types 8 and 11 carry a PublicChannelData looked up by getADNo, and 9 and 10 a
        // PrivateChannelData looked up by getChannelID; a data object of another class makes the
        // cast throw. If the map holds 4 for that key the badge reads "4", otherwise it is cleared
        // and hidden. Every branch sets the badge, so nothing carries over from a recycled row.
        switch (itemData.getItemType()) {
            case 8:
            case 11:
                PublicChannelData chData = (PublicChannelData)itemData.getDataObject();
                if (this.mUnreadCountDictionary.containsKey(chData.getADNo())) {
                    ivh.subTitleTextView.setText(String.valueOf(this.mUnreadCountDictionary.get(chData.getADNo())));
                    ivh.subTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    ivh.subTitleTextView.setText("");
                    ivh.subTitleTextView.setVisibility(View.GONE);
                }
                break;

            case 9:
            case 10:
                PrivateChannelData prich = (PrivateChannelData) itemData.getDataObject();
                if (this.mUnreadCountDictionary.containsKey(prich.getChannelID())) {
                    ivh.subTitleTextView.setText(String.valueOf(this.mUnreadCountDictionary.get(prich.getChannelID())));
                    ivh.subTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    ivh.subTitleTextView.setText("");
                    ivh.subTitleTextView.setVisibility(View.GONE);
                }
                break;
            default:
                ivh.subTitleTextView.setText("");
                ivh.subTitleTextView.setVisibility(View.GONE);
        }

        return v;
    }


    /**
     * Shows only a photo and a title; this layout has no unread badge.
     */
    private View getUserProfilePhotoItemView(MainMenuItemData itemData, View convertView) {
        View v = convertView;
        UserPhotoViewHolder ivh;
        if(v == null) {
            LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_view_item_main_menu_user_profile, null);

            ivh = new UserPhotoViewHolder();
            ivh.PhotoImageView = (SCImageView)v.findViewById(R.id.imageViewIcon);
            ivh.SubjectTextView = (TextView)v.findViewById(R.id.textViewTitle);

            v.setTag(ivh);

        } else {
            ivh = (UserPhotoViewHolder)v.getTag();
        }

        ivh.PhotoImageView.setPlaceholderImage(itemData.getIconResID());
        ivh.PhotoImageView.setImageUrl(itemData.getIconUrl());
        ivh.SubjectTextView.setText(itemData.getTitle());

        return v;
    }

    /**
     * Must stay above the largest view type, 3, for ListView recycling to work.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position reports type 0, the section type, so isEnabled treats it as not
        // clickable.
        return this.mMenuDataList.size() > position ? this.mMenuDataList.get(position).getViewType() : 0;
    }

    @Override
    public boolean isEnabled(int position) {

        int itemViewType = getItemViewType(position);

        // Section headers of type 0 are not clickable; the other three types are.
        return itemViewType > 0 ? true : false;
    }




}
