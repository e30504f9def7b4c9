/*
 * Shows a list of channel categories and returns the one the user taps to the calling activity as
 * a result extra under KEY_OF_SELECT_DATA. On start two background threads run side by side: one
 * reads a JSON cache file in the temp folder, and the other fetches the categories from
 * ChannelService and rewrites that cache on success. Both hand their list to mCategoryItemDataList
 * under a lock on the activity. mInitDataLoaded lets the server result win, because the cache list
 * is applied only while the server thread has not finished. Each list reaches the adapter through
 * updateList, which is posted to the UI thread with mHandler.
 */
package com.welvebex.app.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.api.ChannelService;
import com.welvebex.app.channel.market.data.ChannelMarketCategoryItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ChannelCategorySelectorActivity extends WELVEBEXBaseActivity {
	public static final String KEY_OF_SELECT_DATA = "KEY_OF_SELECT_DATA";
	/**
	 * Cache file under ACUtility.getTempPath(). The server thread writes it and the cache thread
	 * reads it, so a later launch can show the previous server reply before the new one arrives.
	 */
	private static final String THE_CATEGORIES_LIST_CACHE_DIC_FILENAME = "TheCategoriesListCacheDic.json";
	private Handler mHandler;

	// 連結基本欄位
	private ListView mListView;

	// 其他自訂義
	private ArrayList<ChannelMarketCategoryItemData> mCategoryItemDataList;
	private ChannelCategoryListViewAdapter mChannelCategoryListViewAdapter;
	/**
	 * Set only by the server thread, and read and written only under synchronized(this). Once it
	 * is true, a cache read that finishes later is discarded.
	 */
	private boolean mInitDataLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// 設定本身 Activity 外觀
			setContentView(R.layout.fragment_list_view);

			// 初始化 Action Bar
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			// 初始化 Handler
			mHandler = new Handler();

			// 初始化話 List View
			mListView = (ListView) findViewById(R.id.listViewData);
			mListView.setBackgroundColor(getResources().getColor(
					R.color.dark_gray));
			mChannelCategoryListViewAdapter = new ChannelCategoryListViewAdapter();
			mListView.setAdapter(mChannelCategoryListViewAdapter);
			mListView
					.setOnItemClickListener(new ChannelCategoryListViewOnItemClickListener());

			// 隱藏 Progress Bar
			setSupportProgressBarIndeterminateVisibility(false);

			// 初始化資料
			mCategoryItemDataList = new ArrayList<ChannelMarketCategoryItemData>();
			// The Handler above is built here on the UI thread, so the Runnables that both loaders
			// post run updateList on the main thread. The flag is cleared before either thread
			// starts, and the two threads may finish in either order.
			mInitDataLoaded = false;
			loadCacheDataInBackground();
			loadCategoryDataInBackground();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
			// receives no category.
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private class ChannelCategoryListViewAdapter extends BaseAdapter {
		private ArrayList<ChannelMarketCategoryItemData> mItemDataList = new ArrayList<ChannelMarketCategoryItemData>();

		public ChannelCategoryListViewAdapter() {

		}

		public void setItemList(
				ArrayList<ChannelMarketCategoryItemData> dataList) {
			try {
				// Copies the list so the adapter never shares a list object with the activity
				// field. A null list throws and is caught, and the old rows stay;
				// notifyDataSetChanged still runs in finally.
				mItemDataList = new ArrayList<ChannelMarketCategoryItemData>(
						dataList);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mItemDataList.size();
		}

		@Override
		public Object getItem(int position) {
			Object result = null;
			try {
				// Positions at or past the end yield null, and a negative position throws inside
				// the try and also yields null. Both getView and the click listener rely on this
				// null.
				if (mItemDataList.size() > position) {
					result = mItemDataList.get(position);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener works from the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;

			try {
				ViewHolder vh = null;
				// 這邊是先檢查有無已經存在的view
				if (result == null) {
					// 如果不存在，這邊就是把view建立起來
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					result = vi
							.inflate(
									R.layout.list_view_item_my_channel_setting_category,
									null);
					vh = new ViewHolder();
					vh.titleTextView = (TextView) result
							.findViewById(R.id.textViewTitle);
					vh.subTitleTextView = (TextView) result
							.findViewById(R.id.textViewSubTitle);
					vh.iconImageView = (ACImageView) result
							.findViewById(R.id.imageViewIcon);
					result.setTag(vh);
				} else {
					// 如果已存在，則把tag的view holder讀出來
					vh = (ViewHolder) result.getTag();
				}

				// If getItem returns null, the next line throws and the catch swallows it. The
				// view is then returned without being filled for this row.
				ChannelMarketCategoryItemData item = (ChannelMarketCategoryItemData) getItem(position);
				vh.iconImageView.setImageUrl(ACUtility
						.getADDownloadUrlPathString(item.getIcon()));
				vh.titleTextView.setText(item.getCategoryName());
				vh.subTitleTextView.setText(item.getDescription());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		class ViewHolder {
			public ACImageView iconImageView;
			public TextView titleTextView;
			public TextView subTitleTextView;
		}
	}

	private void updateList() {
		// Must run on the UI thread because it triggers notifyDataSetChanged; both loaders reach
		// it only through mHandler.post.
		mChannelCategoryListViewAdapter.setItemList(mCategoryItemDataList);
	}

	/*
	 * 取得快取 TheCategoriesDic
	 */
	private void loadCacheDataInBackground() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						loadChannelCacheFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadChannelCacheFile() {
		ArrayList<ChannelMarketCategoryItemData> tmpDataList = new ArrayList<ChannelMarketCategoryItemData>();
		try {
			File f = new File(ACUtility.getTempPath(),
					THE_CATEGORIES_LIST_CACHE_DIC_FILENAME);
			if (f.exists()) {
				JsonNode resultNode = ACUtility.readJsonNode(new FileInputStream(f));
				ArrayList<ChannelMarketCategoryItemData> categoryItemDataList = ChannelMarketCategoryItemData
						.parseCategoryResultNode(resultNode);
				tmpDataList.addAll(categoryItemDataList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			synchronized (this) {
				// A cache read that finishes after the server thread is dropped, so older data
				// cannot overwrite the server list. A missing or unreadable file still posts an
				// empty list if the server has not answered yet.
				if (!mInitDataLoaded) {
					mCategoryItemDataList = tmpDataList;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							updateList();
						}
					});
				}
			}
		}
	}

	/*
	 * 取得 TheCategoriesDic
	 */
	private void loadCategoryDataInBackground() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						loadTheCategoryDataThread();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadTheCategoryDataThread() {
		ArrayList<ChannelMarketCategoryItemData> tmpDataList = new ArrayList<ChannelMarketCategoryItemData>();
		try {
			JsonNode resultNode = ChannelService.getChannelCategorys();
			// Only a reply whose IsSuccess field reads as true is cached and shown, and
			// asBoolean(false) reads a non-boolean value as false. A Java null reply throws on
			// has() and lands in the catch.
			if (resultNode != NullNode.instance
					&& resultNode.has("IsSuccess")
					&& resultNode.get("IsSuccess").asBoolean(false)) {
				// The cache is written before parsing, so a reply that then fails to parse is
				// still stored. A write failure is only logged, and the list is still shown.
				try {
					// 寫入 Cache 檔案
					ACUtility.getJsonMapper().writeValue(new File(ACUtility.getTempPath(), THE_CATEGORIES_LIST_CACHE_DIC_FILENAME), resultNode);
				} catch (Exception e) {
					e.printStackTrace();
				}

				ArrayList<ChannelMarketCategoryItemData> categoryItemDataList = ChannelMarketCategoryItemData
						.parseCategoryResultNode(resultNode);
				tmpDataList.addAll(categoryItemDataList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			synchronized (this) {
				// Runs even when the request fails; tmpDataList is then empty and replaces any
				// list the cache showed. Setting the flag also blocks a cache result that is still
				// pending.
				mInitDataLoaded = true;
				mCategoryItemDataList = tmpDataList;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					updateList();
				}
			});
		}
	}

	private class ChannelCategoryListViewOnItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			try {
				ChannelMarketCategoryItemData itemData = (ChannelMarketCategoryItemData) mChannelCategoryListViewAdapter
						.getItem(position);
				if (itemData != null) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra(KEY_OF_SELECT_DATA, itemData);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
