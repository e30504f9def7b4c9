/*
 * Checks that channel chat text travels both ways through the stub server. A ChatActivity is
 * opened on the channel's conversation, text is typed and sent, and the test polls the recipients'
 * server inboxes for the text record. Each test resets the server and signs in one user on the
 * app, either a subscriber or the channel's owner; the other side exists only on the server.
 */
package com.welvebex.app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvebex.app.ChatActivity;
import com.welvebex.app.R;
import com.welvebex.app.TestSupport;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Channel chat, a subscriber writing to the owner and the owner writing to the subscribers. */
@RunWith(RobolectricTestRunner.class)
public class ChannelChatTest {

    /**
     * The channel's ADNO, used as the conversation's mobile and as the key of the server's
     * subscriber list.
     */
    private static final String NEWS = "+886900000101";

    private StubServer mServer;

    /**
     * Creates the shared stub server once for the class; setUp resets it for each test.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.shared();
    }

    @Before
    public void setUp() {
        mServer = TestSupport.server();
    }

    @Test
    public void aSubscribersTextReachesTheOwner() {
        StubServer.User owner = mServer.registerUser("+886", "0911000101", "Owner");
        StubServer.User me = TestSupport.signIn("+886", "0912000001", "Amy");
        mServer.setSubscribed(NEWS, me.mobile, true);

        send(openChannelChat(), "Is there news today?");

        // The wait looks the record up inside the lambda and drops it, so it is fetched once more
        // below.
        waitFor(() -> record(mServer.inbox(owner.mobile), "Is there news today?") != null);
        JsonNode record = record(mServer.inbox(owner.mobile), "Is there news today?");
        assertEquals(NEWS, record.path("Mobile").asText());
        assertEquals(3, record.path("ChannelType").asInt());
        // ChatRecipients is JSON carried as a string, so it is parsed again to read the sender's
        // mobile and nickname.
        JsonNode sender = ACUtility.readJsonNode(record.path("ChatRecipients").asText());
        assertEquals(me.mobile, sender.path("Mobile").asText());
        assertEquals("Amy", sender.path("Nickname").asText());
    }

    @Test
    public void theOwnersTextReachesEverySubscriber() {
        StubServer.User amy = mServer.registerUser("+886", "0912000001", "Amy");
        StubServer.User ben = mServer.registerUser("+886", "0912000002", "Ben");
        mServer.setSubscribed(NEWS, amy.mobile, true);
        mServer.setSubscribed(NEWS, ben.mobile, true);
        TestSupport.signIn("+886", "0911000101", "Owner");
        // the main menu learns the user's own channels, as after sign-in
        WELVEBEXApplication.getMainMenuSingletonInstance().loadMainMenuInBackground();
        waitFor(() -> WELVEBEXApplication.getUserInfoSingletonInstance().getMyChannelDic().containsKey(NEWS));

        send(openChannelChat(), "Breaking news");

        // A single send must reach the inboxes of both subscribers.
        waitFor(() -> record(mServer.inbox(amy.mobile), "Breaking news") != null
                && record(mServer.inbox(ben.mobile), "Breaking news") != null);
        for (StubServer.User subscriber : new StubServer.User[] {amy, ben}) {
            JsonNode record = record(mServer.inbox(subscriber.mobile), "Breaking news");
            assertEquals(NEWS, record.path("Mobile").asText());
            assertEquals(3, record.path("ChannelType").asInt());
        }
    }

    /** The channel's conversation, opened as the channel screens open a subscribed channel. */
    private static ChatActivity openChannelChat() {
        // Channel type 3 and the ADNO are all that is set, under the same extra key the channel
        // screens use.
        NewMsgLogData log = new NewMsgLogData();
        log.setChannelType(3);
        log.setMobile(NEWS);
        Intent intent = new Intent().putExtra("NEW_MSG_LOG_DATA_KEY", log);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.editTextMsg)).setText(text);
        // Setting the text must enable the send button, so a click that would do nothing fails
        // here instead.
        assertTrue(chat.findViewById(R.id.buttonSend).isEnabled());
        chat.findViewById(R.id.buttonSend).performClick();
    }

    private static JsonNode record(List<JsonNode> inbox, String content) {
        for (JsonNode record : inbox) {
            // Only text records (MsgType 1) with exactly this content count; the first match is
            // returned, or null when there is none.
            if (record.path("MsgType").asInt() == 1 && record.path("Content").asText().equals(content)) {
                return record;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds of wall time; each round advances the main looper by 100 ms of
        // simulated time, then sleeps 20 ms so background threads and the server can answer.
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
