package com.welvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.chat.ChatDateItemData;
import com.welvebex.app.data.chat.ChatMsgItemData;
import com.welvebex.app.data.chat.ChatTextMsgItemData;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 5: a one-to-one conversation through ChatActivity, the other phone played through the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private StubServer mServer;
    private StubServer.User mMe;
    private StubServer.User mBob;

    /** Before the app starts: ACUtility reads the server's address once, when it loads. */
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
    public void opensAConversationWithItsStoredMessagesAndADateRowPerDay() {
        store(0, "Morning!", "2024-03-01 12:00:00 +0800");
        store(1, "Hello back", "2024-03-05 12:00:00 +0800");
        ChatActivity chat = openChat();

        assertEquals("0912000002", chat.getTitle().toString());
        waitFor(() -> messages(chat).size() == 2);
        ListAdapter adapter = list(chat).getAdapter();
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ChatDateItemData) {
                dates.add(((ChatDateItemData) adapter.getItem(i)).getDateString());
                assertTrue("a message follows each date row", adapter.getItem(i + 1) instanceof ChatMsgItemData);
            }
        }
        assertEquals(2, dates.size());
        assertNotEquals(dates.get(0), dates.get(1));
        assertEquals("my own row", 12, ((ChatMsgItemData) adapter.getItem(messages(chat).get(1))).getItemType());
        assertEquals("Hello back", textOf(chat, messages(chat).get(1)));
    }

    @Test
    public void sendsATextThatReachesTheOtherPhone() {
        ChatActivity chat = openChat();
        Button send = (Button) chat.findViewById(R.id.buttonSend);
        assertFalse("an empty text can't be sent", send.isEnabled());
        ((EditText) chat.findViewById(R.id.editTextMsg)).setText("Hello Bob");
        assertTrue(send.isEnabled());
        send.performClick();

        // the row shows at once, then turns sent when the server took it
        waitFor(() -> sentText(chat, "Hello Bob") != null && sentText(chat, "Hello Bob").getFileStatus() == 3);
        JsonNode record = record(mServer.inbox(mBob.mobile), 1, "Hello Bob");
        assertEquals(mMe.mobile, record.path("Mobile").asText());
        List<MsgLogRecipientData> stored = WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipient(log(), 25);
        assertEquals(1, stored.size());
        assertEquals(3, stored.get(0).getFileStatus());
    }

    @Test
    public void openingAReceivedTextSendsAReadReceipt() {
        String batchID = mServer.sendMessageAs(mBob.mobile, mMe.mobile, 1, "Are you there?", "");
        WELVEBEXApplication.getMessageControlSingletonInstance().getNewMessageProcess();
        ChatActivity chat = openChat();

        waitFor(() -> messages(chat).size() == 1);
        assertEquals("Are you there?", textOf(chat, messages(chat).get(0)));
        waitFor(() -> hasRecord(mServer.inbox(mBob.mobile), 0, batchID));
        waitFor(() -> WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipient(log(), 25).get(0).getStatus() == 2);
    }

    @Test
    public void aReadReceiptFromTheOtherPhoneMarksMyMessageRead() {
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.editTextMsg)).setText("Lunch?");
        chat.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> sentText(chat, "Lunch?") != null && sentText(chat, "Lunch?").getFileStatus() == 3);
        MsgLogRecipientData mine = sentText(chat, "Lunch?");
        assertEquals(0, mine.getStatus());

        // Bob's phone reads it and answers with a receipt
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 0, "[\"" + mine.getBatchID() + "\"]", "");
        WELVEBEXApplication.getMessageControlSingletonInstance().getNewMessageProcess();
        waitFor(() -> sentText(chat, "Lunch?").getStatus() == 2);
    }

    @Test
    public void loadsEarlierMessagesFromTheServerHistory() {
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 1, "From last week", "");
        // this phone never polled it: the message is only in the server's history
        mServer.takeInbox(mMe.mobile);
        ChatActivity chat = openChat();

        waitFor(() -> messages(chat).size() == 1);
        assertEquals("From last week", textOf(chat, messages(chat).get(0)));
        assertTrue(mServer.requests().contains("HistoricalLogService/getMyHistoricalLogs"));
        assertEquals(1, WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipientCount(log()));
    }

    @Test
    public void deletesAMessageByLongPress() {
        store(1, "Delete me", "2024-03-01 12:00:00 +0800");
        ChatActivity chat = openChat();
        waitFor(() -> messages(chat).size() == 1);

        ListView list = list(chat);
        int position = messages(chat).get(0);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", ((TextView) dialog.getListView().getAdapter().getView(0, null, dialog.getListView())
                .findViewById(R.id.textViewTitle)).getText().toString());
        shadowOf(dialog).clickOnItem(0);

        waitFor(() -> messages(chat).isEmpty()
                && WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipientCount(log()) == 0);
    }

    @Test
    public void showsEachReceivedTypeInItsOwnRow() {
        String[][] received = {
                {"2", "hello.mp3"}, {"3", "clip.mp4"}, {"4", "pic.jpg"}, {"5", "25.03,121.56"},
                {"6", "{\"FirstName\":\"Amy\",\"LastName\":\"Lin\"}"}, {"7", "http://example.com/menu"},
                {"9", "{\"Title\":\"Team dinner\"}"}, {"11", "{\"FileName\":\"plan.pdf\",\"ShowName\":\"plan.pdf\"}"},
                {"98", "{\"ADNO\":\"+886900000101\",\"Name\":\"Coffee Corner\"}"}};
        for (int i = 0; i < received.length; i++) {
            store(Integer.parseInt(received[i][0]), 0, received[i][1], "2024-03-01 12:0" + i + ":00 +0800");
        }
        ChatActivity chat = openChat();
        waitFor(() -> messages(chat).size() == received.length);

        ListView list = list(chat);
        List<Integer> itemTypes = new ArrayList<>();
        for (int position : messages(chat)) {
            itemTypes.add(((ChatMsgItemData) list.getAdapter().getItem(position)).getItemType());
        }
        assertEquals(java.util.Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10, 11), itemTypes);
        assertEquals("Amy Lin", buttonText(chat, messages(chat).get(4)));
        assertEquals("Team dinner", buttonText(chat, messages(chat).get(6)));
        assertEquals("Coffee Corner", buttonText(chat, messages(chat).get(8)));

        // a link row opens the address
        list.getAdapter().getView(messages(chat).get(5), null, list).findViewById(R.id.buttonMedia).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/menu", view.getDataString());
    }

    // --- helpers ---

    private static String buttonText(ChatActivity chat, int position) {
        ListView list = list(chat);
        return ((Button) list.getAdapter().getView(position, null, list).findViewById(R.id.buttonMedia)).getText().toString();
    }

    private NewMsgLogData log() {
        NewMsgLogData log = new NewMsgLogData();
        log.setChannelType(0);
        log.setMobile(mBob.mobile);
        return log;
    }

    private ChatActivity openChat() {
        Intent intent = new Intent().putExtra(ChatActivity.NEW_MSG_LOG_DATA_KEY, log());
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** A text of the conversation with Bob, already in this phone's database (read, as after an earlier visit). */
    private void store(int inOut, String content, String createTime) {
        store(1, inOut, content, createTime);
    }

    private void store(int msgType, int inOut, String content, String createTime) {
        MsgLogRecipientData msg = new MsgLogRecipientData();
        msg.setBatchID("b-" + System.nanoTime());
        msg.setMsgType(msgType);
        msg.setMobile(mBob.mobile);
        msg.setChannelType(0);
        msg.setContent(content);
        msg.setCreateTime(createTime);
        msg.setInOut(inOut);
        msg.setStatus(2);
        msg.setFileStatus(3);
        WELVEBEXApplication.getDBControlSingletonInstance().insertMessage(msg, inOut == 0);
    }

    private static ListView list(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.listViewMsg);
    }

    /** Adapter positions of the message rows. */
    private static List<Integer> messages(ChatActivity chat) {
        List<Integer> positions = new ArrayList<>();
        ListAdapter adapter = list(chat).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ChatMsgItemData) {
                positions.add(i);
            }
        }
        return positions;
    }

    private static String textOf(ChatActivity chat, int position) {
        ListView list = list(chat);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textViewContent)).getText().toString();
    }

    /** The message of my own text row with this content, or null. */
    private static MsgLogRecipientData sentText(ChatActivity chat, String content) {
        ListAdapter adapter = list(chat).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ChatTextMsgItemData && ((ChatTextMsgItemData) item).getItemType() == 12
                    && content.equals(((ChatTextMsgItemData) item).getMsgData().getContent())) {
                return ((ChatTextMsgItemData) item).getMsgData();
            }
        }
        return null;
    }

    private static JsonNode record(List<JsonNode> inbox, int msgType, String content) {
        for (JsonNode record : inbox) {
            if (record.path("MsgType").asInt() == msgType && record.path("Content").asText().contains(content)) {
                return record;
            }
        }
        throw new AssertionError("no record " + msgType + " " + content + " in " + inbox);
    }

    private static boolean hasRecord(List<JsonNode> inbox, int msgType, String content) {
        for (JsonNode record : inbox) {
            if (record.path("MsgType").asInt() == msgType && record.path("Content").asText().contains(content)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper (and its clock) until the condition holds; background threads answer meanwhile. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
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
