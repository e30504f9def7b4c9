/*
 * Shows a list of promotion categories. On creation, one background thread reads a cached JSON
 * file and another parses a bundled raw JSON resource. Each hands its result to the list through a
 * local broadcast, and the activity's receiver turns that into adapter data on the main thread.
 * The shared list, the init-loaded flag and the load-more flag are read by the receiver and
 * replaced by the loader threads while holding the activity's monitor. The cached result is
 * applied only if the fresh load has not finished yet. Stopping a scroll at the last row while
 * more pages remain starts a further load that appends to the list, and tapping a category item
 * opens ChannelPromotionListActivity with its channel data.
 */
package com.welvebex.app.channel.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.channel.promotion.adapter.ChannelPromotionListViewAdapter;
import com.welvebex.app.channel.promotion.data.ChannelPromotionCategoryItemData;
import com.welvebex.app.channel.promotion.data.ChannelPromotionData;
import com.welvebex.app.channel.promotion.data.ChannelPromotionItemData;
import com.welvebex.app.channel.promotion.data.ChannelPromotionLoadingItemData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ChannelPromotionActivity extends WELVEBEXBaseActivity
{

	/**
	 * The same action string registers the receiver and tags every refresh broadcast, so any send
	 * of it rebuilds the adapter data from the current fields.
	 */
	private static final String ACTION_THE_CHANNEL_PROMOTION_LIST_CHANGE_NOTIFY_KEY = "ACTION_THE_CHANNEL_PROMOTION_LIST_CHANGE_NOTIFY_KEY";
	private static final String CACHE_FILENAME_EXTENSION = ".json";
	private static final String THE_CHANNEL_PROMOTION_LIST_CACHE_DIC_FILENAME_PREFIX = "TheChannelPromotionListCacheDic_";

	/**
	 * Appended as the last row while a load is running, and stripped again by the next rebuild
	 * once the load is done.
	 */
	private ChannelPromotionLoadingItemData mLoadingItemData;
  	/**
  	 * Volatile because the loader threads write it and the receiver reads it; once it is true, a
  	 * late cache result is discarded.
  	 */
  	private volatile boolean mInitDataLoaded;
  	private boolean mLoadMoreing;
  	private volatile ArrayList<ChannelPromotionCategoryItemData> mChannelItemDataList;
	
	/**
	 * Page 1 replaces the list and rewrites the cache file, while any later page appends to a copy
	 * of the current list.
	 */
	private int mCurrentPageNumber;
	/**
	 * True when fewer items are held than the response's TotalCount, e.g. 20 parsed of TotalCount
	 * 45 gives true, and 45 of 45 gives false.
	 */
	private boolean mHasMore;
	private ListView mDataListView;

	private TheCategorizedChannelPromotionChangeBroadcastReceiver mTheCategorizedChannelPromotionChangeBroadcastReceiver;
	private ChannelPromotionListViewAdapter mListViewAdapter;
	
	private ChannelPromotionData mChannelData;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.fragment_list_view);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			mDataListView=((ListView)findViewById(R.id.listViewData));
			mListViewAdapter=new ChannelPromotionListViewAdapter(this);
			mDataListView.setAdapter(mListViewAdapter);
			mDataListView.setOnScrollListener(new DataListViewOnScrollListener());
			mDataListView.setOnItemClickListener(new DataListViewOnItemClickListener());
			mDataListView.setDivider(null);
			
			mTheCategorizedChannelPromotionChangeBroadcastReceiver = new TheCategorizedChannelPromotionChangeBroadcastReceiver();
			mLoadingItemData = new ChannelPromotionLoadingItemData(false);
			mInitDataLoaded = false;
			mLoadMoreing = false;
			mChannelItemDataList = new ArrayList<ChannelPromotionCategoryItemData>();
			mCurrentPageNumber = 1;
			mHasMore = false;
			
			// The two threads race, and the init-loaded check under the lock keeps a slow cache
			// read from overwriting fresh data.
			loadCacheDataInBackground();
			loadChannelDataInBackground();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The receiver is registered only while resumed, so the broadcast sent right after
		// rebuilds the list from any state that changed while paused.
		WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mTheCategorizedChannelPromotionChangeBroadcastReceiver, new IntentFilter(ACTION_THE_CHANNEL_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
		WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CHANNEL_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
	}
	
	@Override
	public void onPause(){
		WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mTheCategorizedChannelPromotionChangeBroadcastReceiver);
		super.onPause();
	}
	
	private class TheCategorizedChannelPromotionChangeBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent){
			try
			{
				if (mListViewAdapter != null)
				{
					ArrayList<ChannelPromotionItemData> tmpDataList = new ArrayList<ChannelPromotionItemData>();
					// The adapter gets a new list, so adding the loading row never touches
					// mChannelItemDataList.
					tmpDataList.addAll(mChannelItemDataList);
					// Show the loading row while the first load or a "load more" is in progress
					if (!mInitDataLoaded || mLoadMoreing)
					{
						tmpDataList.add(mLoadingItemData);
					}
					mListViewAdapter.setData(tmpDataList);
					if (mLoadMoreing)
					{
						// Jumps to the last row so the loading row appended for load-more is in
						// view.
						mDataListView.setSelection(mDataListView.getCount());
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean isSuccess = true;
        switch(item.getItemId())
        {
	        case android.R.id.home:{
	        	finish();
	            break;
	        }
	        default:{
	        	isSuccess = super.onOptionsItemSelected(item);
	        }
        }
        
        return isSuccess;
    } 
	
	private void loadCacheDataInBackground(){
		try{
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						loadChannelCacheFile();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void loadChannelCacheFile(){
		ArrayList<ChannelPromotionCategoryItemData> tmpDataList = new ArrayList<ChannelPromotionCategoryItemData>();
		try{
			// Same path that a successful page-1 load writes to, so the next launch can show the
			// last good response at once.
			File f=new File(ACUtility.getTempPath(),THE_CHANNEL_PROMOTION_LIST_CACHE_DIC_FILENAME_PREFIX+CACHE_FILENAME_EXTENSION);
			if (f.exists()){
				 JsonNode resultNode=ACUtility.readJsonNode(new FileInputStream(f));	
				 tmpDataList.addAll(ChannelPromotionCategoryItemData.parseChannelPromotionResultNode(resultNode));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			synchronized (this){
				if (!mInitDataLoaded){
					// A missing or unreadable file leaves tmpDataList empty, so the broadcast then
					// shows only the loading row until the real load ends.
					mChannelItemDataList=tmpDataList;
					WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CHANNEL_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
				}
			}
		}
	}
	
	private void loadChannelDataInBackground(){
		try{
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						loadTheChannelDataThread();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void loadTheChannelDataThread(){
		ArrayList<ChannelPromotionCategoryItemData> tmpDataList = new ArrayList<ChannelPromotionCategoryItemData>();
		// Pages after the first keep the items already shown and append the newly parsed ones
		// after them.
		if (mCurrentPageNumber != 1){
			tmpDataList.addAll(mChannelItemDataList);
		}
		try{
			// Each call reads the same bundled resource, whatever the page number.
			JsonNode resultNode=ACUtility.readJsonNode(getResources().openRawResource(R.raw.channel_promotion_json));
			// Only a response whose IsSuccess is true is parsed; otherwise the list stays as it
			// was before parsing (empty for page 1), and mHasMore keeps its old value.
			if (resultNode!=NullNode.getInstance() && resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false)){
				if (mCurrentPageNumber == 1){
					//Save cache
					try{
						ACUtility.getJsonMapper().writeValue(new File(ACUtility.getTempPath(),THE_CHANNEL_PROMOTION_LIST_CACHE_DIC_FILENAME_PREFIX+CACHE_FILENAME_EXTENSION), resultNode);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// A missing or non-integer TotalCount stays 0, so mHasMore becomes false.
				int dataTotalCount=0;
				if (resultNode.has("TotalCount") && resultNode.get("TotalCount").isInt()){
					dataTotalCount=resultNode.get("TotalCount").asInt(0);
				}
				tmpDataList.addAll(ChannelPromotionCategoryItemData.parseChannelPromotionResultNode(resultNode));
				if (tmpDataList.size() < dataTotalCount){
					mHasMore = true;
				}else{
					mHasMore = false;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The finally block runs even after a failure, so the loading row is always removed
			// and load-more is re-armed.
			synchronized (this){
				mInitDataLoaded = true;
				mLoadMoreing = false;
				mChannelItemDataList = tmpDataList;
				WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CHANNEL_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
			}
		}
	}
	
	/**
	 * The unlocked check skips the lock in the common busy case, and the second check under the
	 * lock keeps two scroll events from starting two loads.
	 */
	public void loadMoreChannelListInBackground(){
		if (!mLoadMoreing)
		{
			synchronized (this)
			{
				if (!mLoadMoreing)
				{
					mLoadMoreing = true;
					if (mHasMore)
					{
						mCurrentPageNumber++;
						try
						{
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										// Broadcasting first shows the loading row and scrolls to
										// it before the slow load begins.
										WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CHANNEL_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
										loadTheChannelDataThread();
									}catch(Exception e){
										e.printStackTrace();
										mLoadMoreing = false;
										WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CHANNEL_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
									}finally{
										mLoadMoreing = false;	
									}
								}
							}).start();
						}catch(Exception e){
							mLoadMoreing = false;
							e.printStackTrace();
						}
					}
				}	
			}
		}
	}
	
	private class DataListViewOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				// The position may point at the loading row, and the type check lets only category
				// items through to the cast.
				ChannelPromotionItemData tmpItemData=(ChannelPromotionItemData) mListViewAdapter.getItem(position);
				// Item type 0 is a category item
				if (tmpItemData != null && tmpItemData.getItemType() == 0) 
				{
					ChannelPromotionCategoryItemData chItemData = (ChannelPromotionCategoryItemData) tmpItemData;
					ChannelPromotionData chData=chItemData.getChannelData();
					
					Intent tmpIntent = new Intent(ChannelPromotionActivity.this, ChannelPromotionListActivity.class);
					tmpIntent.putExtra("KEY_OF_CHANNEL_DATA", chData);
					startActivity(tmpIntent);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private class DataListViewOnScrollListener implements AbsListView.OnScrollListener
	{
		private boolean mInLast;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// True when the last row is on screen, e.g. first 10 plus 8 visible equals a total of
			// 18.
			if (firstVisibleItem+visibleItemCount==totalItemCount)
			{
				mInLast=true;
			}else{
				mInLast=false;	
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			try
			{
				// Loads more only once scrolling has stopped at the end, and clearing mInLast
				// waits for onScroll to report the end again.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mInLast && mHasMore)
				{
					loadMoreChannelListInBackground();	
					mInLast=false;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
}
