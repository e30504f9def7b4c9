/*
 * Stand-in for the app's backend (test scope): public channels (ChannelService, ADInfoService), channel messages and
 * recommendations, posters (PosterService), promotions (ChannelPromoteService) and the promotion page CH/PRM.aspx.
 */
package com.welvebex.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class ChannelActions {

    private ChannelActions() {
    }

    static Object handle(Backend b, String service, String ask, Map<String, String> p, ObjectNode user) {
        String me = user.path("Mobile").asText();
        switch (service) {
            case "ChannelService":
                return channelService(b, ask, me, p);
            case "ADInfoService":
                return adInfo(b, ask, me, p);
            case "PosterService":
                return posters(b, ask, me);
            case "ChannelPromoteService":
                return promotions(b, ask, me, p);
            default:
                return null;
        }
    }

    // ---- channels ----

    static int subscribers(JsonNode channel) {
        return channel.path("Subscribers").asInt() + channel.path("SubscriberList").size();
    }

    static boolean isSubscribed(JsonNode channel, String mobile) {
        for (JsonNode subscriber : channel.path("SubscriberList")) {
            if (subscriber.asText().equals(mobile)) {
                return true;
            }
        }
        return false;
    }

    static void setSubscribed(JsonNode channel, String mobile, boolean subscribed) {
        ArrayNode list = ((ObjectNode) channel).withArray("SubscriberList");
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).asText().equals(mobile)) {
                list.remove(i);
            }
        }
        if (subscribed) {
            list.add(mobile);
        }
    }

    private static final Comparator<JsonNode> HOT = (a, c) -> subscribers(c) != subscribers(a)
            ? subscribers(c) - subscribers(a) : a.path("SN").asInt() - c.path("SN").asInt();

    private static final Comparator<JsonNode> RANKING = (a, c) -> c.path("Evaluate").asInt() != a.path("Evaluate").asInt()
            ? c.path("Evaluate").asInt() - a.path("Evaluate").asInt() : HOT.compare(a, c);

    private static final Comparator<JsonNode> LATEST = (a, c) -> Long.compare(time(c.path("CreateDate").asText()),
            time(a.path("CreateDate").asText()));

    private static long time(String text) {
        try {
            return new SimpleDateFormat(Backend.DATE_FORMAT, Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static List<JsonNode> channels(Backend b, Comparator<JsonNode> order) {
        List<JsonNode> list = new ArrayList<>();
        b.rows("Channels").forEach(list::add);
        list.sort(order);
        return list;
    }

    /** A channel as the app's ChannelData reads it, with IsSubscribe for the asking user. */
    static ObjectNode channelJson(Backend b, JsonNode channel, String me) {
        ObjectNode node = Backend.JSON.createObjectNode();
        node.put("SN", channel.path("SN").asInt());
        node.put("ADNO", channel.path("ADNO").asText());
        node.put("UserNo", b.userNo(channel.path("Owner").asText()));
        for (String field : new String[] {"Name", "Icon", "Background", "Description"}) {
            node.put(field, channel.path(field).asText());
        }
        ObjectNode category = b.find("Categories", "CategoryNo", channel.path("CategoryNo").asText());
        node.put("CategoryNo", channel.path("CategoryNo").asInt());
        node.put("CategoryName", category == null ? "" : category.path("CategoryName").asText());
        node.put("Ranking", channels(b, RANKING).indexOf(channel) + 1);
        node.put("Evaluate", channel.path("Evaluate").asInt());
        node.put("SubscribersNumber", subscribers(channel));
        node.put("IsSubscribe", isSubscribed(channel, me) ? 1 : 0);
        return node;
    }

    private static ObjectNode list(Backend b, String me, List<JsonNode> channels, Map<String, String> p) {
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode channel : channels) {
            rows.add(channelJson(b, channel, me));
        }
        return Backend.page(rows, Backend.intParam(p, "PS", Math.max(1, rows.size())), Backend.intParam(p, "PN", 1));
    }

    private static Object channelService(Backend b, String ask, String me, Map<String, String> p) {
        List<JsonNode> rows = new ArrayList<>();
        switch (ask) {
            case "getHotChannel":
                return list(b, me, channels(b, HOT), p);
            case "getChannelRankingList":
                return list(b, me, channels(b, RANKING), p);
            case "getLatestChannelList":
                return list(b, me, channels(b, LATEST), p);
            case "getClassifiedChannel":
                for (JsonNode channel : channels(b, HOT)) {
                    if (channel.path("CategoryNo").asInt() == Backend.intParam(p, "CN", -1)) {
                        rows.add(channel);
                    }
                }
                return list(b, me, rows, p);
            case "getSubscribeChannelList":
            case "getPersonalChannels":
                for (JsonNode channel : channels(b, HOT)) {
                    if (ask.equals("getPersonalChannels") ? channel.path("Owner").asText().equals(me)
                            : isSubscribed(channel, me)) {
                        rows.add(channel);
                    }
                }
                return list(b, me, rows, p);
            case "searchChannel": {
                String keyword = Backend.param(p, "KW").trim().toLowerCase(Locale.ROOT);
                for (JsonNode channel : channels(b, HOT)) {
                    if (!keyword.isEmpty() && (channel.path("Name").asText().toLowerCase(Locale.ROOT).contains(keyword)
                            || channel.path("Description").asText().toLowerCase(Locale.ROOT).contains(keyword)
                            || channel.path("SN").asText().equals(keyword)
                            || channel.path("ADNO").asText().contains(keyword))) {
                        rows.add(channel);
                    }
                }
                return list(b, me, rows, p);
            }
            case "getChannelCategory": {
                ObjectNode reply = Backend.ok();
                reply.putArray("Data").addAll(b.rows("Categories").deepCopy());
                return reply;
            }
            case "orderChannel": {
                ObjectNode channel = b.find("Channels", "SN", Backend.param(p, "CNO"));
                if (channel == null) {
                    return Backend.fail("No such channel");
                }
                setSubscribed(channel, me, true);
                return Backend.ok();
            }
            case "getChannelInfo":
            case "getPersonalChannelInfo":
            case "setPersonalChannelName":
            case "setPersonalChannelDesc":
            case "setPersonalChannelIcon":
            case "setPersonalChannelBackground":
            case "updateChannelCategory":
                return channelByAD(b, ask, me, p);
            default:
                return null;
        }
    }

    /** The actions on one channel (AD); all but getChannelInfo belong to its owner alone. */
    private static Object channelByAD(Backend b, String ask, String me, Map<String, String> p) {
        ObjectNode channel = b.find("Channels", "ADNO", Backend.param(p, "AD"));
        if (channel == null) {
            return Backend.fail("No such channel");
        }
        if (!ask.equals("getChannelInfo") && !channel.path("Owner").asText().equals(me)) {
            return Backend.fail("Only the channel's owner can change it");
        }
        switch (ask) {
            case "setPersonalChannelName":
                if (Backend.param(p, "NA").trim().isEmpty()) {
                    return Backend.fail("The name is empty");
                }
                channel.put("Name", Backend.param(p, "NA"));
                break;
            case "setPersonalChannelDesc":
                channel.put("Description", Backend.param(p, "DC"));
                break;
            case "setPersonalChannelIcon":
            case "setPersonalChannelBackground": {
                String name = Backend.param(p, ask.endsWith("Icon") ? "IC" : "BG");
                if (!b.mFiles.containsKey(name)) {
                    return Backend.fail("The file was not uploaded");
                }
                channel.put(ask.endsWith("Icon") ? "Icon" : "Background", name);
                break;
            }
            case "updateChannelCategory":
                if (b.find("Categories", "CategoryNo", Backend.param(p, "CN")) == null) {
                    return Backend.fail("No such category");
                }
                channel.put("CategoryNo", Backend.intParam(p, "CN", 0));
                break;
            default: {
                ObjectNode reply = Backend.ok();
                reply.set("Data", channelJson(b, channel, me));
                return reply;
            }
        }
        return Backend.ok();
    }

    /** getadinfo answers at the top level (IsExist, ADNO, SN, ...); updateAdStatus A subscribes, D unsubscribes. */
    private static Object adInfo(Backend b, String ask, String me, Map<String, String> p) {
        ObjectNode channel = b.find("Channels", "ADNO", Backend.param(p, "MO"));
        if (ask.equals("getadinfo")) {
            ObjectNode reply = Backend.ok();
            reply.put("IsExist", channel != null);
            if (channel != null) {
                reply.setAll(adInfoJson(channel, ""));
            }
            return reply;
        }
        if (!ask.equals("updateAdStatus")) {
            return null;
        }
        if (channel == null) {
            return "9001 No such channel";
        }
        String status = Backend.param(p, "STATUS");
        if (status.equals("A") || status.equals("D")) {
            setSubscribed(channel, me, status.equals("A"));
        }
        return "0000 OK";
    }

    private static ObjectNode adInfoJson(JsonNode channel, String pushDescription) {
        ObjectNode node = Backend.JSON.createObjectNode();
        node.put("ADNO", channel.path("ADNO").asText());
        node.put("SN", channel.path("SN").asInt());
        for (String field : new String[] {"Name", "Icon", "Background", "Description"}) {
            node.put(field, channel.path(field).asText());
        }
        node.put("PushDescription", pushDescription);
        return node;
    }

    /** A message in a public channel (ChannelType 3): a subscriber's goes to the owner, the owner's to all or one. */
    static String channelMessage(Backend b, String me, String adNo, List<String> recipients, int type, String batchID,
            String content, String content2, Date at) {
        ObjectNode channel = b.find("Channels", "ADNO", adNo);
        if (channel == null) {
            return "No such channel";
        }
        String owner = channel.path("Owner").asText();
        if (owner.equals(me)) {
            List<String> targets = recipients;
            if (targets.isEmpty()) {
                targets = MessageActions.mobiles(channel.path("SubscriberList"));
            }
            ObjectNode record = Backend.record(type, adNo, 3, "", "", batchID, content, content2, Backend.format(at));
            for (String target : targets) {
                if (!target.equals(me)) {
                    b.deliver(target, record);
                }
            }
            b.log(me, recipients.isEmpty() ? "" : recipients.get(0), record, at);
        } else {
            ObjectNode sender = Backend.JSON.createObjectNode();
            sender.put("Mobile", me);
            sender.put("Nickname", b.nickname(me));
            ObjectNode record = Backend.record(type, adNo, 3, "", sender.toString(), batchID, content, content2,
                    Backend.format(at));
            b.deliver(owner, record);
            b.log(me, owner, record, at);
        }
        return null;
    }

    /** recommendChannel: a channel card (type 98) from the user to each chosen contact. */
    static Object recommend(Backend b, String me, Map<String, String> p) {
        ObjectNode channel = b.find("Channels", "ADNO", Backend.param(p, "AD"));
        if (channel == null) {
            return Backend.fail("No such channel");
        }
        String sender = Backend.param(p, "NickName").isEmpty() ? me : Backend.param(p, "NickName");
        String push = sender + " recommends " + channel.path("Name").asText();
        Date at = new Date();
        for (String to : MessageActions.mobiles(Backend.jsonParam(p, "Recipients"))) {
            ObjectNode card = channelJson(b, channel, to);
            card.put("PushDescription", push);
            MessageActions.sendOne(b, me, to, 98, UUID.randomUUID().toString(), card.toString(), push, at);
        }
        return Backend.ok();
    }

    // ---- posters ----

    /** Poster: {SN, Icon, Type, PostContent}; Type 1 carries a channel's JSON, other types a URL. */
    private static Object posters(Backend b, String ask, String me) {
        if (!ask.equals("selectTitlePoster") && !ask.equals("selectPoster")) {
            return null;
        }
        ObjectNode reply = Backend.ok();
        ArrayNode data = reply.putArray("Data");
        for (JsonNode poster : b.rows("Posters")) {
            if (poster.path("Title").asBoolean() == ask.equals("selectTitlePoster")) {
                ObjectNode node = data.addObject();
                node.put("SN", poster.path("SN").asInt());
                node.put("Icon", poster.path("Icon").asText());
                node.put("Type", poster.path("Type").asInt());
                ObjectNode channel = b.find("Channels", "ADNO", poster.path("ADNO").asText());
                if (poster.path("Type").asInt() == 1 && channel != null) {
                    node.put("PostContent", channelJson(b, channel, me).toString());
                } else {
                    node.put("PostContent", poster.has("Url") ? poster.path("Url").asText()
                            : b.mBaseUrl + "CH/PRM.aspx?SN=" + poster.path("Promotion").asInt());
                }
            }
        }
        return reply;
    }

    // ---- promotions ----

    /** Nearby lists the promotions within this many kilometres of LAT/LNG. */
    private static final double NEARBY_KM = 50;

    /** The promotions that have not ended (EndTime "yyyy-MM-dd" is today or later), in seed order. */
    private static List<JsonNode> running(Backend b) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode promotion : b.rows("Promotions")) {
            if (promotion.path("EndTime").asText().compareTo(today) >= 0) {
                list.add(promotion);
            }
        }
        return list;
    }

    private static Object promotions(Backend b, String ask, String me, Map<String, String> p) {
        List<JsonNode> list = running(b);
        switch (ask) {
            case "getHotPromoteListByPager":
                list.sort((x, y) -> HOT.compare(channelOf(b, x), channelOf(b, y)));
                break;
            case "getLatestPromoteListByPager":
                list.sort((x, y) -> y.path("StartTime").asText().compareTo(x.path("StartTime").asText()));
                break;
            case "getNearByPromoteListByPager": {
                double lat;
                double lng;
                try {
                    lat = Double.parseDouble(Backend.param(p, "LAT"));
                    lng = Double.parseDouble(Backend.param(p, "LNG"));
                } catch (NumberFormatException e) {
                    return Backend.fail("No location");
                }
                list.removeIf(x -> distance(lat, lng, x) > NEARBY_KM);
                list.sort(Comparator.comparingDouble(x -> distance(lat, lng, x)));
                break;
            }
            default:
                return null;
        }
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode promotion : list) {
            rows.add(promotionJson(b, promotion, me));
        }
        return Backend.page(rows, Backend.intParam(p, "PS", 25), Backend.intParam(p, "PN", 1));
    }

    private static JsonNode channelOf(Backend b, JsonNode promotion) {
        ObjectNode channel = b.find("Channels", "ADNO", promotion.path("ADNO").asText());
        return channel == null ? Backend.JSON.createObjectNode() : channel;
    }

    /** Kilometres between a point and a promotion. */
    private static double distance(double lat, double lng, JsonNode promotion) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(promotion.path("Lat").asDouble());
        double dLng = Math.toRadians(promotion.path("Lng").asDouble() - lng);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static ObjectNode promotionJson(Backend b, JsonNode promotion, String me) {
        JsonNode channel = channelOf(b, promotion);
        ObjectNode category = b.find("Categories", "CategoryNo", channel.path("CategoryNo").asText());
        ObjectNode node = Backend.JSON.createObjectNode();
        node.put("CategoryNo", channel.path("CategoryNo").asInt());
        node.put("CategoryName", category == null ? "" : category.path("CategoryName").asText());
        node.put("SN", promotion.path("SN").asInt());
        node.put("Name", channel.path("Name").asText());
        node.put("ChannelID", promotion.path("ADNO").asText());
        node.put("Subject", promotion.path("Subject").asText());
        node.put("Pic", promotion.path("Pic").asText());
        node.put("Background", channel.path("Background").asText());
        node.put("Description", promotion.path("Description").asText());
        node.put("StartTime", promotion.path("StartTime").asText());
        node.put("EndTime", promotion.path("EndTime").asText());
        node.put("IsSubscribe", isSubscribed(channel, me) ? 1 : 0);
        return node;
    }

    /** CH/PRM.aspx?SN=: the promotion's page, with a link to the next running one. */
    static String promotionPage(Backend b, String sn) {
        ObjectNode promotion = b.find("Promotions", "SN", sn == null ? "" : sn);
        if (promotion == null) {
            return null;
        }
        JsonNode channel = channelOf(b, promotion);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(promotion.path("Subject").asText())).append("</title></head><body><h1>")
                .append(escape(promotion.path("Subject").asText())).append("</h1><p>")
                .append(escape(channel.path("Name").asText())).append("</p><img src=\"../upload/marketing/")
                .append(escape(promotion.path("Pic").asText())).append("\"><p>")
                .append(escape(promotion.path("Description").asText())).append("</p><p>")
                .append(escape(promotion.path("StartTime").asText())).append(" - ")
                .append(escape(promotion.path("EndTime").asText())).append("</p>");
        List<JsonNode> all = running(b);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) == promotion && i + 1 < all.size()) {
                html.append("<a id=\"next\" href=\"PRM.aspx?SN=").append(all.get(i + 1).path("SN").asInt())
                        .append("\">Next</a>");
            }
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
