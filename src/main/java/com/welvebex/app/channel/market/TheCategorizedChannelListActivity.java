/*
 * Shows the channels of one category as a paged list, first filled from a cached JSON copy of page
 * one and then from ChannelService. onCreate starts two threads at once, one reading the cache
 * file and one fetching page one, and either may finish first. Both threads and the load-more
 * thread change the shared list, page and flag fields under synchronized(this), then send a local
 * broadcast. The receiver, registered only between onResume and onPause, rebuilds the adapter rows
 * from those fields on the main thread. Scrolling to the last row requests the next page, and
 * tapping a channel opens chat or its detail screen.
 */
package com.welvebex.app.channel.market;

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
import com.welvebex.app.ChatActivity;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.api.ChannelService;
import com.welvebex.app.channel.market.adapter.ChannelMarketListViewAdapter;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.channel.market.data.ChannelMarketCategoryItemData;
import com.welvebex.app.channel.market.data.ChannelMarketChannelItemData;
import com.welvebex.app.channel.market.data.ChannelMarketItemData;
import com.welvebex.app.channel.market.data.ChannelMarketLoadingItemData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class TheCategorizedChannelListActivity extends WELVEBEXBaseActivity {
	
	/**
	 * Intent extra key for the ChannelMarketCategoryItemData that onCreate reads; its category
	 * number picks the cache file and the server query, and its name becomes the title.
	 */
	public static final String KEY_OF_CATEGORY_DATA = "KEY_OF_CATEGORY_DATA";
	/**
	 * The cache file is this prefix plus the category number plus the extension in the temp path,
	 * so category 12 uses TheCategorizedChannelListCacheDic_12.json.
	 */
	private static final String THE_CATEGORIZED_CHANNEL_LIST_CACHE_DIC_FILENAME_PREFIX = "TheCategorizedChannelListCacheDic_";
	private static final String CACHE_FILENAME_EXTENSION = ".json";
	/**
	 * Action of the local broadcast that tells the receiver to redraw the list; every load path
	 * sends it when its data changes.
	 */
	private static final String ACTION_THE_CATEGORIZED_CHANNEL_LIST_CHANGE_NOTIFY_KEY = "ACTION_THE_CATEGORIZED_CHANNEL_LIST_CHANGE_NOTIFY_KEY";

	private ListView mDataListView;
	private ChannelMarketListViewAdapter mListViewAdapter;
	private ChannelMarketLoadingItemData mLoadingItemData;
	private ChannelMarketCategoryItemData mCategoryItemData;
	
	/**
	 * Becomes true once the first network attempt ends, whether it worked or not; after that the
	 * cache result is ignored and the loading row shows only while a later page loads.
	 */
	private boolean mInitDataLoaded;
	/**
	 * Guards against starting a second page load while one is running, and also makes the receiver
	 * append the loading row.
	 */
	private boolean mLoadMoreing;
	private ArrayList<ChannelMarketChannelItemData> mChannelItemDataList;
	/**
	 * One-based page asked of the server; load-more raises it before fetching and the fetch lowers
	 * it again if a later page fails.
	 */
	private int mCurrentPageNumber;
	/**
	 * True while the loaded rows are fewer than the server's TotalCount; the scroll listener only
	 * asks for more pages while it is true.
	 */
	private boolean mHasMore;
	private TheCategorizedChannelListChangeBroadcastReceiver mTheCategorizedChannelListChangeBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		try {
			setContentView(R.layout.fragment_list_view);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    	getSupportActionBar().setHomeButtonEnabled(true);
			
			mDataListView = (ListView)findViewById(R.id.listViewData);
			mCategoryItemData = getIntent().getParcelableExtra(KEY_OF_CATEGORY_DATA);
			
			mListViewAdapter = new ChannelMarketListViewAdapter(this);
			mDataListView.setAdapter(mListViewAdapter);
			mDataListView.setOnScrollListener(new DataListViewOnScrollListener());
			mDataListView.setOnItemClickListener(new DataListViewOnItemClickListener());
			mDataListView.setDivider(null);
			
			mTheCategorizedChannelListChangeBroadcastReceiver = new TheCategorizedChannelListChangeBroadcastReceiver();
			mLoadingItemData = new ChannelMarketLoadingItemData(false);
			mInitDataLoaded = false;
			mLoadMoreing = false;
			
			mChannelItemDataList = new ArrayList<ChannelMarketChannelItemData>();
			mCurrentPageNumber = 1;
			mHasMore = false;
			
			// The two loads run in parallel, and mInitDataLoaded decides which result wins.
			loadCacheDataInBackground();
			loadChannelDataInBackground();
			
			getSupportActionBar().setTitle(mCategoryItemData.getCategoryName());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registering and then broadcasting at once redraws from the current fields, because
		// broadcasts sent while paused reached no receiver.
		WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mTheCategorizedChannelListChangeBroadcastReceiver, new IntentFilter(ACTION_THE_CATEGORIZED_CHANNEL_LIST_CHANGE_NOTIFY_KEY));
		WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIZED_CHANNEL_LIST_CHANGE_NOTIFY_KEY));
	}
	
	@Override
	public void onPause() {
		// Unregistering here stops redraws while the screen is not in front; onResume registers it
		// again.
		WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mTheCategorizedChannelListChangeBroadcastReceiver);
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	private void loadCacheDataInBackground() {
		try {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						loadChannelCacheFile();
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			t.start();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads and parses the cached first-page response on a worker thread. A missing file or a read
	 * or parse error leaves the list empty. The result is stored only if no network load has ended
	 * yet, so the cache never replaces fresher server data.
	 */
	private void loadChannelCacheFile() {
		ArrayList<ChannelMarketChannelItemData> tmpDataList = new ArrayList<ChannelMarketChannelItemData>();
		
		try {
			File f = new File(ACUtility.getTempPath(), THE_CATEGORIZED_CHANNEL_LIST_CACHE_DIC_FILENAME_PREFIX + mCategoryItemData.getCategoryNo() + CACHE_FILENAME_EXTENSION);
			if(f.exists()) {
				JsonNode resultNode = ACUtility.readJsonNode(new FileInputStream(f));
				tmpDataList.addAll(ChannelMarketChannelItemData.parseChannelMarketResultNode(resultNode));
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			synchronized(this) {
				if(!mInitDataLoaded) {
					mChannelItemDataList = tmpDataList;
					WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIZED_CHANNEL_LIST_CHANGE_NOTIFY_KEY));
				}
			}
		}
	}
	
	private void loadChannelDataInBackground() {
		try {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						loadTheChannelDataThread();
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			t.start();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fetches page mCurrentPageNumber on the calling worker thread. Page one replaces the whole
	 * list, while a later page is appended to a copy of the rows already loaded. The finished list
	 * is then stored under the lock and a redraw is broadcast.
	 */
	private void loadTheChannelDataThread() {
		ArrayList<ChannelMarketChannelItemData> tmpDataList = new ArrayList<ChannelMarketChannelItemData>();
		boolean loaded = false;
		
		try {
			JsonNode resultNode = ChannelService.getTheCategorizedChannelList(ACUtility.CHANNEL_MARKET_PAGE_SIZE, mCurrentPageNumber, mCategoryItemData.getCategoryNo());
			
			// A NullNode result stands for a request that returned nothing usable and is handled
			// as a failure.
			if(resultNode != NullNode.instance) {
				if(resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false)) {
					
					if(mCurrentPageNumber == 1) {
						try {
							// Only a successful first page is written to the cache, as the raw
							// response, so loadChannelCacheFile can parse it the same way next
							// time.
							ACUtility.getJsonMapper().writeValue(new File(ACUtility.getTempPath(), THE_CATEGORIZED_CHANNEL_LIST_CACHE_DIC_FILENAME_PREFIX + mCategoryItemData.getCategoryNo() + CACHE_FILENAME_EXTENSION), resultNode);
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					else {
						tmpDataList.addAll(mChannelItemDataList);
					}
					
					int dataTotalCount = 0;
					// A missing or non-integer TotalCount stays 0, which makes mHasMore false and
					// stops further paging.
					if(resultNode.has("TotalCount") && resultNode.get("TotalCount").isInt()) {
						dataTotalCount = resultNode.get("TotalCount").asInt(0);
					}
					
					tmpDataList.addAll(ChannelMarketChannelItemData.parseChannelMarketResultNode(resultNode));
					
					// For example, with TotalCount 45, two pages holding 40 rows give mHasMore
					// true, and a third page bringing the list to 45 gives false.
					if(tmpDataList.size() < dataTotalCount) {
						mHasMore = true;
					}
					else {
						mHasMore = false;
					}
					loaded = true;
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// This runs on success, on a failed request and on an exception alike. A failed first
			// page therefore replaces the cached list with an empty one, while a failed later page
			// keeps the pages loaded before it and is requested again on the next load.
			synchronized(this) {
				mInitDataLoaded = true;
				mLoadMoreing = false;
				if(loaded || mCurrentPageNumber == 1) {
					mChannelItemDataList = tmpDataList;
				}
				else {
					mCurrentPageNumber--;
				}
			}
			
			WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIZED_CHANNEL_LIST_CHANGE_NOTIFY_KEY));
		}
	}
	
	/**
	 * Checks mLoadMoreing once without the lock and once inside it, so two quick scroll events
	 * start only one page load. The flag is set before the thread exists, so a call that arrives
	 * while the fetch is running returns at once.
	 */
	public void loadMoreChannelListInBackground() {
		if(!mLoadMoreing) {
			synchronized(this) {
				if(!mLoadMoreing) {
					mLoadMoreing = true;
					
					if(mHasMore) {
						// The page number is advanced before the fetch and rolled back if it fails,
						// so a failed page is retried rather than skipped.
						mCurrentPageNumber++;
						
						try {
							Thread t = new Thread(new Runnable() {							
								@Override
								public void run() {
									try {
										// Broadcasting before the fetch, with mLoadMoreing already
										// true, makes the receiver add the loading row and scroll
										// to it while the request runs.
										WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIZED_CHANNEL_LIST_CHANGE_NOTIFY_KEY));
										loadTheChannelDataThread();
									}
									catch(Exception ex) {
										ex.printStackTrace();
										mLoadMoreing = false;
										WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIZED_CHANNEL_LIST_CHANGE_NOTIFY_KEY));
									}
									finally {
										mLoadMoreing = false;
									}
								}
							});
							
							t.start();
						}
						catch(Exception ex) {
							mLoadMoreing = false;
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	private class DataListViewOnScrollListener implements AbsListView.OnScrollListener {
		
		/**
		 * Whether the last adapter row, including any loading row, was visible at the last scroll
		 * callback.
		 */
		private boolean mInLast;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// For example, first visible 15 with 6 rows visible out of 21 gives 15 + 6 == 21, so
			// the last row is on screen.
			if(firstVisibleItem + visibleItemCount == totalItemCount) {
				mInLast = true;
			}
			else {
				mInLast = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			try {
				// Acting only when scrolling stops at the end means one fling starts at most one
				// request; clearing mInLast needs a new scroll to the end before the next one.
				if(scrollState == SCROLL_STATE_IDLE && mInLast) {
					if(mHasMore) {
						loadMoreChannelListInBackground();
						mInLast = false;
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	private class DataListViewOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				ChannelMarketItemData tmpItemData = (ChannelMarketItemData) mListViewAdapter.getItem(position);
				// item type 4 is a channel entry
				if((tmpItemData != null) && (tmpItemData.getItemType() == 4)) {
					ChannelMarketChannelItemData chItemData = (ChannelMarketChannelItemData)tmpItemData;
					ChannelData chData = chItemData.getChannelData();
					
					// A subscribed channel opens ChatActivity with a NewMsgLogData that carries
					// the channel's ADNo as its mobile value. An unsubscribed channel opens
					// ChannelDetailActivity with its ChannelData.
					if(chData.isSubscribed()) {
						Intent tmpIntent = new Intent(TheCategorizedChannelListActivity.this, ChatActivity.class);
			              
			              NewMsgLogData tmpNewMsgLogData = new NewMsgLogData();
			              tmpNewMsgLogData.setChannelType(3);
			              tmpNewMsgLogData.setMobile(chData.getADNo());
			              
			              tmpIntent.putExtra("NEW_MSG_LOG_DATA_KEY", tmpNewMsgLogData);
			              startActivity(tmpIntent);
					}
					else {
						Intent tmpIntent = new Intent(TheCategorizedChannelListActivity.this, ChannelDetailActivity.class);
	              		tmpIntent.putExtra("KEY_OF_CHANNEL_DATA", chData);
	              		startActivity(tmpIntent);
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	private class TheCategorizedChannelListChangeBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(mListViewAdapter != null) {
					// The adapter gets a new list each time, so adding the loading row never
					// changes mChannelItemDataList.
					ArrayList<ChannelMarketItemData> tmpDataList = new ArrayList<ChannelMarketItemData>();
					tmpDataList.addAll(mChannelItemDataList);
					
					if(!mInitDataLoaded || mLoadMoreing) {
						tmpDataList.add(mLoadingItemData);
					}
					
					mListViewAdapter.setData(tmpDataList);
					
					if(mLoadMoreing) {
						// Selecting the position equal to the row count jumps to the end of the
						// list, so the loading row added above is visible.
						mDataListView.setSelection(mDataListView.getCount());
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
