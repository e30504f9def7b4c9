/*
 * The "New" tab of the channel market: the newest channels, paged by
 * ACUtility.CHANNEL_MARKET_PAGE_SIZE against the server's TotalCount, cached first page first, as in
 * TheHotChannelListFragment.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvebex.app.ChatActivity;
import com.welvebex.app.WELVEBEXApplication;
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

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Loads the channel list with two worker threads started in onCreate. One reads the cached first
 * page and the other loads the header and then the first page from the server. Each thread stores
 * its result under the fragment's lock and then broadcasts getChangeAction(). The receiver,
 * registered only between onResume and onPause, rebuilds the adapter rows from the fields.
 * Subclasses change only the hook methods.
 */
public class TheLatestChannelListFragment extends Fragment {

    /**
     * The cache file lives in ACUtility.getTempPath() and holds the raw first-page server
     * response.
     */
    private static final String THE_LATEST_CHANNEL_LIST_CACHE_DIC_FILENAME = "TheLatestChannelListCacheDic.json";
    /**
     * This action is both registered by the receiver and sent after every data change.
     */
    private static final String ACTION_THE_LATEST_CHANNEL_LIST_CHANGE_NOTIFY_KEY = "ACTION_THE_LATEST_CHANNEL_LIST_CHANGE_NOTIFY_KEY";

    // TheRankedChannelListFragment and TheHotChannelListFragment list through the same screen: these
    // four, and the rows above the channels (the hot tab's posters), are what differ
    protected String getCacheFileName() {
        return THE_LATEST_CHANNEL_LIST_CACHE_DIC_FILENAME;
    }

    protected String getChangeAction() {
        return ACTION_THE_LATEST_CHANNEL_LIST_CHANGE_NOTIFY_KEY;
    }

    /**
     * Called on a worker thread with a page number that starts at 1. The response is expected to
     * carry IsSuccess, TotalCount and the channel records.
     */
    protected JsonNode loadChannelPage(int pageSize, int pageNumber) {
        return ChannelService.getTheLatestChannelList(pageSize, pageNumber);
    }

    /**
     * Used for both the cache file and fresh pages, which works because the cache stores the
     * server response unchanged.
     */
    protected ArrayList<ChannelMarketChannelItemData> parseChannelPage(JsonNode resultNode) {
        return ChannelMarketChannelItemData.parseChannelMarketResultNode(resultNode);
    }

    /** Runs on the worker thread before the first page of channels is loaded. */
    protected void loadHeaderData() {
    }

    /**
     * Called on every refresh before the channel rows. It reads state that loadHeaderData set on
     * the worker thread.
     */
    protected void addHeaderRows(ArrayList<ChannelMarketItemData> rows) {
    }

    /**
     * Set once the first server attempt ends, whether or not it succeeded. After that a late cache
     * read is ignored and the loading row goes away.
     */
    private boolean mInitDataLoaded;
    /**
     * True while a further page is being fetched. It blocks a second fetch and puts the loading
     * row at the bottom.
     */
    private boolean mLoadMoreing;
    /**
     * Whether fewer rows than TotalCount are loaded. For example, with 20 rows per page and a
     * TotalCount of 45, it is true after pages 1 and 2 (20 and 40 rows) and false after page 3 (45
     * rows).
     */
    private boolean mHasMore;
    /**
     * Raised before a further page is fetched and lowered again if that fetch fails, so the next
     * attempt asks for the same page.
     */
    private int mCurrentPageNumber;

    private ChannelMarketListViewAdapter mListViewAdapter;
    private ListView mDataListView;
    private ChannelMarketLoadingItemData mLoadingItemData;
    /**
     * Never changed in place: each load builds a new list and swaps it in under the lock.
     */
    private ArrayList<ChannelMarketChannelItemData> mChannelItemDataList;

    private TheLatestChannelListChangeBroadcastReceiver mTheLatestChannelListChangeBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Built once here so that onResume and onPause register and unregister the same
            // instance.
            mTheLatestChannelListChangeBroadcastReceiver = new TheLatestChannelListChangeBroadcastReceiver();
            mLoadingItemData = new ChannelMarketLoadingItemData(false);
            mInitDataLoaded = false;
            mLoadMoreing = false;
            mHasMore = false;
            mCurrentPageNumber = 1;
            mChannelItemDataList = new ArrayList<>();

            // The cache and server threads run at the same time. If the server answers first,
            // mInitDataLoaded stops the cache from overwriting the result.
            loadCacheDataInBackground();
            loadChannelDataInBackground();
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
            mListViewAdapter = new ChannelMarketListViewAdapter(getActivity());
            mDataListView.setAdapter(mListViewAdapter);
            // This listener drives paging when the user scrolls to the end of the list.
            mDataListView.setOnScrollListener(new DataListViewOnScrollListener());
            mDataListView.setOnItemClickListener(new DataListViewOnItemClickListener());
            mDataListView.setDivider(null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sending the action right after registering shows data that arrived while the fragment
        // was paused, because broadcasts sent with no receiver registered are lost.
        WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mTheLatestChannelListChangeBroadcastReceiver, new IntentFilter(getChangeAction()));
        WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(getChangeAction()));
    }

    @Override
    public void onPause() {
        WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mTheLatestChannelListChangeBroadcastReceiver);

        super.onPause();
    }

    private void loadCacheDataInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadChannelCacheFile();
            }
        }).start();
    }

    private void loadChannelCacheFile() {
        ArrayList<ChannelMarketChannelItemData> tmpDataList = new ArrayList<>();
        try {
            // The same path that loadTheChannelDataThread writes after a successful first page.
            File f = new File(ACUtility.getTempPath(), getCacheFileName());
            if (f.exists()) {
                JsonNode resultNode = ACUtility.readJsonNode(new FileInputStream(f));
                tmpDataList.addAll(parseChannelPage(resultNode));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // the cached first page is only shown until the server data has arrived
            synchronized (this) {
                // Checked under the same lock that loadTheChannelDataThread uses to set the flag,
                // so stale cached rows can never replace server rows.
                if (!mInitDataLoaded) {
                    mChannelItemDataList = tmpDataList;
                    WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(getChangeAction()));
                }
            }
        }
    }

    private void loadChannelDataInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The header is loaded before the first page, so it is in place by the time the
                // channel broadcast arrives. Further pages call loadTheChannelDataThread directly
                // and do not reload the header.
                loadHeaderData();
                loadTheChannelDataThread();
            }
        }).start();
    }

    private void loadTheChannelDataThread() {
        ArrayList<ChannelMarketChannelItemData> tmpDataList = new ArrayList<>();
        boolean tmpPageLoaded = false;
        try {
            JsonNode resultNode = loadChannelPage(ACUtility.CHANNEL_MARKET_PAGE_SIZE, mCurrentPageNumber);
            // A NullNode or an unsuccessful response counts as a failure: nothing is parsed and
            // the finally block decides what the list shows.
            if (resultNode != NullNode.instance && resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false)) {
                // only the first page is cached; later pages are appended to the rows shown
                if (mCurrentPageNumber == 1) {
                    try {
                        ACUtility.getJsonMapper().writeValue(new File(ACUtility.getTempPath(), getCacheFileName()), resultNode);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    // Later pages start from a copy of the rows already shown and add the new page
                    // after them.
                    tmpDataList.addAll(mChannelItemDataList);
                }

                int dataTotalCount = 0;
                if (resultNode.has("TotalCount") && resultNode.get("TotalCount").isInt()) {
                    // A missing or non-integer TotalCount leaves 0, which makes mHasMore false and
                    // stops paging.
                    dataTotalCount = resultNode.get("TotalCount").asInt(0);
                }

                tmpDataList.addAll(parseChannelPage(resultNode));

                mHasMore = tmpDataList.size() < dataTotalCount;
                tmpPageLoaded = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            synchronized (this) {
                mInitDataLoaded = true;
                mLoadMoreing = false;
                // On page 1 the list is replaced even when the load fails, so a failed first load
                // leaves no rows, cached ones included.
                if (tmpPageLoaded || mCurrentPageNumber == 1) {
                    mChannelItemDataList = tmpDataList;
                }
                else {
                    // A failed later page keeps the old rows and steps the page number back.
                    mCurrentPageNumber--;
                }
            }

            // Sent after leaving the lock; on page 1 this broadcast also removes the loading row.
            WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(getChangeAction()));
        }
    }

    public void loadMoreChannelListInBackground() {
        // A quick check without the lock, repeated inside it, so only one page fetch can start at
        // a time.
        if (!mLoadMoreing) {
            synchronized (this) {
                if (!mLoadMoreing && mHasMore) {
                    mLoadMoreing = true;
                    mCurrentPageNumber++;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // shows the loading row while the page is fetched
                                WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(getChangeAction()));
                                loadTheChannelDataThread();
                            }
                            finally {
                                mLoadMoreing = false;
                            }
                        }
                    }).start();
                }
            }
        }
    }

    private class DataListViewOnScrollListener implements AbsListView.OnScrollListener {

        private boolean mInLast;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // True when the last row, which may be the loading row, is on screen.
            mInLast = (firstVisibleItem + visibleItemCount == totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            try {
                // Paging starts only when scrolling stops with the last row visible. The flag is
                // reset so the next idle state does not fetch again until onScroll sees the bottom
                // once more.
                if (scrollState == SCROLL_STATE_IDLE && mInLast && mHasMore) {
                    loadMoreChannelListInBackground();
                    mInLast = false;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class TheLatestChannelListChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Until onCreateView has built the adapter there is nothing to fill, and the
                // fields are kept for the next broadcast.
                if (null != mListViewAdapter) {
                    // the header rows, the channels, then the loading row while a page loads
                    ArrayList<ChannelMarketItemData> tmpDataList = new ArrayList<>();
                    addHeaderRows(tmpDataList);
                    tmpDataList.addAll(mChannelItemDataList);
                    // The loading row shows until the first server attempt ends, and again while a
                    // further page loads.
                    if (!mInitDataLoaded || mLoadMoreing) {
                        tmpDataList.add(mLoadingItemData);
                    }
                    mListViewAdapter.setData(tmpDataList);

                    if (mLoadMoreing) {
                        // Selecting the last position scrolls the list down so the loading row is
                        // visible.
                        mDataListView.setSelection(mDataListView.getCount());
                    }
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
                ChannelMarketItemData tmpItemData = (ChannelMarketItemData) mListViewAdapter.getItem(position);
                // item type 4: channel
                if (tmpItemData != null && tmpItemData.getItemType() == ChannelMarketItemData.ITEM_TYPE_CHANNEL) {
                    ChannelData chData = ((ChannelMarketChannelItemData) tmpItemData).getChannelData();

                    // The intent extra keys must match the names that ChatActivity and
                    // ChannelDetailActivity read.
                    if (chData.isSubscribed()) {
                        // a subscribed channel opens its chat
                        NewMsgLogData tmpNewMsgLogData = new NewMsgLogData();
                        // The chat is identified by channel type 3 together with the channel's
                        // ADNo placed in the mobile field.
                        tmpNewMsgLogData.setChannelType(3);
                        tmpNewMsgLogData.setMobile(chData.getADNo());

                        Intent tmpIntent = new Intent(getActivity(), ChatActivity.class);
                        tmpIntent.putExtra("NEW_MSG_LOG_DATA_KEY", tmpNewMsgLogData);
                        startActivity(tmpIntent);
                    }
                    else {
                        Intent tmpIntent = new Intent(getActivity(), ChannelDetailActivity.class);
                        tmpIntent.putExtra("KEY_OF_CHANNEL_DATA", chData);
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
