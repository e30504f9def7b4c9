/*
 * Feeds a ListView with promotion rows. setData copies the list it is given and asks the view to
 * redraw. getItemViewType sorts each row by its class into one of four view types, and getView
 * builds a widget only when the ListView has no recycled view to pass in. It relies on the
 * ListView passing back only a view of the same type, so each cast matches. Loading rows get a
 * ChannelMarketLoadingItemView and are not clickable.
 */
package com.welvebex.app.channel.promotion.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvebex.app.channel.market.widget.ChannelMarketLoadingItemView;
import com.welvebex.app.channel.promotion.data.ChannelPromotionCategoryItemData;
import com.welvebex.app.channel.promotion.data.ChannelPromotionChannelItemData;
import com.welvebex.app.channel.promotion.data.ChannelPromotionItemData;
import com.welvebex.app.channel.promotion.data.ChannelPromotionLoadingItemData;
import com.welvebex.app.channel.promotion.widget.ChannelPromotionCategoryItemView;
import com.welvebex.app.channel.promotion.widget.ChannelPromotionChannelItemView;

import java.util.ArrayList;

/**
 * Shows promotion category, channel and loading rows. The loading row's item type repeats a real
 * row's (0 or 1), so the view is chosen by the row's class, not by getItemType().
 */
public class ChannelPromotionListViewAdapter extends BaseAdapter
{
    /**
     * These four values must stay in 0 to 3, because getViewTypeCount returns 4 and ListView
     * requires every view type to be below that count.
     */
    private static final int VIEW_TYPE_CATEGORY = 0;
    private static final int VIEW_TYPE_CHANNEL = 1;
    private static final int VIEW_TYPE_LOADING = 2;
    private static final int VIEW_TYPE_LOADING_CATEGORY = 3;

    /**
     * Replaced as a whole by each setData call.
     */
    private ArrayList<ChannelPromotionItemData> mDataList;
    private Context mContext;

    public ChannelPromotionListViewAdapter(Context ctx)
    {
        mContext = ctx;
        mDataList = new ArrayList<>();
    }

    /**
     * A null list makes the ArrayList copy throw; the exception is caught and the previous rows
     * stay shown.
     */
    public void setData(ArrayList<ChannelPromotionItemData> itemDataList)
    {
        try
        {
            // a copy, so the caller's later changes reach the list only through setData
            mDataList = new ArrayList<>(itemDataList);
            notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount()
    {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // An out-of-range position gives null, and getItemViewType then treats that row as a plain
        // loading row.
        return position >= 0 && position < mDataList.size() ? mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the row's position, so it changes whenever rows are inserted above it.
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must equal the number of VIEW_TYPE constants.
        return 4;
    }

    @Override
    public int getItemViewType(int position)
    {
        Object itemData = getItem(position);
        // The class checks come first. A loading row whose item type is ITEM_TYPE_CATEGORY becomes
        // a loading-category row, and any other object, null included, becomes VIEW_TYPE_LOADING.
        if (itemData instanceof ChannelPromotionCategoryItemData)
        {
            return VIEW_TYPE_CATEGORY;
        }
        if (itemData instanceof ChannelPromotionChannelItemData)
        {
            return VIEW_TYPE_CHANNEL;
        }
        if (itemData instanceof ChannelPromotionLoadingItemData
                && ((ChannelPromotionLoadingItemData) itemData).getItemType() == ChannelPromotionItemData.ITEM_TYPE_CATEGORY)
        {
            return VIEW_TYPE_LOADING_CATEGORY;
        }
        return VIEW_TYPE_LOADING;
    }

    @Override
    public boolean isEnabled(int position)
    {
        int viewType = getItemViewType(position);
        // Both kinds of loading row are disabled, so taps on them do nothing.
        return viewType != VIEW_TYPE_LOADING && viewType != VIEW_TYPE_LOADING_CATEGORY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A non-null convertView is reused and only gets new data. A new widget is built only when
        // it is null.
        View v = convertView;

        try
        {
            Object itemData = getItem(position);
            switch (getItemViewType(position))
            {
                case VIEW_TYPE_CATEGORY:
                    if (v == null)
                    {
                        v = new ChannelPromotionCategoryItemView(mContext);
                    }
                    ((ChannelPromotionCategoryItemView) v).setItemData((ChannelPromotionCategoryItemData) itemData);
                    break;

                case VIEW_TYPE_CHANNEL:
                    if (v == null)
                    {
                        v = new ChannelPromotionChannelItemView(mContext);
                    }
                    ((ChannelPromotionChannelItemView) v).setItemData((ChannelPromotionChannelItemData) itemData);
                    break;

                default:
                    if (v == null)
                    {
                        // The same test as getItemViewType, so the category flag chosen when the
                        // view is built stays right when ListView reuses the view within that
                        // type. Loading views get no item data.
                        boolean forCategory = itemData instanceof ChannelPromotionLoadingItemData
                                && ((ChannelPromotionLoadingItemData) itemData).getItemType() == ChannelPromotionItemData.ITEM_TYPE_CATEGORY;
                        v = new ChannelMarketLoadingItemView(mContext, forCategory);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return v;
    }
}
