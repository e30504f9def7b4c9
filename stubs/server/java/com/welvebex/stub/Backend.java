/*
 * Stand-in for the app's backend (test scope). The HTTP server, its transport (form bodies, ASK, VC signing), its
 * state in memory (seeded from welvebex-seed.json) and the test-side operations under /stub/. The actions live in
 * MessageActions, ChannelActions and WallActions. The real backend can't be had; this one does the work itself.
 */
package com.welvebex.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Backend implements HttpHandler {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    final String mBaseUrl;
    private final HttpServer mHttp;
    private final SecureRandom mRandom = new SecureRandom();

    // state, guarded by this
    ObjectNode mSeed;
    final Map<String, ObjectNode> mUsers = new LinkedHashMap<>();
    final Map<String, String> mCodes = new HashMap<>();
    final Map<String, String> mPendingNicknames = new HashMap<>();
    final Map<String, List<ObjectNode>> mInboxes = new HashMap<>();
    final Map<String, byte[]> mFiles = new HashMap<>();
    final Map<String, ByteArrayOutputStream> mPartialFiles = new HashMap<>();
    /** Every message delivered: {Seq, At (ms), From, To ("" = all), Record}. */
    final List<ObjectNode> mLog = new ArrayList<>();
    final List<String> mRequests = new ArrayList<>();
    private int mNextUserNo;
    private int mSeq;

    Backend(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mHttp.createContext("/", this);
        mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "welvebex-stub-server");
            t.setDaemon(true);
            return t;
        }));
        // started from a daemon thread, so that the server's own threads don't keep the JVM alive
        Thread starter = new Thread(mHttp::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        mBaseUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
        reset();
    }

    synchronized void reset() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/welvebex-seed.json")) {
            mSeed = (ObjectNode) JSON.readTree(in);
        }
        mUsers.clear();
        mCodes.clear();
        mPendingNicknames.clear();
        mInboxes.clear();
        mFiles.clear();
        mPartialFiles.clear();
        mLog.clear();
        mRequests.clear();
        mNextUserNo = 1001;
        mSeq = 0;
        prepareSeedRows(mSeed);
    }

    /** Gives seeded rows their state fields and their pictures (a solid PNG per named file). */
    private void prepareSeedRows(JsonNode rows) {
        for (JsonNode channel : rows.path("Channels")) {
            if (!channel.has("SubscriberList")) {
                ((ObjectNode) channel).putArray("SubscriberList");
            }
        }
        for (JsonNode pc : rows.path("PrivateChannels")) {
            int sn = 0;
            for (JsonNode member : pc.withArray("Members")) {
                ((ObjectNode) member).put("SN", ++sn);
                if (!member.has("CreateTime")) {
                    ((ObjectNode) member).put("CreateTime", pc.path("CreateTime").asText(now()));
                }
            }
            ((ObjectNode) pc).put("NextSN", sn + 1);
            for (JsonNode post : pc.withArray("Posts")) {
                ((ObjectNode) post).withArray("Replies");
            }
        }
        for (String field : new String[] {"Icon", "Background", "Pic"}) {
            for (String name : rows.findValuesAsText(field)) {
                if (!name.isEmpty() && !mFiles.containsKey(name)) {
                    mFiles.put(name, png(name.hashCode() & 0xFFFFFF));
                }
            }
        }
    }

    // ---- transport ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        try {
            Object reply;
            if ("GET".equals(ex.getRequestMethod())) {
                reply = get(path, form(ex.getRequestURI().getRawQuery()));
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                InputStream in = ex.getRequestBody();
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                Map<String, String> p = form(new String(body.toByteArray(), StandardCharsets.UTF_8));
                reply = path.startsWith("stub/") ? StubServer.serve(this, path.substring(5), p) : post(path, p);
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof byte[]) {
                send(ex, 200, contentType(path), (byte[]) reply);
            } else if (reply instanceof JsonNode) {
                send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(reply));
            } else {
                String type = path.endsWith(".aspx") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
                send(ex, 200, type, reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String path) {
        String name = path.toLowerCase(Locale.US);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp4") || name.endsWith(".3gp")) return "video/mp4";
        if (name.endsWith(".wav") || name.endsWith(".mp3") || name.endsWith(".amr")) return "audio/mpeg";
        return "application/octet-stream";
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        if (body != null && !body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    /** upload/app/, upload/ad/ and upload/marketing/ serve the stored files by name; CH/PRM.aspx a promotion. */
    private synchronized Object get(String path, Map<String, String> query) throws IOException {
        for (String folder : new String[] {"upload/app/", "upload/ad/", "upload/marketing/"}) {
            if (path.startsWith(folder)) {
                return mFiles.get(path.substring(folder.length()));
            }
        }
        return "CH/PRM.aspx".equals(path) ? ChannelActions.promotionPage(this, query.get("SN")) : null;
    }

    /** A service call: AppService/&lt;Service&gt;.ashx (or the +86 account path), action in ASK. */
    synchronized Object post(String path, Map<String, String> p) throws IOException {
        if (!path.endsWith(".ashx")) {
            return null;
        }
        String service = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
        String ask = p.containsKey("ASK") ? p.get("ASK") : "";
        boolean statusReply = service.equals("TransmitService") || ask.equals("updateAdStatus");
        mRequests.add(ask.isEmpty() ? service : service + "/" + ask);
        ObjectNode user = null;
        if (!(service.equals("AccountService") && (ask.equals("register") || ask.equals("verify")))) {
            user = signedUser(p);
            if (user == null) {
                return statusReply ? "9002 Authentication failed" : fail("Authentication failed");
            }
        }
        Object reply = MessageActions.handle(this, service, ask, p, user);
        if (reply == null) {
            reply = ChannelActions.handle(this, service, ask, p, user);
        }
        if (reply == null) {
            reply = WallActions.handle(this, service, ask, p, user);
        }
        if (reply == null) {
            reply = statusReply ? "9404 Unknown action" : fail("Unknown action " + service + " " + ask);
        }
        return reply;
    }

    /** The user whose AuthCode is AC, if VC = MD5(UserNo + first 4 characters of KEY or KY). */
    private ObjectNode signedUser(Map<String, String> p) {
        String key = p.containsKey("KEY") ? p.get("KEY") : p.get("KY");
        String vc = p.get("VC");
        ObjectNode user = userByAuthCode(p.get("AC"));
        if (user == null || key == null || key.length() < 4 || vc == null) {
            return null;
        }
        return vc.equals(md5(user.path("UserNo").asInt() + key.substring(0, 4))) ? user : null;
    }

    ObjectNode userByAuthCode(String authCode) {
        for (ObjectNode user : mUsers.values()) {
            if (user.path("AuthCode").asText().equals(authCode)) {
                return user;
            }
        }
        return null;
    }

    static String md5(String input) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- users ----

    /** The app's mobile form: CC + PN, without the leading 0 for +886. */
    static String mobile(String cc, String pn) {
        return "+886".equals(cc) && pn.startsWith("0") ? cc + pn.substring(1) : cc + pn;
    }

    String newCode() {
        return String.format("%06d", mRandom.nextInt(1000000));
    }

    /** Creates the user of a mobile, or keeps its UserNo and AuthCode and updates the nickname. */
    ObjectNode signUp(String mobile, String nickname) {
        ObjectNode user = mUsers.get(mobile);
        if (user == null) {
            user = JSON.createObjectNode();
            user.put("Mobile", mobile);
            user.put("UserNo", mNextUserNo++);
            user.put("AuthCode", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
            user.put("Photo", "");
            user.put("DeviceToken", "");
            user.put("DeviceID", "");
            mUsers.put(mobile, user);
        }
        user.put("Nickname", nickname == null ? "" : nickname);
        return user;
    }

    String nickname(String mobile) {
        ObjectNode user = mUsers.get(mobile);
        return user == null ? "" : user.path("Nickname").asText();
    }

    int userNo(String mobile) {
        ObjectNode user = mUsers.get(mobile);
        return user == null ? 0 : user.path("UserNo").asInt();
    }

    // ---- messages ----

    /** A message record with the keys the app's parser reads (MsgLogRecipientData). */
    static ObjectNode record(int msgType, String mobile, int channelType, String channelID, String chatRecipients,
            String batchID, String content, String content2, String createTime) {
        ObjectNode r = JSON.createObjectNode();
        r.put("MsgType", msgType);
        r.put("Mobile", mobile);
        r.put("ChannelType", channelType);
        r.put("ChannelID", channelID);
        r.put("ChatID", "");
        r.put("ChatRecipients", chatRecipients);
        r.put("BatchID", batchID);
        r.put("Content", content);
        r.put("Content2", content2);
        r.put("CreateTime", createTime);
        r.put("InOut", 0);
        r.put("Status", 0);
        return r;
    }

    /** Puts a record in the inbox of a mobile; its next poll takes it. */
    void deliver(String to, ObjectNode record) {
        List<ObjectNode> inbox = mInboxes.get(to);
        if (inbox == null) {
            mInboxes.put(to, inbox = new ArrayList<>());
        }
        inbox.add(record.deepCopy());
    }

    void log(String from, String to, ObjectNode record, Date at) {
        ObjectNode entry = JSON.createObjectNode();
        entry.put("Seq", ++mSeq);
        entry.put("At", at.getTime());
        entry.put("From", from);
        entry.put("To", to);
        entry.set("Record", record);
        mLog.add(entry);
    }

    // ---- seed rows ----

    ArrayNode rows(String kind) {
        return mSeed.withArray(kind);
    }

    ObjectNode find(String kind, String field, String value) {
        for (JsonNode row : rows(kind)) {
            if (row.path(field).asText().equals(value)) {
                return (ObjectNode) row;
            }
        }
        return null;
    }

    /** Adds rows given in the seed file's form (tests use it for paging and special cases). */
    synchronized void addRows(String kind, JsonNode rowOrRows) {
        ObjectNode holder = JSON.createObjectNode();
        ArrayNode added = holder.putArray(kind);
        if (rowOrRows.isArray()) {
            added.addAll((ArrayNode) rowOrRows);
        } else {
            added.add(rowOrRows);
        }
        prepareSeedRows(holder);
        rows(kind).addAll(added);
    }

    // ---- helpers ----

    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    static ObjectNode ok() {
        ObjectNode node = JSON.createObjectNode();
        node.put("IsSuccess", true);
        node.put("Description", "");
        return node;
    }

    static ObjectNode fail(String description) {
        ObjectNode node = JSON.createObjectNode();
        node.put("IsSuccess", false);
        node.put("Description", description);
        return node;
    }

    static int intParam(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    static String param(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    /** A JSON array parameter (Recipients, RC, Invitations, Rescind); empty when absent or not JSON. */
    static JsonNode jsonParam(Map<String, String> p, String key) {
        return json(param(p, key));
    }

    static JsonNode json(String text) {
        try {
            JsonNode node = JSON.readTree(text);
            return node == null ? NullNode.getInstance() : node;
        } catch (Exception e) {
            return NullNode.getInstance();
        }
    }

    /** A page (numbers start at 1) of rows, with TotalCount. */
    static ObjectNode page(List<? extends JsonNode> rows, int pageSize, int pageNumber) {
        ObjectNode reply = ok();
        reply.put("TotalCount", rows.size());
        ArrayNode data = reply.putArray("Data");
        int from = Math.max(0, (pageNumber - 1) * Math.max(1, pageSize));
        for (int i = from; i < rows.size() && i < from + pageSize; i++) {
            data.add(rows.get(i));
        }
        return reply;
    }

    static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /** A small PNG of one colour: the picture of a seeded file name. */
    static byte[] png(int rgb) {
        int size = 48;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, data.length);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
