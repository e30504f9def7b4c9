/*
 * Tests MainActivity's menu and conversation list, the background WELVEBEXService poll, push and
 * boot triggers, and notifications, all against the stub server. setUp signs this user in and
 * registers Bob. Tests then seed the database directly with insertWelcomeMessage, or queue
 * messages on the server and start the service, whose passes write conversations to the database.
 * Screens are built with Robolectric and checked by building row views for adapter positions that
 * recordPosition finds. Asynchronous results are awaited with TestSupport.waitUntil, and started
 * activities are read from the shadow's queue.
 */
package com.welvebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvebex.app.adapter.SettingsListViewAdapter;
import com.welvebex.app.cache.ContactsSingleton;
import com.welvebex.app.channel.market.ChannelDetailActivity;
import com.welvebex.app.channel.market.ChannelMarketActivity;
import com.welvebex.app.channel.market.ChannelSearchActivity;
import com.welvebex.app.channel.promotion.ChannelPromotionActivity;
import com.welvebex.app.data.MainMenuItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.MsgRecordItemData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.db.DBControlSingleton;
import com.welvebex.app.service.WELVEBEXService;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.WallActivity;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu, the conversation list, receiving messages, notifications and boot. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StubServer mServer;
    private StubServer.User mMe;
    private StubServer.User mBob;
    private DBControlSingleton mDB;

    @Before
    public void setUp() {
        mServer = TestSupport.server();
        mMe = TestSupport.signIn("+886", "0911000202", "Mom");
        mBob = mServer.registerUser("+886", "0912000001", "Bob");
        mDB = WELVEBEXApplication.getDBControlSingletonInstance();
    }

    /** The welcome message, stored as RegisterActivity's verify stores it. */
    private void insertWelcomeMessage() {
        // The other tests expect +886900000001 to appear in the list under the customer service
        // title.
        MsgLogRecipientData welcome = new MsgLogRecipientData();
        welcome.setBatchID(ACUtility.getUUIDString());
        welcome.setMobile("+886900000001");
        welcome.setContent(ACUtility.getResourceString(R.string.welcom_to_welvebex));
        welcome.setMsgType(1);
        welcome.setCreateTime(ACUtility.getNowFormattedDateString());
        // The true flag means the row is stored like a received message.
        mDB.insertMessage(welcome, true);
    }

    private static int countPolls(StubServer server) {
        // Each poll of the inbox shows up in the server log as one GetMyNewMessageService request.
        return Collections.frequency(server.requests(), "GetMyNewMessageService");
    }

    /** The position of the conversation with that mobile in the list, or -1. */
    private static int recordPosition(ListView listView, String mobile) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            MsgRecordItemData item = (MsgRecordItemData) listView.getAdapter().getItem(i);
            // Rows of item type 2 are conversations; other rows, such as the banner at position 0,
            // are skipped.
            if (item.getItemType() == 2 && ((NewMsgLogData) item.getDataObject()).getMobile().equals(mobile)) {
                return i;
            }
        }
        return -1;
    }

    /** The conversation row of that mobile as the screen draws it, or null. */
    private static View recordRow(ListView listView, String mobile) {
        int position = recordPosition(listView, mobile);
        // A fresh view is built for the row, so the check sees exactly what the adapter binds for
        // this conversation.
        return position < 0 ? null : listView.getAdapter().getView(position, null, listView);
    }

    private static String text(View row, int id) {
        TextView textView = (TextView) row.findViewById(id);
        // A hidden field reads as an empty string, so a hidden unread count can be told apart from
        // a shown one.
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : "";
    }

    private static Intent tapMenu(Activity main, ListView menu, int itemType) {
        // The click passes a null view, so the menu's listener can only use the position; the menu
        // position comes from TestSupport.menuPosition.
        menu.performItemClick(null, TestSupport.menuPosition(menu, itemType), 0);
        // This takes the started intent off the queue, so each tap reads only its own launch.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void mainMenuItemsOpenTheirScreens() throws Exception {
        // Sets up, on the server, a subscription of this user to channel +886900000103, which the
        // menu loads after it opens.
        mServer.setSubscribed("+886900000103", mMe.mobile, true);
        ContactsSingleton contacts = WELVEBEXApplication.getContactsSingletonInstance();
        contacts.updatePrivateChannelInfo("PC1001");
        contacts.updatePrivateChannelInfo("PC1002");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView menu = (ListView) main.findViewById(R.id.listViewMainMenu);
        // The channel rows arrive after the menu first draws, so the taps wait until a subscribed
        // channel row is there.
        TestSupport.waitUntil("the channel rows", () -> TestSupport.menuPosition(menu, MainMenuItemData.ITEM_TYPE_SUBSCRIBED_PUBLIC_CHANNEL) >= 0);

        Intent profile = tapMenu(main, menu, MainMenuItemData.ITEM_TYPE_USERPROFILE);
        assertEquals(SettingsActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra(SettingsListViewAdapter.KEY_OF_DATE_SETTINGS_TYPE, 0));
        Intent settings = tapMenu(main, menu, MainMenuItemData.ITEM_TYPE_SETTING);
        // Defaulting to -1 shows that settings really passes 0 and does not simply leave the extra
        // out.
        assertEquals(0, settings.getIntExtra(SettingsListViewAdapter.KEY_OF_DATE_SETTINGS_TYPE, -1));
        assertEquals(ChannelMarketActivity.class.getName(), tapMenu(main, menu, MainMenuItemData.ITEM_TYPE_CHANNEL_MARKET).getComponent().getClassName());
        assertEquals(ChannelSearchActivity.class.getName(), tapMenu(main, menu, MainMenuItemData.ITEM_TYPE_CHANNEL_SEARCH).getComponent().getClassName());
        assertEquals(ChannelPromotionActivity.class.getName(), tapMenu(main, menu, MainMenuItemData.ITEM_TYPE_PROMOTION).getComponent().getClassName());

        Intent channelChat = tapMenu(main, menu, MainMenuItemData.ITEM_TYPE_SUBSCRIBED_PUBLIC_CHANNEL);
        assertEquals(ChatActivity.class.getName(), channelChat.getComponent().getClassName());
        NewMsgLogData channelLog = channelChat.getParcelableExtra(ChatActivity.NEW_MSG_LOG_DATA_KEY);
        assertEquals(3, channelLog.getChannelType());
        assertEquals("+886900000103", channelLog.getMobile());
        // Opening the menu also cached the subscribed ADNO in the main menu singleton.
        assertTrue(WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains("+886900000103"));

        // Mom manages PC1002 and is a member of PC1001
        Intent myWall = tapMenu(main, menu, MainMenuItemData.ITEM_TYPE_MY_PRIVATE_CHANNEL);
        assertEquals(WallActivity.class.getName(), myWall.getComponent().getClassName());
        assertEquals("PC1002", ((NewMsgLogData) myWall.getParcelableExtra(WallActivity.NEW_MSG_LOG_DATA_KEY)).getChannelID());
        Intent joinedWall = tapMenu(main, menu, MainMenuItemData.ITEM_TYPE_JOINED_PRIVATE_CHANNEL);
        assertEquals("PC1001", ((NewMsgLogData) joinedWall.getParcelableExtra(WallActivity.NEW_MSG_LOG_DATA_KEY)).getChannelID());
    }

    @Test
    public void conversationListShowsWelcomeAndReceivedMessageAndOpensThem() throws Exception {
        insertWelcomeMessage();
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 1, "Hi Mom", "");
        Robolectric.buildService(WELVEBEXService.class).create();
        // The count of 2 covers the welcome conversation plus Bob's.
        TestSupport.waitUntil("the received message", () -> mDB.selectNewMsgLogCount() == 2);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.listViewMsgRecord);
        TestSupport.waitUntil("the rows and the poster", () -> recordRow(list, mBob.mobile) != null
                && ((MsgRecordItemData) list.getAdapter().getItem(0)).getItemType() == 1);

        View welcome = recordRow(list, "+886900000001");
        assertEquals(main.getString(R.string.system_contact_service), text(welcome, R.id.textViewTitle));
        assertEquals(main.getString(R.string.welcom_to_welvebex), text(welcome, R.id.textViewSubTitle));
        View bob = recordRow(list, mBob.mobile);
        // Bob is not in the address book, so his title is his local number.
        assertEquals("0912000001", text(bob, R.id.textViewTitle));
        assertEquals("Hi Mom", text(bob, R.id.textViewSubTitle));
        // One unread message shows as "1"; text() would return "" if the badge were hidden.
        assertEquals("1", text(bob, R.id.textViewUnreadCount));
        assertFalse(text(bob, R.id.textViewTime).isEmpty());

        list.performItemClick(null, recordPosition(list, mBob.mobile), 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(mBob.mobile, ((NewMsgLogData) chat.getParcelableExtra(ChatActivity.NEW_MSG_LOG_DATA_KEY)).getMobile());

        // the banner of channel 101 opens the channel's page (not subscribed yet)
        list.performItemClick(null, 0, 0);
        // A one-element array lets the lambda store the intent it took, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        // The banner opens its channel only after a lookup, so the intent is polled until it
        // appears.
        TestSupport.waitUntil("the poster's channel", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ChannelDetailActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void messageFromAnotherUserArrivesOnTheNextPass() throws Exception {
        Robolectric.buildService(WELVEBEXService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // one pass for the service's start, one for the screen coming to the foreground
        TestSupport.waitUntil("the first passes", () -> countPolls(mServer) >= 2);

        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 1, "Are you there?", "");
        final ListView list = (ListView) main.findViewById(R.id.listViewMsgRecord);
        TestSupport.waitUntil("the next pass", () -> {
            // Each check advances the main looper clock by one second, so the service's delayed
            // next pass comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return recordRow(list, mBob.mobile) != null;
        });
        assertEquals("1", text(recordRow(list, mBob.mobile), R.id.textViewUnreadCount));
        // A pass takes the records it stores, leaving the server inbox empty.
        assertTrue(mServer.inbox(mMe.mobile).isEmpty());
    }

    @Test
    public void pushWakesAPassAtOnce() throws Exception {
        Robolectric.buildService(WELVEBEXService.class).create();
        // After the first pass, the message below arrives only if the push starts another pass
        // right away.
        TestSupport.waitUntil("the service's first pass", () -> countPolls(mServer) >= 1);
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 1, "Ping", "");

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("mobile", mBob.mobile);
        push.putExtra("nickname", "Bob");
        // The push extras give the sender's mobile and nickname; startCommand hands the intent to
        // the service.
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);

        TestSupport.waitUntil("the pushed message", () -> mDB.selectNewMsgLogCount() == 1);
        // The nickname from the push is cached under the sender's mobile.
        assertEquals("Bob", WELVEBEXApplication.getContactsSingletonInstance().getTempNicknameDic().get(mBob.mobile));
    }

    @Test
    public void backgroundMessageMakesANotificationThatOpensTheConversation() throws Exception {
        // With vibration turned off, the notification keeps sound as a default but not vibration,
        // as checked below.
        WELVEBEXApplication.getUserInfoSingletonInstance().setNotificationVibrationPrompt(false);
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 1, "See you", "");
        // No activity is in the foreground, so the received message produces a notification.
        Robolectric.buildService(WELVEBEXService.class).create();

        Application app = RuntimeEnvironment.getApplication();
        final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitUntil("the notification", () -> shadowOf(notificationManager).size() == 1);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertTrue(notification.tickerText.toString().contains("See you"));
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);

        // The saved intent is the one the notification's PendingIntent would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(mBob.mobile, ((NewMsgLogData) tap.getParcelableExtra(ChatActivity.NEW_MSG_LOG_DATA_KEY)).getMobile());
    }

    @Test
    public void bootStartsTheServiceAndAPass() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier start requests so the next one read is the service started by the boot
        // receiver.
        shadowOf(app).clearStartedServices();
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 1, "Good morning", "");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(WELVEBEXService.class.getName(), service.getComponent().getClassName());

        // Robolectric only records the start request, so the service is built with the recorded
        // intent to run its pass.
        Robolectric.buildService(WELVEBEXService.class, service).create();
        TestSupport.waitUntil("the message of the pass", () -> mDB.selectNewMsgLogCount() == 1);
    }

    @Test
    public void deletingAConversationRemovesItAndItsMessages() throws Exception {
        insertWelcomeMessage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.listViewMsgRecord);
        TestSupport.waitUntil("the welcome row", () -> recordPosition(list, "+886900000001") >= 0);
        int position = recordPosition(list, "+886900000001");
        // The conversation is captured before deleting, so its message count can still be queried
        // afterwards.
        NewMsgLogData conversation = (NewMsgLogData) ((MsgRecordItemData) list.getAdapter().getItem(position)).getDataObject();

        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The long press opens a confirmation dialog; only its positive button deletes.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestSupport.waitUntil("the row gone", () -> recordPosition(list, "+886900000001") < 0);
        assertEquals(0, mDB.selectNewMsgLogCount());
        // Deleting the conversation also removes its messages from the database.
        assertEquals(0, mDB.selectMsgLogRecipientCount(conversation));
    }
}
