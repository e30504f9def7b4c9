/*
 * An Android screen that lists the promotions of one category, taken from the launching intent,
 * one page at a time. Two background threads start at creation: one reads the cached first page
 * from a JSON file and one asks ChannelPromoteService for the current page. Each thread publishes
 * its result into mChannelItemDataList while holding the activity's lock, then sends a local
 * broadcast. The receiver, registered only between onResume and onPause, copies that list into the
 * adapter. Scrolling to the end fetches the next page, category 3 requests send the device's
 * location, and tapping an item of type 1 opens its detail screen.
 */
package com.welvebex.app.channel.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.api.ChannelPromoteService;
import com.welvebex.app.channel.promotion.adapter.ChannelPromotionListViewAdapter;
import com.welvebex.app.channel.promotion.data.ChannelPromotionChannelItemData;
import com.welvebex.app.channel.promotion.data.ChannelPromotionData;
import com.welvebex.app.channel.promotion.data.ChannelPromotionItemData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ChannelPromotionListActivity extends WELVEBEXBaseActivity implements LocationListener
{
	/**
	 * Cache files are named prefix + category + "_" + page + extension. Category 1 on page 1 gives
	 * "TheCategorizedPromotionHotListCacheDic_1_1.json" in ACUtility's temp path.
	 */
	private static final String CACHE_FILENAME_EXTENSION 								= ".json";
	private static final String THE_CATEGORIZED_PROMOTION_LATEST_LIST_CACHE_DIC_FILENAME_PREFIX 	= "TheCategorizedPromotionLatestListCacheDic_";
	private static final String THE_CATEGORIZED_PROMOTION_HOT_LIST_CACHE_DIC_FILENAME_PREFIX 	= "TheCategorizedPromotionHotListCacheDic_";
	private static final String ACTION_THE_CATEGORIZED_PROMOTION_LIST_CHANGE_NOTIFY_KEY 		= "ACTION_THE_CATEGORIZED_PROMOTION_LIST_CHANGE_NOTIFY_KEY";
	public static final String KEY_OF_CHANNEL_DATA 												= "KEY_OF_CHANNEL_DATA";
	private ListView mDataListView;
	private ChannelPromotionListViewAdapter mListViewAdapter;
	/**
	 * Set by the network load when it finishes, whether it succeeded or not. After that, a cache
	 * read that ends later no longer replaces the list.
	 */
	private boolean mInitDataLoaded;
	/**
	 * True while a next-page load runs, which blocks a second one. The receiver also reads it to
	 * jump to the bottom of the list.
	 */
	private boolean mLoadMoreing;
	private TheCategorizedChannelListChangeBroadcastReceiver mTheCategorizedChannelListChangeBroadcastReceiver;
	private ArrayList<ChannelPromotionChannelItemData> mChannelItemDataList;
	/**
	 * One-based page number. It is raised before a next-page load and lowered again if that load
	 * fails.
	 */
	private int mCurrentPageNumber;
	/**
	 * True when the items held are fewer than the server's TotalCount, which is what allows
	 * loading more on scroll.
	 */
	private boolean mHasMore;
	private ChannelPromotionData mChannelData;
	/**
	 * Set when the server reports a TotalCount of 0. The receiver then shows a "not found" toast
	 * and closes the screen.
	 */
	private boolean mLoadEmpty;
	/**
	 * Copied from the channel data on the network thread so the receiver can pick the toast for
	 * the category.
	 */
	private int mCategoryNo;

	/**
	 * Stay 0.0 until a location arrives. They are sent as strings, and only in the category 3
	 * (nearby) request.
	 */
	private double latitude 						= 0.0;
	private double longitude 						= 0.0;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			setContentView(R.layout.fragment_list_view);
			myLocation();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			mDataListView = (ListView)findViewById(R.id.listViewData);
			mListViewAdapter = new ChannelPromotionListViewAdapter(ChannelPromotionListActivity.this);
			mDataListView.setAdapter(mListViewAdapter);
			mDataListView.setOnScrollListener(new DataListViewOnScrollListener());
			mDataListView.setOnItemClickListener(new DataListViewOnItemClickListener());
			mDataListView.setDivider(null);
			
			mTheCategorizedChannelListChangeBroadcastReceiver = new TheCategorizedChannelListChangeBroadcastReceiver();
			
			mInitDataLoaded = false;
			mLoadMoreing = false;
			mChannelItemDataList = new ArrayList<ChannelPromotionChannelItemData>();
			mCurrentPageNumber = 1;
			mHasMore = false;
			
			mChannelData = (ChannelPromotionData)this.getIntent().getParcelableExtra(KEY_OF_CHANNEL_DATA);
			
			// Both loads run at the same time. The cache result is shown only if the network
			// result has not been published yet.
			loadCacheDataInBackground();
			loadChannelDataInBackground();
				
			getSupportActionBar().setTitle(mChannelData.getCategoryName());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * An empty Criteria with enabledOnly false lets getBestProvider return a provider even if it
	 * is disabled. The last known location seeds the coordinates, and updates are requested at
	 * most every 20 s (20*1000 ms) and every 1 metre; onDestroy removes them.
	 */
	private void myLocation() {
		LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String provider = service.getBestProvider(criteria, false);
		// With no usable provider the coordinates stay at 0.0.
		if(provider!=null&&!provider.equals("")){
			Location location = service.getLastKnownLocation(provider);
			service.requestLocationUpdates(provider, 20*1000, 1, this);
			if(location != null)
			{
				onLocationChanged(location);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}


	@Override
	public void onLocationChanged(Location location) {
		// Only the next nearby request uses these values; a fetch already running has built its
		// request with the old ones.
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}


	/**
	 * Provider state changes are ignored; the coordinates keep their last value.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}


	@Override
	public void onProviderEnabled(String provider) {

	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Broadcasts sent while the screen was paused were missed, so one is sent right after
		// registering to refresh the adapter with the current list.
		WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mTheCategorizedChannelListChangeBroadcastReceiver, 
				new IntentFilter(ACTION_THE_CATEGORIZED_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
		WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIZED_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
	}
	
	@Override
	public void onPause()
	{
		// Pairs with the registration in onResume, so the receiver never updates the views while
		// the screen is paused.
		WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mTheCategorizedChannelListChangeBroadcastReceiver);
		
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		
		switch (item.getItemId()) 
		{
			// The action-bar home button just closes this screen.
			case android.R.id.home:
			{
				this.finish();
				ret = true;
			}
			break;
	
			default:
			{
				ret = super.onOptionsItemSelected(item);
			}
			break;
		}
	
		return ret;
	}
	
	private void loadCacheDataInBackground()
	{
		try
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						loadChannelCacheFile();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only categories 1 and 2 have a cache file. For any other category cacheFile stays null, the
	 * exists() call throws, the catch prints it, and the finally block still publishes the empty
	 * list.
	 */
	private void loadChannelCacheFile()
	{
		ArrayList<ChannelPromotionChannelItemData> tmpDataList = new ArrayList<ChannelPromotionChannelItemData>();
		
		try
		{
			File cacheFile = null;
			
			if(mChannelData.getCategoryNo() == 1)
			{
				cacheFile = new File(ACUtility.getTempPath(), THE_CATEGORIZED_PROMOTION_HOT_LIST_CACHE_DIC_FILENAME_PREFIX + mChannelData.getCategoryNo() + "_" + mCurrentPageNumber + CACHE_FILENAME_EXTENSION);
			}
			else if(mChannelData.getCategoryNo() == 2)
			{
				cacheFile = new File(ACUtility.getTempPath(), THE_CATEGORIZED_PROMOTION_LATEST_LIST_CACHE_DIC_FILENAME_PREFIX + mChannelData.getCategoryNo() + "_" + mCurrentPageNumber + CACHE_FILENAME_EXTENSION);
			}
			
			
			if (cacheFile.exists())
			{
				JsonNode resultNode = ACUtility.readJsonNode(new FileInputStream(cacheFile));
				
				tmpDataList.addAll(ChannelPromotionChannelItemData.parseChannelPromotionResultNode(resultNode));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// The check sits under the same lock the network load uses to set mInitDataLoaded.
			// Because of that, a cache read that finishes second cannot overwrite newer data.
			synchronized (this)
			{
				if(!mInitDataLoaded)
				{
					mChannelItemDataList = tmpDataList;
					WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIZED_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
				}
			}
		}
	}
	
	private void loadChannelDataInBackground()
	{
		try
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						loadTheChannelDataThread();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches page mCurrentPageNumber for the category. On success it caches page 1 for categories
	 * 1 and 2, or for a later page starts from the items already held and appends the new page to
	 * them. The merged list and the flags are published under the lock, followed by a broadcast.
	 */
	private void loadTheChannelDataThread()
	{
		JsonNode resultNode = null;
		boolean loaded = false;
		
		ArrayList<ChannelPromotionChannelItemData> tmpDataList = new ArrayList<ChannelPromotionChannelItemData>();
		
		try
		{
			mCategoryNo = mChannelData.getCategoryNo();
			
			if(mChannelData.getCategoryNo() == 1)
			{
				resultNode = ChannelPromoteService.getTheHotPromoteList(mCurrentPageNumber, ACUtility.CHANNEL_PROMOTE_PAGE_SIZE);
			}
			else if(mChannelData.getCategoryNo() == 2)
			{
				resultNode = ChannelPromoteService.getTheLatestPromoteList(mCurrentPageNumber, ACUtility.CHANNEL_PROMOTE_PAGE_SIZE);
			}
			else if(mChannelData.getCategoryNo() == 3)
			{
				resultNode = ChannelPromoteService.getTheNearbyPromoteList(String.valueOf(latitude), String.valueOf(longitude), mCurrentPageNumber, ACUtility.CHANNEL_PROMOTE_PAGE_SIZE);
			}
			// A response counts as a success only if it has IsSuccess set to true. For a category
			// other than 1 to 3, resultNode stays null, has() throws, and only the finally block
			// runs.
			if (resultNode != NullNode.getInstance() && resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false) == true)
			{
				if(mCurrentPageNumber == 1)
				{
					//只快取第一頁的資料
					try
					{
						if(mChannelData.getCategoryNo() == 1)
						{
							ACUtility
							.getJsonMapper()
							.writeValue(
									new File(
											ACUtility.getTempPath(),
											THE_CATEGORIZED_PROMOTION_HOT_LIST_CACHE_DIC_FILENAME_PREFIX
													+ mChannelData.getCategoryNo()
													+ "_"
													+ mCurrentPageNumber
													+ CACHE_FILENAME_EXTENSION),
											resultNode);
						}
						else if(mChannelData.getCategoryNo() == 2)
						{
							ACUtility
							.getJsonMapper()
							.writeValue(
									new File(
											ACUtility.getTempPath(),
											THE_CATEGORIZED_PROMOTION_LATEST_LIST_CACHE_DIC_FILENAME_PREFIX
													+ mChannelData.getCategoryNo()
													+ "_"
													+ mCurrentPageNumber
													+ CACHE_FILENAME_EXTENSION),
											resultNode);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// Later pages build on a copy of the list already held, so the list shown is
					// replaced in one step when the load ends.
					tmpDataList.addAll(mChannelItemDataList);
				}
				
				int dataTotalCount = 0;
				
				// A missing or non-integer TotalCount stays 0, which makes mHasMore false.
				if (resultNode.has("TotalCount") && resultNode.get("TotalCount").isInt())
				{
					dataTotalCount = resultNode.get("TotalCount").asInt(0);
				}
				
				tmpDataList.addAll(ChannelPromotionChannelItemData.parseChannelPromotionResultNode(resultNode));
				
				// Example: 20 items held against a TotalCount of 45 sets mHasMore to true; once 45
				// items are held it becomes false.
				if(tmpDataList.size() < dataTotalCount)
				{
					mHasMore = true;
				}
				else
				{
					mHasMore = false;
				}
				
				ChannelPromotionData itemData = new ChannelPromotionData();
				itemData.setCategoryNo(mChannelData.getCategoryNo());
				itemData.setCategoryName(mChannelData.getCategoryName());
				loaded = true;
			}
			// This check runs even when IsSuccess is false, so an empty result from the server
			// also closes the screen.
			if(resultNode.has("TotalCount") && resultNode.get("TotalCount").asInt(0) == 0)
			{
				mLoadEmpty = true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			synchronized (this)
			{
				mInitDataLoaded = true;
				mLoadMoreing = false;
				// Refresh even after a failure so the receiver always refreshes and the loading
				// flags reset; a failed later page keeps the items already shown and its page
				// number is taken back.
				if(loaded || mCurrentPageNumber == 1)
				{
					// When page 1 fails, tmpDataList is still empty, so the list shown becomes
					// empty.
					mChannelItemDataList = tmpDataList;
				}
				else
				{
					mCurrentPageNumber--;
				}
			}
			WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIZED_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
		}
	}
	
	/**
	 * LocalBroadcastManager delivers on the main thread, so the views can be changed here. The
	 * list is copied so the adapter never holds the activity's own list object.
	 */
	private class TheCategorizedChannelListChangeBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			try
			{
				if(mListViewAdapter != null)
				{
					ArrayList<ChannelPromotionItemData> tmpDataList = new ArrayList<ChannelPromotionItemData>();
					tmpDataList.addAll(mChannelItemDataList);
					mListViewAdapter.setData(tmpDataList);
					
					// Set during a next-page load, so the list jumps to its last row, both at the
					// start of the load and when it ends.
					if(mLoadMoreing)
					{
						mDataListView.setSelection(mDataListView.getCount());
					}
					if(mLoadEmpty)
					{
						if(mCategoryNo == 1)
						{
							Toast.makeText(getBaseContext(), R.string.channel_promote_hot_not_found, Toast.LENGTH_SHORT).show();
						}
						else if(mCategoryNo == 2)
						{
							Toast.makeText(getBaseContext(), R.string.channel_promote_latest_not_found, Toast.LENGTH_SHORT ).show();
						}
						else if(mCategoryNo == 3)
						{
							Toast.makeText(getBaseContext(), R.string.channel_promote_near_not_found, Toast.LENGTH_SHORT ).show();
						}
						ChannelPromotionListActivity.this.finish();
					}
					
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Remembers whether the last row is visible. For example, a first visible item of 10 with 5
	 * visible and 15 in total counts as at the end.
	 */
	private class DataListViewOnScrollListener implements AbsListView.OnScrollListener
	{
		private boolean mInLast;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			if(firstVisibleItem + visibleItemCount == totalItemCount)
			{
				mInLast = true;
			}
			else
			{
				mInLast = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			try
			{
				// A load starts only once scrolling settles. mInLast is then cleared, so a later
				// idle state without new scrolling does not load again.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					if (mInLast)
					{
						if(mHasMore)
						{
							loadMoreChannelListInBackground();
							
							mInLast = false;
						}
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The unlocked check skips the lock in the common case. The check under the lock stops two
	 * callers from both raising the page. The thread's first broadcast makes the receiver jump to
	 * the bottom before the load begins.
	 */
	public void loadMoreChannelListInBackground()
	{
		if (mLoadMoreing == false)
		{
			synchronized (this)
			{
				if (mLoadMoreing == false)
				{
					mLoadMoreing = true;
	
					if(mHasMore)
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
										WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIZED_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
										
										loadTheChannelDataThread();
									}
									catch (Exception e)
									{
										e.printStackTrace();
										
										mLoadMoreing = false;
										WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIZED_PROMOTION_LIST_CHANGE_NOTIFY_KEY));
									}
									finally
									{
										// Cleared here as well as in loadTheChannelDataThread, so
										// a thrown exception cannot leave further loads blocked.
										mLoadMoreing = false;
									}
								}
							}).start();
						}
						catch (Exception ex)
						{
							mLoadMoreing = false;
							ex.printStackTrace();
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
				ChannelPromotionItemData tmpItemData = (ChannelPromotionItemData)mListViewAdapter.getItem(position);
			
				if (tmpItemData != null)
				{
					// Only items of type 1 open the detail screen, which receives that item's own
					// ChannelPromotionData under KEY_OF_CHANNEL_DATA.
					if (tmpItemData.getItemType() == 1)
					{
						ChannelPromotionChannelItemData chItemData = (ChannelPromotionChannelItemData)tmpItemData;
						ChannelPromotionData chData = chItemData.getChannelData();
						
						Intent tmpIntent = new Intent(ChannelPromotionListActivity.this, ChannelPromotionDetailActivity.class);
						tmpIntent.putExtra(KEY_OF_CHANNEL_DATA, chData);
						startActivity(tmpIntent);
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}	
}
