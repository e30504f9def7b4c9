/*
 * The "Top 25" tab of the channel market: the channel ranking (titles "N. Name"), shown and paged
 * like TheLatestChannelListFragment, with its own cache file, notify action, service call and parser.
 */
package com.welvebex.app.channel.market;

import com.welvebex.app.api.ChannelService;
import com.welvebex.app.channel.market.data.ChannelMarketChannelItemData;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

public class TheRankedChannelListFragment extends TheLatestChannelListFragment {

    private static final String THE_RANKED_CHANNEL_LIST_CACHE_DIC_FILENAME = "TheRankedChannelListCacheDic.json";
    private static final String ACTION_THE_RANKED_CHANNEL_LIST_CHANGE_NOTIFY_KEY = "ACTION_THE_RANKED_CHANNEL_LIST_CHANGE_NOTIFY_KEY";

    @Override
    protected String getCacheFileName() {
        return THE_RANKED_CHANNEL_LIST_CACHE_DIC_FILENAME;
    }

    @Override
    protected String getChangeAction() {
        return ACTION_THE_RANKED_CHANNEL_LIST_CHANGE_NOTIFY_KEY;
    }

    @Override
    protected JsonNode loadChannelPage(int pageSize, int pageNumber) {
        return ChannelService.getTheRankedChannelList(pageSize, pageNumber);
    }

    @Override
    protected ArrayList<ChannelMarketChannelItemData> parseChannelPage(JsonNode resultNode) {
        return ChannelMarketChannelItemData.parseChannelMarketResultNodeForRankedList(resultNode);
    }
}
