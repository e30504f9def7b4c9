/*
 * Drives ChatActivity with Bob against the shared stub server through sending and receiving
 * photos, videos, audio and files. Sends go through pick, which answers the content picker with a
 * local file. Receives are seeded on the server with putFile and sendMessageAs, then pulled with
 * getNewMessageProcess before the chat opens. Each test then polls with waitFor until row data,
 * stored records or server state reach the expected file status. It compares bytes on disk, on the
 * server and in Bob's inbox records.
 */
package com.welvebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.control.MediaUploadSingleton;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.MediaShareItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.chat.ChatMsgItemData;
import com.welvebex.app.data.chat.ChatPhotoMsgItemData;
import com.welvebex.app.data.chat.ChatTextMsgItemData;
import com.welvebex.app.data.chat.ChatVideoMsgItemData;
import com.welvebex.app.data.chat.ChatVoiceMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.chat.ChatTextMsgInItemView;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

/** Photos, videos, audio and files sent and received in ChatActivity, the bytes kept by the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /**
     * Set afresh in setUp for every test. mMe is the signed-in user and mBob the chat partner.
     */
    private StubServer mServer;
    private StubServer.User mMe;
    private StubServer.User mBob;

    @BeforeClass
    public static void startServer() {
        // The server is started once per class; setUp only fetches it.
        StubServer.shared();
    }

    @Before
    public void setUp() {
        mServer = TestSupport.server();
        // Bob is registered before the sign-in, so he already exists as a recipient when Me's chat
        // opens.
        mBob = mServer.registerUser("+886", "0912000002", "Bob");
        mMe = TestSupport.signIn("+886", "0912000001", "Me");
    }

    @Test
    public void sendsAPhotoFromTheLibrary() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(Color.RED, 400, 300));
        }
        ChatActivity chat = openChat();
        // Share item type 1 is the entry this test picks for a photo.
        pick(chat, 1, picked);

        // the row shows, both files reach the server, the message names the photo and the row turns sent
        waitFor(() -> row(chat, ChatPhotoMsgItemData.class) != null && row(chat, ChatPhotoMsgItemData.class).getMsgData().getFileStatus() == 3);
        MsgLogRecipientData sent = row(chat, ChatPhotoMsgItemData.class).getMsgData();
        // The sent photo row reports item type 15; the received one in downloadsAReceivedPhoto
        // reports 5.
        assertEquals(15, row(chat, ChatPhotoMsgItemData.class).getItemType());
        String name = sent.getContent();
        // The message content is the stored file name. Both the full image and its small_ copy
        // must match byte for byte on disk and on the server.
        assertArrayEquals(Files.readAllBytes(new File(ACUtility.getImagesPath(), name).toPath()), mServer.file(name));
        assertArrayEquals(Files.readAllBytes(new File(ACUtility.getImagesPath(), "small_" + name).toPath()),
                mServer.file("small_" + name));
        // record(4) is the first record of message type 4 in Bob's inbox, the photo message.
        assertEquals(name, record(4).path("Content").asText());
    }

    @Test
    public void sendsAVideoAndAnAudioFileFromTheLibrary() throws Exception {
        // Storage is marked mounted before the chat opens in every test here that handles video or
        // audio.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatActivity chat = openChat();
        // Share item types 3 and 5 pick the video and the audio file.
        File video = made("clip.mp4", 25000);
        File audio = made("song.mp3", 3000);
        pick(chat, 3, video);
        pick(chat, 5, audio);

        // each is copied into its own folder, reaches the server (the video in three chunks) and Bob's record names it
        // (waits on the stored messages: a row object may be one the chat reloaded before the upload ended)
        waitFor(() -> row(chat, ChatVideoMsgItemData.class) != null && row(chat, ChatVoiceMsgItemData.class) != null
                && storedFileStatus(row(chat, ChatVideoMsgItemData.class)) == 3
                && storedFileStatus(row(chat, ChatVoiceMsgItemData.class)) == 3);
        // Each entry is {row, folder it is copied to, picked file, expected extension, message
        // type in Bob's inbox}.
        Object[][] sent = {{row(chat, ChatVideoMsgItemData.class), ACUtility.getVideosPath(), video, ".mp4", 3},
                {row(chat, ChatVoiceMsgItemData.class), ACUtility.getVoicesPath(), audio, ".mp3", 2}};
        for (Object[] each : sent) {
            String name = ((ChatMsgItemData) each[0]).getMsgData().getContent();
            // The extension of the picked file is kept in the stored name.
            assertTrue(name, name.endsWith((String) each[3]));
            byte[] picked = Files.readAllBytes(((File) each[2]).toPath());
            assertArrayEquals(picked, Files.readAllBytes(new File((File) each[1], name).toPath()));
            assertArrayEquals(picked, mServer.file(name));
            assertEquals(name, record((Integer) each[4]).path("Content").asText());
        }
    }

    @Test
    public void aRefusedUploadSendsNothingAndRetriesUntilTheServerTakesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server now rejects the auth code the app still holds, so every upload request is
        // refused.
        mServer.setAuthCode(mMe.mobile, "REVOKED");
        ChatActivity chat = openChat();
        pick(chat, 5, made("song.mp3", 3000));

        // the server refuses uploadCancel: no chunk, no uploadEnd, no message; the task asks again and again
        waitFor(() -> mServer.requests().stream().filter("TransmitService/uploadCancel"::equals).count() >= 3);
        // Nothing past the refused uploadCancel may have been sent: no chunk, no uploadEnd and no
        // message call.
        assertTrue(mServer.requests().stream().noneMatch(each -> each.equals("TransmitService/upload")
                || each.equals("TransmitService/uploadEnd") || each.startsWith("MessageServiceV5")));
        assertTrue(mServer.inbox(mBob.mobile).isEmpty());
        ChatVoiceMsgItemData item = row(chat, ChatVoiceMsgItemData.class);
        // File status stays at 1 while the upload keeps failing.
        assertEquals(1, item.getMsgData().getFileStatus());
        ListView list = list(chat);
        // A fresh row view is built from the item, so it reflects the item's current state.
        View row = list.getAdapter().getView(positionOf(chat, item), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBarMedia).getVisibility());
        // The stuck row shows its progress bar and the purple status image.
        assertEquals(R.drawable.purple, shadowOf(((ImageView) row.findViewById(R.id.imageViewStatus)).getDrawable())
                .getCreatedFromResId());

        // once the server takes the code again, the same task uploads the file and sends the message
        mServer.setAuthCode(mMe.mobile, mMe.authCode);
        waitFor(() -> item.getMsgData().getFileStatus() == 3);
        // Message type 2 is the voice record for the uploaded song.
        assertEquals(item.getMsgData().getContent(), record(2).path("Content").asText());
    }

    @Test
    public void anUploadThatKeepsFailingWaitsBehindLaterOnesAndUploadsGoOnAfterAStop() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mServer.setAuthCode(mMe.mobile, "REVOKED");
        ChatActivity chat = openChat();
        pick(chat, 5, made("song.mp3", 3000));
        // The song's upload has been refused at least once before the code changes.
        waitFor(() -> mServer.requests().contains("TransmitService/uploadCancel"));

        // the user's code is renewed: the video picked now is not held back, and the song goes again with the new code
        mServer.setAuthCode(mMe.mobile, "RENEWED");
        // Server and app get the same new code, so both the new video and the retried song can
        // succeed.
        WELVEBEXApplication.getUserInfoSingletonInstance().setAuthCode("RENEWED");
        pick(chat, 3, made("clip.mp4", 5000));
        // Both the song and the video must count as sent in the stored records.
        waitFor(() -> sentRows(chat) == 2);

        // a stop ends the upload thread; the next upload starts another
        MediaUploadSingleton.getInstance().stopAllTransmitProcess();
        pick(chat, 5, made("tune.mp3", 2000));
        waitFor(() -> sentRows(chat) == 3);
    }

    @Test
    public void downloadsAReceivedPhoto() throws Exception {
        byte[] photo = jpeg(Color.BLUE, 640, 480);
        mServer.putFile("from-bob.jpg", photo);
        mServer.putFile("small_from-bob.jpg", jpeg(Color.BLUE, 64, 48));
        // Message type 4 with content from-bob.jpg refers to the two files put on the server just
        // above.
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 4, "from-bob.jpg", "Look");
        WELVEBEXApplication.getMessageControlSingletonInstance().getNewMessageProcess();
        ChatActivity chat = openChat();
        waitFor(() -> row(chat, ChatPhotoMsgItemData.class) != null);
        assertEquals(5, row(chat, ChatPhotoMsgItemData.class).getItemType());
        // A received photo starts at file status 0 until its button is pressed.
        assertEquals(0, row(chat, ChatPhotoMsgItemData.class).getMsgData().getFileStatus());

        ListView list = list(chat);
        View row = list.getAdapter().getView(positionOf(chat, row(chat, ChatPhotoMsgItemData.class)), null, list);
        row.findViewById(R.id.buttonMedia).performClick();

        File saved = new File(ACUtility.getImagesPath(), "from-bob.jpg");
        // Status 2 together with the file in the Images folder marks the download as finished.
        waitFor(() -> row(chat, ChatPhotoMsgItemData.class).getMsgData().getFileStatus() == 2 && saved.exists());
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadsAReceivedVoiceVideoAndFilesAndOpensThem() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the host: one viewer for audio, video and PDF; nothing opens other types
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : new String[] {"audio/*", "video/*", "application/pdf"}) {
            filter.addDataType(type);
        }
        packages.addIntentFilterForActivity(viewer, filter);
        // With activity checking on, startActivity fails when nothing resolves the intent, so only
        // the three registered MIME types can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // {message type, file, folder it belongs in, MIME type the viewer gets (none: nothing opens it)}
        Object[][] received = {{2, "hello.mp3", ACUtility.getVoicesPath(), "audio/mpeg"},
                {3, "clip.mp4", ACUtility.getVideosPath(), "video/mp4"},
                {11, "plan.pdf", ACUtility.getFilesPath(), "application/pdf"},
                {11, "notes.qqq", ACUtility.getFilesPath(), null}};
        for (Object[] each : received) {
            String name = (String) each[1];
            mServer.putFile(name, bytes(name, 5000));
            // Message type 11 carries JSON with FileName and ShowName; the other types carry the
            // bare file name.
            mServer.sendMessageAs(mBob.mobile, mMe.mobile, (Integer) each[0], (Integer) each[0] == 11
                    ? "{\"FileName\":\"" + name + "\",\"ShowName\":\"" + name + "\"}" : name, "");
        }
        WELVEBEXApplication.getMessageControlSingletonInstance().getNewMessageProcess();
        ChatActivity chat = openChat();
        // rowNaming matches by substring, so the JSON content of type 11 also matches its file
        // name.
        waitFor(() -> Arrays.stream(received).allMatch(each -> rowNaming(chat, (String) each[1]) != null));

        ListView list = list(chat);
        for (Object[] each : received) {
            String name = (String) each[1];
            ChatMsgItemData item = rowNaming(chat, name);
            View row = list.getAdapter().getView(positionOf(chat, item), null, list);
            row.findViewById(R.id.buttonMedia).performClick();
            // A fast download may already be at status 2 after the click, so progress is only
            // checked while the status is still 1.
            if (item.getMsgData().getFileStatus() == 1) {
                assertEquals("downloading: the row shows progress", View.VISIBLE,
                        row.findViewById(R.id.progressBarMedia).getVisibility());
            }
            File saved = new File((File) each[2], name);
            waitFor(() -> item.getMsgData().getFileStatus() == 2 && saved.exists());
            // bytes with the same name and size regenerates the exact content that was put on the
            // server.
            assertArrayEquals(bytes(name, 5000), Files.readAllBytes(saved.toPath()));
        }

        // back in the conversation, each row offers "view", which hands the file to a viewer by its MIME type
        ChatActivity again = openChat();
        waitFor(() -> Arrays.stream(received).allMatch(each -> rowNaming(again, (String) each[1]) != null));
        for (Object[] each : received) {
            ListView rows = list(again);
            View row = rows.getAdapter().getView(positionOf(again, rowNaming(again, (String) each[1])), null, rows);
            Button button = (Button) row.findViewById(R.id.buttonMedia);
            // A downloaded file's button reads view, and its progress bar is gone.
            assertEquals(again.getString(R.string.view), button.getText().toString());
            assertEquals(View.GONE, row.findViewById(R.id.progressBarMedia).getVisibility());
            button.performClick();
            if (each[3] != null) {
                waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
                Intent view = shadowOf(again).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(each[3], view.getType());
            } else {
                // notes.qqq has no viewer, so a toast appears and no activity is started.
                waitFor(() -> again.getString(R.string.file_cannot_open).equals(ShadowToast.getTextOfLatestToast()));
                assertNull(shadowOf(again).peekNextStartedActivity());
            }
        }
    }

    @Test
    public void aRecycledRowShowsThePlaceholderForASenderWithoutAPhoto() throws Exception {
        // bob.jpg is placed in the Images folder, which the row reads Bob's contact photo from.
        try (FileOutputStream out = new FileOutputStream(new File(ACUtility.getImagesPath(), "bob.jpg"))) {
            out.write(jpeg(Color.RED, 48, 48));
        }
        ContactData bob = new ContactData();
        bob.setName("Bob");
        bob.setMobile(mBob.mobile);
        bob.setPhotoFileName("bob.jpg");
        WELVEBEXApplication.getContactsSingletonInstance().getContactDic().put(mBob.mobile, bob);

        ChatTextMsgInItemView row = new ChatTextMsgInItemView(RuntimeEnvironment.getApplication());
        ImageView icon = (ImageView) row.findViewById(R.id.imageViewIcon);
        row.setItemData(new ChatTextMsgItemData(received(mBob.mobile)));
        Drawable placeholder = icon.getDrawable();
        // Waits until the icon changes from the first drawable it showed to the loaded photo.
        waitFor(() -> icon.getDrawable() != placeholder);
        Drawable photo = icon.getDrawable();

        // the row is reused for a stranger, who has no photo
        row.setItemData(new ChatTextMsgItemData(received("+886912000009")));
        // The stranger's number is not in the contact dictionary. The reused row must drop Bob's
        // photo instead of keeping it.
        assertNotSame(photo, icon.getDrawable());
    }

    // --- helpers ---

    private static MsgLogRecipientData received(String mobile) {
        // A text message of type 1 from the given number, enough to bind a ChatTextMsgItemData
        // row.
        MsgLogRecipientData msg = new MsgLogRecipientData();
        msg.setMsgType(1);
        msg.setMobile(mobile);
        msg.setContent("Hi");
        msg.setCreateTime("2024-03-01 12:00:00 +0800");
        return msg;
    }

    /** Picks the share item and answers the picker it starts with the file, as the host would. */
    private static void pick(ChatActivity chat, int shareItemType, File file) {
        chat.findViewById(R.id.imageButtonInsert).performClick();
        // The insert button opens a dialog whose list holds MediaShareItemData items. The one with
        // the requested type is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(positionOfShareItem(dialog, shareItemType));
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The activity result for the picker intent returns the file URI, as a picker would.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File made(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes(name, size));
        return file;
    }

    private static byte[] bytes(String seed, int size) {
        byte[] bytes = new byte[size];
        // The Random is seeded with the name's hash, so the same name and size always give the
        // same bytes.
        new java.util.Random(seed.hashCode()).nextBytes(bytes);
        return bytes;
    }

    /** The record of this message type in Bob's inbox. */
    private static int storedFileStatus(ChatMsgItemData item) {
        // Looks up the stored records for the item's message data, up to 100, and returns the
        // status of the one with the same BatchID, or -1 if none match.
        for (MsgLogRecipientData each : WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipient(item.getMsgData(), 100)) {
            if (each.getBatchID().equals(item.getMsgData().getBatchID())) {
                return each.getFileStatus();
            }
        }
        return -1;
    }

    private static long sentRows(ChatActivity chat) {
        // Counts list rows whose stored record has file status 3, reading the database rather than
        // the row objects.
        ListAdapter adapter = list(chat).getAdapter();
        return IntStream.range(0, adapter.getCount()).mapToObj(adapter::getItem)
                .filter(each -> each instanceof ChatMsgItemData && storedFileStatus((ChatMsgItemData) each) == 3).count();
    }

    private JsonNode record(int msgType) {
        // Returns the first record in Bob's inbox with the given MsgType and fails the test if
        // there is none.
        for (JsonNode each : mServer.inbox(mBob.mobile)) {
            if (each.path("MsgType").asInt() == msgType) {
                return each;
            }
        }
        throw new AssertionError("no record of type " + msgType);
    }

    private ChatActivity openChat() {
        // Channel type 0 with Bob's mobile opens the one-to-one chat with Bob.
        NewMsgLogData log = new NewMsgLogData();
        log.setChannelType(0);
        log.setMobile(mBob.mobile);
        Intent intent = new Intent().putExtra(ChatActivity.NEW_MSG_LOG_DATA_KEY, log);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static byte[] jpeg(int color, int width, int height) {
        // A solid-colour bitmap compressed to JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Maps a share item type to its list position in the dialog, since the order on screen is not
     * assumed.
     */
    private static int positionOfShareItem(AlertDialog dialog, int itemType) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MediaShareItemData) adapter.getItem(i)).getItemType() == itemType) {
                return i;
            }
        }
        throw new AssertionError("no share item " + itemType);
    }

    private static ListView list(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.listViewMsg);
    }

    /**
     * Returns the first row of the given class, or null while none is loaded yet.
     */
    private static <T> T row(ChatActivity chat, Class<T> itemClass) {
        ListAdapter adapter = list(chat).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (itemClass.isInstance(adapter.getItem(i))) {
                return itemClass.cast(adapter.getItem(i));
            }
        }
        return null;
    }

    private static ChatMsgItemData rowNaming(ChatActivity chat, String fileName) {
        ListAdapter adapter = list(chat).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ChatMsgItemData
                    && ((ChatMsgItemData) adapter.getItem(i)).getMsgData().getContent().contains(fileName)) {
                return (ChatMsgItemData) adapter.getItem(i);
            }
        }
        return null;
    }

    /**
     * Compares by identity, so a row object rebuilt by a reload counts as a different item.
     */
    private static int positionOf(ChatActivity chat, Object item) {
        ListAdapter adapter = list(chat).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    private static void waitFor(BooleanSupplier condition) {
        // Gives up with an AssertionError after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each round advances the main looper's clock by 100 ms, so posted and delayed
            // main-thread work runs.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short real sleep gives background upload and download threads time to
                // progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
