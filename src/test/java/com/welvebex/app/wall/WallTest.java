/*
 * Drives the wall and reply screens of private channel PC1001 as Mom, the signed-in user, while
 * the shared StubServer plays Dad through actAs calls. Each test seeds the server first, opens a
 * screen with WallScreens, then waits with waitFor until the adapter or the server shows the
 * expected state, because loading and sending run off the main thread. Screens started for a
 * result are not launched by Robolectric, so the test builds each one from the parceled intent and
 * hands its result back to the opener. Helpers find posts by adapter position and read rows
 * through freshly built views.
 */
package com.welvebex.app.wall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welvebex.app.CalendarDetailActivity;
import com.welvebex.app.R;
import com.welvebex.app.TestSupport;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.channel.market.ChannelDetailActivity;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.data.CalendarData;
import com.welvebex.app.data.MediaShareItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.map.LocationShowMapV1Activity;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.adapter.WallListViewAdapter;
import com.welvebex.app.wall.data.WallChannelMsgItemData;
import com.welvebex.app.wall.data.WallContactMsgItemData;
import com.welvebex.app.wall.data.WallEventMsgItemData;
import com.welvebex.app.wall.data.WallItemData;
import com.welvebex.app.wall.data.WallSendingItemData;
import com.welvebex.app.wall.data.WallMapMsgItemData;
import com.welvebex.app.wall.data.WallMsgItemData;
import com.welvebex.app.wall.data.WallPhotoMsgItemData;
import com.welvebex.app.wall.data.WallUrlMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyEventMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyLoadMoreItemData;
import com.welvebex.app.wall.data.reply.WallReplyMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyPhotoMsgItemData;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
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
 * The wall, as a member of the seeded private channel PC1001 (managed by Dad) runs it: read the
 * wall, post, reply to a post, open an attachment.
 */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    /**
     * Dad and Mom are written as country code plus number without its leading 0, the form that
     * setUp's pairs take on the server and that Mobile fields are compared against.
     */
    private static final String CHANNEL = "PC1001";
    private static final String DAD = "+886911000201";
    private static final String MOM = "+886911000202";

    /**
     * Set again before every test from TestSupport, so each test reads the server it seeded.
     */
    private StubServer mServer;

    /** Before the app starts: ACUtility reads the server's address once, when it loads. */
    @BeforeClass
    public static void startServer() {
        StubServer.shared();
    }

    @Before
    public void setUp() {
        mServer = TestSupport.server();
        // Registering Dad gives the posts made through actAs(DAD) the nickname "Dad" that rows
        // show; signing in as Mom makes her the app's user, so app posts carry MOM.
        mServer.registerUser("+886", "0911000201", "Dad");
        TestSupport.signIn("+886", "0911000202", "Mom");
    }

    @Test
    public void readsTheWallRefreshesAndPagesOlderPosts() {
        for (int i = 1; i <= 10; i++) {
            // Ten text posts from Dad, the app's first page size, so the first load below fills
            // exactly one page.
            post(DAD, 1, "older " + i, "");
        }
        ActivityController<WallActivity> opened = WallScreens.openWall(CHANNEL);
        WallActivity wall = opened.get();
        // newest first: ten of the twelve posts, and more to come
        waitFor(() -> posts(wall).size() == 10);
        assertEquals("older 10", contentOf(wall, 0));
        assertEquals("Dad", textIn(rowView(wall, 0), R.id.textViewNickname));
        // The reply label is fixed text followed by the post's reply count, zero for a fresh post.
        assertEquals("留言 0", textIn(rowView(wall, 0), R.id.textViewReply));

        // another member posts; pulling the list down shows it
        post(DAD, 1, "Fresh news", "");
        // A drag of 400 pixels down the list triggers the refresh that brings the new post to the
        // top.
        pullDown(list(wall));
        waitFor(() -> "Fresh news".equals(contentOf(wall, 0)));

        // scrolling to the end loads the older posts below
        scrollToEnd(list(wall));
        // 13 = the ten older posts, Fresh news, and the two posts the channel already had, the
        // oldest being the welcome post checked next.
        waitFor(() -> posts(wall).size() == 13);
        assertEquals("Welcome to our wall", contentOf(wall, 12));

        // turning the phone keeps the posts
        WallActivity turned = opened.recreate().get();
        waitFor(() -> posts(turned).size() == 13);
    }

    @Test
    public void postsATextThatReachesTheOtherMembers() {
        WallActivity wall = WallScreens.openWall(CHANNEL).get();
        waitFor(() -> posts(wall).size() == 2);

        wall.findViewById(R.id.buttonEdit).performClick();
        // The edit button starts the editor for a result; Robolectric only records it, so the
        // editor is built by hand from that intent.
        ShadowActivity.IntentForResult editorIntent = shadowOf(wall).getNextStartedActivityForResult();
        assertEquals(WallMessageEditorActivity.class.getName(), editorIntent.intent.getComponent().getClassName());
        WallMessageEditorActivity editor = Robolectric.buildActivity(WallMessageEditorActivity.class,
                parceled(editorIntent.intent)).setup().get();
        Button post = (Button) editor.findViewById(R.id.buttonPost);
        // The post button stays disabled until the content field has text.
        assertFalse("an empty post can't be sent", post.isEnabled());
        ((EditText) editor.findViewById(R.id.editTextContent)).setText("Picnic on Sunday");
        assertTrue(post.isEnabled());
        post.performClick();
        assertTrue(editor.isFinishing());
        // The editor's result goes back through a parcel, as between real activities, to the
        // wall's result handler, which sends the post.
        shadowOf(wall).receiveResult(editorIntent.intent, Activity.RESULT_OK, parceled(shadowOf(editor).getResultIntent()));

        // Three posts: the two the wall began with and the new one on top.
        waitFor(() -> "Picnic on Sunday".equals(contentOf(wall, 0)) && posts(wall).size() == 3);
        // The server keeps Posts newest first, so index 0 is the one just sent.
        JsonNode latest = mServer.privateChannel(CHANNEL).path("Posts").get(0);
        assertEquals(MOM, latest.path("Mobile").asText());
        assertEquals("Picnic on Sunday", latest.path("MsgContent").asText());
        // The post is fanned out: Dad's inbox gets a record on channel type 2 with the same
        // content.
        assertTrue(hasRecord(mServer.inbox(DAD), "Picnic on Sunday"));
    }

    @Test
    public void postsAPhotoThatIsUploadedAndReachesTheOtherMembers() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picnic.jpg");
        // The picture is written to the app cache so the picker's answer can point at it by file
        // URI.
        Files.write(picked.toPath(), WallScreens.jpeg(400, 300));
        WallActivity wall = WallScreens.openWall(CHANNEL).get();
        waitFor(() -> posts(wall).size() == 2);
        wall.findViewById(R.id.buttonEdit).performClick();
        ShadowActivity.IntentForResult editorIntent = shadowOf(wall).getNextStartedActivityForResult();
        WallMessageEditorActivity editor = Robolectric.buildActivity(WallMessageEditorActivity.class,
                parceled(editorIntent.intent)).setup().get();

        pickPhoto(editor, R.id.buttonPlusMedia, picked);
        // The editor loads the picked picture asynchronously; the media area turns visible once it
        // has.
        waitFor(() -> editor.findViewById(R.id.relativeLayoutMedia).getVisibility() == View.VISIBLE);
        ((EditText) editor.findViewById(R.id.editTextContent)).setText("At the picnic");
        editor.findViewById(R.id.buttonPost).performClick();
        shadowOf(wall).receiveResult(editorIntent.intent, Activity.RESULT_OK, parceled(shadowOf(editor).getResultIntent()));

        // the photo and its thumbnail are uploaded, the post names the photo and reaches Dad
        waitFor(() -> mServer.privateChannel(CHANNEL).path("Posts").get(0).path("MsgType").asInt() == 4);
        JsonNode latest = mServer.privateChannel(CHANNEL).path("Posts").get(0);
        // For this post the file name sits in MsgContent and the caption in Content2.
        String name = latest.path("MsgContent").asText();
        assertEquals("At the picnic", latest.path("Content2").asText());
        // The copies saved under the app's images path match byte for byte what reached the
        // server, for both the photo and its small_ thumbnail.
        assertArrayEquals(Files.readAllBytes(new File(ACUtility.getImagesPath(), name).toPath()), mServer.file(name));
        assertArrayEquals(Files.readAllBytes(new File(ACUtility.getImagesPath(), "small_" + name).toPath()),
                mServer.file("small_" + name));
        boolean delivered = false;
        for (JsonNode record : mServer.inbox(DAD)) {
            // The |= keeps delivered true once any matching record is seen, across all records in
            // Dad's inbox.
            delivered |= record.path("MsgType").asInt() == 4 && name.equals(record.path("Content").asText());
        }
        assertTrue(delivered);

        // the wall shows it as a photo row on top
        waitFor(() -> posts(wall).size() == 3 && item(wall, 0) instanceof WallPhotoMsgItemData);
        assertEquals("At the picnic", contentOf(wall, 0));
        assertTrue(((WallPhotoMsgItemData) item(wall, 0)).getSmallImageUrl().endsWith("small_" + name));
    }

    @Test
    public void repliesToAPostAndTheWallCountsIt() {
        for (int i = 1; i <= 11; i++) {
            // Eleven replies, one more than the reply screen's first page, so a load-more row
            // appears.
            reply(DAD, "seed-post-1001", "reply " + i);
        }
        WallActivity wall = WallScreens.openWall(CHANNEL).get();
        waitFor(() -> posts(wall).size() == 2);
        // Post index 1, the older of the two existing posts, carries the replies to
        // seed-post-1001.
        assertEquals("留言 11", textIn(rowView(wall, 1), R.id.textViewReply));

        rowView(wall, 1).findViewById(R.id.linearLayoutReply).performClick();
        ShadowActivity.IntentForResult replyIntent = shadowOf(wall).getNextStartedActivityForResult();
        assertEquals(WallActivity.REQUEST_CODE_REPLY, replyIntent.requestCode);
        WallReplyActivity replies = Robolectric.buildActivity(WallReplyActivity.class, parceled(replyIntent.intent)).setup().get();
        // the ten newest, oldest first, under the post and a load-more row
        waitFor(() -> replyContents(replies).size() == 10);
        assertEquals("reply 2", replyContents(replies).get(0));
        ListView list = list(replies);
        int loadMore = positionOf(list, WallReplyLoadMoreItemData.class);
        // Clicking the load-more row fetches the one remaining older reply, which lands first.
        list.performItemClick(null, loadMore, 0);
        waitFor(() -> replyContents(replies).size() == 11);
        assertEquals("reply 1", replyContents(replies).get(0));

        ((EditText) replies.findViewById(R.id.editTextMsg)).setText("See you there");
        replies.findViewById(R.id.buttonSend).performClick();
        // 12 = the eleven seeded replies plus the one just sent.
        waitFor(() -> mServer.privateChannel(CHANNEL).path("Posts").get(1).path("Replies").size() == 12);
        waitFor(() -> replyContents(replies).contains("See you there"));

        // Going back finishes the reply screen with a result that carries the new count to the
        // wall.
        replies.onBackPressed();
        shadowOf(wall).receiveResult(replyIntent.intent, Activity.RESULT_OK, parceled(shadowOf(replies).getResultIntent()));
        waitFor(() -> "留言 12".equals(textIn(rowView(wall, 1), R.id.textViewReply)));
    }

    @Test
    public void anOpenWallShowsAnotherMembersPostAtThePoll() {
        WallActivity wall = WallScreens.openWall(CHANNEL).get();
        waitFor(() -> posts(wall).size() == 2);
        post(DAD, 1, "Kites at noon", "");
        // Runs the app's poll for new messages by hand, which pushes the new post to the open
        // wall.
        WELVEBEXApplication.getMessageControlSingletonInstance().getNewMessageProcess();
        waitFor(() -> "Kites at noon".equals(contentOf(wall, 0)));
    }

    @Test
    public void anOpenReplyScreenShowsAnotherMembersReplyAtThePoll() {
        reply(DAD, "seed-post-1001", "First");
        WallActivity wall = WallScreens.openWall(CHANNEL).get();
        waitFor(() -> posts(wall).size() == 2);
        rowView(wall, 1).findViewById(R.id.linearLayoutReply).performClick();
        Intent replyIntent = shadowOf(wall).getNextStartedActivityForResult().intent;
        WallReplyActivity replies = Robolectric.buildActivity(WallReplyActivity.class, parceled(replyIntent)).setup().get();
        waitFor(() -> replyContents(replies).contains("First"));

        reply(DAD, "seed-post-1001", "Count me in");
        WELVEBEXApplication.getMessageControlSingletonInstance().getNewMessageProcess();
        waitFor(() -> replyContents(replies).contains("Count me in"));
        // a reply is stored without a conversation row of its own
        assertEquals(0, WELVEBEXApplication.getDBControlSingletonInstance().selectNewMsgLogCount());
    }

    @Test
    public void repliesWithAPhotoThatIsUploadedAndShowsUnderThePost() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reply.jpg");
        Files.write(picked.toPath(), WallScreens.jpeg(200, 150));
        WallActivity wall = WallScreens.openWall(CHANNEL).get();
        waitFor(() -> posts(wall).size() == 2);
        rowView(wall, 1).findViewById(R.id.linearLayoutReply).performClick();
        Intent replyIntent = shadowOf(wall).getNextStartedActivityForResult().intent;
        WallReplyActivity replies = Robolectric.buildActivity(WallReplyActivity.class, parceled(replyIntent)).setup().get();

        pickPhoto(replies, R.id.imageButtonInsert, picked);
        // A one-element array lets the lambda keep the reply it found; path(0) on an empty Replies
        // gives a missing node whose MsgType reads 0, so waiting continues.
        JsonNode[] reply = new JsonNode[1];
        waitFor(() -> (reply[0] = mServer.privateChannel(CHANNEL).path("Posts").get(1).path("Replies").path(0)).path("MsgType").asInt() == 4);
        String name = reply[0].path("MsgContent").asText();
        assertEquals(MOM, reply[0].path("Mobile").asText());
        assertArrayEquals(Files.readAllBytes(new File(ACUtility.getImagesPath(), name).toPath()), mServer.file(name));
        assertArrayEquals(Files.readAllBytes(new File(ACUtility.getImagesPath(), "small_" + name).toPath()),
                mServer.file("small_" + name));
        waitFor(() -> {
            ListAdapter adapter = list(replies).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof WallReplyPhotoMsgItemData) {
                    // Only the first photo reply row is checked; it decides the condition.
                    return ((WallReplyPhotoMsgItemData) adapter.getItem(i)).getSmallImageUrl().endsWith("small_" + name);
                }
            }
            return false;
        });
    }

    @Test
    public void opensAVoicePostAfterDownloadingIt() {
        // Downloads are saved only with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 3000 zero bytes; the test checks length only, not content.
        byte[] audio = new byte[3000];
        mServer.putFile("hello.mp3", audio);
        post(DAD, 2, "hello.mp3", "Listen");
        WallActivity wall = WallScreens.openWall(CHANNEL).get();
        // Three = the two existing posts plus the voice post on top.
        waitFor(() -> posts(wall).size() == 3);
        View row = rowView(wall, 0);
        assertEquals("Listen", textIn(row, R.id.textViewContent));

        row.findViewById(R.id.buttonMedia).performClick();
        Intent[] view = new Intent[1];
        // The file is downloaded first and the viewer is started afterwards, so the test polls for
        // the started intent.
        waitFor(() -> (view[0] = shadowOf(wall).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("audio/mpeg", view[0].getType());
        // The intent points at the downloaded file by path, checked by name and size.
        File file = new File(view[0].getData().getPath());
        assertEquals("hello.mp3", file.getName());
        assertEquals(audio.length, file.length());
    }

    @Test
    public void photoLocationLinkEventContactAndChannelRowsOpenTheirViews() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] photo = WallScreens.jpeg(64, 48);
        mServer.putFile("beach.jpg", photo);
        mServer.putFile("small_beach.jpg", photo);
        // Six posts of six types, each with the content form its row reads: file name,
        // coordinates, link, event JSON, contact JSON, channel JSON.
        post(DAD, 4, "beach.jpg", "At the beach");
        post(DAD, 5, "25.033,121.565", "Taipei 101");
        post(DAD, 7, "http://www.example.com/picnic", "");
        post(DAD, 9, "{\"Title\":\"Picnic\",\"Location\":\"Park\",\"StartDate\":\"2014-05-01 10:00\"}", "");
        post(DAD, 6, "{\"FirstName\":\"Amy\",\"LastName\":\"Lin\"}", "");
        post(DAD, 98, "{\"SN\":101,\"ADNO\":\"+886900000101\",\"Name\":\"Daily News\",\"IsSubscribe\":0}", "");
        WallActivity wall = WallScreens.openWall(CHANNEL).get();
        // Eight = the six posts above plus the two already there.
        waitFor(() -> posts(wall).size() == 8);

        Intent view = open(wall, WallPhotoMsgItemData.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // The downloaded photo matches the bytes the server served.
        assertArrayEquals(photo, readFile(new File(view.getData().getPath())));

        view = open(wall, WallMapMsgItemData.class);
        assertEquals(LocationShowMapV1Activity.class.getName(), view.getComponent().getClassName());
        assertEquals(25.033, view.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(121.565, view.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals("Taipei 101", view.getStringExtra("title"));

        view = open(wall, WallUrlMsgItemData.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com/picnic", view.getDataString());

        view = open(wall, WallEventMsgItemData.class);
        assertEquals(CalendarDetailActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("Picnic", ((CalendarData) view.getParcelableExtra(CalendarDetailActivity.KEY_OF_CALENDAR_DATA)).getEventTitle());

        view = open(wall, WallContactMsgItemData.class);
        assertEquals(ContactsContract.Intents.Insert.ACTION, view.getAction());
        assertEquals("Amy Lin", view.getStringExtra(ContactsContract.Intents.Insert.NAME));

        view = open(wall, WallChannelMsgItemData.class);
        assertEquals(ChannelDetailActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("Daily News", ((ChannelData) view.getParcelableExtra("KEY_OF_CHANNEL_DATA")).getName());
    }

    @Test
    public void unsentPostsFromTheDatabaseShowAsSendingRowsAboveThePosts() {
        MsgLogRecipientData unsent = new MsgLogRecipientData();
        unsent.setBatchID("unsent-1");
        unsent.setMsgType(4);
        unsent.setChannelType(2);
        unsent.setChannelID(CHANNEL);
        unsent.setMobile(MOM);
        unsent.setContent("photo.jpg");
        unsent.setContent2("Our picnic");
        unsent.setCreateTime(ACUtility.getNowFormattedDateString());
        unsent.setInOut(1);
        unsent.setFileStatus(1);
        // Written straight to the local database, never to the server, so the wall can show it
        // only from there.
        WELVEBEXApplication.getDBControlSingletonInstance().insertMessage(unsent, false);

        WallActivity wall = WallScreens.openWall(CHANNEL).get();
        // Still two posts: the sending row is not a WallMsgItemData, so posts() skips it.
        waitFor(() -> posts(wall).size() == 2);
        ListView list = list(wall);
        int sending = positionOf(list, WallSendingItemData.class);
        // A smaller adapter position than the first post means the sending row sits above the
        // posts.
        assertTrue(sending < posts(wall).get(0));
        View row = list.getAdapter().getView(sending, null, list);
        assertEquals("Our picnic", textIn(row, R.id.textViewContent));
        assertEquals("Mom", textIn(row, R.id.textViewNickname));
        // The progress bar shows while the file is waiting to be sent.
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBarMedia).getVisibility());
    }

    /** Each message type picks its row, unknown types are left out, and rows survive a parcel. */
    @Test
    public void postsAndRepliesMapToTheirRowsByTypeAndSurviveAParcel() {
        // A result node shaped like the server's answer, built offline with one message for each
        // of eleven type numbers.
        ObjectNode result = ACUtility.getJsonMapper().createObjectNode();
        result.put("IsSuccess", true);
        ObjectNode data = result.putObject("Data");
        data.putArray("MemberList").addObject().put("Mobile", DAD).put("Nickname", "Dad");
        ArrayNode messages = data.putArray("MessageList");
        for (int type : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 98}) {
            messages.addObject().put("Mobile", DAD).put("BatchID", "b" + type).put("MsgType", type)
                    .put("MsgContent", "{\"Name\":\"N\",\"Title\":\"T\",\"FirstName\":\"F\"}")
                    .put("Content2", "c").put("ReplyCount", 2).put("CreateTime", ACUtility.getNowFormattedDateString());
        }
        // Ten posts of item types 3 to 12, and ten replies of 13 to 22, in message order; one of
        // the eleven types yields no row.
        int[] postRows = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        int[] replyRows = {13, 14, 15, 16, 17, 18, 19, 20, 21, 22};

        ArrayList<WallMsgItemData> posts = WallItemData.parseWallResultNode(result);
        ArrayList<WallReplyMsgItemData> replies = WallItemData.parseWallReplyResultNode(result);
        assertEquals(postRows.length, posts.size());
        assertEquals(replyRows.length, replies.size());
        ArrayList<WallItemData> rows = new ArrayList<>();
        for (int i = 0; i < postRows.length; i++) {
            assertEquals(postRows[i], posts.get(i).getItemType());
            assertEquals(replyRows[i], replies.get(i).getItemType());
            assertEquals("Dad", posts.get(i).getMemberData().getNickname());
            rows.add(posts.get(i));
            rows.add(replies.get(i));
        }
        // The first post's content string is the raw MsgContent, while the second's is Content2.
        assertEquals(messages.get(0).path("MsgContent").asText(), posts.get(0).getContentString());
        assertEquals("c", posts.get(1).getContentString());
        assertEquals("T", ((WallReplyEventMsgItemData) replies.get(7)).getEventTitle());

        // the list view draws every row, and the rows come back whole from a parcel
        WallActivity wall = WallScreens.openWall(CHANNEL).get();
        // A separate adapter, not the wall's own, draws every row kind with the wall as context.
        WallListViewAdapter adapter = new WallListViewAdapter(wall);
        MsgLogRecipientData unsent = new MsgLogRecipientData();
        unsent.setCreateTime(ACUtility.getNowFormattedDateString());
        // Adds a sending row, so 21 rows in all go through the parcel.
        rows.add(new WallSendingItemData(unsent));
        adapter.setData(rows);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("rows", rows);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The class loader lets the bundle find the app's Parcelable row classes while reading.
        Bundle copy = parcel.readBundle(WallTest.class.getClassLoader());
        parcel.recycle();
        ArrayList<WallItemData> copied = copy.getParcelableArrayList("rows");
        assertEquals(rows.size(), copied.size());
        for (int i = 0; i < rows.size(); i++) {
            // getView with no view to recycle builds each row kind from scratch.
            assertNotNull(adapter.getView(i, null, list(wall)));
            assertEquals(rows.get(i).getClass(), copied.get(i).getClass());
        }
        // The reply count of the first post survives the parcel.
        assertEquals(2, ((WallMsgItemData) copied.get(0)).getMsgData().getReplyCount());
        // Rows alternate post, reply, so reply i sits at 2i + 1; reply 7, the event reply, is at
        // 15.
        assertEquals("T", ((WallReplyEventMsgItemData) copied.get(15)).getEventTitle());
        // Index 10 = 2 × 5 is post 5, a contact row, whose name is just the FirstName given.
        assertEquals("F", ((WallContactMsgItemData) copied.get(10)).getContactName());
    }

    // --- helpers ---

    private void post(String mobile, int type, String content, String content2) {
        // Posts as that member through the server itself. Channel type 2 matches the wall openWall
        // opens, and nanoTime keeps every BatchID distinct.
        mServer.actAs(mobile, "MessageServiceV5", "ASK", "sendMessage", "ChannelType", "2", "ChannelID", CHANNEL,
                "AD", "", "ChatID", "", "Recipients", "", "Type", String.valueOf(type),
                "BatchID", "b-" + System.nanoTime(), "Content", content, "Content2", content2);
    }

    private void reply(String mobile, String parent, String content) {
        // A reply names its parent post by ParentBatchID rather than by channel, which is passed
        // empty.
        mServer.actAs(mobile, "MessageServiceV5", "ASK", "replyMessage", "ChannelType", "-1", "ParentBatchID", parent,
                "Permission", "0", "AD", "", "ChannelID", "", "Type", "1", "BatchID", "r-" + System.nanoTime(),
                "Content", content, "Content2", "");
    }

    /** Presses the media button of the post of that row type and returns the intent it starts. */
    private static Intent open(WallActivity wall, Class<?> rowType) {
        ListView list = list(wall);
        // Builds the first row of that type anew and clicks its media button.
        list.getAdapter().getView(positionOf(list, rowType), null, list).findViewById(R.id.buttonMedia).performClick();
        Intent[] started = new Intent[1];
        // Some rows download their file before starting the viewer, so the intent is awaited.
        waitFor(() -> (started[0] = shadowOf(wall).getNextStartedActivity()) != null);
        return started[0];
    }

    private static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks "photo from the library" in the screen's media dialog; the host's picker answers with the file. */
    private static void pickPhoto(Activity screen, int insertButton, File picked) {
        screen.findViewById(insertButton).performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = share.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Every item with item type 1 is clicked, not just the first.
            if (((MediaShareItemData) items.getItem(i)).getItemType() == 1) {
                shadowOf(share).clickOnItem(i);
            }
        }
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The dialog item must start the host's content picker, which the test then answers with
        // the file's URI.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static Object item(Activity activity, int post) {
        // Maps the post index to its adapter position, skipping non-post rows.
        return list(activity).getAdapter().getItem(posts(activity).get(post));
    }

    private static boolean hasRecord(List<JsonNode> inbox, String content) {
        for (JsonNode record : inbox) {
            // Only records of channel type 2 count, so a matching content elsewhere does not pass.
            if (record.path("ChannelType").asInt() == 2 && content.equals(record.path("Content").asText())) {
                return true;
            }
        }
        return false;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listViewData);
    }

    /** Adapter positions of the posts shown. */
    private static List<Integer> posts(Activity activity) {
        List<Integer> positions = new ArrayList<>();
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WallMsgItemData) {
                positions.add(i);
            }
        }
        return positions;
    }

    private static View rowView(Activity activity, int post) {
        ListView list = list(activity);
        // Builds a new view for the post rather than reading the on-screen one, so it reflects the
        // adapter's current data; an index beyond the posts throws.
        return list.getAdapter().getView(posts(activity).get(post), null, list);
    }

    private static String contentOf(Activity activity, int post) {
        List<Integer> positions = posts(activity);
        // Gives null while there are too few posts, so waitFor conditions comparing with a literal
        // stay false instead of throwing.
        return positions.size() > post ? textIn(rowView(activity, post), R.id.textViewContent) : null;
    }

    private static List<String> replyContents(Activity activity) {
        List<String> contents = new ArrayList<>();
        ListView list = list(activity);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only reply rows count, not the post above them or the load-more row.
            if (adapter.getItem(i) instanceof WallReplyMsgItemData) {
                contents.add(textIn(adapter.getView(i, null, list), R.id.textViewContent));
            }
        }
        return contents;
    }

    private static int positionOf(ListView list, Class<?> type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (type.isInstance(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        // Fails the test when no row of the type is shown.
        throw new AssertionError("no " + type.getSimpleName() + " row");
    }

    private static void pullDown(ListView list) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down at y 0, a move to y 400 and up, all stamped with the same time.
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 0, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 400, 0));
    }
}
