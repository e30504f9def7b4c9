/*
 * Exercises a private channel's information screen, leaving the channel, and its member list
 * against a stub server seeded with the channel and three registered users. Each test signs in as
 * the manager or a member and opens the wall. It reaches the information screen through
 * openInformation and, from that screen's fifth row, the member list through openMembers, each
 * building the next activity from the intent the previous one started. Server effects are read
 * from the stub, screen effects from row views rebuilt from the adapters, and every asynchronous
 * step is awaited with waitFor.
 */
package com.welvebex.app.wall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.ContactSelectorActivity;
import com.welvebex.app.MainActivity;
import com.welvebex.app.R;
import com.welvebex.app.TestSupport;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.api.PrivateChannelService;
import com.welvebex.app.cache.ContactsSingleton;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.MainMenuItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.MemberData;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.welvebex.app.wall.WallScreens.parceled;
import static com.welvebex.app.wall.WallScreens.scrollToEnd;
import static com.welvebex.app.wall.WallScreens.textIn;
import static com.welvebex.app.wall.WallScreens.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The seeded private channel PC1001 (Dad manages it; Mom and Amy are members): the
 * information screen, leaving, and the member list.
 */
@RunWith(RobolectricTestRunner.class)
public class WallMembersTest {

    /**
     * The channel's ID on the stub server and its key in the app's private channel dictionary.
     */
    private static final String CHANNEL = "PC1001";
    /**
     * The same numbers setUp registers, written with the country code in front; BOB is registered
     * only by the invitation test.
     */
    private static final String DAD = "+886911000201";
    private static final String MOM = "+886911000202";
    private static final String AMY = "+886911000203";
    private static final String BOB = "+886911000204";

    private StubServer mServer;

    /** Before the app starts: ACUtility reads the server's address once, when it loads. */
    @BeforeClass
    public static void startServer() {
        StubServer.shared();
    }

    @Before
    public void setUp() {
        // Registers the three seeded users on every run; channel membership comes from the
        // server's seed.
        mServer = TestSupport.server();
        mServer.registerUser("+886", "0911000201", "Dad");
        mServer.registerUser("+886", "0911000202", "Mom");
        mServer.registerUser("+886", "0911000203", "Amy");
        // Drops any entry an earlier test left, so openInformation can't click before this run's
        // wall has looked the channel up.
        WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().remove(CHANNEL);
    }

    @Test
    public void theManagerRenamesTheChannelAndTheWallShowsIt() {
        TestSupport.signIn("+886", "0911000201", "Dad");
        // The controller is kept so the test can pause and resume the wall later.
        ActivityController<WallActivity> wall = WallScreens.openWall(CHANNEL);
        WallGroupsInformationActivity info = openInformation(wall.get(), true);
        ListView rows = (ListView) info.findViewById(R.id.listViewWallGroups);
        // The manager sees five rows: name, description, icon, background and members; a member
        // gets a sixth, the leave row at index 5.
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("Family", textIn(rowView(rows, 0), R.id.textViewSubTitle));

        // Row views are rebuilt from the adapter each time, so they reflect the adapter's current
        // data rather than a stale layout.
        rows.performItemClick(rowView(rows, 0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the name field itself.
        EditText name = (EditText) shadowOf(dialog).getView();
        name.setText("");
        // The positive button follows the field's text, so it can be checked right after setText.
        assertFalse("an empty name can't be sent", dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Our Family");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server changes first and the row's subtitle only after the reply, so both are
        // awaited separately.
        waitFor(() -> "Our Family".equals(mServer.privateChannel(CHANNEL).path("Name").asText()));
        waitFor(() -> "Our Family".equals(textIn(rowView(rows, 0), R.id.textViewSubTitle)));
        // Pause and resume make the wall read the channel again, which is when its title picks up
        // the new name.
        wall.pause().resume();
        assertEquals("Our Family", wall.get().getTitle().toString());
    }

    @Test
    public void theManagerChangesDescriptionIconAndBackgroundAndTheWallShowsThem() throws Exception {
        // Marks external storage as mounted before anything opens, since the icon step writes into
        // the crop target the screen names.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.signIn("+886", "0911000201", "Dad");
        ActivityController<WallActivity> wall = WallScreens.openWall(CHANNEL);
        WallGroupsInformationActivity info = openInformation(wall.get(), true);
        ListView rows = (ListView) info.findViewById(R.id.listViewWallGroups);

        // Row 1 is the description; same dialog pattern as the name.
        rows.performItemClick(rowView(rows, 1), 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Dad, Mom and Amy");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Dad, Mom and Amy".equals(mServer.privateChannel(CHANNEL).path("Description").asText()));
        waitFor(() -> "Dad, Mom and Amy".equals(textIn(rowView(rows, 1), R.id.textViewSubTitle)));

        // the icon: the host's picker crops into the file the screen names
        rows.performItemClick(rowView(rows, 2), 2, 0);
        // The icon row starts a GET_CONTENT pick for result whose EXTRA_OUTPUT names the file the
        // crop should land in.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File cropped = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The test plays the host's picker: it creates the parent directories, writes a 92 × 92
        // JPEG there and returns OK with an empty intent, since the screen reads the file it
        // named.
        cropped.getParentFile().mkdirs();
        Files.write(cropped.toPath(), WallScreens.jpeg(92, 92));
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent());
        // Waits until the server's Icon no longer holds the seeded file name, then checks that the
        // stub stores a file under the new one.
        waitFor(() -> !"private_1001.png".equals(mServer.privateChannel(CHANNEL).path("Icon").asText()));
        String icon = mServer.privateChannel(CHANNEL).path("Icon").asText();
        assertNotNull(mServer.file(icon));

        // the background: a plain pick
        rows.performItemClick(rowView(rows, 3), 3, 0);
        // Unlike the icon, the background comes back as the picked file's URI in the result's
        // data.
        pick = shadowOf(info).getNextStartedActivityForResult().intent;
        File picture = new File(info.getCacheDir(), "garden.jpg");
        Files.write(picture.toPath(), WallScreens.jpeg(300, 200));
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> !"private_1001_bg.png".equals(mServer.privateChannel(CHANNEL).path("Background").asText()));
        String background = mServer.privateChannel(CHANNEL).path("Background").asText();
        assertNotNull(mServer.file(background));

        // back on the wall: the new icon in the action bar, the new background behind the posts
        wall.pause().resume();
        ImageView home = (ImageView) wall.get().getWindow().getDecorView().findViewById(android.R.id.home);
        ImageView behind = (ImageView) wall.get().findViewById(R.id.imageViewBackground);
        waitFor(() -> width(home) == 92 && width(behind) == 300);
    }

    @Test
    public void aMemberSeesTheInformationReadOnlyAndTheServerRefusesChanges() {
        TestSupport.signIn("+886", "0911000202", "Mom");
        WallGroupsInformationActivity info = openInformation(WallScreens.openWall(CHANNEL).get(), false);
        ListView rows = (ListView) info.findViewById(R.id.listViewWallGroups);
        // Six rows for a member: the manager's five plus the leave row.
        assertEquals(6, rows.getAdapter().getCount());
        assertEquals("Family", textIn(rowView(rows, 0), R.id.textViewSubTitle));
        // For a member, rows 0 to 3 (name, description, icon, background) are disabled, and the
        // icon row's image is hidden.
        for (int i = 0; i < 4; i++) {
            assertFalse(rows.getAdapter().isEnabled(i));
        }
        assertEquals(View.GONE, rowView(rows, 2).findViewById(R.id.imageView1).getVisibility());

        // Calls the service directly as the member, past the disabled rows, to show the server
        // itself refuses and keeps the old name.
        JsonNode reply = PrivateChannelService.updatePrivateChannelName(CHANNEL, "Mine now");
        assertFalse(reply.path("IsSuccess").asBoolean());
        assertEquals("Family", mServer.privateChannel(CHANNEL).path("Name").asText());
    }

    @Test
    public void aMemberLeavesTheChannelAndGetsNoMorePosts() throws Exception {
        TestSupport.signIn("+886", "0911000202", "Mom");
        // A channel post (channel type 2) from the manager, stored locally as if received, so
        // leaving can be seen to delete it.
        MsgLogRecipientData received = new MsgLogRecipientData();
        received.setBatchID("seed-post-1001");
        received.setMsgType(1);
        received.setChannelType(2);
        received.setChannelID(CHANNEL);
        received.setMobile(DAD);
        received.setContent("Welcome to our wall");
        received.setCreateTime(ACUtility.getNowFormattedDateString());
        WELVEBEXApplication.getDBControlSingletonInstance().insertMessage(received, true);
        assertEquals(1, WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipientCount(received));

        ActivityController<WallActivity> wall = WallScreens.openWall(CHANNEL);
        WallGroupsInformationActivity info = openInformation(wall.get(), false);
        ListView rows = (ListView) info.findViewById(R.id.listViewWallGroups);
        // Index 5 exists only for members; it must be the leave row and enabled.
        assertEquals(getString(R.string.wall_channel_leave), textIn(rowView(rows, 5), R.id.textViewTitle));
        assertTrue(rows.getAdapter().isEnabled(5));
        rows.performItemClick(rowView(rows, 5), 5, 0);
        // Confirms the leave in the follow-up dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Leaving finishes the information screen, drops the member on the server and deletes the
        // channel's local posts, so the count falls from 1 to 0.
        waitFor(info::isFinishing);
        assertFalse(mServer.privateChannelMembers(CHANNEL).contains(MOM));
        assertEquals(0, WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipientCount(received));
        // Replays the information screen's result to the wall as an OK return, after which the
        // wall finishes itself.
        shadowOf(wall.get()).receiveResult(new Intent(wall.get(), WallGroupsInformationActivity.class),
                Activity.RESULT_OK, parceled(shadowOf(info).getResultIntent()));
        assertTrue(wall.get().isFinishing());

        // the main menu no longer lists the channel, also after a restart
        assertFalse(WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().containsKey(CHANNEL));
        // Clearing the singleton's static instance field by reflection drops the in-memory cache,
        // so MainActivity builds its menu as after a restart.
        Field instance = ContactsSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ListView menu = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listViewMainMenu);
        // Waits for a non-empty menu; a negative position means no joined-channel entry is left.
        waitFor(() -> menu.getAdapter().getCount() > 0 && TestSupport.menuPosition(menu, MainMenuItemData.ITEM_TYPE_JOINED_PRIVATE_CHANNEL) < 0);

        // The manager posts to the channel through the stub; the former member's inbox must not
        // hold that batch.
        mServer.actAs(DAD, "MessageServiceV5", "ASK", "sendMessage", "ChannelType", "2", "ChannelID", CHANNEL,
                "Type", "1", "BatchID", "after-leave", "Content", "Still there?", "Content2", "");
        for (JsonNode record : mServer.inbox(MOM)) {
            assertFalse("after-leave".equals(record.path("BatchID").asText()));
        }
    }

    @Test
    public void theMemberListShowsNicknamesAndJoinTimesAndPagesIn() {
        // Ten invitations, Guest 10 to Guest 19, as JSON objects of mobile and nickname, sent in
        // one inviteMember call as the manager.
        List<String> invited = new ArrayList<>();
        for (int i = 10; i < 20; i++) {
            invited.add("{\"Mobile\":\"+8869110003" + i + "\",\"Nickname\":\"Guest " + i + "\"}");
        }
        mServer.actAs(DAD, "PrivateChannelService", "ASK", "inviteMember", "ChannelID", CHANNEL,
                "Invitations", "[" + String.join(",", invited) + "]");
        TestSupport.signIn("+886", "0911000202", "Mom");
        // Signed in as a member, so openMembers expects the manager flag to be false.
        MemberActivity members = openMembers(openInformation(WallScreens.openWall(CHANNEL).get(), false), false);

        // newest first, ten a page
        waitFor(() -> nicknames(members).size() == 10);
        // The last one invited is the newest, so Guest 19 heads the first page of ten.
        assertEquals("Guest 19", nicknames(members).get(0));
        // Scrolling to the end loads the next page: 13 in all, ten guests plus three seeded
        // members, with the manager, the earliest to join, last at index 12.
        scrollToEnd(list(members));
        waitFor(() -> nicknames(members).size() == 13);
        assertEquals("Dad", nicknames(members).get(12));
        ListView list = list(members);
        // The last adapter position holds the manager's row.
        View dad = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // The time line starts with the manager label and a full-width dot (U+FF0E) and ends with
        // the join label.
        assertTrue(textIn(dad, R.id.textViewTime).startsWith(getString(R.string.manager) + "\uff0e"));
        assertTrue(textIn(dad, R.id.textViewTime).endsWith(getString(R.string.join)));

        // a reload that the server refuses keeps the first page read from the cache
        mServer.setAuthCode(MOM, "REVOKED");
        // A second screen is built from the same intent after the member's auth code changed, so
        // its reload is refused.
        MemberActivity again = Robolectric.buildActivity(MemberActivity.class, members.getIntent()).setup().get();
        // Two requests in total: the first screen's page load and this screen's refused reload.
        waitFor(() -> Collections.frequency(mServer.requests(), "PrivateChannelService/getLatestPrivateChannelMember") == 2);
        // Gives the refused reply time to be handled before checking that the first page is still
        // shown.
        SystemClock.sleep(300);
        waitFor(() -> nicknames(again).size() == 10);
        assertEquals("Guest 19", nicknames(again).get(0));
    }

    @Test
    public void theManagerInvitesPickedContactsWhoThenGetThePosts() {
        // This user exists on the server but is not a member until invited.
        mServer.registerUser("+886", "0911000204", "Bob");
        TestSupport.signIn("+886", "0911000201", "Dad");
        MemberActivity members = openMembers(openInformation(WallScreens.openWall(CHANNEL).get(), true), true);
        // The three seeded members fill the first page.
        waitFor(() -> nicknames(members).size() == 3);

        // The manager's add-member item starts the contact selector for result.
        assertTrue(shadowOf(members).clickMenuItem(R.id.itemAddMember));
        ShadowActivity.IntentForResult picker = shadowOf(members).getNextStartedActivityForResult();
        assertEquals(ContactSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The test plays the selector: one contact with BOB's mobile, returned in a parcelable
        // list under the selector's own key.
        ContactData bob = new ContactData();
        bob.setMobile(BOB);
        bob.setName("Bob");
        ArrayList<ContactData> picked = new ArrayList<>();
        picked.add(bob);
        Intent result = new Intent().putParcelableArrayListExtra(ContactSelectorActivity.KEY_OF_CONTACT_SELECTED_LIST, picked);
        shadowOf(members).receiveResult(picker.intent, Activity.RESULT_OK, parceled(result));

        // Once the server lists the new member, a member's post to the channel must reach that
        // member's inbox.
        waitFor(() -> mServer.privateChannelMembers(CHANNEL).contains(BOB));
        mServer.actAs(MOM, "MessageServiceV5", "ASK", "sendMessage", "ChannelType", "2", "ChannelID", CHANNEL,
                "Type", "1", "BatchID", "for-bob", "Content", "Hi Bob", "Content2", "");
        boolean delivered = false;
        for (JsonNode record : mServer.inbox(BOB)) {
            // OR-accumulated over the whole inbox, so any record with that batch counts.
            delivered |= "for-bob".equals(record.path("BatchID").asText());
        }
        assertTrue(delivered);
    }

    @Test
    public void theManagerRemovesAMemberByLongPress() {
        TestSupport.signIn("+886", "0911000201", "Dad");
        MemberActivity members = openMembers(openInformation(WallScreens.openWall(CHANNEL).get(), true), true);
        waitFor(() -> nicknames(members).size() == 3);
        ListView list = list(members);
        // Found by the MemberData nickname, not by row order, since the order follows join time.
        int amy = positionOf(list, "Amy");

        // Calls the long-press listener directly with a null view; only the position picks the
        // member.
        list.getOnItemLongClickListener().onItemLongClick(list, null, amy, 0);
        // Item 0 of the member's options dialog, then the positive button of the confirmation
        // dialog.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> !mServer.privateChannelMembers(CHANNEL).contains(AMY));
        waitFor(() -> !nicknames(members).contains("Amy"));
        // Only the chosen member is removed; the other member stays.
        assertTrue(mServer.privateChannelMembers(CHANNEL).contains(MOM));
    }

    // --- helpers ---

    /**
     * Presses the wall's information button once the channel is known (the wall looks it and the
     * user's role up in the background).
     */
    private WallGroupsInformationActivity openInformation(WallActivity wall, boolean manager) {
        // One-element array so the lambda can hand out the intent it captured.
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            if (!WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().containsKey(CHANNEL)) {
                return false;
            }
            // Each attempt clicks again and takes the newest started intent; the wait ends only
            // when the manager flag matches the expected role, so a click made before the role was
            // known is retried.
            wall.findViewById(R.id.buttonInformation).performClick();
            intent[0] = shadowOf(wall).getNextStartedActivityForResult().intent;
            // A missing flag defaults to false and counts as a member.
            return intent[0].getBooleanExtra(WallGroupsInformationActivity.KEY_OF_IS_MANAGER, false) == manager;
        });
        assertEquals(WallGroupsInformationActivity.class.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(WallGroupsInformationActivity.class, parceled(intent[0])).setup().get();
    }

    private MemberActivity openMembers(WallGroupsInformationActivity info, boolean manager) {
        ListView rows = (ListView) info.findViewById(R.id.listViewWallGroups);
        // Row 4 must be the member row before it is clicked.
        assertEquals(getString(R.string.wall_channel_member), textIn(rowView(rows, 4), R.id.textViewTitle));
        rows.performItemClick(rowView(rows, 4), 4, 0);
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(manager, intent.getBooleanExtra(MemberActivity.KEY_OF_MANAGER, !manager));
        return Robolectric.buildActivity(MemberActivity.class, parceled(intent)).setup().get();
    }

    private static int width(ImageView view) {
        Drawable drawable = view.getDrawable();
        // -1 means no bitmap yet, a width no real image has.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    private static String getString(int id) {
        return WELVEBEXApplication.getWELVEBEXApplicationContext().getString(id);
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listViewData);
    }

    /**
     * Asks the adapter for a fresh view with no recycled view to reuse.
     */
    private static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Only MemberData items count; any other adapter entries are skipped.
     */
    private static List<String> nicknames(MemberActivity members) {
        List<String> names = new ArrayList<>();
        ListView list = list(members);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MemberData) {
                // The nickname as shown in the row view, not the data field.
                names.add(textIn(adapter.getView(i, null, list), R.id.textViewNickname));
            }
        }
        return names;
    }

    private static int positionOf(ListView list, String nickname) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MemberData && nickname.equals(((MemberData) item).getNickname())) {
                return i;
            }
        }
        // Fails the test when no member has that nickname.
        throw new AssertionError("no member " + nickname);
    }
}
