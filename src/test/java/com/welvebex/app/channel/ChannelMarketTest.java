/*
 * Exercises the channel market screens against the stub server's seed channels: the four tabs, a
 * category list that pages as the user scrolls, search, the channel detail page, and the channel
 * information screen with subscribe, cancel and recommend. Each test resets the server, signs in
 * one user and empties the main menu's list of subscribed channel ADNOs, so the app's own record
 * of subscriptions starts out empty. Each screen is built directly with Robolectric from the
 * intent the previous screen started. waitFor polls the main looper until adapters, views or the
 * server's request log reach the expected state.
 */
package com.welvebex.app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.ChatActivity;
import com.welvebex.app.ContactSelectorActivity;
import com.welvebex.app.R;
import com.welvebex.app.TestSupport;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.channel.market.ChannelDetailActivity;
import com.welvebex.app.channel.market.ChannelMarketActivity;
import com.welvebex.app.channel.market.ChannelSearchActivity;
import com.welvebex.app.channel.market.TheCategorizedChannelListActivity;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.channel.market.data.ChannelMarketCategoryItemData;
import com.welvebex.app.channel.market.data.ChannelMarketChannelItemData;
import com.welvebex.app.channel.market.data.ChannelMarketLoadingItemData;
import com.welvebex.app.channel.market.data.ChannelMarketPosterItemData;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The channel market's tabs, a category's paged list, search, the channel page and the channel information. */
@RunWith(RobolectricTestRunner.class)
public class ChannelMarketTest {

    /**
     * ADNOs of two seed channels: NEWS is the channel the detail page shows as Daily News, and
     * COFFEE is the one whose name the information screen loads.
     */
    private static final String NEWS = "+886900000101";
    private static final String COFFEE = "+886900000105";

    private StubServer mServer;
    /**
     * The signed-in user; its mobile is checked against the server's subscriber lists and used to
     * change its auth code.
     */
    private StubServer.User mMe;

    @BeforeClass
    public static void startServer() {
        StubServer.shared();
    }

    @Before
    public void setUp() {
        mServer = TestSupport.server();
        mMe = TestSupport.signIn("+886", "0912000001", "Me");
        // Without this, ADNOs left in the main menu singleton could make a channel look subscribed
        // before the test subscribes it.
        WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().clear();
    }

    @Test
    public void theTabsListChannelsAndCategoriesFromTheServer() {
        ChannelMarketActivity market = Robolectric.buildActivity(ChannelMarketActivity.class).setup().get();

        // Tab 0 shows six channels; its first row is a poster row holding three posters, which
        // titles does not count.
        ListView hot = tab(market, 0);
        waitFor(() -> titles(hot).size() == 6);
        assertEquals(Arrays.asList("Daily News", "Night Market Eats", "Deal Hunters", "Tech Talk", "Island Trails",
                "Coffee Corner"), titles(hot));
        ChannelMarketPosterItemData posters = (ChannelMarketPosterItemData) hot.getAdapter().getItem(0);
        assertEquals(3, posters.getPosterDataList().size());

        // The top tab prefixes each title with its rank, from 1 to 6.
        ListView top = tab(market, 1);
        waitFor(() -> titles(top).size() == 6);
        assertEquals("1. Tech Talk", titles(top).get(0));
        assertEquals("6. Deal Hunters", titles(top).get(5));

        ListView categories = tab(market, 2);
        // The category tab's last row first holds a loading placeholder; the wait lasts until the
        // fourth category replaces it.
        waitFor(() -> categories.getAdapter().getCount() == 4 && !(categories.getAdapter().getItem(3) instanceof ChannelMarketLoadingItemData));
        assertEquals("Shopping", ((ChannelMarketCategoryItemData) categories.getAdapter().getItem(3)).getCategoryName());

        ListView latest = tab(market, 3);
        waitFor(() -> titles(latest).size() == 6);
        assertEquals("Coffee Corner", titles(latest).get(0));
    }

    @Test
    public void aCategoryOpensItsListWhichPagesAgainstTheTotalCount() {
        // Thirty extra channels in category 4, with SN 300 to 329 and ADNOs built from the same
        // numbers, are added to the server's Channels table; with the one seed channel already in
        // that category, the list reaches 31.
        StringBuilder rows = new StringBuilder("[");
        for (int i = 0; i < 30; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"SN\": ").append(300 + i).append(", \"ADNO\": \"+886900000")
                    .append(300 + i).append("\", \"Name\": \"Shop ").append(i).append("\", \"CategoryNo\": 4, ")
                    .append("\"Owner\": \"+886911000104\", \"Subscribers\": 0, \"Evaluate\": 0}");
        }
        mServer.addRows("Channels", rows.append("]").toString());
        ChannelMarketActivity market = Robolectric.buildActivity(ChannelMarketActivity.class).setup().get();
        ListView categories = tab(market, 2);
        waitFor(() -> categories.getAdapter().getCount() == 4 && !(categories.getAdapter().getItem(3) instanceof ChannelMarketLoadingItemData));

        // Row 3 is the Shopping category; the click only starts TheCategorizedChannelListActivity,
        // which is then built from the captured intent.
        click(categories, 3);
        Intent opened = shadowOf(market).getNextStartedActivity();
        assertEquals(TheCategorizedChannelListActivity.class.getName(), opened.getComponent().getClassName());
        TheCategorizedChannelListActivity shopping = Robolectric.buildActivity(TheCategorizedChannelListActivity.class, opened).setup().get();
        ListView list = (ListView) shopping.findViewById(R.id.listViewData);
        // The first page holds 25 channels, and the adapter count must equal them, so no loading
        // row is left.
        waitFor(() -> titles(list).size() == 25 && list.getAdapter().getCount() == 25);
        assertEquals("Deal Hunters", titles(list).get(0));

        // Scrolling to the end fetches the next page: 25 plus the remaining 6 makes 31.
        scrollToTheEnd(list);
        waitFor(() -> titles(list).size() == 31 && list.getAdapter().getCount() == 31);
        // With all 31 held against the total count, a second scroll must not ask for a third page,
        // so the request log shows two getClassifiedChannel calls.
        scrollToTheEnd(list);
        idle();
        assertEquals("all 31 are held: no third page", 2, count(mServer.requests(), "ChannelService/getClassifiedChannel"));
    }

    @Test
    public void searchOpensTheResultsAndAnUnknownWordFindsNone() {
        ChannelMarketActivity market = Robolectric.buildActivity(ChannelMarketActivity.class).setup().get();
        // The SearchView is a private field; submitting a query starts ChannelSearchActivity
        // instead of filtering in place.
        SearchView searchView = ReflectionHelpers.getField(market, "mSearchView");
        searchView.setQuery("coffee", true);
        Intent opened = shadowOf(market).getNextStartedActivity();
        assertEquals(ChannelSearchActivity.class.getName(), opened.getComponent().getClassName());

        ChannelSearchActivity search = Robolectric.buildActivity(ChannelSearchActivity.class, opened).setup().get();
        ListView results = (ListView) search.findViewById(R.id.listViewData);
        // Only the seed channel named Coffee Corner matches.
        waitFor(() -> titles(results).size() == 1);
        assertEquals("Coffee Corner", titles(results).get(0));

        SearchView again = ReflectionHelpers.getField(search, "mSearchView");
        again.setQuery("opera", true);
        // A word with no match must empty the list; the wait needs the second searchChannel
        // request and mLoading back to false, and idle then lets the adapter show the empty
        // result.
        waitFor(() -> count(mServer.requests(), "ChannelService/searchChannel") == 2
                && !(Boolean) ReflectionHelpers.getField(search, "mLoading"));
        idle();
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void theChannelPageSubscribesAndASubscribedChannelOpensItsChat() {
        ChannelMarketActivity market = Robolectric.buildActivity(ChannelMarketActivity.class).setup().get();
        ListView hot = tab(market, 0);
        waitFor(() -> titles(hot).size() == 6);

        // Row 0 of the hot tab is the poster row, so row 1 is the first channel, Daily News.
        click(hot, 1);
        Intent opened = shadowOf(market).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), opened.getComponent().getClassName());
        ChannelDetailActivity detail = Robolectric.buildActivity(ChannelDetailActivity.class, opened).setup().get();
        assertEquals("Daily News", ((TextView) detail.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("The day's headlines every morning", ((TextView) detail.findViewById(R.id.textViewDescription)).getText().toString());
        // The subtitle joins the channel code label with the digits the detail screen shows for
        // this channel.
        assertEquals(detail.getString(R.string.channel_code) + " 101", detail.getSupportActionBar().getSubtitle().toString());

        // Subscribing must tell the server, finish the detail page and open the channel's chat.
        detail.findViewById(R.id.buttonSubscribe).performClick();
        waitFor(detail::isFinishing);
        assertTrue(mServer.subscribers(NEWS).contains(mMe.mobile));
        assertChatOf(shadowOf(detail).getNextStartedActivity(), NEWS);

        // A fresh market screen now treats the channel as subscribed, so the same row opens the
        // chat directly instead of the detail page.
        ChannelMarketActivity again = Robolectric.buildActivity(ChannelMarketActivity.class).setup().get();
        ListView hotAgain = tab(again, 0);
        waitFor(() -> titles(hotAgain).size() == 6);
        click(hotAgain, 1);
        assertChatOf(shadowOf(again).getNextStartedActivity(), NEWS);
    }

    @Test
    public void channelInformationSubscribesUnsubscribesAfterTheConfirmAndRecommends() {
        StubServer.User bob = mServer.registerUser("+886", "0912000002", "Bob");
        // Only the channel type and ADNO are set; the information screen loads the name and
        // subscription state from the server, hence the wait for the name.
        NewMsgLogData log = new NewMsgLogData();
        log.setChannelType(3);
        log.setMobile(COFFEE);
        Intent intent = new Intent().putExtra(ChannelInformationActivity.KEY_OF_CHANNEL_DATA, ChannelData.channelDataFromNewMsgLogData(log));
        ChannelInformationActivity info = Robolectric.buildActivity(ChannelInformationActivity.class, intent).setup().get();
        TextView name = (TextView) info.findViewById(R.id.textViewName);
        Button subscribe = (Button) info.findViewById(R.id.buttonSubscribe);
        Button cancel = (Button) info.findViewById(R.id.buttonCancelSubscribe);
        waitFor(() -> name.getText().toString().equals("Coffee Corner"));
        assertTrue(subscribe.isShown());
        assertFalse(cancel.isShown());

        // After subscribing, the cancel button replaces the subscribe button.
        subscribe.performClick();
        waitFor(() -> cancel.isShown() && cancel.isEnabled());
        assertTrue(mServer.subscribers(COFFEE).contains(mMe.mobile));

        // a refused cancel shows the error's text and keeps the subscription
        mServer.setAuthCode(mMe.mobile, "REVOKED");
        cancel.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> info.getString(R.string.connect_server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mServer.subscribers(COFFEE).contains(mMe.mobile));
        mServer.setAuthCode(mMe.mobile, mMe.authCode);

        // With the real code, a confirmed cancel removes the subscription and brings the subscribe
        // button back.
        cancel.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> subscribe.isShown() && subscribe.isEnabled());
        assertFalse(mServer.subscribers(COFFEE).contains(mMe.mobile));

        // Recommend opens the contact picker; a one-contact result is fed back as the picker would
        // return it, and the app sends a record containing the channel name to that contact's
        // server inbox.
        info.findViewById(R.id.buttonRecommend).performClick();
        Intent picker = shadowOf(info).getNextStartedActivity();
        assertEquals(ContactSelectorActivity.class.getName(), picker.getComponent().getClassName());
        ContactData picked = new ContactData();
        picked.setMobile(bob.mobile);
        picked.setName("Bob");
        ArrayList<ContactData> selected = new ArrayList<>();
        selected.add(picked);
        shadowOf(info).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(ContactSelectorActivity.KEY_OF_CONTACT_SELECTED_LIST, selected));
        waitFor(() -> !mServer.inbox(bob.mobile).isEmpty());
        JsonNode card = mServer.inbox(bob.mobile).get(0);
        assertEquals(98, card.path("MsgType").asInt());
        assertTrue(card.path("Content").asText().contains("Coffee Corner"));
    }

    /**
     * The chat's intent must carry a NewMsgLogData under NEW_MSG_LOG_DATA_KEY with channel type 3
     * and the channel's ADNO.
     */
    private static void assertChatOf(Intent intent, String adNo) {
        assertNotNull(intent);
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        NewMsgLogData log = intent.getParcelableExtra("NEW_MSG_LOG_DATA_KEY");
        assertEquals(3, log.getChannelType());
        assertEquals(adNo, log.getMobile());
    }

    /** The list of a market tab, after pressing that tab. */
    private static ListView tab(ChannelMarketActivity market, int position) {
        // Selecting the action bar navigation item switches the pager; after idle, the page's
        // fragment is found by the tag a FragmentPagerAdapter gives it, built from the pager id
        // and the position.
        market.getSupportActionBar().setSelectedNavigationItem(position);
        idle();
        return (ListView) market.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPagerMarket + ":" + position).getView()
                .findViewById(R.id.listViewData);
    }

    private static List<String> titles(ListView list) {
        // Collects the titles of channel rows only, skipping poster, category and loading rows, so
        // sizes count channels.
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ChannelMarketChannelItemData) {
                titles.add(((ChannelMarketChannelItemData) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    private static void click(ListView list, int position) {
        // No row view is passed, and the position doubles as the row id.
        list.performItemClick(null, position, position);
    }

    /** The user scrolls to the last row and lets go. */
    private static void scrollToTheEnd(ListView list) {
        // The scroll listener is a private field of the list. onScroll reports the last five rows
        // as visible (count 25 gives first visible 20), and the change to the idle state then lets
        // the listener decide whether to load more.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getAdapter().getCount();
        listener.onScroll(list, count - 5, 5, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static int count(List<String> requests, String action) {
        // Counts exact matches of the action in the server's request log.
        int n = 0;
        for (String request : requests) {
            n += request.equals(action) ? 1 : 0;
        }
        return n;
    }

    private static void idle() {
        // Advances the main looper by 100 ms of simulated time, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Same polling as in the chat test: a 15-second wall-clock limit, with a 20 ms sleep after
        // each 100 ms looper step.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
