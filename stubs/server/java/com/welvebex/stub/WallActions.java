/*
 * Stand-in for the app's backend (test scope): private channels ("walls"): PrivateChannelService (information, members;
 * only the manager changes them), wall posts (PrivateChannelMessageService, sendMessage ChannelType 2) and replies under
 * a post (ChannelReplyMessageService, replyMessage).
 */
package com.welvebex.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class WallActions {

    /** Members, posts and replies per page. */
    static final int PAGE_SIZE = 10;

    private WallActions() {
    }

    static Object handle(Backend b, String service, String ask, Map<String, String> p, ObjectNode user) {
        String me = user.path("Mobile").asText();
        if (service.equals("ChannelReplyMessageService")) {
            return replies(b, ask, me, p);
        }
        boolean posts = service.equals("PrivateChannelMessageService");
        if (!posts && !service.equals("PrivateChannelService")) {
            return null;
        }
        ObjectNode channel = b.find("PrivateChannels", "ChannelID", Backend.param(p, "ChannelID"));
        if (channel == null) {
            return Backend.fail("No such private channel");
        }
        if (posts) {
            return posts(b, ask, me, channel, p);
        }
        String manager = channel.path("Manager").asText();
        switch (ask) {
            case "getPrivateChannel": {
                ObjectNode data = Backend.JSON.createObjectNode();
                data.put("ChannelID", channel.path("ChannelID").asText());
                data.put("UserNo", b.userNo(manager));
                for (String field : new String[] {"Name", "Icon", "Background", "Description", "Manager"}) {
                    data.put(field, channel.path(field).asText());
                }
                data.put("isPrivilege", manager.equals(me));
                data.put("isParticipate", member(channel, me) != null);
                ObjectNode reply = Backend.ok();
                reply.set("Data", data);
                return reply;
            }
            case "getLatestPrivateChannelMember":
            case "getMorePrivateChannelMember": {
                if (member(channel, me) == null) {
                    return Backend.fail("Not a member of this channel");
                }
                // newest first; "more" continues below the SN of the last member shown
                int below = ask.startsWith("getMore") ? Backend.intParam(p, "SN", 0) : Integer.MAX_VALUE;
                List<JsonNode> members = new ArrayList<>();
                for (JsonNode m : channel.path("Members")) {
                    if (m.path("SN").asInt() < below) {
                        members.add(0, m);
                    }
                }
                ObjectNode reply = Backend.ok();
                ObjectNode data = reply.putObject("Data");
                data.put("IsHasMore", members.size() > PAGE_SIZE);
                ArrayNode list = data.putArray("MemberList");
                for (JsonNode m : members.subList(0, Math.min(PAGE_SIZE, members.size()))) {
                    list.add(memberJson(b, channel, m));
                }
                return reply;
            }
            case "leaveChannel": {
                if (member(channel, me) == null) {
                    return Backend.fail("Not a member of this channel");
                }
                removeMember(channel, me);
                return Backend.ok();
            }
            case "updateName":
            case "updateDescription":
            case "updateIcon":
            case "updateBackground":
            case "inviteMember":
            case "removeMember":
                return manage(b, ask, me, channel, p);
            default:
                return null;
        }
    }

    /** The changes only the channel's manager makes. */
    private static Object manage(Backend b, String ask, String me, ObjectNode channel, Map<String, String> p) {
        if (!channel.path("Manager").asText().equals(me)) {
            return Backend.fail("Only the channel's manager can change it");
        }
        switch (ask) {
            case "updateName":
                if (Backend.param(p, "Name").trim().isEmpty()) {
                    return Backend.fail("The name is empty");
                }
                channel.put("Name", Backend.param(p, "Name"));
                break;
            case "updateDescription":
                channel.put("Description", Backend.param(p, "DESC"));
                break;
            case "updateIcon":
            case "updateBackground": {
                String name = Backend.param(p, ask.equals("updateIcon") ? "IC" : "BG");
                if (!b.mFiles.containsKey(name)) {
                    return Backend.fail("The file was not uploaded");
                }
                channel.put(ask.equals("updateIcon") ? "Icon" : "Background", name);
                break;
            }
            case "inviteMember":
                for (JsonNode invited : Backend.jsonParam(p, "Invitations")) {
                    String mobile = invited.path("Mobile").asText();
                    if (!mobile.isEmpty() && member(channel, mobile) == null) {
                        int sn = channel.path("NextSN").asInt();
                        channel.put("NextSN", sn + 1);
                        ObjectNode m = channel.withArray("Members").addObject();
                        m.put("SN", sn);
                        m.put("Mobile", mobile);
                        m.put("Nickname", invited.path("Nickname").asText());
                        m.put("CreateTime", Backend.now());
                    }
                }
                break;
            default:
                for (JsonNode rescinded : Backend.jsonParam(p, "Rescind")) {
                    if (!rescinded.path("Mobile").asText().equals(me)) {
                        removeMember(channel, rescinded.path("Mobile").asText());
                    }
                }
                break;
        }
        return Backend.ok();
    }

    static JsonNode member(JsonNode channel, String mobile) {
        for (JsonNode m : channel.path("Members")) {
            if (m.path("Mobile").asText().equals(mobile)) {
                return m;
            }
        }
        return null;
    }

    private static void removeMember(ObjectNode channel, String mobile) {
        ArrayNode members = channel.withArray("Members");
        for (int i = members.size() - 1; i >= 0; i--) {
            if (members.get(i).path("Mobile").asText().equals(mobile)) {
                members.remove(i);
            }
        }
    }

    /** Member: {SN, Mobile, Nickname, Photo (a full URL, or ""), Privilege (1 = manager), CreateTime}. */
    private static ObjectNode memberJson(Backend b, JsonNode channel, JsonNode m) {
        String mobile = m.path("Mobile").asText();
        ObjectNode user = b.mUsers.get(mobile);
        String nickname = user == null || user.path("Nickname").asText().isEmpty() ? m.path("Nickname").asText()
                : user.path("Nickname").asText();
        String photo = user == null ? "" : user.path("Photo").asText();
        ObjectNode node = Backend.JSON.createObjectNode();
        node.put("SN", m.path("SN").asInt());
        node.put("Mobile", mobile);
        node.put("Nickname", nickname);
        node.put("Photo", photo.isEmpty() ? "" : b.mBaseUrl + "upload/ad/" + photo);
        node.put("Privilege", mobile.equals(channel.path("Manager").asText()) ? 1 : 0);
        node.put("CreateTime", m.path("CreateTime").asText());
        return node;
    }

    /** Data: {IsHasMore, MemberList, MessageList} as the wall and reply screens read it. */
    private static ObjectNode listReply(Backend b, JsonNode channel, boolean hasMore, List<JsonNode> messages,
            boolean withReplyCount) {
        ObjectNode reply = Backend.ok();
        ObjectNode data = reply.putObject("Data");
        data.put("IsHasMore", hasMore);
        ArrayNode members = data.putArray("MemberList");
        for (JsonNode m : channel.path("Members")) {
            members.add(memberJson(b, channel, m));
        }
        ArrayNode list = data.putArray("MessageList");
        for (JsonNode message : messages) {
            ObjectNode node = ((ObjectNode) message).deepCopy();
            node.remove("Replies");
            if (withReplyCount) {
                node.put("ReplyCount", message.path("Replies").size());
            }
            list.add(node);
        }
        return reply;
    }

    /** getLatestMsgList / getMoreMsgList (older than BatchID): posts newest first. */
    private static Object posts(Backend b, String ask, String me, ObjectNode channel, Map<String, String> p) {
        if (!ask.equals("getLatestMsgList") && !ask.equals("getMoreMsgList")) {
            return null;
        }
        if (member(channel, me) == null) {
            return Backend.fail("Not a member of this channel");
        }
        ArrayNode posts = channel.withArray("Posts");
        int start = 0;
        if (ask.equals("getMoreMsgList")) {
            start = posts.size();
            for (int i = 0; i < posts.size(); i++) {
                if (posts.get(i).path("BatchID").asText().equals(Backend.param(p, "BatchID"))) {
                    start = i + 1;
                }
            }
        }
        List<JsonNode> page = new ArrayList<>();
        for (int i = start; i < posts.size() && i < start + PAGE_SIZE; i++) {
            page.add(posts.get(i));
        }
        return listReply(b, channel, start + PAGE_SIZE < posts.size(), page, true);
    }

    /** getLatestReplyMsgList / getMoreReplyMsgList (older than BatchID): replies oldest first in a page. */
    private static Object replies(Backend b, String ask, String me, Map<String, String> p) {
        if (!ask.equals("getLatestReplyMsgList") && !ask.equals("getMoreReplyMsgList")) {
            return null;
        }
        ObjectNode[] found = findPost(b, Backend.param(p, "ParentBatchID"));
        if (found == null) {
            return Backend.fail("No such post");
        }
        if (member(found[0], me) == null) {
            return Backend.fail("Not a member of this channel");
        }
        ArrayNode replies = found[1].withArray("Replies");
        int end = replies.size();
        if (ask.equals("getMoreReplyMsgList")) {
            end = 0;
            for (int i = 0; i < replies.size(); i++) {
                if (replies.get(i).path("BatchID").asText().equals(Backend.param(p, "BatchID"))) {
                    end = i;
                }
            }
        }
        int start = Math.max(0, end - PAGE_SIZE);
        List<JsonNode> page = new ArrayList<>();
        for (int i = start; i < end; i++) {
            page.add(replies.get(i));
        }
        return listReply(b, found[0], start > 0, page, false);
    }

    /** {private channel, post} of a post's BatchID, or null. */
    static ObjectNode[] findPost(Backend b, String batchID) {
        for (JsonNode channel : b.rows("PrivateChannels")) {
            for (JsonNode post : channel.path("Posts")) {
                if (post.path("BatchID").asText().equals(batchID)) {
                    return new ObjectNode[] {(ObjectNode) channel, (ObjectNode) post};
                }
            }
        }
        return null;
    }

    private static ObjectNode message(String me, int type, String batchID, String content, String content2, Date at) {
        ObjectNode message = Backend.JSON.createObjectNode();
        message.put("Mobile", me);
        message.put("BatchID", batchID);
        message.put("MsgType", type);
        message.put("MsgContent", content);
        message.put("Content2", content2);
        message.put("CreateTime", Backend.format(at));
        return message;
    }

    /** Hands a record to every member of the channel but the sender, and logs it. */
    private static void toOtherMembers(Backend b, JsonNode channel, String me, ObjectNode record, Date at) {
        for (JsonNode m : channel.path("Members")) {
            if (!m.path("Mobile").asText().equals(me)) {
                b.deliver(m.path("Mobile").asText(), record);
            }
        }
        b.log(me, "", record, at);
    }

    /** sendMessage ChannelType 2: a post on the wall, delivered to the other members' inboxes. */
    static String post(Backend b, String me, String channelID, int type, String batchID, String content,
            String content2, Date at) {
        ObjectNode channel = b.find("PrivateChannels", "ChannelID", channelID);
        if (channel == null) {
            return "No such private channel";
        }
        if (member(channel, me) == null) {
            return "Not a member of this channel";
        }
        ObjectNode post = message(me, type, batchID, content, content2, at);
        post.putArray("Replies");
        channel.withArray("Posts").insert(0, post);
        ObjectNode record = Backend.record(type, me, 2, channelID, "", batchID, content, content2, Backend.format(at));
        toOtherMembers(b, channel, me, record, at);
        return null;
    }

    /**
     * replyMessage (ChannelType -1): a reply under the post ParentBatchID, delivered to the other members' inboxes as a
     * record of ChannelType -1 whose ChannelID is that post's BatchID.
     */
    static Object reply(Backend b, String me, Map<String, String> p) {
        ObjectNode[] found = findPost(b, Backend.param(p, "ParentBatchID"));
        if (found == null) {
            return Backend.fail("No such post");
        }
        if (member(found[0], me) == null) {
            return Backend.fail("Not a member of this channel");
        }
        Date at = new Date();
        int type = Backend.intParam(p, "Type", 1);
        found[1].withArray("Replies").add(message(me, type, Backend.param(p, "BatchID"), Backend.param(p, "Content"),
                Backend.param(p, "Content2"), at));
        ObjectNode record = Backend.record(type, me, -1, Backend.param(p, "ParentBatchID"), "",
                Backend.param(p, "BatchID"), Backend.param(p, "Content"), Backend.param(p, "Content2"), Backend.format(at));
        toOtherMembers(b, found[0], me, record, at);
        ObjectNode reply = Backend.ok();
        reply.put("Data", Backend.format(at));
        return reply;
    }
}
