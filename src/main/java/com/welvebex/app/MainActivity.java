/*
 * Shows the conversation list and a drawer menu on the left, and keeps both in step with the
 * cached data in the application's message-record and main-menu singletons. The lists never fetch
 * data themselves. onCreate and onResume ask the singletons to load in the background, and the
 * local broadcast receiver either copies finished results into the adapters or, on a new-message
 * action, asks for another load. Taps on either list open settings, the channel screens, a poster
 * or a conversation. A long press on a conversation offers deletion, which runs off the UI thread
 * and then reloads both lists.
 */
package com.welvebex.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.adapter.MainMenuListViewAdapter;
import com.welvebex.app.adapter.MsgRecordListViewAdapter;
import com.welvebex.app.adapter.SettingsListViewAdapter;
import com.welvebex.app.cache.MainMenuSingleton;
import com.welvebex.app.channel.market.ChannelMarketActivity;
import com.welvebex.app.channel.market.ChannelSearchActivity;
import com.welvebex.app.channel.promotion.ChannelPromotionActivity;
import com.welvebex.app.control.PosterOpenAsyncTask;
import com.welvebex.app.data.MainMenuItemData;
import com.welvebex.app.data.MsgRecordItemData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.PosterData;
import com.welvebex.app.data.PrivateChannelData;
import com.welvebex.app.data.PublicChannelData;
import com.welvebex.app.wall.WallActivity;

/**
 * 主畫面：對話列表，以及從左側拉出的主選單
 */
public class MainActivity extends WELVEBEXBaseActivity {

    /**
     * The drawer that holds mMainMenuListView. The home button toggles it, and any tap on a menu
     * item closes it.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mMainMenuListView;
    private ListView mMsgRecordListView;
    private MainMenuListViewAdapter mMainMenuAdapter;
    private MsgRecordListViewAdapter mMsgRecordAdapter;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps refilling the adapters
     * while the activity is stopped but not yet destroyed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainMenuSingleton mainMenu = WELVEBEXApplication.getMainMenuSingletonInstance();
            // The two refreshed-notify actions mean the singleton already holds new data, so the
            // adapter is simply refilled from it. arrangeMainMenu ends by sending
            // ACTION_MAIN_MENU_REFRESHED_NOTIFY, which is handled in the second branch.
            if ("ACTION_MSG_RECORD_REFRESHED_NOTIFY".equals(intent.getAction())) {
                mMsgRecordAdapter.setData(WELVEBEXApplication.getMsgRecordSingletonInstance().getMsgRecordDataList());
                if (intent.getBooleanExtra("DATA_KEY_OF_SCROLL_TO_BOTTOM", false)) {
                    // Jumps to the last row, index count minus one. For example, with 20 records
                    // the selection becomes 19.
                    mMsgRecordListView.setSelection(mMsgRecordAdapter.getCount() - 1);
                }
            } else if ("ACTION_MAIN_MENU_REFRESHED_NOTIFY".equals(intent.getAction())) {
                // Passes the item list, the per-channel unread map and the total that
                // arrangeMainMenu last published.
                mMainMenuAdapter.setData(mainMenu.getMenuItemDataList(), mainMenu.getUnreadCountDic(), mainMenu.getTotalUnreadCount());
            } else {
                // ACTION_GET_NEW_MSG, ACTION_UPDATE_NEW_MESSAGE_RECORD_LIST
                WELVEBEXApplication.getMsgRecordSingletonInstance().loadMsgRecordListInBackground();
                // Any other action in the filter lands here (new message or list update). The
                // record list reloads and the menu only rebuilds without fetching channels again,
                // because new messages change unread counts but not subscriptions.
                mainMenu.refreshMainMenuInBackground();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayoutMain);

        mMainMenuListView = (ListView) findViewById(R.id.listViewMainMenu);
        mMainMenuAdapter = new MainMenuListViewAdapter(this);
        mMainMenuListView.setAdapter(mMainMenuAdapter);
        mMainMenuListView.setOnItemClickListener(new MainMenuItemClickListener());

        mMsgRecordListView = (ListView) findViewById(R.id.listViewMsgRecord);
        mMsgRecordAdapter = new MsgRecordListViewAdapter(this);
        // The adapter gets whatever is already cached before it is attached, so the screen shows
        // old records until the background reload started in onResume answers.
        mMsgRecordAdapter.setData(WELVEBEXApplication.getMsgRecordSingletonInstance().getMsgRecordDataList());
        mMsgRecordListView.setAdapter(mMsgRecordAdapter);
        mMsgRecordListView.setOnItemClickListener(new MsgRecordItemClickListener());
        mMsgRecordListView.setOnItemLongClickListener(new MsgRecordItemLongClickListener());
        mMsgRecordListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Treats the list as scrolled to its end when the last row is visible.
                // visibleItemCount > 0 stops an empty or not yet laid out list from counting,
                // since 0 + 0 >= 0. For example, first 15, visible 5, total 20 gives 20 >= 20, so
                // more records are requested.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    WELVEBEXApplication.getMsgRecordSingletonInstance().loadMoreMsgRecordListInBackground();
                }
            }
        });

        // Four actions are registered. The receiver's else branch serves both of the ones that are
        // not refreshed notifications.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_MSG_RECORD_REFRESHED_NOTIFY");
        filter.addAction("ACTION_UPDATE_NEW_MESSAGE_RECORD_LIST");
        filter.addAction("ACTION_GET_NEW_MSG");
        filter.addAction("ACTION_MAIN_MENU_REFRESHED_NOTIFY");
        WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mReceiver, filter);

        // The title poster is loaded once per creation, while the two lists reload on every
        // onResume.
        WELVEBEXApplication.getMsgRecordSingletonInstance().loadTitlePosterInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到主畫面時重新載入（對話中已讀的未讀數、訂閱的頻道可能已改變）
        WELVEBEXApplication.getMsgRecordSingletonInstance().loadMsgRecordListInBackground();
        // The full menu load fetches the user's own and subscribed channels from the server before
        // rebuilding, unlike refreshMainMenuInBackground.
        WELVEBEXApplication.getMainMenuSingletonInstance().loadMainMenuInBackground();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy means no later broadcast reaches adapters of a
        // destroyed screen.
        WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button only toggles the drawer and consumes the event. All other items go to
        // the base class.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(mMainMenuListView)) {
                mDrawerLayout.closeDrawer(mMainMenuListView);
            } else {
                mDrawerLayout.openDrawer(mMainMenuListView);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openConversation(NewMsgLogData newMsgLogData) {
        // Channel type 2, which the menu listener sets for private channels, opens WallActivity;
        // every other type opens ChatActivity. Both receive the log data under ChatActivity's key.
        Intent intent = new Intent(this, newMsgLogData.getChannelType() == 2 ? WallActivity.class : ChatActivity.class);
        intent.putExtra(ChatActivity.NEW_MSG_LOG_DATA_KEY, newMsgLogData);
        startActivity(intent);
    }

    private class MainMenuItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MainMenuItemData itemData = (MainMenuItemData) mMainMenuAdapter.getItem(position);
            // The drawer closes before the switch, so it closes for every item, including section
            // headers and the conversations entry that do nothing else.
            mDrawerLayout.closeDrawer(mMainMenuListView);
            // Built for every tap but filled and used only by the two channel cases.
            NewMsgLogData newMsgLogData = new NewMsgLogData();
            switch (itemData.getItemType()) {
                case MainMenuItemData.ITEM_TYPE_USERPROFILE:
                case MainMenuItemData.ITEM_TYPE_SETTING:
                    Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                    // One settings screen serves two items: the settings item passes 0 and the
                    // profile item passes 1.
                    settingsIntent.putExtra(SettingsListViewAdapter.KEY_OF_DATE_SETTINGS_TYPE,
                            itemData.getItemType() == MainMenuItemData.ITEM_TYPE_SETTING ? 0 : 1);
                    startActivity(settingsIntent);
                    break;
                case MainMenuItemData.ITEM_TYPE_CHANNEL_MARKET:
                    startActivity(new Intent(MainActivity.this, ChannelMarketActivity.class));
                    break;
                case MainMenuItemData.ITEM_TYPE_CHANNEL_SEARCH:
                    startActivity(new Intent(MainActivity.this, ChannelSearchActivity.class));
                    break;
                case MainMenuItemData.ITEM_TYPE_PROMOTION:
                    startActivity(new Intent(MainActivity.this, ChannelPromotionActivity.class));
                    break;
                case MainMenuItemData.ITEM_TYPE_MY_PUBLIC_CHANNEL:
                case MainMenuItemData.ITEM_TYPE_SUBSCRIBED_PUBLIC_CHANNEL:
                    // Public channels use channel type 3 and carry their ADNo in the mobile field.
                    // This matches arrangeMainMenu, which keys type-3 unread counts by
                    // getMobile().
                    newMsgLogData.setChannelType(3);
                    newMsgLogData.setMobile(((PublicChannelData) itemData.getDataObject()).getADNo());
                    openConversation(newMsgLogData);
                    break;
                case MainMenuItemData.ITEM_TYPE_MY_PRIVATE_CHANNEL:
                case MainMenuItemData.ITEM_TYPE_JOINED_PRIVATE_CHANNEL:
                    // Private channels use channel type 2 and carry their ChannelID.
                    // openConversation routes these to WallActivity, and arrangeMainMenu keys
                    // their unread counts by ChannelID.
                    newMsgLogData.setChannelType(2);
                    newMsgLogData.setChannelID(((PrivateChannelData) itemData.getDataObject()).getChannelID());
                    openConversation(newMsgLogData);
                    break;
                // Also covers the section headers built with ITEM_TYPE_UNKNOWN, so tapping a
                // header only closes the drawer.
                default:
                    // ITEM_TYPE_MSG_RECORD: the conversations are this screen
                    break;
            }
        }
    }

    private class MsgRecordItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MsgRecordItemData itemData = (MsgRecordItemData) mMsgRecordAdapter.getItem(position);
            // Rows of type 1 carry a PosterData, which opens through PosterOpenAsyncTask. Rows of
            // type 2 carry a NewMsgLogData. Rows of any other type ignore the tap.
            if (itemData.getItemType() == 1) {
                new PosterOpenAsyncTask(MainActivity.this, (PosterData) itemData.getDataObject()).execute();
            } else if (itemData.getItemType() == 2) {
                openConversation((NewMsgLogData) itemData.getDataObject());
            }
        }
    }

    private class MsgRecordItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final MsgRecordItemData itemData = (MsgRecordItemData) mMsgRecordAdapter.getItem(position);
            // Only rows of type 2 (conversations) can be deleted. Returning false leaves the press
            // unconsumed for every other row.
            if (itemData.getItemType() != 2) {
                return false;
            }
            // Deletion waits for confirmation. The cancel button has no listener, so it only
            // dismisses the dialog.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.delete_conversation_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new DeleteConversationAsyncTask().execute(itemData);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return true;
        }
    }

    /**
     * Deletes the conversation's log record through the message control singleton on a background
     * thread, then returns the same item so onPostExecute knows which row to drop. Removal from
     * the adapter and the reloads happen back on the UI thread.
     */
    private class DeleteConversationAsyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            MsgRecordItemData itemData = (MsgRecordItemData) params[0];
            WELVEBEXApplication.getMessageControlSingletonInstance().deleteNewMsgLogData((NewMsgLogData) itemData.getDataObject());
            return itemData;
        }

        @Override
        protected void onPostExecute(Object result) {
            mMsgRecordAdapter.deleteData((MsgRecordItemData) result);
            // The row vanishes at once through deleteData. The reload and menu rebuild then bring
            // the record list and unread counts in line with the database.
            WELVEBEXApplication.getMsgRecordSingletonInstance().loadMsgRecordListInBackground();
            WELVEBEXApplication.getMainMenuSingletonInstance().refreshMainMenuInBackground();
        }
    }
}
