/*
 * Shows the channel-market category list. It first shows a cached copy from disk and then replaces
 * it with the list fetched from the server. onCreate starts two worker threads: one reads the
 * cache file and one calls ChannelService. Each thread swaps a new list into mCategoryItemDataList
 * and sends a local broadcast. The receiver, registered only between onResume and onPause, copies
 * that list into the adapter and adds a loading row until the server load has ended.
 * mInitDataLoaded is the shared flag that makes the server result win over the cache, whichever
 * thread finishes last.
 */
package com.welvebex.app.channel.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.api.ChannelService;
import com.welvebex.app.channel.market.adapter.ChannelMarketListViewAdapter;
import com.welvebex.app.channel.market.data.ChannelMarketCategoryItemData;
import com.welvebex.app.channel.market.data.ChannelMarketItemData;
import com.welvebex.app.channel.market.data.ChannelMarketLoadingItemData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ChannelCategoriesFragment extends Fragment {

    /**
     * The server load writes this file in the temp path after a successful response, and the cache
     * load reads it back on a later creation.
     */
    private static final String THE_CATEGORIES_LIST_CACHE_DIC_FILENAME = "TheCategoriesListCacheDic.json";

    /**
     * This one action both signals that mCategoryItemDataList was replaced and lets onResume force
     * a redraw.
     */
    private static final String ACTION_THE_CATEGORIES_LIST_CHANGE_NOTIFY_KEY = "ACTION_THE_CATEGORIES_LIST_CHANGE_NOTIFY_KEY";


    /**
     * Becomes true once the server load has finished, whether it succeeded or failed. After that
     * the cache may no longer overwrite the list, and the loading row is dropped.
     */
    private volatile boolean mInitDataLoaded;

    private ChannelMarketListViewAdapter mListViewAdapter;
    private ListView mDataListView;

    private ChannelMarketLoadingItemData mLoadingItemData;
    /**
     * Worker threads never change this list in place; they replace it as a whole, and the receiver
     * copies it before handing it to the adapter.
     */
    private volatile ArrayList<ChannelMarketCategoryItemData> mCategoryItemDataList;

    private TheCategoriesListChangeBroadcastReceiver mTheCategoriesListChangeBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            {
                mTheCategoriesListChangeBroadcastReceiver = new TheCategoriesListChangeBroadcastReceiver();
                mLoadingItemData = new ChannelMarketLoadingItemData(true);
                mInitDataLoaded = false;

                mCategoryItemDataList = new ArrayList<>();
            }

            // Both loads run at the same time and either may finish first; the order of these two
            // calls does not decide which list is shown.
            loadCacheDataInBackground();
            loadCategoryDataInBackground();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            v = inflater.inflate(R.layout.fragment_list_view, container, false);

            mDataListView = (ListView) v.findViewById(R.id.listViewData);
            {
                mListViewAdapter = new ChannelMarketListViewAdapter(getActivity());
                mDataListView.setAdapter(mListViewAdapter);
                mDataListView.setOnItemClickListener(new DataListViewOnItemClickListener());
                mDataListView.setDivider(null);
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only while resumed, and broadcasts sent while paused are
        // lost. The self-broadcast right after registering redraws from whatever data arrived in
        // the meantime.
        WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mTheCategoriesListChangeBroadcastReceiver, new IntentFilter(ACTION_THE_CATEGORIES_LIST_CHANGE_NOTIFY_KEY));
        WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIES_LIST_CHANGE_NOTIFY_KEY));
    }

    @Override
    public void onPause() {
        WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mTheCategoriesListChangeBroadcastReceiver);

        super.onPause();
    }

    private void loadCacheDataInBackground() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadChannelCacheFile();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadChannelCacheFile() {

        // Starts empty, so a missing cache file or a parse error still publishes an empty list.
        // While the server load is pending, only the loading row is then shown.
        ArrayList<ChannelMarketCategoryItemData> tmpDataList = new ArrayList<ChannelMarketCategoryItemData>();
        try {
            {
                File f = new File(ACUtility.getTempPath(), THE_CATEGORIES_LIST_CACHE_DIC_FILENAME);
                if (f.exists()) {
                    JsonNode resultNode = ACUtility.readJsonNode(new FileInputStream(f));
                    tmpDataList.addAll(ChannelMarketCategoryItemData.parseCategoryResultNode(resultNode));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // the cached list is only shown until the server data has arrived
            synchronized (this) {
                if (!mInitDataLoaded) {
                    // If the server load has already ended, this branch is skipped so its result is
                    // not replaced by older cached data.
                    mCategoryItemDataList = tmpDataList;

                    WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIES_LIST_CHANGE_NOTIFY_KEY));
                }
            }
        }
    }

    private void loadCategoryDataInBackground() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadTheCategoryDataThread();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadTheCategoryDataThread() {
        // On any failure, such as NullNode, IsSuccess missing or false, or an exception, this
        // stays empty. The finally block then publishes an empty list.
        ArrayList<ChannelMarketCategoryItemData> tmpDataList = new ArrayList<ChannelMarketCategoryItemData>();
        try {
            JsonNode resultNode = ChannelService.getChannelCategorys();
            if (resultNode != NullNode.instance) {
                if (
                        resultNode.has("IsSuccess") &&
                                resultNode.get("IsSuccess").asBoolean(false)
                        ) {
                    {
                        try {
                            // The raw response is saved before parsing so the next creation can
                            // show it at once. A failed write is only printed and does not stop
                            // the parse below.
                            ACUtility.getJsonMapper().writeValue(new File(ACUtility.getTempPath(), THE_CATEGORIES_LIST_CACHE_DIC_FILENAME), resultNode);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    tmpDataList.addAll(ChannelMarketCategoryItemData.parseCategoryResultNode(resultNode));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Set in finally so that even a failed request ends the loading state and blocks a
            // later cache overwrite.
            synchronized (this) {
                mInitDataLoaded = true;
                mCategoryItemDataList = tmpDataList;

                WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_THE_CATEGORIES_LIST_CHANGE_NOTIFY_KEY));
            }
        }
    }

    private class TheCategoriesListChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The adapter is null until onCreateView runs, so broadcasts that arrive earlier
                // are ignored; the broadcast sent in onResume covers them.
                if (null != mListViewAdapter) {
                    // Categories first, then the loading row while the server load is pending. For
                    // example, 4 cached categories give 5 rows, and after the server answers with
                    // 6 categories there are 6 rows.
                    ArrayList<ChannelMarketItemData> tmpDataList = new ArrayList<>();
                    tmpDataList.addAll(mCategoryItemDataList);
                    if (!mInitDataLoaded) {
                        tmpDataList.add(mLoadingItemData);
                    }
                    mListViewAdapter.setData(tmpDataList);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    private class DataListViewOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The position indexes the list last passed to setData, which may end with the
                // loading row.
                ChannelMarketItemData tmpItemData = (ChannelMarketItemData) mListViewAdapter.getItem(position);
                if (null != tmpItemData) {
                    // item type 3: category
                    if (tmpItemData.getItemType() == 3) {
                        Intent tmpIntent = new Intent(getActivity(), TheCategorizedChannelListActivity.class);
                        // The category item is passed whole under KEY_OF_CATEGORY_DATA for the
                        // next activity to read.
                        tmpIntent.putExtra("KEY_OF_CATEGORY_DATA", ((ChannelMarketCategoryItemData) tmpItemData));
                        startActivity(tmpIntent);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
