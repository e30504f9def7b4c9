/*
 * Stand-in for the app's backend (test scope): accounts, contact sync, the new-message inbox, sending (MessageServiceV5),
 * uploads (TransmitService), the Facebook forward stand-in and the history of earlier messages.
 */
package com.welvebex.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

final class MessageActions {

    static final int HISTORY_PAGE_SIZE = 25;
    static final String FACEBOOK_CHANNEL = "+886900000002";

    private MessageActions() {
    }

    static Object handle(Backend b, String service, String ask, Map<String, String> p, ObjectNode user) {
        String me = user == null ? "" : user.path("Mobile").asText();
        switch (service) {
            case "AccountService":
                return account(b, ask, p, user);
            case "ContactService":
                return synchronizeContact(b, p);
            case "GetMyNewMessageService": {
                ObjectNode reply = Backend.ok();
                ArrayNode list = reply.putArray("MessageList");
                List<ObjectNode> inbox = b.mInboxes.remove(me);
                if (inbox != null) {
                    list.addAll(inbox);
                }
                return reply;
            }
            case "TransmitService":
                return transmit(b, ask, p);
            case "FBService":
                if (!ask.equals("notifyMessage")) {
                    return null;
                }
                // Facebook can't be had: the forwarded message is kept in the Facebook contact's inbox
                b.deliver(FACEBOOK_CHANNEL, Backend.record(Backend.intParam(p, "Type", 1), me, 0, "", "",
                        UUID.randomUUID().toString(), Backend.param(p, "Content"), Backend.param(p, "Content2"),
                        Backend.now()));
                return Backend.ok();
            case "MessageServiceV5":
                if (ask.equals("sendMessage")) {
                    return sendMessage(b, me, p);
                }
                return ask.equals("replyMessage") ? WallActions.reply(b, me, p) : null;
            case "MessageService":
                return ask.equals("recommendChannel") ? ChannelActions.recommend(b, me, p) : null;
            case "HistoricalLogService":
                return history(b, ask, me, p);
            default:
                return null;
        }
    }

    private static Object account(Backend b, String ask, Map<String, String> p, ObjectNode user) {
        switch (ask) {
            case "register": {
                String cc = Backend.param(p, "CC").trim();
                String pn = Backend.param(p, "PN").trim();
                if (cc.isEmpty() || pn.isEmpty()) {
                    return Backend.fail("Country code and phone number are required");
                }
                String mobile = Backend.mobile(cc, pn);
                String code = b.newCode();
                b.mCodes.put(mobile, code);
                b.mPendingNicknames.put(mobile, Backend.param(p, "NN"));
                System.out.println("[welvebex stub server] SMS verification code for " + mobile + ": " + code);
                return Backend.ok();
            }
            case "verify": {
                String mobile = Backend.mobile(Backend.param(p, "CC").trim(), Backend.param(p, "PN").trim());
                String code = b.mCodes.get(mobile);
                if (code == null || !code.equals(Backend.param(p, "SC").trim())) {
                    // the app reads IsSuccess and Description only when AuthCode and UserNo are there too
                    return Backend.fail("Wrong verification code").put("AuthCode", "").put("UserNo", 0);
                }
                b.mCodes.remove(mobile);
                ObjectNode signedUp = b.signUp(mobile, b.mPendingNicknames.remove(mobile));
                ObjectNode reply = Backend.ok();
                reply.put("AuthCode", signedUp.path("AuthCode").asText());
                reply.put("UserNo", signedUp.path("UserNo").asInt());
                return reply;
            }
            case "setdevice4androidGCM":
                user.put("DeviceToken", Backend.param(p, "DTN"));
                user.put("DeviceID", Backend.param(p, "DID"));
                return Backend.ok();
            case "setPersonalNickname":
                if (Backend.param(p, "NN").trim().isEmpty()) {
                    return Backend.fail("The nickname is empty");
                }
                user.put("Nickname", Backend.param(p, "NN"));
                return Backend.ok();
            case "updateUserAvatar":
                if (!b.mFiles.containsKey(Backend.param(p, "FN"))) {
                    return Backend.fail("The file was not uploaded");
                }
                user.put("Photo", Backend.param(p, "FN"));
                return Backend.ok();
            default:
                return null;
        }
    }

    /**
     * RC: JSON array of the address book's numbers, each {"Mobile": number} or a plain string. Answers the ones that
     * use the app: Data [{Contact: as sent, Mobile: the user's mobile, Nickname, Photo (file under upload/ad/)}].
     */
    private static Object synchronizeContact(Backend b, Map<String, String> p) {
        ObjectNode reply = Backend.ok();
        ArrayNode data = reply.putArray("Data");
        for (JsonNode contact : Backend.jsonParam(p, "RC")) {
            String sent = contact.isTextual() ? contact.asText() : contact.path("Mobile").asText();
            ObjectNode user = b.mUsers.get(normalize(sent));
            if (user != null) {
                ObjectNode row = data.addObject();
                row.put("Contact", sent);
                row.put("Mobile", user.path("Mobile").asText());
                row.put("Nickname", user.path("Nickname").asText());
                row.put("Photo", user.path("Photo").asText());
            }
        }
        return reply;
    }

    /** An address book number in the app's mobile form: 0912-345-678 and +886 912 345 678 give +886912345678. */
    static String normalize(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        if (number.trim().startsWith("+")) {
            return "+" + digits;
        }
        if (digits.startsWith("00")) {
            return "+" + digits.substring(2);
        }
        if (digits.startsWith("0")) {
            return "+886" + digits.substring(1);
        }
        return digits.startsWith("886") || digits.startsWith("86") ? "+" + digits : "+886" + digits;
    }

    /** uploadCancel starts FN anew, upload appends the Base64 chunk DA, uploadEnd keeps the file. */
    private static Object transmit(Backend b, String ask, Map<String, String> p) {
        String name = Backend.param(p, "FN");
        if (name.isEmpty() || name.contains("/")) {
            return "9004 Bad file name";
        }
        switch (ask) {
            case "uploadCancel":
                b.mPartialFiles.put(name, new ByteArrayOutputStream());
                return "0000 OK";
            case "upload": {
                byte[] chunk;
                try {
                    chunk = Backend.decodeBase64(Backend.param(p, "DA"));
                } catch (IllegalArgumentException e) {
                    return "9005 Bad data";
                }
                ByteArrayOutputStream partial = b.mPartialFiles.get(name);
                if (partial == null) {
                    b.mPartialFiles.put(name, partial = new ByteArrayOutputStream());
                }
                partial.write(chunk, 0, chunk.length);
                return "0000 OK";
            }
            case "uploadEnd": {
                ByteArrayOutputStream partial = b.mPartialFiles.remove(name);
                if (partial == null) {
                    return "9003 Nothing was uploaded";
                }
                b.mFiles.put(name, partial.toByteArray());
                return "0000 OK";
            }
            default:
                return null;
        }
    }

    private static Object sendMessage(Backend b, String me, Map<String, String> p) {
        int channelType = Backend.intParam(p, "ChannelType", 0);
        int type = Backend.intParam(p, "Type", 1);
        Date at = new Date();
        String batchID = Backend.param(p, "BatchID");
        String content = Backend.param(p, "Content");
        String content2 = Backend.param(p, "Content2");
        List<String> recipients = mobiles(Backend.jsonParam(p, "Recipients"));
        String error = null;
        if (type == 0) {
            readReceipt(b, me, channelType, Backend.param(p, "ChannelID"), recipients, batchID, content, at);
        } else if (channelType == 0) {
            for (String to : recipients) {
                sendOne(b, me, to, type, batchID, content, content2, at);
            }
        } else if (channelType == 2) {
            error = WallActions.post(b, me, Backend.param(p, "ChannelID"), type, batchID, content, content2, at);
        } else if (channelType == 3) {
            error = ChannelActions.channelMessage(b, me, Backend.param(p, "AD"), recipients, type, batchID, content,
                    content2, at);
        } else {
            error = "Unsupported channel type " + channelType;
        }
        if (error != null) {
            return Backend.fail(error);
        }
        ObjectNode reply = Backend.ok();
        reply.put("Data", Backend.format(at));
        return reply;
    }

    static List<String> mobiles(JsonNode recipients) {
        List<String> mobiles = new ArrayList<>();
        for (JsonNode recipient : recipients) {
            String mobile = recipient.isTextual() ? recipient.asText() : recipient.path("Mobile").asText();
            if (!mobile.isEmpty()) {
                mobiles.add(mobile);
            }
        }
        return mobiles;
    }

    /** A one-to-one message (ChannelType 0): into the recipient's inbox and the history. */
    static void sendOne(Backend b, String from, String to, int type, String batchID, String content,
            String content2, Date at) {
        ObjectNode record = Backend.record(type, from, 0, "", "", batchID, content, content2, Backend.format(at));
        b.deliver(to, record);
        b.log(from, to, record, at);
    }

    /** Type 0: Content lists BatchIDs read; the receipt goes back to whoever sent those messages. */
    private static void readReceipt(Backend b, String me, int channelType, String channelID, List<String> recipients,
            String batchID, String content, Date at) {
        Set<String> batchIDs = new LinkedHashSet<>(mobiles(Backend.json(content)));
        Set<String> senders = new LinkedHashSet<>();
        for (ObjectNode entry : b.mLog) {
            if (batchIDs.contains(entry.path("Record").path("BatchID").asText())
                    && !entry.path("From").asText().equals(me)) {
                senders.add(entry.path("From").asText());
            }
        }
        if (senders.isEmpty()) {
            senders.addAll(recipients);
        }
        for (String sender : senders) {
            b.deliver(sender, Backend.record(0, me, channelType, channelID, "", batchID, content, "",
                    Backend.format(at)));
        }
    }

    /**
     * Earlier messages of a conversation, older than the message BID (or, when BID is unknown, not newer than CT,
     * yyyyMMddHHmmss): the last HISTORY_PAGE_SIZE of them, oldest first.
     */
    private static Object history(Backend b, String ask, String me, Map<String, String> p) {
        final String peer;
        Predicate<ObjectNode> visible;
        switch (ask) {
            case "getMyHistoricalLogs":
                peer = Backend.param(p, "ML");
                visible = e -> e.path("Record").path("ChannelType").asInt() == 0
                        && (is(e, "From", me) && is(e, "To", peer) || is(e, "From", peer) && is(e, "To", me));
                break;
            case "getHistoricalLogsByChannelOwner":
            case "getHistoricalLogsBySubscriber": {
                peer = Backend.param(p, "AD");
                ObjectNode channel = b.find("Channels", "ADNO", peer);
                if (channel == null) {
                    return Backend.fail("No such channel");
                }
                String owner = channel.path("Owner").asText();
                boolean byOwner = ask.equals("getHistoricalLogsByChannelOwner");
                if (byOwner && !owner.equals(me)) {
                    return Backend.fail("Only the channel's owner reads its whole history");
                }
                visible = e -> e.path("Record").path("ChannelType").asInt() == 3
                        && e.path("Record").path("Mobile").asText().equals(peer)
                        && (byOwner || is(e, "From", me) || is(e, "To", me) || is(e, "From", owner) && is(e, "To", ""));
                break;
            }
            default:
                return null;
        }
        long newest = Long.MAX_VALUE;
        try {
            newest = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(Backend.param(p, "CT")).getTime() / 1000;
        } catch (Exception e) {
            // no time: every message older than BID
        }
        String batchID = Backend.param(p, "BID");
        List<ObjectNode> before = new ArrayList<>();
        List<ObjectNode> older = new ArrayList<>();
        for (ObjectNode entry : b.mLog) {
            if (visible.test(entry)) {
                if (!batchID.isEmpty() && entry.path("Record").path("BatchID").asText().equals(batchID)) {
                    older = before;
                    break;
                }
                before.add(entry);
                if (entry.path("At").asLong() / 1000 <= newest) {
                    older.add(entry);
                }
            }
        }
        ObjectNode reply = Backend.ok();
        ArrayNode data = reply.putArray("Data");
        for (ObjectNode entry : older.subList(Math.max(0, older.size() - HISTORY_PAGE_SIZE), older.size())) {
            JsonNode record = entry.path("Record");
            ObjectNode row = data.addObject();
            row.put("MsgType", record.path("MsgType").asInt());
            row.put("Mobile", peer);
            row.put("BatchID", record.path("BatchID").asText());
            row.put("Content", record.path("Content").asText());
            row.put("Content2", record.path("Content2").asText());
            row.put("CreateTime", record.path("CreateTime").asText());
            row.put("InOut", is(entry, "From", me) ? 1 : 0);
        }
        return reply;
    }

    private static boolean is(JsonNode entry, String field, String value) {
        return entry.path(field).asText().equals(value);
    }
}
