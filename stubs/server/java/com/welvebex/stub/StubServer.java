/*
 * Stand-in for the app's backend (test scope): the test-side handle of the backend replacement. The app's real
 * backend can't be had; Backend and its action classes do the work of every action that the app's jobs call.
 */
package com.welvebex.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The app's backend, replaced: an HTTP server on 127.0.0.1 with its state in memory, seeded from
 * {@code welvebex-seed.json} (stubs/server/data, on the test class path). It answers the app's {@code AppService/*.ashx}
 * actions as {@code util/ACUtility.doHttpPost} sends them (form bodies, ASK, AC with KEY or KY and VC = MD5(UserNo +
 * first 4 characters of the key), register and verify unsigned), serves {@code upload/app/}, {@code upload/ad/},
 * {@code upload/marketing/} files by name and the promotion page {@code CH/PRM.aspx?SN=}. It sends no SMS: register
 * makes a 6-digit code, prints it and keeps it for {@link #verificationCode}.
 *
 * <p>One server runs per JVM. {@link #shared()} starts it on a free port and sets the system property
 * {@code welvebex.server} to its base URL, which ACUtility reads once when it loads; the test application (TestWELVEBEXApplication) calls it
 * before Robolectric sets up each test's application, so the app always finds the property set. Robolectric may load
 * this class again in another class loader: there {@code shared()} finds the running server through that property and
 * talks to it over HTTP (every method of this class does, under {@code /stub/}), so all class loaders see one server.
 * Only when the property names no running server does it start one of its own and set the property anew.
 * {@code main} runs the server alone ({@code [port]} as argument).
 *
 * <p>Seed ({@code welvebex-seed.json}, back after {@link #reset()}): categories 1-4; public channels SN 101-106
 * ({@code +886900000101} ... {@code +886900000106}; 101 and 102 owned by {@code +886911000101}, 103 by
 * {@code +886911000103}, 104-106 by {@code +886911000104}); posters (title poster of channel 101; market posters); promotions SN 1-4 with places in
 * Taipei, Taichung, Kaohsiung and Hualien, running until 2099, and SN 5 in Kaohsiung, ended in 2014; private channel {@code PC1001} managed by {@code +886911000201} with members
 * {@code +886911000202}, {@code +886911000203} and two posts (seed-post-1002, seed-post-1001), and {@code PC1002}
 * managed by {@code +886911000202} with member {@code +886911000203}. An
 * owner, manager or member acts once a user with that mobile is signed up (e.g. {@code registerUser("+886",
 * "0911000101", ...)}). Every picture the seed names is a solid 48x48 PNG.
 *
 * <p>Replies (what the app reads):
 * <ul>
 * <li>Message records (GetMyNewMessageService {@code MessageList}): MsgType, Mobile, ChannelType, ChannelID, ChatID,
 * ChatRecipients, BatchID, Content, Content2, CreateTime ("yyyy-MM-dd HH:mm:ss Z"), InOut 0, Status 0; each one is
 * handed out once, to the recipient's next poll. sendMessage answers {@code Data} = the server's time. ChannelType 0
 * goes to the Recipients; type 0 (read receipt, Content = BatchIDs) goes back to the senders of those messages;
 * ChannelType 2 is a wall post for the other members, ChannelType -1 (ChannelID = the post's BatchID) a reply for
 * them; ChannelType 3 from a subscriber goes to the channel's owner
 * (Mobile = ADNo, ChatRecipients = {"Mobile","Nickname"} of the subscriber), from the owner to every subscriber or to
 * the one in Recipients (Mobile = ADNo).</li>
 * <li>ContactService (RC = JSON array of {"Mobile": number} or of numbers, any notation): {@code Data} = the contacts
 * that use the app, [{Contact (as sent), Mobile (the user's "+886..." mobile), Nickname, Photo (file under
 * upload/ad/ or "")}].</li>
 * <li>ChannelService lists ({@code getHotChannel} by subscribers, {@code getChannelRankingList} by Evaluate,
 * {@code getLatestChannelList} by CreateDate, {@code getClassifiedChannel}, {@code searchChannel},
 * {@code getSubscribeChannelList}, {@code getPersonalChannels} = the user's own): {IsSuccess, TotalCount, Data:
 * [channel]}, paged by PS/PN; a channel is {SN, ADNO, UserNo (owner's), Name, Icon, Background, Description,
 * CategoryNo, CategoryName, Ranking, Evaluate, SubscribersNumber, IsSubscribe}. getChannelInfo and
 * getPersonalChannelInfo answer {Data: channel}; only the owner gets the latter and changes a channel.</li>
 * <li>ADInfoService getadinfo: {IsSuccess, IsExist, ADNO, SN, Name, Icon, Background, Description, PushDescription};
 * updateAdStatus: "0000 OK" (A subscribes, D unsubscribes). PosterService: {Data: [{SN, Icon, Type, PostContent}]}
 * (Type 1: the channel's JSON; else a URL, here a promotion page). ChannelPromoteService: {TotalCount, Data:
 * [{CategoryNo, CategoryName, SN, Name, ChannelID, Subject, Pic, Background, Description, StartTime, EndTime,
 * IsSubscribe}]}, only promotions whose EndTime is today or later (hot by the channel's subscribers, latest by
 * StartTime, nearby those within 50 km of LAT/LNG, nearest first).
 * recommendChannel: a type 98 record from the user to each contact, Content = channel JSON + PushDescription.</li>
 * <li>PrivateChannelService getPrivateChannel: {Data: {ChannelID, UserNo (manager's), Name, Icon, Background,
 * Description, Manager, isPrivilege, isParticipate}}; members {Data: {IsHasMore, MemberList: [{SN, Mobile, Nickname,
 * Photo (URL), Privilege (1 = manager), CreateTime}]}}, newest SN first, 10 a page. Wall posts {Data: {IsHasMore,
 * MemberList, MessageList: [{Mobile, BatchID, MsgType, MsgContent, Content2, CreateTime, ReplyCount}]}}, newest first,
 * 10 a page; replies the same without ReplyCount, oldest first within a page of the 10 newest (or of the 10 before
 * BatchID).</li>
 * <li>HistoricalLogService getMyHistoricalLogs, getHistoricalLogsByChannelOwner/BySubscriber: {Data: [{MsgType,
 * Mobile (the peer or ADNo), BatchID, Content, Content2, CreateTime, InOut}]}, the 25 before BID (or up to CT),
 * oldest first. TransmitService: "0000 OK" for uploadCancel/upload/uploadEnd; the file is then served by name.
 * FBService notifyMessage keeps the message in the inbox of {@code +886900000002}.</li>
 * </ul>
 *
 * <p>Readers and writers for tests: {@link #inbox} (peek) and {@link #takeInbox} (take, as that phone's poll would),
 * {@link #user} ({Mobile, UserNo, AuthCode, Nickname, Photo, DeviceToken, DeviceID}), {@link #channel} (seed row with
 * Owner, Subscribers (a base count) and SubscriberList), {@link #subscribers}, {@link #setSubscribed},
 * {@link #privateChannel} (seed row with Manager, Members and Posts with their Replies), {@link #privateChannelMembers},
 * {@link #file}, {@link #putFile}, {@link #addRows} (rows in the seed file's form: Categories, Channels, Posters,
 * Promotions, PrivateChannels), {@link #setAuthCode}, {@link #requests} (the actions called since the last reset,
 * "Service/ASK"), and
 * {@link #actAs}, which performs any action as a signed-up user, the way a second phone would.
 */
public final class StubServer {

    public static final String PROPERTY = "welvebex.server";

    /** A signed-up user; mobile is the app's form (e.g. "+886912345678"). */
    public static final class User {
        public final String mobile;
        public final String authCode;
        public final String nickname;
        public final int userNo;

        User(JsonNode node) {
            mobile = node.path("Mobile").asText();
            authCode = node.path("AuthCode").asText();
            nickname = node.path("Nickname").asText();
            userNo = node.path("UserNo").asInt();
        }
    }

    private static StubServer sShared;

    private final String mBaseUrl;
    private final ObjectMapper mJson = new ObjectMapper();

    private StubServer(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /** The JVM's server, started on first use; welvebex.server names its base URL. */
    public static synchronized StubServer shared() {
        if (sShared == null) {
            String url = System.getProperty(PROPERTY);
            if (url == null || !new StubServer(url).isRunning()) {
                try {
                    url = new Backend(0).mBaseUrl;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                System.setProperty(PROPERTY, url);
            }
            sShared = new StubServer(url);
        }
        return sShared;
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("welvebex stub server at " + backend.mBaseUrl);
        Thread.currentThread().join();
    }

    /** "http://127.0.0.1:PORT/". */
    public String baseUrl() {
        return mBaseUrl;
    }

    /** State back to the seed: users, codes, inboxes, files, history and added rows are gone. */
    public void reset() {
        call("reset");
    }

    /** The SMS code that register made for this number and verify has not used yet, or null. */
    public String verificationCode(String cc, String pn) {
        JsonNode code = call("code", "CC", cc, "PN", pn).path("Code");
        return code.isTextual() ? code.asText() : null;
    }

    /** Signs a phone up directly (as register and verify would); a known mobile keeps its UserNo and AuthCode. */
    public User registerUser(String cc, String pn, String nickname) {
        return new User(call("register", "CC", cc, "PN", pn, "NN", nickname));
    }

    /** Gives a signed-up user this AuthCode (a new verify elsewhere): calls signed with the old one are refused. */
    public void setAuthCode(String mobile, String authCode) {
        call("authCode", "Mobile", mobile, "AC", authCode);
    }

    /** A one-to-one message (ChannelType 0) from another phone into the recipient's inbox; returns its BatchID. */
    public String sendMessageAs(String fromMobile, String toMobile, int msgType, String content, String content2) {
        return call("send", "From", fromMobile, "To", toMobile, "Type", String.valueOf(msgType), "Content", content,
                "Content2", content2).path("BatchID").asText();
    }

    /**
     * Performs an action of AppService/&lt;service&gt;.ashx as the signed-up user of that mobile (signed for it), e.g.
     * {@code actAs(owner, "MessageServiceV5", "ASK", "sendMessage", "ChannelType", "3", "AD", adNo, "Type", "1",
     * "BatchID", id, "Content", "hi", "Content2", "", "Recipients", "")}. Returns the reply (a TextNode for the
     * status-string actions).
     */
    public JsonNode actAs(String mobile, String service, String... params) {
        String[] all = new String[params.length + 4];
        all[0] = "_as";
        all[1] = mobile;
        all[2] = "_service";
        all[3] = service;
        System.arraycopy(params, 0, all, 4, params.length);
        return call("act", all).path("Reply");
    }

    /** The records waiting for this mobile's next poll (left in place). */
    public List<JsonNode> inbox(String mobile) {
        return list(call("inbox", "Mobile", mobile));
    }

    /** The records waiting for this mobile, taken as its poll would take them. */
    public List<JsonNode> takeInbox(String mobile) {
        return list(call("take", "Mobile", mobile));
    }

    /** {Mobile, UserNo, AuthCode, Nickname, Photo, DeviceToken, DeviceID}, or null when not signed up. */
    public JsonNode user(String mobile) {
        return orNull(call("user", "Mobile", mobile));
    }

    /** The public channel's row (Owner, Name, Icon, ..., Subscribers, SubscriberList), or null. */
    public JsonNode channel(String adNo) {
        return orNull(call("row", "Kind", "Channels", "Field", "ADNO", "Value", adNo));
    }

    /** The mobiles subscribed to a public channel. */
    public List<String> subscribers(String adNo) {
        return texts(channel(adNo).path("SubscriberList"));
    }

    public void setSubscribed(String adNo, String mobile, boolean subscribed) {
        call("subscribe", "AD", adNo, "Mobile", mobile, "On", String.valueOf(subscribed));
    }

    /** The private channel's row (Manager, Name, ..., Members, Posts newest first with Replies), or null. */
    public JsonNode privateChannel(String channelID) {
        return orNull(call("row", "Kind", "PrivateChannels", "Field", "ChannelID", "Value", channelID));
    }

    /** The mobiles of a private channel's members. */
    public List<String> privateChannelMembers(String channelID) {
        List<String> mobiles = new ArrayList<>();
        for (JsonNode member : privateChannel(channelID).path("Members")) {
            mobiles.add(member.path("Mobile").asText());
        }
        return mobiles;
    }

    /** The bytes of an uploaded (or seeded, or put) file, or null. */
    public byte[] file(String name) {
        JsonNode data = call("file", "Name", name).path("Data");
        return data.isTextual() ? Base64.getDecoder().decode(data.asText()) : null;
    }

    /** Stores a file as if uploaded, e.g. the photo of a message that another phone sends. */
    public void putFile(String name, byte[] bytes) {
        call("putFile", "Name", name, "Data", Base64.getEncoder().encodeToString(bytes));
    }

    /** Adds rows (one JSON object or an array) in the seed file's form to a kind (e.g. "Promotions"). */
    public void addRows(String kind, String json) {
        call("add", "Kind", kind, "Json", json);
    }

    /** The actions called since the last reset, as "Service/ASK" (or "Service" without ASK). */
    public List<String> requests() {
        return texts(call("requests"));
    }

    private boolean isRunning() {
        try {
            return mBaseUrl.startsWith("http://127.0.0.1:") && call("ping").path("IsSuccess").asBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private JsonNode call(String op, String... keyValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + "stub/" + op).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    reply.write(buf, 0, n);
                }
            }
            return mJson.readTree(reply.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("stub server " + op + ": " + e, e);
        }
    }

    private static JsonNode orNull(JsonNode node) {
        return node == null || node.isNull() ? null : node;
    }

    private static List<JsonNode> list(JsonNode array) {
        List<JsonNode> list = new ArrayList<>();
        array.forEach(list::add);
        return list;
    }

    private static List<String> texts(JsonNode array) {
        List<String> texts = new ArrayList<>();
        for (JsonNode node : array) {
            texts.add(node.asText());
        }
        return texts;
    }

    /** The server side of the methods above (POST /stub/&lt;op&gt;), run by the Backend that serves them. */
    static JsonNode serve(Backend b, String op, Map<String, String> p) throws IOException {
        synchronized (b) {
            switch (op) {
                case "ping":
                    return Backend.ok();
                case "reset":
                    b.reset();
                    return Backend.ok();
                case "code":
                    return Backend.JSON.createObjectNode().put("Code",
                            b.mCodes.get(Backend.mobile(Backend.param(p, "CC"), Backend.param(p, "PN"))));
                case "register":
                    return b.signUp(Backend.mobile(Backend.param(p, "CC"), Backend.param(p, "PN")),
                            Backend.param(p, "NN")).deepCopy();
                case "send": {
                    String batchID = java.util.UUID.randomUUID().toString();
                    MessageActions.sendOne(b, p.get("From"), p.get("To"), Backend.intParam(p, "Type", 1), batchID,
                            Backend.param(p, "Content"), Backend.param(p, "Content2"), new java.util.Date());
                    return Backend.JSON.createObjectNode().put("BatchID", batchID);
                }
                case "act": {
                    ObjectNode user = b.mUsers.get(p.remove("_as"));
                    if (user == null) {
                        return Backend.JSON.createObjectNode().set("Reply", Backend.fail("Not signed up"));
                    }
                    String service = p.remove("_service");
                    String key = java.util.UUID.randomUUID().toString().substring(0, 6);
                    p.put("AC", user.path("AuthCode").asText());
                    p.put("KEY", key);
                    p.put("VC", Backend.md5(user.path("UserNo").asInt() + key.substring(0, 4)));
                    Object reply = b.post("AppService/" + service + ".ashx", p);
                    return Backend.JSON.createObjectNode().set("Reply",
                            reply instanceof JsonNode ? (JsonNode) reply : TextNode.valueOf(String.valueOf(reply)));
                }
                case "inbox":
                case "take": {
                    List<ObjectNode> inbox = op.equals("take") ? b.mInboxes.remove(p.get("Mobile"))
                            : b.mInboxes.get(p.get("Mobile"));
                    ArrayNode array = Backend.JSON.createArrayNode();
                    if (inbox != null) {
                        for (ObjectNode record : inbox) {
                            array.add(record.deepCopy());
                        }
                    }
                    return array;
                }
                case "authCode":
                    b.mUsers.get(p.get("Mobile")).put("AuthCode", Backend.param(p, "AC"));
                    return Backend.ok();
                case "user": {
                    ObjectNode user = b.mUsers.get(p.get("Mobile"));
                    return user == null ? NullNode.getInstance() : user.deepCopy();
                }
                case "row": {
                    ObjectNode row = b.find(p.get("Kind"), p.get("Field"), Backend.param(p, "Value"));
                    return row == null ? NullNode.getInstance() : row.deepCopy();
                }
                case "subscribe": {
                    ObjectNode channel = b.find("Channels", "ADNO", Backend.param(p, "AD"));
                    if (channel != null) {
                        ChannelActions.setSubscribed(channel, p.get("Mobile"), Boolean.parseBoolean(p.get("On")));
                    }
                    return channel == null ? Backend.fail("No such channel") : Backend.ok();
                }
                case "file": {
                    byte[] bytes = b.mFiles.get(p.get("Name"));
                    return Backend.JSON.createObjectNode().put("Data",
                            bytes == null ? null : Base64.getEncoder().encodeToString(bytes));
                }
                case "putFile":
                    b.mFiles.put(p.get("Name"), Base64.getDecoder().decode(Backend.param(p, "Data")));
                    return Backend.ok();
                case "add":
                    b.addRows(p.get("Kind"), Backend.JSON.readTree(p.get("Json")));
                    return Backend.ok();
                case "requests": {
                    ArrayNode array = Backend.JSON.createArrayNode();
                    b.mRequests.forEach(array::add);
                    return array;
                }
                default:
                    return null;
            }
        }
    }
}
