/*
 * Searches channels by keyword and lists the results; tapping a result opens a chat for subscribed
 * channels or a detail screen otherwise. A search runs on a background thread, which calls
 * ChannelService.searchChannel and publishes the parsed items into mChannelItemDataList under the
 * activity's lock. mSearchThread records the latest search, so a slower, older search cannot
 * overwrite newer results. Every state change sends a local broadcast, and a receiver, registered
 * only between onResume and onPause, rebuilds the adapter's rows from the list, adding a loading
 * row while a search runs. The keyword and results are kept across recreation through the saved
 * instance state.
 */
package com.welvebex.app.channel.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.welvebex.app.ChatActivity;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.api.ChannelService;
import com.welvebex.app.channel.market.adapter.ChannelMarketListViewAdapter;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.channel.market.data.ChannelMarketChannelItemData;
import com.welvebex.app.channel.market.data.ChannelMarketItemData;
import com.welvebex.app.channel.market.data.ChannelMarketLoadingItemData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.ArrayList;

public class ChannelSearchActivity extends WELVEBEXBaseActivity {
	/**
	 * ChannelMarketActivity uses this key to pass the keyword in.
	 */
	public static final String KEY_OF_SEARCH_KEYWORD = "KEY_OF_SEARCH_KEYWORD";

	private TheCategorizedChannelListChangeBroadcastReceiver mTheCategorizedChannelListChangeBroadcastReceiver;
	/**
	 * Sent from both the main thread and the search thread whenever the list or the loading flag
	 * changes.
	 */
	private static final String ACTION_THE_SEARCH_CHANNEL_LIST_CHANGE_NOTIFY_KEY = "ACTION_THE_SEARCH_CHANNEL_LIST_CHANGE_NOTIFY_KEY";

	/**
	 * Channel item data list
	 */
	private volatile ArrayList<ChannelMarketChannelItemData> mChannelItemDataList;

	/**
	 * Loading Item Data
	 */
	private ChannelMarketLoadingItemData mLoadingItemData;

	/**
	 * Show is loading now
	 */
	private volatile boolean mLoading;

	/**
	 * The latest search thread; only it may write its results
	 */
	private Thread mSearchThread;

	/**
	 * The list view of data
	 */
	private ListView mDataListView;
	
	/**
	 * List view adapter
	 */
	private ChannelMarketListViewAdapter mListViewAdapter;
	
	private String mSearchKeyWord;
	private MenuItem mSearchMenuItem;
	private SearchView mSearchView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.fragment_list_view);

			// Show the Up button in the action bar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			mDataListView = (ListView) findViewById(R.id.listViewData);

			// Without the extra the keyword is "", and the check below then starts no search.
			if (getIntent().hasExtra(KEY_OF_SEARCH_KEYWORD)) {
				mSearchKeyWord = getIntent().getStringExtra(KEY_OF_SEARCH_KEYWORD);
			} else {
				mSearchKeyWord = "";
			}
			
			mListViewAdapter = new ChannelMarketListViewAdapter(this);
			mDataListView.setAdapter(mListViewAdapter);
			mDataListView.setOnItemClickListener(new DataListViewOnItemClickListener());
			mDataListView.setDivider(null);

			mTheCategorizedChannelListChangeBroadcastReceiver = new TheCategorizedChannelListChangeBroadcastReceiver();
			
			// One shared loading row, appended to the displayed rows only while mLoading is true.
			mLoadingItemData = new ChannelMarketLoadingItemData(false);
			mLoading = false;
			mChannelItemDataList = new ArrayList<ChannelMarketChannelItemData>();

			// Only a fresh start with a non-empty keyword triggers a request; otherwise the list
			// starts empty or is restored.
			if (savedInstanceState == null && !ACUtility.isNullOrEmptyString(mSearchKeyWord)) {
				loadChannelDataInBackground();
			}
			
			getSupportActionBar().setTitle(R.string.channel_search);
			
			mSearchView = new SearchView(getSupportActionBar()
					.getThemedContext());
			mSearchView.setQueryHint(ACUtility
					.getResourceString(R.string.channel_search_hint));
			mSearchView
					.setOnQueryTextListener(new ChannelSearchViewQueryListener());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Registering first and then broadcasting redraws the list with any change made while
			// paused, since the receiver was unregistered then and missed those broadcasts; after
			// a restore this also shows the restored list.
			WELVEBEXApplication
					.getLocalBroadcastManagerInstance()
					.registerReceiver(
							mTheCategorizedChannelListChangeBroadcastReceiver,
							new IntentFilter(
									ACTION_THE_SEARCH_CHANNEL_LIST_CHANGE_NOTIFY_KEY));
			WELVEBEXApplication
					.getLocalBroadcastManagerInstance()
					.sendBroadcast(
							new Intent(
									ACTION_THE_SEARCH_CHANNEL_LIST_CHANGE_NOTIFY_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		WELVEBEXApplication.getLocalBroadcastManagerInstance()
				.unregisterReceiver(
						mTheCategorizedChannelListChangeBroadcastReceiver);

		super.onPause();
	}

	/**
	 * Broadcast receiver to refresh The Categorized Channel list view after
	 * changing
	 * 
	 */
	private class TheCategorizedChannelListChangeBroadcastReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, so the adapter is touched on the
			// UI thread even when the search thread sent the broadcast. The rows are a fresh copy:
			// for example, 3 results while loading give 4 rows, the loading row last.
			try {
				if (mListViewAdapter != null) {
					ArrayList<ChannelMarketItemData> tmpDataList = new ArrayList<ChannelMarketItemData>();
					tmpDataList.addAll(mChannelItemDataList);

					if (mLoading) {
						tmpDataList.add(mLoadingItemData);
					}

					mListViewAdapter.setData(tmpDataList);

					if (mLoading) {
						// tell item view to scroll to the bottom (i.e. to the
						// loading item view)
						mDataListView.setSelection(mDataListView.getCount());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * data list view on item click listener
	 * 
	 */
	private class DataListViewOnItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// Only channel items act on a tap; any other item type is ignored.
				ChannelMarketItemData tmpItemData = (ChannelMarketItemData) mListViewAdapter.getItem(position);

				if (tmpItemData != null) {
					// item type 4 is a channel item
					if (tmpItemData.getItemType() == 4) {
						ChannelMarketChannelItemData chItemData = (ChannelMarketChannelItemData) tmpItemData;
						ChannelData chData = chItemData.getChannelData();
						
						// A subscribed channel opens its chat, keyed by the channel's ADNo with
						// channel type 3; any other channel opens ChannelDetailActivity with its
						// ChannelData.
						if(chData.isSubscribed()) {
							Intent tmpIntent = new Intent(ChannelSearchActivity.this,
									ChatActivity.class);
							NewMsgLogData tmpNewMsgLogData = new NewMsgLogData();
							tmpNewMsgLogData.setChannelType(3);
							tmpNewMsgLogData.setMobile(chData.getADNo());
							
							tmpIntent.putExtra("NEW_MSG_LOG_DATA_KEY",
									tmpNewMsgLogData);
							startActivity(tmpIntent);
						} else {
							Intent tmpIntent = new Intent(ChannelSearchActivity.this,
									ChannelDetailActivity.class);
							tmpIntent.putExtra("KEY_OF_CHANNEL_DATA",
									chData);
							startActivity(tmpIntent);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The loading flag is not saved, so after recreation mLoading stays false from onCreate
		// and no loading row is shown.
		savedInstanceState.putParcelableArrayList("mChannelItemDataList", mChannelItemDataList);
		savedInstanceState.putString("mSearchKeyWord", mSearchKeyWord);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		try {
			// onCreate has already run without starting a search; the restored list replaces its
			// current list here.
			mChannelItemDataList = savedInstanceState.getParcelableArrayList("mChannelItemDataList");
			mSearchKeyWord = savedInstanceState.getString("mSearchKeyWord");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		try {
			mSearchMenuItem = menu.add("Search");
			mSearchMenuItem
					.setIcon(R.drawable.abs__ic_search)
					.setActionView(mSearchView)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM
									| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			
			// Expands the box and fills in the current keyword without submitting it (false), so
			// the search is not run again.
			mSearchMenuItem.expandActionView();
			mSearchView.setQuery(mSearchKeyWord, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes this activity.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class ChannelSearchViewQueryListener implements
			SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextSubmit(String query) {
			boolean submit = false;

			try {
				if (query.length() > 0) {
					// Set before loading because the search thread reads mSearchKeyWord when it
					// builds the request.
					mSearchKeyWord = query;
					loadChannelDataInBackground();
					submit = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return submit;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}
	};
	
	private void loadChannelDataInBackground() {
		try {
			Thread searchThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						loadTheChannelDataThread();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Clears the old results and marks loading first so the broadcast below shows an
			// empty list with the loading row.
			synchronized (this) {
				// The thread is recorded before start() is called, so when it finishes, its
				// identity check already sees it as the latest search.
				mSearchThread = searchThread;
				mLoading = true;
				mChannelItemDataList = new ArrayList<ChannelMarketChannelItemData>();
			}

			WELVEBEXApplication
					.getLocalBroadcastManagerInstance()
					.sendBroadcast(
							new Intent(
									ACTION_THE_SEARCH_CHANNEL_LIST_CHANGE_NOTIFY_KEY));

			// Started only after the loading state and the empty list are set and announced.
			searchThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadTheChannelDataThread() {
		ArrayList<ChannelMarketChannelItemData> tmpDataList = new ArrayList<ChannelMarketChannelItemData>();

		try {
			// Loading was already marked on the main thread before this thread started.
			JsonNode resultNode = ChannelService.searchChannel(mSearchKeyWord);

			// A NullNode result, a missing IsSuccess, or an IsSuccess that is not true all leave
			// tmpDataList empty; only a successful result is parsed into items.
			if (resultNode != NullNode.instance) {
				if (resultNode.has("IsSuccess")) {
					if (resultNode.get("IsSuccess").asBoolean(false)) {
						tmpDataList
								.addAll(ChannelMarketChannelItemData
										.parseChannelMarketResultNode(resultNode));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even on failure, so loading always ends and the list is replaced, empty if the
			// search failed; only the latest search thread does this.
			synchronized (this) {
				// If search A is started and then search B, and A finishes last, mSearchThread is
				// B, so A's results are dropped and B's stay.
				if (Thread.currentThread() == mSearchThread) {
					mLoading = false;
					mChannelItemDataList = tmpDataList;
				}
			}
			// Every finishing thread broadcasts, including one that was replaced; in that case the
			// receiver just redraws the current state.
			WELVEBEXApplication
					.getLocalBroadcastManagerInstance()
					.sendBroadcast(
							new Intent(
									ACTION_THE_SEARCH_CHANNEL_LIST_CHANGE_NOTIFY_KEY));
		}
	}
}
