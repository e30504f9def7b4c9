/*
 * Checks what one inbox poll does with each kind of server record, for example storing it,
 * updating contacts, or ignoring it. Each test queues records on the stub server with
 * sendMessageAs, starts WELVEBEXService through pass, and waits through TestSupport.waitUntil for
 * the stored results. It then reads conversations and messages back from the local database, and
 * contact names and flags from ContactsSingleton. The server's request log shows which lookups a
 * poll made.
 */
package com.welvebex.app;

import com.welvebex.app.cache.ContactsSingleton;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.db.DBControlSingleton;
import com.welvebex.app.service.WELVEBEXService;
import com.welvebex.app.util.ACUtility;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * How a pass (WELVEBEXService polling GetMyNewMessageService) handles each record type that the server
 * hands out. Read receipts (type 0) are ChatTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingRecordsTest {

    /**
     * An official number that the tests expect to be handled as channel 101, Daily News.
     */
    private static final String DAILY_NEWS = "+886900000101";

    private StubServer mServer;
    private StubServer.User mMe;
    private StubServer.User mBob;
    private DBControlSingleton mDB;

    @Before
    public void setUp() {
        mServer = TestSupport.server();
        mMe = TestSupport.signIn("+886", "0911000202", "Mom");
        mBob = mServer.registerUser("+886", "0912000001", "Bob");
        mDB = WELVEBEXApplication.getDBControlSingletonInstance();
    }

    private static ContactsSingleton contacts() {
        return WELVEBEXApplication.getContactsSingletonInstance();
    }

    /** Starts the service, whose start runs a pass over the inbox. */
    private static void pass() {
        // create() alone runs the service's start-up, which begins a pass; the pass runs in the
        // background, so callers must wait for its results.
        Robolectric.buildService(WELVEBEXService.class).create();
    }

    /** The stored conversation with that mobile, or null. */
    private NewMsgLogData conversation(String mobile) {
        // Searches the first 50 stored conversations and matches by mobile alone, whatever the
        // channel type.
        for (NewMsgLogData log : mDB.selectAllNewMsgLog(50)) {
            if (log.getMobile().equals(mobile)) {
                return log;
            }
        }
        return null;
    }

    private List<Integer> storedTypes(NewMsgLogData log) {
        List<Integer> types = new ArrayList<>();
        for (MsgLogRecipientData msg : mDB.selectMsgLogRecipient(log, 25)) {
            types.add(msg.getMsgType());
        }
        // Sorting makes the result independent of the order in which the database returns rows.
        Collections.sort(types);
        return types;
    }

    @Test
    public void chatRecordsAreStoredWithTheUnreadCountAndUnknownTypesIgnored() throws Exception {
        String push = "Bob recommends Daily News";
        // Types 8 and 10 are sent so the test can check that they are dropped.
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 8, "eight", "");
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 1, "Look at this channel", "");
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 10, "ten", "");
        // a channel card whose record has no Content2: the app shows its PushDescription
        mServer.sendMessageAs(mBob.mobile, mMe.mobile, 98, "{\"SN\":101,\"ADNO\":\"" + DAILY_NEWS
                + "\",\"Name\":\"Daily News\",\"Icon\":\"channel_101.png\",\"PushDescription\":\"" + push + "\"}", "");
        pass();
        // The conversation's latest type must be 98, so the wait ends only after the last record
        // has been handled.
        TestSupport.waitUntil("the channel card", () -> conversation(mBob.mobile) != null
                && conversation(mBob.mobile).getMsgType() == 98);

        NewMsgLogData bob = conversation(mBob.mobile);
        assertEquals(0, bob.getChannelType());
        // Only the two kept records, the text and the channel card, count as unread.
        assertEquals(2, bob.getUnreadCount());
        assertEquals(push, bob.getContent2());
        // The stored types include only 1 and 98, which shows that records of type 8 and 10 were
        // not stored.
        assertEquals(Arrays.asList(1, 98), storedTypes(bob));
        // Handling the card also adds the channel's name to the contact cache under its ADNO.
        assertEquals("Daily News", contacts().getContactDic().get(DAILY_NEWS).getName());
        assertEquals(1, mDB.selectNewMsgLogCount());
    }

    @Test
    public void anOfficialNumberBecomesItsChannelButTheFacebookContactStaysAChat() throws Exception {
        mServer.sendMessageAs(DAILY_NEWS, mMe.mobile, 1, "Today's headlines", "");
        mServer.sendMessageAs(ACUtility.E8D_FB_CHANNEL, mMe.mobile, 1, "From Facebook", "");
        pass();
        TestSupport.waitUntil("both conversations", () -> conversation(ACUtility.E8D_FB_CHANNEL) != null
                && conversation(DAILY_NEWS) != null);

        // The message from the official number is filed as a channel conversation, type 3, and its
        // name comes from a channel lookup.
        assertEquals(3, conversation(DAILY_NEWS).getChannelType());
        assertEquals("Daily News", contacts().getContactDic().get(DAILY_NEWS).getName());
        assertEquals(0, conversation(ACUtility.E8D_FB_CHANNEL).getChannelType());
        // The channel info service is called once in the pass, which shows the Facebook sender is
        // not looked up as a channel.
        assertEquals(1, Collections.frequency(mServer.requests(), "ADInfoService/getadinfo"));
    }

    @Test
    public void contactAndChannelUpdatesAreNotStoredAndAWebCopyIsStoredAsSentAndRead() throws Exception {
        // The fake address book in SettingsTest uses static fields, so they are reset here to keep
        // earlier tests from leaking rows into this one.
        SettingsTest.AddressBook.sRelease = null;
        SettingsTest.AddressBook.sRows.clear();
        SettingsTest.AddressBook.sRows.add(new Object[] {"Carol", "0933 444 555"});
        SettingsTest.AddressBook.register();
        // Triggers the contact sync; the wait below needs both the server call and the local
        // entry.
        contacts().refreshContacts();
        TestSupport.waitUntil("the address book", () -> mServer.requests().contains("ContactService")
                && contacts().getContactDic().containsKey("+886933444555"));
        assertFalse(contacts().getContactDic().get("+886933444555").isE8DUser());

        String system = ACUtility.E8D_CUSTOMER_SERVICE_CENTER;
        // 89: Carol signed up; 99: channel 104 renamed; 97: a text this user sent Bob from the web
        mServer.sendMessageAs(system, mMe.mobile, 89, "{\"Mobile\":\"+886933444555\",\"Photo\":\"carol.png\"}", "");
        mServer.sendMessageAs(system, mMe.mobile, 99, "{\"ADNO\":\"+886900000104\",\"SN\":104,\"Name\":\"Island Trails II\"}", "");
        // The type 97 record is sent from this user to themself and wraps a complete message to
        // Bob in its content.
        mServer.sendMessageAs(mMe.mobile, mMe.mobile, 97, "{\"MsgType\":1,\"Mobile\":\"" + mBob.mobile + "\",\"ChannelType\":0,"
                + "\"BatchID\":\"web-1\",\"Content\":\"Sent from the web\",\"CreateTime\":\"2024-03-01 12:00:00 +0800\",\"InOut\":1}", "");
        pass();
        TestSupport.waitUntil("the web copy", () -> conversation(mBob.mobile) != null);

        ContactData carol = contacts().getContactDic().get("+886933444555");
        assertTrue(carol.isE8DUser());
        assertEquals("carol.png", carol.getPhotoFileName());
        // The type 99 update renames the channel in the contact cache, even though no conversation
        // is stored for it.
        assertEquals("Island Trails II", contacts().getContactDic().get("+886900000104").getName());
        assertNull(conversation(system));
        // Only the web copy becomes a conversation; the system sender's two records leave none
        // behind.
        assertEquals(1, mDB.selectNewMsgLogCount());

        NewMsgLogData bob = conversation(mBob.mobile);
        // A copy of a message sent by this user adds nothing to the unread count.
        assertEquals(0, bob.getUnreadCount());
        MsgLogRecipientData copy = mDB.selectMsgLogRecipient(bob, 25).get(0);
        assertEquals("web-1", copy.getBatchID());
        assertEquals(1, copy.getInOut());
        assertEquals(2, copy.getStatus());
        // The copy keeps the batch ID and direction from the record, and is stored as already sent
        // and read (status 2, file status 3).
        assertEquals(3, copy.getFileStatus());
    }
}
