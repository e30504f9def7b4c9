/*
 * Drives the promotion screens in Robolectric against a shared stub server. Each test seeds
 * promotion rows where it needs them, builds the categories activity, waits for its three entries,
 * clicks one and builds the list activity from the intent that click recorded. The list tests read
 * promotion titles through subjects, and each asynchronous step is awaited through waitFor, which
 * advances the main looper while background work completes. The nearby cases plant a device
 * location in every location provider before the categories open. The last test follows a
 * promotion into its detail page, checks the URL its web view loads, subscribes and goes back.
 */
package com.welvebex.app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welvebex.app.R;
import com.welvebex.app.TestSupport;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.channel.promotion.ChannelPromotionActivity;
import com.welvebex.app.channel.promotion.ChannelPromotionDetailActivity;
import com.welvebex.app.channel.promotion.ChannelPromotionListActivity;
import com.welvebex.app.channel.promotion.data.ChannelPromotionCategoryItemData;
import com.welvebex.app.channel.promotion.data.ChannelPromotionChannelItemData;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The promotion categories, a category's promotions, nearby ones, the promotion page and subscribe. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPromotionTest {

    /**
     * The stub server for the current test, fetched from TestSupport in setUp.
     */
    private StubServer mServer;
    /**
     * The signed-in user; the subscribe test looks for this user's mobile among the channel's
     * subscribers.
     */
    private StubServer.User mMe;

    @BeforeClass
    public static void startServer() {
        // Starts the shared stub server once for the whole class; each test then fetches it again
        // in setUp.
        StubServer.shared();
    }

    @Before
    public void setUp() {
        mServer = TestSupport.server();
        // Every test runs as this user, signed in before any activity is built.
        mMe = TestSupport.signIn("+886", "0912000001", "Me");
        // Empties the app-wide list of subscribed channel ADNOs, since the subscribe test asserts
        // that an ADNO was added to it and a leftover entry would let that check pass without a
        // subscription.
        WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().clear();
    }

    @Test
    public void theCategoriesListAndACategoryPagesItsPromotionsAsItScrolls() {
        // Builds a JSON array of 30 rows, SN 100 to 129, titled "Coffee day 0" to "Coffee day 29",
        // all under one ADNO and with a start long past and an end far ahead, so each one is
        // current.
        StringBuilder rows = new StringBuilder("[");
        for (int i = 0; i < 30; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"SN\": ").append(100 + i)
                    .append(", \"ADNO\": \"+886900000105\", \"Subject\": \"Coffee day ").append(i)
                    .append("\", \"StartTime\": \"2014-01-01\", \"EndTime\": \"2099-12-31\", \"Lat\": 25.0, \"Lng\": 121.5}");
        }
        mServer.addRows("Promotions", rows.append("]").toString());

        ChannelPromotionActivity categories = Robolectric.buildActivity(ChannelPromotionActivity.class).setup().get();
        ListView categoryList = (ListView) categories.findViewById(R.id.listViewData);
        // Waits for three entries and for the third to be a category item, so the titles read
        // below come from real category data.
        waitFor(() -> categoryList.getAdapter().getCount() == 3
                && categoryList.getAdapter().getItem(2) instanceof ChannelPromotionCategoryItemData);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            names.add(((ChannelPromotionCategoryItemData) categoryList.getAdapter().getItem(i)).getTitle());
        }
        // The category order fixes the positions the other tests click: 0 hot, 1 latest, 2 nearby.
        assertEquals(Arrays.asList("Hot promotions", "Latest promotions", "Promotions nearby"), names);

        // The list activity is built from the intent this click recorded, not launched by the
        // framework.
        categoryList.performItemClick(null, 0, 0);
        Intent opened = shadowOf(categories).getNextStartedActivity();
        ChannelPromotionListActivity hot = Robolectric.buildActivity(ChannelPromotionListActivity.class, opened).setup().get();
        ListView list = (ListView) hot.findViewById(R.id.listViewData);
        // The first page shows 25 promotions; its first four are rows the stub server already
        // holds, ahead of the 30 seeded here.
        waitFor(() -> subjects(list).size() == 25);
        assertEquals(Arrays.asList("Morning headlines in Taipei", "Taichung night market tour", "Hualien summer sale",
                "Kaohsiung harbour walk"), subjects(list).subList(0, 4));

        // The scroll listener is read from the ListView's private field so the test can call it
        // directly.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First visible 20, with 5 visible out of 25, puts the last row on screen; followed by the
        // idle state, this is what makes the list ask for its next page.
        listener.onScroll(list, 20, 5, 25);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The 4 existing rows plus the 30 seeded make 34, so the second page adds the remaining 9
        // and ends with Coffee day 29 at index 33.
        waitFor(() -> subjects(list).size() == 34);
        assertEquals("Coffee day 29", subjects(list).get(33));
    }

    @Test
    public void nearbyPutsThePromotionsNearestTheDeviceFirst() {
        // Seen from the device at 22.63, 120.30, Pingtung is about 20 km away (0.043 degrees of
        // latitude, 0.188 of longitude) and Tainan about 42 km (0.37 and 0.073), so Pingtung must
        // come before Tainan.
        mServer.addRows("Promotions", "[{\"SN\": 201, \"ADNO\": \"+886900000105\", \"Subject\": \"Tainan coffee walk\","
                + " \"StartTime\": \"2014-01-01\", \"EndTime\": \"2099-12-31\", \"Lat\": 22.9997, \"Lng\": 120.2270},"
                + " {\"SN\": 202, \"ADNO\": \"+886900000105\", \"Subject\": \"Pingtung coffee farm\","
                + " \"StartTime\": \"2014-01-01\", \"EndTime\": \"2099-12-31\", \"Lat\": 22.6727, \"Lng\": 120.4880}]");
        ListView list = (ListView) openNearby(22.63, 120.30).findViewById(R.id.listViewData);
        waitFor(() -> subjects(list).size() == 3);
        // The expected list holds just these three, led by the existing Kaohsiung row as the
        // nearest.
        assertEquals(Arrays.asList("Kaohsiung harbour walk", "Pingtung coffee farm", "Tainan coffee walk"), subjects(list));
    }

    @Test
    public void nearbyWithNoPromotionAroundSaysSoAndCloses() {
        // This point lies far from every stored promotion, so the nearby list finds none.
        ChannelPromotionListActivity nearby = openNearby(35.68, 139.69);
        // The activity finishes itself, and waiting on that also gives the lookup time to complete
        // before the toast is read.
        waitFor(nearby::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.channel_promote_near_not_found),
                ShadowToast.getTextOfLatestToast());
    }

    /** The nearby category opened from the categories screen, the device at lat, lng. */
    private static ChannelPromotionListActivity openNearby(double lat, double lng) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The same fix goes to every provider, so whichever provider the activity reads returns
        // this spot.
        for (String provider : locationManager.getAllProviders()) {
            Location here = new Location(provider);
            here.setLatitude(lat);
            here.setLongitude(lng);
            // Stamps the fix with the current time so it reads as fresh.
            here.setTime(System.currentTimeMillis());
            shadowOf(locationManager).setLastKnownLocation(provider, here);
        }
        ChannelPromotionActivity categories = Robolectric.buildActivity(ChannelPromotionActivity.class).setup().get();
        ListView categoryList = (ListView) categories.findViewById(R.id.listViewData);
        waitFor(() -> categoryList.getAdapter().getCount() == 3
                && categoryList.getAdapter().getItem(2) instanceof ChannelPromotionCategoryItemData);
        // Position 2 is the nearby category.
        categoryList.performItemClick(null, 2, 2);
        return Robolectric.buildActivity(ChannelPromotionListActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aPromotionOpensItsPageAndSubscribesToItsChannel() {
        ChannelPromotionActivity categories = Robolectric.buildActivity(ChannelPromotionActivity.class).setup().get();
        ListView categoryList = (ListView) categories.findViewById(R.id.listViewData);
        // This time the wait checks the second entry, the one clicked next.
        waitFor(() -> categoryList.getAdapter().getCount() == 3
                && categoryList.getAdapter().getItem(1) instanceof ChannelPromotionCategoryItemData);
        categoryList.performItemClick(null, 1, 1);
        ChannelPromotionListActivity latest = Robolectric.buildActivity(ChannelPromotionListActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().get();
        ListView list = (ListView) latest.findViewById(R.id.listViewData);
        // The latest category lists the stub server's four existing rows, led by Hualien summer
        // sale.
        waitFor(() -> subjects(list).size() == 4);
        assertEquals("Hualien summer sale", subjects(list).get(0));

        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(latest).getNextStartedActivity();
        // The first promotion opens the detail activity, which is then built from that intent.
        assertEquals(ChannelPromotionDetailActivity.class.getName(), opened.getComponent().getClassName());
        ChannelPromotionDetailActivity page = Robolectric.buildActivity(ChannelPromotionDetailActivity.class, opened).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webview);
        // The page loads the server's promotion page for this promotion's SN, 4, under the stub
        // server's base URL.
        assertEquals(mServer.baseUrl() + "CH/PRM.aspx?SN=4", shadowOf(webView).getLastLoadedUrl());

        page.findViewById(R.id.buttonSubscribe).performClick();
        // The subscription reaches the server under the promotion's channel ADNO, +886900000106,
        // for the signed-in user.
        waitFor(() -> mServer.subscribers("+886900000106").contains(mMe.mobile));
        // Waiting until the button is enabled again lets the subscribe call finish on the main
        // thread before the local list is checked.
        waitFor(() -> page.findViewById(R.id.buttonSubscribe).isEnabled());
        // The ADNO also lands in the app-wide subscribed list that setUp cleared.
        assertTrue(WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains("+886900000106"));

        page.findViewById(R.id.buttonBack).performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * Collects the titles of promotion items only, in adapter order, skipping any other kind of
     * item the adapter holds, so the counts the tests wait for are counts of promotions.
     */
    private static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ChannelPromotionChannelItemData) {
                subjects.add(((ChannelPromotionChannelItemData) adapter.getItem(i)).getTitle());
            }
        }
        return subjects;
    }

    private static void waitFor(BooleanSupplier condition) {
        // The 15 second limit is wall-clock time, since background threads run in real time while
        // the looper is advanced by hand.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper tasks due within the next 100 ms of virtual time, which
            // delivers results that background work posted.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short real pause lets background threads progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A condition still false after 15 seconds fails the test.
        throw new AssertionError("timed out");
    }
}
