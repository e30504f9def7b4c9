/*
 * Drives the app's location screens under Robolectric the way their callers reach them. The chat's
 * and the wall editor's media dialogs start a picker for result, a received chat row starts a
 * viewer, and each screen is also built straight from an intent. Which of the paired screens a
 * caller starts depends on whether a package with the Play services name is installed, so
 * installPlayServices must run before the calling screen is opened. Pickers keep OK disabled until
 * a fix arrives; simulateFix feeds one and waitUntilEnabled turns the main looper in 10 ms steps
 * until the button turns on.
 */
package com.welvebex.app.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.ChatActivity;
import com.welvebex.app.R;
import com.welvebex.app.TestSupport;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.chat.ChatMapMsgItemData;
import com.welvebex.app.wall.WallMessageEditorActivity;
import com.welvebex.app.widget.chat.ChatMapMsgInItemView;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screens as their callers open them: the pickers return "LOCATION" = "lat,lng" from the host's
 * location, the viewers show the point and title of their extras.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest
{
    /**
     * Fresh stub backend per test; tests register users on it and read the inbox it keeps per
     * mobile number.
     */
    private StubServer mServer;

    @Before
    public void setUp()
    {
        mServer = TestSupport.server();
    }

    /**
     * Registers an installed package under the Play services package name; in
     * pickerWithPlayServicesReturnsTheCurrentLocation this call alone flips the availability check
     * from false to true.
     */
    private static void installPlayServices()
    {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /**
     * One-to-one chat (channel type 0) with the given mobile, passed through the activity's own
     * extra key and taken through create, start and resume by setup().
     */
    private static ChatActivity openChat(String mobile)
    {
        NewMsgLogData chat = new NewMsgLogData();
        chat.setChannelType(0);
        chat.setMobile(mobile);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.NEW_MSG_LOG_DATA_KEY, chat);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    // The chat's media dialog, "Share location": the map screen it starts for result
    private static ShadowActivity.IntentForResult pickFromChat(ChatActivity chat)
    {
        chat.findViewById(R.id.imageButtonInsert).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        // The chat's request code for a location pick; the tests replay the result against the
        // started intent.
        assertEquals(6, started.requestCode);
        return started;
    }

    // A received location row of the chat; its button starts the viewer that the host selects
    private static Intent viewFromChatRow(ChatActivity chat)
    {
        // A received message of type 5, the same type the chat test matches in the server inbox,
        // with "lat,lng" in Content and the title in Content2.
        MsgLogRecipientData msg = new MsgLogRecipientData();
        msg.setMsgType(5);
        msg.setChannelType(0);
        msg.setMobile("+886912000002");
        msg.setContent("25.033,121.565");
        msg.setContent2("Taipei 101");
        msg.setCreateTime("2024-05-01 12:00:00 +0800");
        // The row is built on its own, outside any list; its button click is recorded on the chat
        // as a plain startActivity, which the last line reads back.
        ChatMapMsgInItemView row = new ChatMapMsgInItemView(chat);
        row.setItemData(new ChatMapMsgItemData(msg));
        row.findViewById(R.id.buttonMedia).performClick();
        return shadowOf(chat).getNextStartedActivity();
    }

    @Test
    public void chatSendsThePickedLocationToTheOtherUser() throws Exception
    {
        TestSupport.signIn("+886", "0912000001", "Me");
        StubServer.User bob = mServer.registerUser("+886", "0912000002", "Bob");
        ChatActivity chat = openChat(bob.mobile);
        ShadowActivity.IntentForResult started = pickFromChat(chat);
        // No package is installed in this test, so the chat starts the V1 picker.
        assertEquals(LocateMapV1Activity.class.getName(), started.intent.getComponent().getClassName());

        LocateMapV1Activity picker = Robolectric.buildActivity(LocateMapV1Activity.class, started.intent).setup().get();
        // OK stays disabled until a fix arrives.
        assertFalse(picker.findViewById(R.id.buttonOk).isEnabled());
        // The shadow LocationManager delivers the fix to registered listeners; the picker then has
        // up to about 5 s (500 rounds of 10 ms) of looper turns to enable OK.
        simulateFix(25.033, 121.565);
        waitUntilEnabled(picker.findViewById(R.id.buttonOk));
        picker.findViewById(R.id.buttonOk).performClick();
        // Replays the picker's result code and intent to the chat as the framework would on
        // return, which is what sends the location to the server.
        shadowOf(chat).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Polls up to 500 times, idling the main looper and sleeping 10 ms per round, until the
        // recipient's inbox holds a type 5 record; a later match in the same scan replaces an
        // earlier one.
        JsonNode received = null;
        for (int i = 0; i < 500 && received == null; i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            for (JsonNode record : mServer.inbox(bob.mobile))
                if (record.path("MsgType").asInt() == 5)
                    received = record;
        }
        // The sent content is exactly the picker's "lat,lng" string, with no space after the
        // comma.
        assertEquals("25.033,121.565", received.path("Content").asText());
    }

    @Test
    public void chatPicksWithPlayServicesWhenTheHostHasThem()
    {
        TestSupport.signIn("+886", "0912000001", "Me");
        installPlayServices();
        ChatActivity chat = openChat(mServer.registerUser("+886", "0912000002", "Bob").mobile);

        // With the package installed, the chat's picker becomes LocateMapActivity and the row's
        // viewer LocationShowMapActivity instead of the V1 screens.
        assertEquals(LocateMapActivity.class.getName(), pickFromChat(chat).intent.getComponent().getClassName());
        assertEquals(LocationShowMapActivity.class.getName(), viewFromChatRow(chat).getComponent().getClassName());
    }

    private static Location fix(double latitude, double longitude)
    {
        // GPS provider fix stamped with the current time, as a live fix would carry.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void simulateFix(double latitude, double longitude)
    {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The shadow both records the location and notifies listeners registered with it.
        shadowOf(locationManager).simulateLocation(fix(latitude, longitude));
    }

    private static void waitUntilEnabled(View view) throws InterruptedException
    {
        // Same 500 × 10 ms budget as the chat test; the assertion after the loop turns a timeout
        // into a test failure instead of a silent return.
        for (int i = 0; i < 500 && !view.isEnabled(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(view.isEnabled());
    }

    private static Intent showIntent(Class<? extends Activity> screen)
    {
        // LOCATION_VIEW true selects view mode (the JavaScript viewer test sees isView() true);
        // the title and the two doubles feed the marker.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("LOCATION_VIEW", true)
                .putExtra("title", "Taipei 101").putExtra("latitude", 25.033).putExtra("longitude", 121.565);
    }

    /**
     * Depth-first search for a visible TextView whose whole text equals the string; a hidden match
     * doesn't count, and any other leaf view returns false.
     */
    private static boolean showsText(View view, String text)
    {
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void wallEditorPostsThePickedLocation()
    {
        TestSupport.signIn("+886", "0912000001", "Me");
        WallMessageEditorActivity editor = Robolectric.buildActivity(WallMessageEditorActivity.class).setup().get();
        editor.findViewById(R.id.buttonPlusMedia).performClick();
        // The same index 5 as in the chat's media dialog, which here too starts the V1 picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(LocateMapV1Activity.class.getName(), started.intent.getComponent().getClassName());

        // Hands back a made-up OK result instead of running the picker, so this test covers only
        // what the editor does with the "LOCATION" extra.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("LOCATION", "25.033,121.565"));
        editor.findViewById(R.id.buttonPost).performClick();

        // Posting finishes the editor with its message in the result intent under this key; its
        // type and raw content are checked.
        MsgLogRecipientData post = shadowOf(editor).getResultIntent().getParcelableExtra("KEY_OF_RESULT_MSGDATA");
        assertEquals(5, post.getMsgType());
        assertEquals("25.033,121.565", post.getContent());
    }

    @Test
    public void homeLeavesThePickerWithoutALocation()
    {
        // Built with no extras, and home is pressed before any fix.
        LocateMapV1Activity activity = Robolectric.buildActivity(LocateMapV1Activity.class).setup().get();

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));

        assertTrue(activity.isFinishing());
        // No result was set, so the code stays RESULT_CANCELED and the caller gets no "LOCATION".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void pickerWithPlayServicesReturnsTheCurrentLocation() throws Exception
    {
        // Each test runs in a fresh Robolectric application, so the check starts false; the pair
        // of asserts shows the installed package alone decides it.
        assertFalse(WELVEBEXApplication.isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication()));
        installPlayServices();
        assertTrue(WELVEBEXApplication.isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication()));

        LocateMapActivity activity = Robolectric.buildActivity(LocateMapActivity.class).setup().get();
        Button ok = (Button) activity.findViewById(R.id.buttonOk);
        assertFalse(ok.isEnabled());

        simulateFix(24.1477, 120.6736);
        waitUntilEnabled(ok);
        ok.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Latitude and longitude are joined by a comma with each double's own string form: 24.1477
        // and 120.6736 give "24.1477,120.6736".
        assertEquals("24.1477,120.6736", shadowOf(activity).getResultIntent().getStringExtra("LOCATION"));
    }

    @Test
    public void javaScriptPickerReturnsThePointThePageHandsBack()
    {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Seeded before the activity is built, so the page's starting point is this last-known GPS
        // fix rather than a later update.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(22.6273, 120.3014));
        GoogleMapJSActivity activity = Robolectric.buildActivity(GoogleMapJSActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webViewMap);
        // The object the activity registered under the name "WELVEBEX" is fetched from the shadow
        // and called directly, in place of the page's script.
        GoogleMapJSActivity.MapJSInterface page =
                (GoogleMapJSActivity.MapJSInterface) shadowOf(webView).getJavascriptInterface("WELVEBEX");
        assertFalse(page.isView());
        assertEquals("22.6273,120.3014", page.getPoint());

        // A latitude that doesn't parse leaves the screen open and shows location_error as a
        // toast.
        page.pick("north", "120.3");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.location_error), ShadowToast.getTextOfLatestToast());

        // The leading space in the longitude is accepted and dropped: the result is
        // "23.9769,121.6044".
        page.pick("23.9769", " 121.6044");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("23.9769,121.6044", shadowOf(activity).getResultIntent().getStringExtra("LOCATION"));
    }

    @Test
    public void javaScriptViewerShowsThePointAndTitle()
    {
        GoogleMapJSActivity activity = Robolectric.buildActivity(GoogleMapJSActivity.class,
                showIntent(GoogleMapJSActivity.class)).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webViewMap);
        GoogleMapJSActivity.MapJSInterface page =
                (GoogleMapJSActivity.MapJSInterface) shadowOf(webView).getJavascriptInterface("WELVEBEX");

        assertTrue(page.isView());
        assertEquals("25.033,121.565", page.getPoint());
        assertEquals("Taipei 101", page.getTitle());
        // The loaded HTML refers to the interface by the same name it was registered under.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("window.WELVEBEX"));
    }

    @Test
    public void chatRowShowsTheLocationOnTheV1Map()
    {
        TestSupport.signIn("+886", "0912000001", "Me");
        // No package installed, so the row starts the V1 viewer; its intent is then used to build
        // that screen.
        Intent shown = viewFromChatRow(openChat("+886912000002"));
        assertEquals(LocationShowMapV1Activity.class.getName(), shown.getComponent().getClassName());
        LocationShowMapV1Activity activity = Robolectric.buildActivity(LocationShowMapV1Activity.class, shown)
                .setup().get();
        // The tail layout is hidden in view mode.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutTail).getVisibility());

        OverlayItem item = null;
        // Scans the map's overlays for the itemized overlay and reads its first item.
        for (Overlay overlay : ((MapView) activity.findViewById(R.id.map)).getOverlays())
            if (overlay instanceof LocationShowMapV1Activity.MyItemizedOverlay)
                item = ((LocationShowMapV1Activity.MyItemizedOverlay) overlay).createItem(0);
        // Coordinates are held in micro-degrees: 25.033 × 1,000,000 = 25033000 and 121.565 ×
        // 1,000,000 = 121565000.
        assertEquals(25033000, item.getPoint().getLatitudeE6());
        assertEquals(121565000, item.getPoint().getLongitudeE6());
        assertEquals("Taipei 101", item.getTitle());
    }

    @Test
    public void viewerWithPlayServicesShowsTheMarkerTitleAtThePoint()
    {
        // Built directly from showIntent, so no package has to be installed for this screen to
        // run.
        LocationShowMapActivity activity = Robolectric.buildActivity(LocationShowMapActivity.class,
                showIntent(LocationShowMapActivity.class)).setup().get();
        // Only the map fragment's own view tree is searched, so the title and coordinates must be
        // rendered inside it.
        View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();

        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutTail).getVisibility());
        assertTrue(showsText(map, "Taipei 101"));
        // Here the coordinates appear with a comma and a space, unlike the "lat,lng" strings the
        // pickers return.
        assertTrue(showsText(map, "25.033, 121.565"));
    }
}
