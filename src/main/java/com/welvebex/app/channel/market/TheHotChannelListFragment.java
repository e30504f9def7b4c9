/*
 * The "Hot" tab of the channel market: a row of up to four posters (PosterService selectPoster)
 * above the hot channels, shown and paged like TheLatestChannelListFragment, with its own cache
 * file, notify action and service call.
 */
package com.welvebex.app.channel.market;

import com.welvebex.app.api.ChannelService;
import com.welvebex.app.api.PosterService;
import com.welvebex.app.channel.market.data.ChannelMarketItemData;
import com.welvebex.app.channel.market.data.ChannelMarketPosterItemData;
import com.welvebex.app.data.PosterData;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class TheHotChannelListFragment extends TheLatestChannelListFragment {

    private static final String THE_HOT_CHANNEL_LIST_CACHE_DIC_FILENAME = "TheHotChannelListCacheDic.json";
    private static final String ACTION_THE_HOT_CHANNEL_LIST_CHANGE_NOTIFY_KEY = "ACTION_THE_HOT_CHANNEL_LIST_CHANGE_NOTIFY_KEY";

    // null while there is no poster to show
    private ChannelMarketPosterItemData mPosterItemData;

    @Override
    protected String getCacheFileName() {
        return THE_HOT_CHANNEL_LIST_CACHE_DIC_FILENAME;
    }

    @Override
    protected String getChangeAction() {
        return ACTION_THE_HOT_CHANNEL_LIST_CHANGE_NOTIFY_KEY;
    }

    @Override
    protected JsonNode loadChannelPage(int pageSize, int pageNumber) {
        return ChannelService.getTheHotChannelList(pageSize, pageNumber);
    }

    /**
     * The first four posters of selectPoster become the poster row; none leaves the row out.
     */
    @Override
    protected void loadHeaderData() {
        ChannelMarketPosterItemData tmpPosterItemData = null;
        try {
            JsonNode resultNode = PosterService.getTheHotChannelListTopPosters();
            if (resultNode.has("IsSuccess") && resultNode.get("IsSuccess").asBoolean(false)
                    && resultNode.has("Data") && resultNode.get("Data").isArray()) {
                ArrayList<PosterData> posterDataList = new ArrayList<>();
                Iterator<JsonNode> ite = resultNode.get("Data").elements();
                while (ite.hasNext() && posterDataList.size() < 4) {
                    PosterData posterData = PosterData.parseDataFromJsonNode(ite.next());
                    if (posterData != null) {
                        posterDataList.add(posterData);
                    }
                }
                if (posterDataList.size() > 0) {
                    tmpPosterItemData = new ChannelMarketPosterItemData();
                    tmpPosterItemData.setPosterDataList(posterDataList);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            mPosterItemData = tmpPosterItemData;
        }
    }

    @Override
    protected void addHeaderRows(ArrayList<ChannelMarketItemData> rows) {
        if (mPosterItemData != null) {
            rows.add(mPosterItemData);
        }
    }
}
