/*
 * Builds the drawer menu off the UI thread and publishes it through three fields that MainActivity
 * reads after ACTION_MAIN_MENU_REFRESHED_NOTIFY. loadMainMenuInBackground first fetches the user's
 * own public channels and every page of subscribed ones, then rebuilds.
 * refreshMainMenuInBackground only rebuilds from the lists already fetched. Both run on one
 * single-thread executor, so fetches and rebuilds run one at a time, in call order. A rebuild
 * reads unread counts from the database and private channels from ContactsSingleton, and every
 * fetched channel is also passed to ContactsSingleton as AD info.
 */
package com.welvebex.app.cache;

import android.content.Context;
import android.content.Intent;

import com.welvebex.app.R;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.api.ChannelService;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.data.MainMenuItemData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.PrivateChannelData;
import com.welvebex.app.data.PublicChannelData;
import com.welvebex.app.db.DBControlSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main menu: the user's profile, conversations, settings, the channel screens, the user's own
 * public and private channels, the subscribed public channels and the joined private channels,
 * with unread counts (by ADNo or ChannelID, and in total). Sends ACTION_MAIN_MENU_REFRESHED_NOTIFY
 * when the menu was rebuilt.
 */
public class MainMenuSingleton {

    private static MainMenuSingleton instance = null;

    private ExecutorService mExecutorService;

    /**
     * Synchronized because other screens edit it. loadPublicChannels replaces its contents inside
     * the list's own lock, so a caller iterating under that lock sees either the old set or the
     * new one.
     */
    private final List<String> mSubscribedPublicChannelADNoArray = Collections.synchronizedList(new ArrayList<String>());
    /**
     * These lists are replaced whole and never edited, so a rebuild iterates a list that does not
     * change underneath it.
     */
    private ArrayList<PublicChannelData> mMyPublicChannelList = new ArrayList<>();
    private ArrayList<PublicChannelData> mSubscribedPublicChannelList = new ArrayList<>();

    private ArrayList<MainMenuItemData> mMenuItemDataList = new ArrayList<>();
    private HashMap<String, Integer> mUnreadCountDic = new HashMap<>();
    private int mTotalUnreadCount = 0;

    public static synchronized MainMenuSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MainMenuSingleton();
        }
        return instance;
    }

    private MainMenuSingleton() {
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    /** ADNos of the subscribed public channels; the channel screens add and remove entries. */
    public List<String> getSubscribedPublicChannelADNoArray() {
        return mSubscribedPublicChannelADNoArray;
    }

    public ArrayList<MainMenuItemData> getMenuItemDataList() {
        return mMenuItemDataList;
    }

    public HashMap<String, Integer> getUnreadCountDic() {
        return mUnreadCountDic;
    }

    public int getTotalUnreadCount() {
        return mTotalUnreadCount;
    }

    /** Fetches the user's own and subscribed public channels, then rebuilds the menu. */
    public void loadMainMenuInBackground() {
        // Fetching and rebuilding share one task, so the rebuild always sees the channel lists
        // this fetch produced.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                loadPublicChannels();
                arrangeMainMenu();
            }
        });
    }

    /** Rebuilds the menu from what is known, e.g. after new messages changed the unread counts. */
    public void refreshMainMenuInBackground() {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                arrangeMainMenu();
            }
        });
    }

    private void loadPublicChannels() {
        try {
            JsonNode resultNode = ChannelService.getMyChannels();
            // If the own-channels request fails, the previous list and channel dictionary stay,
            // and subscriptions are still fetched.
            if (resultNode.path("IsSuccess").asBoolean(false)) {
                HashMap<String, String> myChannelDic = new HashMap<>();
                ArrayList<PublicChannelData> myChannelList = new ArrayList<>();
                for (JsonNode channelNode : resultNode.path("Data")) {
                    PublicChannelData channelData = toPublicChannelData(channelNode);
                    myChannelDic.put(channelData.getADNo(), channelData.getName());
                    myChannelList.add(channelData);
                }
                WELVEBEXApplication.getUserInfoSingletonInstance().setMyChannelDic(myChannelDic);
                mMyPublicChannelList = myChannelList;
            }

            ArrayList<PublicChannelData> subscribedList = new ArrayList<>();
            boolean hasMore = true;
            // Pages start at 1 and continue while a page is full. With a page size of 20, pages of
            // 20, 20 and 7 take three requests and give 47 channels. Exactly 40 channels take a
            // third request that returns 0 rows.
            for (int pageNumber = 1; hasMore; pageNumber++) {
                hasMore = false;
                resultNode = ChannelService.getSubscribedChannelList(ACUtility.CHANNEL_MARKET_PAGE_SIZE, pageNumber);
                // A failed page returns before anything is replaced, so a partial list never
                // replaces the previous subscriptions.
                if (!resultNode.path("IsSuccess").asBoolean(false)) {
                    return;
                }
                for (JsonNode channelNode : resultNode.path("Data")) {
                    subscribedList.add(toPublicChannelData(channelNode));
                }
                hasMore = resultNode.path("Data").size() >= ACUtility.CHANNEL_MARKET_PAGE_SIZE;
            }
            // Published only after every page succeeded. The ADNo list is then refilled from the
            // same result.
            mSubscribedPublicChannelList = subscribedList;
            synchronized (mSubscribedPublicChannelADNoArray) {
                mSubscribedPublicChannelADNoArray.clear();
                for (PublicChannelData channelData : subscribedList) {
                    mSubscribedPublicChannelADNoArray.add(channelData.getADNo());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Also keeps the channel's name and icon for the conversation list and the chat. */
    private PublicChannelData toPublicChannelData(JsonNode channelNode) {
        // Each call takes the contacts lock and rewrites channeldic.json through updateADInfo.
        ChannelData chData = ChannelData.pareDataFromJsonNode(channelNode);
        WELVEBEXApplication.getContactsSingletonInstance().updateADInfo(chData.getADInfoData());

        PublicChannelData channelData = new PublicChannelData();
        channelData.setADNo(chData.getADNo());
        channelData.setName(chData.getName());
        channelData.setIcon(chData.getIcon());
        return channelData;
    }

    private void arrangeMainMenu() {
        try {
            // unread counts: public channels by ADNo, private channels by ChannelID
            HashMap<String, Integer> unreadCountDic = new HashMap<>();
            // The total adds every log row's unread count, but the map gets entries only for type
            // 3, keyed by the ADNo held in mobile, and for type 2, keyed by ChannelID. For
            // example, 2 unread in a type-3 row, 1 in a type-2 row and 4 in a row of another type
            // give a total of 7 and a map of two entries.
            int totalUnreadCount = 0;
            DBControlSingleton dbCtrl = WELVEBEXApplication.getDBControlSingletonInstance();
            // The current row count is passed as the limit, so every log row is read.
            for (NewMsgLogData msgLog : dbCtrl.selectAllNewMsgLog(dbCtrl.selectNewMsgLogCount())) {
                totalUnreadCount += msgLog.getUnreadCount();
                if (msgLog.getUnreadCount() > 0 && msgLog.getChannelType() == 3) {
                    unreadCountDic.put(msgLog.getMobile(), msgLog.getUnreadCount());
                } else if (msgLog.getUnreadCount() > 0 && msgLog.getChannelType() == 2) {
                    unreadCountDic.put(msgLog.getChannelID(), msgLog.getUnreadCount());
                }
            }

            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            ArrayList<MainMenuItemData> itemList = new ArrayList<>();

            // The placeholder resource is shown until the user's photo from the URL is available.
            MainMenuItemData profileItem = newItem(userInfo.getNickname(), MainMenuItemData.VIEW_TYPE_USER_PHOTO, MainMenuItemData.ITEM_TYPE_USERPROFILE, null);
            profileItem.setIconResID(R.drawable.unknown);
            profileItem.setIconUrl(userInfo.getUserPhotoUrl());
            itemList.add(profileItem);
            itemList.add(newItem(ACUtility.getResourceString(R.string.main_menu_conversations), MainMenuItemData.VIEW_TYPE_FIX, MainMenuItemData.ITEM_TYPE_MSG_RECORD, null));
            itemList.add(newItem(ACUtility.getResourceString(R.string.setting), MainMenuItemData.VIEW_TYPE_FIX, MainMenuItemData.ITEM_TYPE_SETTING, null));

            // The channel header and its three entries are always present. The sections that
            // follow appear only when they have items.
            itemList.add(newItem(ACUtility.getResourceString(R.string.slide_channel), MainMenuItemData.VIEW_TYPE_SECTION, MainMenuItemData.ITEM_TYPE_UNKNOWN, null));
            itemList.add(newItem(ACUtility.getResourceString(R.string.main_menu_channel_market), MainMenuItemData.VIEW_TYPE_FIX, MainMenuItemData.ITEM_TYPE_CHANNEL_MARKET, null));
            itemList.add(newItem(ACUtility.getResourceString(R.string.channel_search), MainMenuItemData.VIEW_TYPE_FIX, MainMenuItemData.ITEM_TYPE_CHANNEL_SEARCH, null));
            itemList.add(newItem(ACUtility.getResourceString(R.string.main_menu_promotion), MainMenuItemData.VIEW_TYPE_FIX, MainMenuItemData.ITEM_TYPE_PROMOTION, null));

            ArrayList<PrivateChannelData> privateChannelList;
            ContactsSingleton contacts = WELVEBEXApplication.getContactsSingletonInstance();
            // Copied under the contacts lock because ContactsSingleton's synchronized methods
            // change that map on other threads.
            synchronized (contacts) {
                privateChannelList = new ArrayList<>(contacts.getPrivateChannelDic().values());
            }

            ArrayList<MainMenuItemData> mineList = new ArrayList<>();
            ArrayList<MainMenuItemData> joinedList = new ArrayList<>();
            for (PublicChannelData channelData : mMyPublicChannelList) {
                mineList.add(newChannelItem(channelData.getName(), channelData.getIcon(), MainMenuItemData.ITEM_TYPE_MY_PUBLIC_CHANNEL, channelData));
            }
            for (PrivateChannelData channelData : privateChannelList) {
                // A private channel counts as the user's own when its UserNo equals the user's.
                // Otherwise it goes to the joined section.
                boolean mine = channelData.getUserNo() == userInfo.getUserNo();
                (mine ? mineList : joinedList).add(newChannelItem(channelData.getName(), channelData.getIcon(),
                        mine ? MainMenuItemData.ITEM_TYPE_MY_PRIVATE_CHANNEL : MainMenuItemData.ITEM_TYPE_JOINED_PRIVATE_CHANNEL, channelData));
            }
            ArrayList<MainMenuItemData> subscribedList = new ArrayList<>();
            for (PublicChannelData channelData : mSubscribedPublicChannelList) {
                subscribedList.add(newChannelItem(channelData.getName(), channelData.getIcon(), MainMenuItemData.ITEM_TYPE_SUBSCRIBED_PUBLIC_CHANNEL, channelData));
            }

            // Section order: own channels (public first, then private), then subscribed public
            // channels, then joined private channels.
            addSection(itemList, R.string.main_menu_my_channels, mineList);
            addSection(itemList, R.string.main_menu_subscribed_channels, subscribedList);
            addSection(itemList, R.string.main_menu_joined_private_channels, joinedList);

            // All three fields are replaced before the broadcast below, so the receiver reads the
            // new values.
            mMenuItemDataList = itemList;
            mUnreadCountDic = unreadCountDic;
            mTotalUnreadCount = totalUnreadCount;

            WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent("ACTION_MAIN_MENU_REFRESHED_NOTIFY"));
        } catch (Exception e) {
            // Any exception drops this rebuild without a broadcast, and the previous menu stays
            // published.
            e.printStackTrace();
        }
    }

    private static void addSection(ArrayList<MainMenuItemData> itemList, int titleResID, ArrayList<MainMenuItemData> sectionItems) {
        // An empty section gets no header at all.
        if (sectionItems.size() > 0) {
            itemList.add(newItem(ACUtility.getResourceString(titleResID), MainMenuItemData.VIEW_TYPE_SECTION, MainMenuItemData.ITEM_TYPE_UNKNOWN, null));
            itemList.addAll(sectionItems);
        }
    }

    private static MainMenuItemData newChannelItem(String title, String icon, int itemType, Object dataObject) {
        MainMenuItemData itemData = newItem(title, MainMenuItemData.VIEW_TYPE_CHANNEL, itemType, dataObject);
        // A null or empty icon gives an empty URL. Otherwise the icon name is turned into an AD
        // download path.
        itemData.setIconUrl(ACUtility.isNullOrEmptyString(icon) ? "" : ACUtility.getADDownloadUrlPathString(icon));
        return itemData;
    }

    private static MainMenuItemData newItem(String title, int viewType, int itemType, Object dataObject) {
        MainMenuItemData itemData = new MainMenuItemData();
        itemData.setTitle(title);
        itemData.setViewType(viewType);
        itemData.setItemType(itemType);
        itemData.setDataObject(dataObject);
        return itemData;
    }
}
