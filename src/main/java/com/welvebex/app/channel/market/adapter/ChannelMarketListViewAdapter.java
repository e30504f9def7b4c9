/*
 * Feeds a ListView with mixed channel-market rows held in one list of ChannelMarketItemData.
 * setData replaces the list and triggers a redraw. getView then builds or reuses a row view chosen
 * by each item's type and binds the item into it. The item type doubles as the view type, so
 * ListView recycling only hands back a view of the matching class, which the casts in getView
 * depend on.
 */
package com.welvebex.app.channel.market.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvebex.app.channel.market.data.ChannelMarketCategoryItemData;
import com.welvebex.app.channel.market.data.ChannelMarketChannelItemData;
import com.welvebex.app.channel.market.data.ChannelMarketItemData;
import com.welvebex.app.channel.market.data.ChannelMarketPosterItemData;
import com.welvebex.app.channel.market.widget.ChannelMarketCategoryItemView;
import com.welvebex.app.channel.market.widget.ChannelMarketChannelItemView;
import com.welvebex.app.channel.market.widget.ChannelMarketLoadingItemView;
import com.welvebex.app.channel.market.widget.ChannelMarketPosterItemView;

import java.util.ArrayList;

public class ChannelMarketListViewAdapter extends BaseAdapter {
	private ArrayList<ChannelMarketItemData> mDataList = null;
	
	private Context mContext = null;
	
	public ChannelMarketListViewAdapter(Context ctx){
		mContext = ctx;
		mDataList = new ArrayList<>();
	}
	
	/**
	 * Copies the caller's list, so later edits to it stay invisible until setData is called again.
	 * A null argument throws inside the copy, is caught, and leaves the previous rows shown.
	 */
	public void setData(ArrayList<ChannelMarketItemData> mItemDataList){
		try {
			mDataList = new ArrayList<>(mItemDataList);
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end yields null rather than throwing.
		return mDataList != null && mDataList.size() > position ? mDataList.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		try {
			ChannelMarketItemData itemData = (ChannelMarketItemData)getItem(position);
			
			switch (itemData.getItemType()) {
			case ChannelMarketItemData.ITEM_TYPE_CATEGORY:
				// 目錄分類
				if(v == null)
					v = new ChannelMarketCategoryItemView(mContext);
				((ChannelMarketCategoryItemView)v).setItemData((ChannelMarketCategoryItemData)itemData);
				
				break;
				
			case ChannelMarketItemData.ITEM_TYPE_CHANNEL:
				// 頻道資訊
				if(v == null)
					v = new ChannelMarketChannelItemView(mContext);
				((ChannelMarketChannelItemView)v).setItemData((ChannelMarketChannelItemData)itemData);
				
				break;
				
			// Loading rows carry no data to bind; the boolean separates category loading rows
			// (true) from channel loading rows (false).
			case ChannelMarketItemData.ITEM_TYPE_LOADING_CATEGORY:
				if(v == null)
					v = new ChannelMarketLoadingItemView(mContext, true);
				break;
				
			case ChannelMarketItemData.ITEM_TYPE_LOADING_CHANNEL:
				if(v == null)
					v = new ChannelMarketLoadingItemView(mContext, false);
				break;
				
			case ChannelMarketItemData.ITEM_TYPE_POSTER:
				// 頻道廣告照片
				if(v == null)
					v = new ChannelMarketPosterItemView(mContext);
				((ChannelMarketPosterItemView)v).setItemData((ChannelMarketPosterItemData)itemData);
				
				break;

			default:
				if(v == null)
					v = new ChannelMarketLoadingItemView(mContext, true);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return v;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns: the five item type constants 0 to 4 map
		// straight onto view type indices.
		return 5;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Falls back to the loading-channel type (0) when the lookup throws, for example for an
		// index past the end.
		int itemType = ChannelMarketItemData.ITEM_TYPE_LOADING_CHANNEL;
		try {
			itemType = ((ChannelMarketItemData)mDataList.get(position)).getItemType();
			
		} catch (Exception e) {}
		
		return itemType;
	}
	
	@Override
	public boolean isEnabled(int position) {
		boolean enable = false;
		
		try {
			// Only category (3) and channel (4) rows exceed ITEM_TYPE_POSTER (2), so loading and
			// poster rows cannot be clicked.
			if(getItemViewType(position) > ChannelMarketItemData.ITEM_TYPE_POSTER)
				enable = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return enable;
	}
}
