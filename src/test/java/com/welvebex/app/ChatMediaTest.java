package com.welvebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.data.MediaShareItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.chat.ChatPhotoMsgItemData;
import com.welvebex.app.util.ACUtility;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 6: photos sent and received in ChatActivity, the bytes kept by the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    private StubServer mServer;
    private StubServer.User mMe;
    private StubServer.User mBob;

    @BeforeClass
    public static void startServer() {
        StubServer.shared();
    }

    @Before
    public void setUp() {
        mServer = TestSupport.server();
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
        chat.findViewById(R.id.imageButtonInsert).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(positionOfShareItem(dialog, 1));
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // the row shows, both files reach the server, the message names the photo and the row turns sent
        waitFor(() -> photoRow(chat) != null && photoRow(chat).getMsgData().getFileStatus() == 3);
        MsgLogRecipientData sent = photoRow(chat).getMsgData();
        assertEquals(15, photoRow(chat).getItemType());
        String name = sent.getContent();
        assertArrayEquals(Files.readAllBytes(new File(ACUtility.getImagesPath(), name).toPath()), mServer.file(name));
        assertArrayEquals(Files.readAllBytes(new File(ACUtility.getImagesPath(), "small_" + name).toPath()),
                mServer.file("small_" + name));
        JsonNode record = null;
        for (JsonNode each : mServer.inbox(mBob.mobile)) {
            if (each.path("MsgType").asInt() == 4) {
                record = each;
            }
        }
        assertNotNull(record);
        assertEquals(name, record.path("Content").asText());
    }

    @Test
    public void downloadsAReceivedPhoto() throws Exception {
        byte[] photo = jpeg(Color.BLUE, 640, 480);
        mServer.putFile("from-bob.jpg", photo);
        mServer.putFile("small_from-bob.jpg", jpeg(Color.BLUE, 64, 48));
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 4, "from-bob.jpg", "Look");
        WELVEBEXApplication.getMessageControlSingletonInstance().getNewMessageProcess();
        ChatActivity chat = openChat();
        waitFor(() -> photoRow(chat) != null);
        assertEquals(5, photoRow(chat).getItemType());
        assertEquals(0, photoRow(chat).getMsgData().getFileStatus());

        ListView list = list(chat);
        View row = list.getAdapter().getView(positionOf(chat, photoRow(chat)), null, list);
        row.findViewById(R.id.buttonMedia).performClick();

        File saved = new File(ACUtility.getImagesPath(), "from-bob.jpg");
        waitFor(() -> photoRow(chat).getMsgData().getFileStatus() == 2 && saved.exists());
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
    }

    // --- helpers ---

    private ChatActivity openChat() {
        NewMsgLogData log = new NewMsgLogData();
        log.setChannelType(0);
        log.setMobile(mBob.mobile);
        Intent intent = new Intent().putExtra(ChatActivity.NEW_MSG_LOG_DATA_KEY, log);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static byte[] jpeg(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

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

    private static ChatPhotoMsgItemData photoRow(ChatActivity chat) {
        ListAdapter adapter = list(chat).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ChatPhotoMsgItemData) {
                return (ChatPhotoMsgItemData) adapter.getItem(i);
            }
        }
        return null;
    }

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
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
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
