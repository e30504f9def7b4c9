/*
 * Drives ChatActivity through Robolectric against the shared stub server, with Bob as the other
 * phone. Each test seeds state first: rows written straight into the local database by store,
 * messages queued on the server with sendMessageAs, or a poll run through getNewMessageProcess. It
 * then opens the chat with openChat and checks the list adapter, the database and the server
 * inboxes. Work finishes on background threads and the main looper, so checks on results go
 * through waitFor, which keeps the looper running until a condition holds. Helpers find rows by
 * adapter position: messages skips date rows, and textOf, buttonText and tap build a fresh view
 * for one position.
 */
package com.welvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.channel.market.ChannelDetailActivity;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.data.MediaShareItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.data.chat.ChatDateItemData;
import com.welvebex.app.data.chat.ChatMsgItemData;
import com.welvebex.app.data.chat.ChatTextMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A one-to-one conversation through ChatActivity, the other phone played through the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Set up fresh for each test by setUp; the two users below belong to this server.
     */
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
        // Bob is only registered on the server and never signs in here; everything his phone does
        // is played through mServer.
        mBob = mServer.registerUser("+886", "0912000002", "Bob");
        // The app under test is signed in as this user, so every ChatActivity, database row and
        // poll belongs to it.
        mMe = TestSupport.signIn("+886", "0912000001", "Me");
    }

    @Test
    public void opensAConversationWithItsStoredMessagesAndADateRowPerDay() {
        // The two messages are four days apart, so the list needs two date rows, one before each
        // message.
        store(0, "Morning!", "2024-03-01 12:00:00 +0800");
        store(1, "Hello back", "2024-03-05 12:00:00 +0800");
        ChatActivity chat = openChat();

        // The title is the local number as registered, not the name Bob.
        assertEquals("0912000002", chat.getTitle().toString());
        waitFor(() -> messages(chat).size() == 2);
        ListAdapter adapter = list(chat).getAdapter();
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ChatDateItemData) {
                dates.add(((ChatDateItemData) adapter.getItem(i)).getDateString());
                // Each date row must be followed directly by a message row, so a date row is never
                // shown on its own.
                assertTrue("a message follows each date row", adapter.getItem(i + 1) instanceof ChatMsgItemData);
            }
        }
        assertEquals(2, dates.size());
        assertNotEquals(dates.get(0), dates.get(1));
        // The second message was stored with inOut 1, so the test expects its row to have item
        // type 12, the type used for this user's own messages.
        assertEquals("my own row", 12, ((ChatMsgItemData) adapter.getItem(messages(chat).get(1))).getItemType());
        assertEquals("Hello back", textOf(chat, messages(chat).get(1)));
    }

    @Test
    public void sendsATextThatReachesTheOtherPhone() {
        ChatActivity chat = openChat();
        Button send = (Button) chat.findViewById(R.id.buttonSend);
        // The send button stays disabled until the text field has content.
        assertFalse("an empty text can't be sent", send.isEnabled());
        ((EditText) chat.findViewById(R.id.editTextMsg)).setText("Hello Bob");
        assertTrue(send.isEnabled());
        send.performClick();

        // the row shows at once, then turns sent when the server took it
        waitFor(() -> sentText(chat, "Hello Bob") != null && sentText(chat, "Hello Bob").getFileStatus() == 3);
        // Bob's inbox on the server should hold a type 1 record carrying the text, whose Mobile
        // field names the sender.
        JsonNode record = record(mServer.inbox(mBob.mobile), 1, "Hello Bob");
        assertEquals(mMe.mobile, record.path("Mobile").asText());
        // The local copy is looked up with the same conversation key the chat uses, so it has to
        // be exactly one row, already marked sent.
        List<MsgLogRecipientData> stored = WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipient(log(), 25);
        assertEquals(1, stored.size());
        assertEquals(3, stored.get(0).getFileStatus());
    }

    @Test
    public void openingAReceivedTextSendsAReadReceipt() {
        // sendMessageAs returns the batch ID that the read receipt must quote.
        String batchID = mServer.sendMessageAs(mBob.mobile, mMe.mobile, 1, "Are you there?", "");
        // Polls the inbox so the message is in the local database before the chat opens.
        WELVEBEXApplication.getMessageControlSingletonInstance().getNewMessageProcess();
        ChatActivity chat = openChat();

        waitFor(() -> messages(chat).size() == 1);
        assertEquals("Are you there?", textOf(chat, messages(chat).get(0)));
        // The receipt goes to Bob as a type 0 record whose content holds the batch ID of the
        // message that was read.
        waitFor(() -> hasRecord(mServer.inbox(mBob.mobile), 0, batchID));
        // Opening the chat also sets the stored status of the received message to 2.
        waitFor(() -> WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipient(log(), 25).get(0).getStatus() == 2);
    }

    @Test
    public void aReadReceiptFromTheOtherPhoneMarksMyMessageRead() {
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.editTextMsg)).setText("Lunch?");
        chat.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> sentText(chat, "Lunch?") != null && sentText(chat, "Lunch?").getFileStatus() == 3);
        MsgLogRecipientData mine = sentText(chat, "Lunch?");
        // A freshly sent message starts at status 0 and must stay there until a receipt comes
        // back.
        assertEquals(0, mine.getStatus());

        // Bob's phone reads it and answers with a receipt
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 0, "[\"" + mine.getBatchID() + "\"]", "");
        WELVEBEXApplication.getMessageControlSingletonInstance().getNewMessageProcess();
        // The same row object in the adapter must change to status 2, so the screen refreshes in
        // place without being reopened.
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
        // The message from history is also saved locally, not only shown on screen.
        assertEquals(1, WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipientCount(log()));
    }

    @Test
    public void deletesAMessageByLongPress() {
        store(1, "Delete me", "2024-03-01 12:00:00 +0800");
        ChatActivity chat = openChat();
        waitFor(() -> messages(chat).size() == 1);

        ListView list = list(chat);
        int position = messages(chat).get(0);
        // The listener returns true when it handles the long press; it is called directly because
        // Robolectric lays no real row views out here.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Builds the first dialog entry to check that its label reads Delete before it is clicked.
        assertEquals("Delete", ((TextView) dialog.getListView().getAdapter().getView(0, null, dialog.getListView())
                .findViewById(R.id.textViewTitle)).getText().toString());
        shadowOf(dialog).clickOnItem(0);

        // Both the list row and the stored row must be gone, so the delete reaches the database
        // and the adapter.
        waitFor(() -> messages(chat).isEmpty()
                && WELVEBEXApplication.getDBControlSingletonInstance().selectMsgLogRecipientCount(log()) == 0);
    }

    @Test
    public void showsEachReceivedTypeInItsOwnRowAndOpensIt() throws Exception {
        // Each pair is a message type and its content; the two type 98 channel cards differ only
        // in IsSubscribe, which decides where a tap leads.
        String[][] received = {
                {"2", "hello.mp3"}, {"3", "clip.mp4"}, {"4", "pic.jpg"}, {"5", "25.03,121.56"},
                {"6", "{\"FirstName\":\"Amy\",\"LastName\":\"Lin\"}"}, {"7", "http://example.com/menu"},
                {"9", "{\"Title\":\"Team dinner\",\"Location\":\"Taipei\",\"Notes\":\"Cake\",\"AllDay\":\"0\","
                        + "\"StartDate\":\"2024-03-08 19:00:00 +0800\",\"EndDate\":\"2024-03-08 21:00:00 +0800\"}"},
                {"11", "{\"FileName\":\"plan.pdf\",\"ShowName\":\"plan.pdf\"}"},
                {"98", "{\"ADNO\":\"+886900000101\",\"Name\":\"Coffee Corner\"}"},
                {"98", "{\"ADNO\":\"+886900000102\",\"Name\":\"Tea House\",\"IsSubscribe\":1}"}};
        for (int i = 0; i < received.length; i++) {
            // The minute is the array index (i = 3 gives 12:03), so the ten messages sort in array
            // order; this works only while there are at most ten entries.
            store(Integer.parseInt(received[i][0]), 0, received[i][1], "2024-03-01 12:0" + i + ":00 +0800");
        }
        ChatActivity chat = openChat();
        waitFor(() -> messages(chat).size() == received.length);

        ListView list = list(chat);
        List<Integer> itemTypes = new ArrayList<>();
        for (int position : messages(chat)) {
            itemTypes.add(((ChatMsgItemData) list.getAdapter().getItem(position)).getItemType());
        }
        // The item types follow the received types in array order, and both channel cards share
        // type 11. Index 4 is the contact, 5 the link, 6 the event, 8 and 9 the channel cards.
        assertEquals(java.util.Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10, 11, 11), itemTypes);
        assertEquals("Amy Lin", buttonText(chat, messages(chat).get(4)));
        assertEquals("Team dinner", buttonText(chat, messages(chat).get(6)));
        assertEquals("Coffee Corner", buttonText(chat, messages(chat).get(8)));

        // a contact card opens the new-contact screen with the card's name
        Intent contact = tap(chat, messages(chat).get(4));
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contact.getData());
        assertEquals("Amy Lin", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // a link row opens the address
        Intent view = tap(chat, messages(chat).get(5));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/menu", view.getDataString());

        // an event opens its details, whose "add" writes the event and a reminder into the device's first calendar
        Calendars calendars = Robolectric.buildContentProvider(Calendars.class).create(CalendarContract.AUTHORITY).get();
        Intent event = tap(chat, messages(chat).get(6));
        assertEquals(CalendarDetailActivity.class.getName(), event.getComponent().getClassName());
        CalendarDetailActivity detail = Robolectric.buildActivity(CalendarDetailActivity.class, event).setup().get();
        assertEquals("Taipei", ((TextView) detail.findViewById(R.id.textViewLocation)).getText().toString());
        detail.findViewById(R.id.buttonAddToCalendar).performClick();
        assertEquals(1, calendars.mEvents.size());
        ContentValues added = calendars.mEvents.get(0);
        assertEquals("Team dinner", added.getAsString(CalendarContract.Events.TITLE));
        // 7 is the only calendar ID that Calendars.query returns.
        assertEquals("7", added.getAsString(CalendarContract.Events.CALENDAR_ID));
        assertEquals(ACUtility.TIMEz.parse("2024-03-08 19:00:00 +0800").getTime(), (long) added.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(ACUtility.TIMEz.parse("2024-03-08 21:00:00 +0800").getTime(), (long) added.getAsLong(CalendarContract.Events.DTEND));
        assertEquals(1, calendars.mReminders.size());
        // The reminder points at event 1 because Calendars.insert returns the row count as the new
        // ID, and the event was the first row inserted.
        assertEquals(1L, (long) calendars.mReminders.get(0).getAsLong(CalendarContract.Reminders.EVENT_ID));
        assertEquals(10, (int) calendars.mReminders.get(0).getAsInteger(CalendarContract.Reminders.MINUTES));
        assertEquals(detail.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // After saving, the detail screen shows the success toast and closes itself.
        assertTrue(detail.isFinishing());

        // a channel card opens the channel's page, or its chat once subscribed
        Intent channel = tap(chat, messages(chat).get(8));
        assertEquals(ChannelDetailActivity.class.getName(), channel.getComponent().getClassName());
        // The unsubscribed card passes its channel data to the channel page under this extra key.
        assertEquals("+886900000101", ((ChannelData) channel.getParcelableExtra("KEY_OF_CHANNEL_DATA")).getADNo());
        Intent channelChat = tap(chat, messages(chat).get(9));
        assertEquals(ChatActivity.class.getName(), channelChat.getComponent().getClassName());
        NewMsgLogData opened = channelChat.getParcelableExtra(ChatActivity.NEW_MSG_LOG_DATA_KEY);
        // The subscribed card opens a chat whose conversation key has channel type 3 and the
        // card's ADNO as its mobile.
        assertEquals(3, opened.getChannelType());
        assertEquals("+886900000102", opened.getMobile());

        // the phone item dials Bob
        chat.findViewById(R.id.imageButtonInsert).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (((MediaShareItemData) dialog.getListView().getAdapter().getItem(i)).getItemType() == 8) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        Intent dial = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent uses Bob's full mobile with its country code, not the local number shown
        // in the title.
        assertEquals("tel:" + mBob.mobile, dial.getDataString());
    }

    /** The host's calendar provider: one calendar (_id 7); inserted events and reminders are kept. */
    public static class Calendars extends ContentProvider {
        final List<ContentValues> mEvents = new ArrayList<>();
        final List<ContentValues> mReminders = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor has a single _ID column holding 7, whatever the URI or selection.
            MatrixCursor cursor = new MatrixCursor(new String[] {CalendarContract.Calendars._ID});
            cursor.addRow(new Object[] {7});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only a URI ending in events goes to mEvents; any other insert, such as a reminder,
            // goes to mReminders.
            List<ContentValues> rows = "events".equals(uri.getLastPathSegment()) ? mEvents : mReminders;
            rows.add(values);
            // The returned ID is the list size after the add, so the first event gets ID 1, the
            // second 2, and so on.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // --- helpers ---

    /** Taps the row's button and returns the activity it starts. */
    private static Intent tap(ChatActivity chat, int position) {
        ListView list = list(chat);
        // getView with a null convertView inflates a new row bound to this position, so clicking
        // its button runs the adapter's handler for that item.
        list.getAdapter().getView(position, null, list).findViewById(R.id.buttonMedia).performClick();
        // The launch can happen after posted work, so it waits until the activity shows up; peek
        // leaves it in the queue for the get below.
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        // Taking the intent removes it from the queue, so the next tap waits for its own launch
        // and cannot pick up this one.
        return shadowOf(chat).getNextStartedActivity();
    }

    private static String buttonText(ChatActivity chat, int position) {
        ListView list = list(chat);
        // The card's display text, for example the contact's full name or the event title.
        return ((Button) list.getAdapter().getView(position, null, list).findViewById(R.id.buttonMedia)).getText().toString();
    }

    /**
     * The key of the one-to-one conversation with Bob: channel type 0 plus his mobile. It is used
     * both as the chat's intent extra and in database queries.
     */
    private NewMsgLogData log() {
        NewMsgLogData log = new NewMsgLogData();
        log.setChannelType(0);
        log.setMobile(mBob.mobile);
        return log;
    }

    private ChatActivity openChat() {
        Intent intent = new Intent().putExtra(ChatActivity.NEW_MSG_LOG_DATA_KEY, log());
        // setup() takes the activity through create, start and resume, so loading from the
        // database and the server begins before this returns.
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** A text of the conversation with Bob, already in this phone's database (read, as after an earlier visit). */
    private void store(int inOut, String content, String createTime) {
        // Stores a plain text, message type 1.
        store(1, inOut, content, createTime);
    }

    private void store(int msgType, int inOut, String content, String createTime) {
        MsgLogRecipientData msg = new MsgLogRecipientData();
        // The nanoTime suffix gives every stored message its own batch ID, even when several are
        // stored in one test.
        msg.setBatchID("b-" + System.nanoTime());
        msg.setMsgType(msgType);
        msg.setMobile(mBob.mobile);
        msg.setChannelType(0);
        msg.setContent(content);
        msg.setCreateTime(createTime);
        msg.setInOut(inOut);
        // Status 2 and file status 3 match what the other tests reach after reading and sending
        // finish, so the rows look settled.
        msg.setStatus(2);
        msg.setFileStatus(3);
        // The second argument is true only for received messages (inOut 0).
        WELVEBEXApplication.getDBControlSingletonInstance().insertMessage(msg, inOut == 0);
    }

    private static ListView list(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.listViewMsg);
    }

    /** Adapter positions of the message rows. */
    private static List<Integer> messages(ChatActivity chat) {
        List<Integer> positions = new ArrayList<>();
        // Date rows are skipped, so index n in the result is the nth message in list order.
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
        // Reads the message text from a freshly bound view of that row.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textViewContent)).getText().toString();
    }

    /** The message of my own text row with this content, or null. */
    private static MsgLogRecipientData sentText(ChatActivity chat, String content) {
        ListAdapter adapter = list(chat).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only text rows of type 12 (this user's own) match, so a received text with the same
            // content is never returned.
            if (item instanceof ChatTextMsgItemData && ((ChatTextMsgItemData) item).getItemType() == 12
                    && content.equals(((ChatTextMsgItemData) item).getMsgData().getContent())) {
                return ((ChatTextMsgItemData) item).getMsgData();
            }
        }
        return null;
    }

    /**
     * Returns the first record of that type whose content contains the given text, and fails the
     * test if none matches.
     */
    private static JsonNode record(List<JsonNode> inbox, int msgType, String content) {
        for (JsonNode record : inbox) {
            if (record.path("MsgType").asInt() == msgType && record.path("Content").asText().contains(content)) {
                return record;
            }
        }
        // The message includes the whole inbox, which shows what did arrive when the lookup fails.
        throw new AssertionError("no record " + msgType + " " + content + " in " + inbox);
    }

    /**
     * Same match as record, but returns false instead of failing, so it can be polled inside
     * waitFor.
     */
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
        // Gives up after 15 seconds of real time. Each round moves the looper clock forward 100
        // ms, then sleeps 20 ms, which lets background threads finish their work.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Advancing the looper clock also runs delayed posts, such as the app's scheduled
            // refreshes, which a plain idle would not reach.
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
