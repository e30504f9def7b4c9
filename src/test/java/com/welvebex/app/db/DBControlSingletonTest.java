/*
 * Exercises the message database singleton directly, with no activity: messages built by msg are
 * inserted, then conversations and message lists are read back. Conversation rows are keyed by
 * channel type together with the mobile, ChatID or ChannelID, and carry the last message, its time
 * and an unread count, while message rows sit under them. The tests cover unread counting, the
 * order of message pages, deletion, status updates by BatchID and the parsing of server JSON into
 * message records, including how the record comparator orders times.
 */
package com.welvebex.app.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The database rules that sign-up, the conversation list, chats, walls and incoming messages
 * rest on, and the parsing of server message records.
 */
@RunWith(RobolectricTestRunner.class)
public class DBControlSingletonTest
{
    /**
     * The mobile of the one to one peer that most tests use.
     */
    private static final String PEER = "+886912345678";

    private DBControlSingleton mDB;

    @Before
    public void setUp()
    {
        // The singleton bound to the Robolectric application.
        mDB = DBControlSingleton.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a text message of MsgType 1; key fills the ChatID, with key plus "-members" as
     * recipients, for type 1 and the ChannelID for types 2 and -1, and is ignored for type 0.
     */
    private static MsgLogRecipientData msg(String batchID, int channelType, String mobile, String key, String content,
                                           String createTime, int inOut)
    {
        MsgLogRecipientData msgData = new MsgLogRecipientData();
        msgData.setBatchID(batchID);
        msgData.setMsgType(1);
        msgData.setChannelType(channelType);
        msgData.setMobile(mobile);
        if (channelType == 1)
        {
            msgData.setChatID(key);
            msgData.setChatRecipients(key + "-members");
        }
        else if (channelType == 2 || channelType == -1)
        {
            msgData.setChannelID(key);
        }
        msgData.setContent(content);
        msgData.setCreateTime(createTime);
        msgData.setInOut(inOut);
        return msgData;
    }

    /**
     * Sets only the channel type and mobile, which is enough to look up a one to one conversation.
     */
    private static NewMsgLogData conversation(int channelType, String mobile)
    {
        NewMsgLogData newMsgLog = new NewMsgLogData();
        newMsgLog.setChannelType(channelType);
        newMsgLog.setMobile(mobile);
        return newMsgLog;
    }

    /**
     * The BatchIDs in list order, so order assertions compare plain strings.
     */
    private static List<String> batchIDs(List<MsgLogRecipientData> msgList)
    {
        List<String> ids = new ArrayList<>();
        for (MsgLogRecipientData msgData : msgList)
        {
            ids.add(msgData.getBatchID());
        }
        return ids;
    }

    @Test
    public void messagesMakeOneConversationWithUnreadCountAndTimeOrder()
    {
        // The expected unread count of 2 matches the two inserts that pass true, a and c; b passes
        // false.
        mDB.insertMessage(msg("a", 0, PEER, "", "hello", "2014-05-01 10:00:00 +0800", 0), true);
        mDB.insertMessage(msg("b", 0, PEER, "", "me too", "2014-05-01 10:01:00 +0800", 1), false);
        mDB.insertMessage(msg("c", 0, PEER, "", "bye", "2014-05-01 10:02:00 +0800", 0), true);
        // an older history row: stored, but the conversation keeps its last message
        mDB.insertMessageOnly(msg("old", 0, PEER, "", "long ago", "2014-04-01 09:00:00 +0800", 0));

        ArrayList<NewMsgLogData> logs = mDB.selectAllNewMsgLog(25);
        // Four rows with one peer and one channel type make a single conversation.
        assertEquals(1, mDB.selectNewMsgLogCount());
        assertEquals(2, logs.get(0).getUnreadCount());
        // The content follows c, the newest message, not the history row inserted after it.
        assertEquals("bye", logs.get(0).getContent());
        assertEquals("bye", logs.get(0).getMsgRecordSubTitle());

        NewMsgLogData opened = conversation(0, PEER);
        // The count includes the history row, making 4.
        assertEquals(4, mDB.selectMsgLogRecipientCount(opened));
        // the newest rows, oldest first
        assertEquals(Arrays.asList("b", "c"), batchIDs(mDB.selectMsgLogRecipient(opened, 2)));
        // The history row is the earliest by time, though it was inserted last.
        assertEquals("old", mDB.selectTheEarliestMsgLogRecipient(opened).getBatchID());

        // Clearing uses the same channel type and mobile key as the lookup.
        mDB.clearNewMsgLogUnreadCount(opened);
        assertEquals(0, mDB.selectAllNewMsgLog(25).get(0).getUnreadCount());

        // a conversation with no messages yet still answers an empty earliest message
        assertEquals("", mDB.selectTheEarliestMsgLogRecipient(conversation(0, "+886900000009")).getBatchID());
    }

    @Test
    public void conversationsAreKeyedByChannelAndRepliesHaveNone()
    {
        // g1 and g2 come from different senders but share chat-1, so they form one group
        // conversation.
        mDB.insertMessage(msg("g1", 1, "+886911111111", "chat-1", "hi all", "2014-05-01 10:00:00 +0800", 0), true);
        mDB.insertMessage(msg("g2", 1, "+886922222222", "chat-1", "hi", "2014-05-01 10:05:00 +0800", 0), true);
        mDB.insertMessage(msg("w1", 2, "+886933333333", "wall-1", "post", "2014-05-01 10:03:00 +0800", 0), true);
        // The reply's ChannelID is w1, the BatchID of the wall post it answers.
        mDB.insertMessage(msg("r1", -1, PEER, "w1", "reply", "2014-05-01 10:04:00 +0800", 1), false);
        mDB.insertMessage(msg("p1", 0, "+886911111111", "", "private", "2014-05-01 09:00:00 +0800", 0), true);

        ArrayList<NewMsgLogData> logs = mDB.selectAllNewMsgLog(25);
        // Five messages give three conversations: chat-1, wall-1 and the private one from
        // +886911111111; the reply adds none.
        assertEquals(3, logs.size());
        // newest first
        assertEquals("chat-1", logs.get(0).getChatID());
        assertEquals(2, logs.get(0).getUnreadCount());
        assertEquals("chat-1-members", logs.get(0).getChatRecipients());
        // wall-1 comes second: its post at 10:03 is after the private message at 09:00 and before
        // chat-1's latest at 10:05.
        assertEquals("wall-1", logs.get(1).getChannelID());
        // the group's sender has a one to one conversation of its own
        assertEquals("+886911111111", logs.get(2).getMobile());
        assertEquals(0, logs.get(2).getChannelType());
        assertEquals(1, logs.get(2).getUnreadCount());

        // a reply lives under its subject's BatchID only
        assertEquals(Collections.singletonList("r1"), batchIDs(mDB.selectAllNotYetSuccessMessageForReplyMessage("w1")));
        // chat-1 holds both group messages.
        assertEquals(2, mDB.selectMsgLogRecipientCount(logs.get(0)));
        // The wall conversation lists only its post; the reply is not among its messages.
        assertEquals(1, mDB.selectMsgLogRecipient(logs.get(1), 25).size());
    }

    @Test
    public void deletingAConversationRemovesItsRowAndMessagesOnly()
    {
        MsgLogRecipientData photo = msg("ph1", 0, PEER, "", "pic.jpg", "2014-05-01 10:00:00 +0800", 0);
        // Type 4 makes these file messages, both naming pic.jpg.
        photo.setMsgType(4);
        mDB.insertMessage(photo, true);
        MsgLogRecipientData forwarded = msg("ph2", 0, "+886955555555", "", "pic.jpg", "2014-05-01 10:01:00 +0800", 1);
        forwarded.setMsgType(4);
        mDB.insertMessage(forwarded, false);
        mDB.insertMessage(msg("t1", 0, PEER, "", "text", "2014-05-01 10:02:00 +0800", 0), true);

        NewMsgLogData peer = conversation(0, PEER);
        // Only the photo counts as a file message of the peer; t1 is text.
        assertEquals(Collections.singletonList("ph1"), batchIDs(mDB.selectAllMsgContainFile(peer)));
        // True here while another stored message, the forwarded copy, names the same file.
        assertTrue(mDB.checkMsgFileIsInUse(photo));

        // Removes the peer's conversation and its two messages.
        assertTrue(mDB.deleteAllMessage(peer));
        // The forwarded copy's conversation remains.
        assertEquals(1, mDB.selectNewMsgLogCount());
        assertEquals(0, mDB.selectMsgLogRecipientCount(peer));
        assertEquals(1, mDB.selectMsgLogRecipientCount(conversation(0, "+886955555555")));
        // With the peer's photo gone no other message names pic.jpg, so the file reads as unused.
        assertFalse(mDB.checkMsgFileIsInUse(forwarded));

        // deleting one message leaves the rest of its conversation
        assertTrue(mDB.deleteMessage(forwarded));
        // A second delete finds nothing and returns false.
        assertFalse(mDB.deleteMessage(forwarded));
    }

    @Test
    public void statusUpdatesFollowBatchIDsAndSendsComplete()
    {
        mDB.insertMessage(msg("s1", 0, PEER, "", "one", "2014-05-01 10:00:00 +0800", 1), false);
        mDB.insertMessage(msg("s2", 0, PEER, "", "two", "2014-05-01 10:01:00 +0800", 1), false);
        mDB.insertMessage(msg("s3", 0, PEER, "", "three", "2014-05-01 10:02:00 +0800", 1), false);

        // Only s1 and s3 change; s2 keeps the default status 0.
        mDB.updateMessageStatus(new ArrayList<>(Arrays.asList("s1", "s3")), 2);
        List<MsgLogRecipientData> rows = mDB.selectMsgLogRecipient(conversation(0, PEER), 25);
        assertEquals(2, rows.get(0).getStatus());
        assertEquals(0, rows.get(1).getStatus());
        assertEquals(2, rows.get(2).getStatus());

        // a sent message takes the server's time, which can move it in the order
        MsgLogRecipientData sent = rows.get(2);
        sent.setFileStatus(3);
        sent.setCreateTime("2014-05-01 09:00:00 +0800");
        // Writes the new file status and time back for s3.
        mDB.updateMessageFileStatus(sent);
        MsgLogRecipientData earliest = mDB.selectTheEarliestMsgLogRecipient(conversation(0, PEER));
        // At 09:00 s3 now comes before s1 at 10:00, so it is the earliest.
        assertEquals("s3", earliest.getBatchID());
        assertEquals(3, earliest.getFileStatus());
        // The conversation takes the moved time as well, even though it is now earlier than s1 and
        // s2.
        assertEquals("2014-05-01 09:00:00 +0800", mDB.selectAllNewMsgLog(1).get(0).getCreateTime());

        // a wall post counts as not yet sent until its status says done
        MsgLogRecipientData post = msg("wp", 2, PEER, "wall-9", "post", "2014-05-01 11:00:00 +0800", 1);
        // File status 1 leaves the wall post pending until status 3 below clears it.
        post.setFileStatus(1);
        mDB.insertMessage(post, false);
        // The lookup goes by the wall's ChannelID.
        assertEquals(Collections.singletonList("wp"), batchIDs(mDB.selectAllNotYetSuccessMessageForPirvateChannel("wall-9")));
        post.setFileStatus(3);
        mDB.updateMessageFileStatus(post);
        assertTrue(mDB.selectAllNotYetSuccessMessageForPirvateChannel("wall-9").isEmpty());

        mDB.deleteAllMessageForPrivateChannel("wall-9");
        // Afterwards the count is 1, the PEER conversation.
        assertEquals(1, mDB.selectNewMsgLogCount());
    }

    @Test
    public void recordsParseFromServerJson() throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        // A full record: type, channel, chat, batch, time and status fields map across one to one.
        MsgLogRecipientData full = MsgLogRecipientData.transferJsonNodeToObjectData(mapper.readTree(
                "{\"MsgType\":9,\"Mobile\":\"+886911111111\",\"ChannelType\":1,\"ChannelID\":\"\",\"ChatID\":\"chat-7\","
                        + "\"ChatRecipients\":\"+886911111111;+886922222222\",\"BatchID\":\"b-7\",\"Content\":{\"Title\":\"Party\"},"
                        + "\"Content2\":\"note\",\"CreateTime\":\"2014-05-01 13:45:00 +0800\",\"InOut\":0,\"Status\":2}"));
        assertEquals(9, full.getMsgType());
        assertEquals(1, full.getChannelType());
        assertEquals("chat-7", full.getChatID());
        assertEquals("+886911111111;+886922222222", full.getChatRecipients());
        assertEquals("b-7", full.getBatchID());
        // A Content object is kept as its JSON text.
        assertEquals("{\"Title\":\"Party\"}", full.getContent());
        assertEquals("2014-05-01 13:45:00 +0800", full.getCreateTime());
        assertEquals(2, full.getStatus());

        MsgLogRecipientData sparse = MsgLogRecipientData.transferJsonNodeToObjectData(mapper.readTree("{\"MsgType\":1,\"Mobile\":null}"));
        // A null or missing string reads as an empty string, and a missing number as 0.
        assertEquals("", sparse.getMobile());
        assertEquals("", sparse.getBatchID());
        assertEquals(0, sparse.getChannelType());

        // a web copy (type 97) carries a record in its Content
        MsgLogRecipientData web = MsgLogRecipientData.transferJsonNodeToObjectDataByWebSend(mapper.readTree(
                "{\"MsgType\":1,\"Mobile\":\"+886922222222\",\"BatchID\":\"w-1\",\"Content\":\"from web\",\"InOut\":1}"));
        assertEquals("w-1", web.getBatchID());
        assertEquals(1, web.getInOut());
        // Input that is not a JSON object yields null.
        assertNull(MsgLogRecipientData.transferJsonNodeToObjectDataByWebSend(mapper.readTree("\"not a record\"")));

        // the comparator orders by the instant, across time zones
        MsgLogRecipientData later = msg("l", 0, PEER, "", "", "2014-05-01 06:30:00 +0000", 0);
        MsgLogRecipientData earlier = msg("e", 0, PEER, "", "", "2014-05-01 13:00:00 +0800", 0);
        List<MsgLogRecipientData> sorted = new ArrayList<>(Arrays.asList(later, earlier));
        // A fresh MsgLogRecipientData serves as the comparator.
        Collections.sort(sorted, new MsgLogRecipientData());
        // Sorted ascending by instant: e first, then l.
        assertEquals(Arrays.asList("e", "l"), batchIDs(sorted));
    }
}
