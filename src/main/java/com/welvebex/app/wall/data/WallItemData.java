/*
 * Root of the wall list items. It holds an integer item type, turns server JSON into lists of
 * message items, and rebuilds any item kind from a parcel. The subclasses here write the type int
 * first through writeToParcel, and CREATOR reads that int to choose which subclass constructor
 * consumes the rest. The two static parsers share one flow: index the listed members by mobile,
 * then turn each message into a typed item paired with its sender, building a member when none is
 * listed.
 */
package com.welvebex.app.wall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.reply.ReplyMessageData;
import com.welvebex.app.wall.data.reply.WallReplyChannelMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyContactMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyEventMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyFileMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyLoadMoreItemData;
import com.welvebex.app.wall.data.reply.WallReplyMapMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyPhotoMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyTextMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyUrlMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyVideoMsgItemData;
import com.welvebex.app.wall.data.reply.WallReplyVoiceMsgItemData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class WallItemData implements Parcelable {

    /**
     * Placeholder kinds 0 to 2 come before the message kinds. These values are written into
     * parcels, so the switch in CREATOR must stay in step with any renumbering.
     */
    public final static int ITEM_TYPE_LOADING = 0;
    public final static int ITEM_TYPE_SENDING = 1;
    public final static int ITEM_TYPE_REPLY_LOAD_MORE = 2;

    public final static int ITEM_TYPE_TEXT = 3;
    public final static int ITEM_TYPE_VOICE = 4;
    public final static int ITEM_TYPE_VIDEO = 5;
    public final static int ITEM_TYPE_PHOTO = 6;
    public final static int ITEM_TYPE_MAP = 7;
    public final static int ITEM_TYPE_CONTACT = 8;
    public final static int ITEM_TYPE_URL = 9;
    public final static int ITEM_TYPE_EVENT = 10;
    public final static int ITEM_TYPE_FILE = 11;
    public final static int ITEM_TYPE_CHANNEL = 12;
    /**
     * Each reply kind is its plain counterpart plus 10; for example, ITEM_TYPE_TEXT 3 pairs with
     * ITEM_TYPE_REPLY_TEXT 13, and ITEM_TYPE_CHANNEL 12 pairs with 22.
     */
    public final static int ITEM_TYPE_REPLY_TEXT = 13;
    public final static int ITEM_TYPE_REPLY_VOICE = 14;
    public final static int ITEM_TYPE_REPLY_VIDEO = 15;
    public final static int ITEM_TYPE_REPLY_PHOTO = 16;
    public final static int ITEM_TYPE_REPLY_MAP = 17;
    public final static int ITEM_TYPE_REPLY_CONTACT = 18;
    public final static int ITEM_TYPE_REPLY_URL = 19;
    public final static int ITEM_TYPE_REPLY_EVENT = 20;
    public final static int ITEM_TYPE_REPLY_FILE = 21;
    public final static int ITEM_TYPE_REPLY_CHANNEL = 22;
    /**
     * This is one more than the largest type, 22, so the types fill 0 to 22 with no gaps. A new
     * type added at 23 would need this value raised to keep that equality.
     */
    public final static int COUNT_OF_ITEM_TYPE = 23;

    protected int mItemType;

    public int getItemType() {
        return mItemType;
    }

    public void setItemType(int itemType) {
        this.mItemType = itemType;
    }

    /**
     * New items default to the loading type, and message subclasses overwrite it in setMsgData.
     */
    public WallItemData() {
        mItemType = ITEM_TYPE_LOADING;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The subclasses here call this before writing their own fields, so the type int always
        // leads the parcel. Both this class's CREATOR and the subclasses' single-argument Parcel
        // constructors rely on it being the first value.
        dest.writeInt(mItemType);
    }

    public static final Creator<WallItemData> CREATOR = new Creator<WallItemData>() {
        @Override
        public WallItemData createFromParcel(Parcel in) {
            // Reading the type consumes it. For that reason every case calls the (int, Parcel)
            // constructor, which takes the type as an argument instead of reading it again.
            final int itemType = in.readInt();

            WallItemData tmpData = null;
            switch (itemType) {
                case ITEM_TYPE_LOADING:
                    tmpData = new WallLoadingItemData(itemType, in);
                    break;
                case ITEM_TYPE_SENDING:
                    tmpData = new WallSendingItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_LOAD_MORE:
                    tmpData = new WallReplyLoadMoreItemData(itemType, in);
                    break;
                case ITEM_TYPE_TEXT:
                    tmpData = new WallTextMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_VOICE:
                    tmpData = new WallVoiceMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_VIDEO:
                    tmpData = new WallVideoMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_PHOTO:
                    tmpData = new WallPhotoMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_MAP:
                    tmpData = new WallMapMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_CONTACT:
                    tmpData = new WallContactMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_URL:
                    tmpData = new WallUrlMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_EVENT:
                    tmpData = new WallEventMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_FILE:
                    tmpData = new WallFileMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_CHANNEL:
                    tmpData = new WallChannelMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_TEXT:
                    tmpData = new WallReplyTextMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_VOICE:
                    tmpData = new WallReplyVoiceMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_VIDEO:
                    tmpData = new WallReplyVideoMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_PHOTO:
                    tmpData = new WallReplyPhotoMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_MAP:
                    tmpData = new WallReplyMapMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_CONTACT:
                    tmpData = new WallReplyContactMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_URL:
                    tmpData = new WallReplyUrlMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_EVENT:
                    tmpData = new WallReplyEventMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_FILE:
                    tmpData = new WallReplyFileMsgItemData(itemType, in);
                    break;
                case ITEM_TYPE_REPLY_CHANNEL:
                    tmpData = new WallReplyChannelMsgItemData(itemType, in);
                    break;
            }

            // A type outside 0 to 22 matches no case, and null is returned.
            return tmpData;
        }

        @Override
        public WallItemData[] newArray(int size) {
            return new WallItemData[size];
        }
    };

    public static ArrayList<WallMsgItemData> parseWallResultNode(final JsonNode resultNode) {
        final ArrayList<WallMsgItemData> dataList = new ArrayList<>();
        try {
            // Only a result whose IsSuccess is true goes on; a null node, a JSON null or a false
            // flag returns the empty list. If IsSuccess or Data is missing, get returns null, the
            // resulting exception is caught below, and the list comes back empty.
            if (resultNode != null && resultNode != NullNode.getInstance() && resultNode.get("IsSuccess").asBoolean(false)) {
                final JsonNode dataNode = resultNode.get("Data");
                final HashMap<String, MemberData> memberHash = new HashMap<>();
                // Members are keyed by mobile number so each message can find its sender. A later
                // member with the same number replaces the earlier one, and members with no number
                // are left out.
                if (dataNode.has("MemberList")) {
                    final JsonNode memberArrayNode = dataNode.get("MemberList");
                    final Iterator<JsonNode> memberIte = memberArrayNode.elements();
                    while (memberIte.hasNext()) {
                        final JsonNode memberNode = memberIte.next();
                        // A member that fails to parse is skipped by itself, and the loop goes on.
                        try {
                            final MemberData memberData = MemberData.pareDataFromJsonNode(memberNode);
                            if (!ACUtility.isNullOrEmptyString(memberData.getMobile())) {
                                memberHash.put(memberData.getMobile(), memberData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // With no MessageList the result is empty, even when members were listed.
                if (dataNode.has("MessageList")) {
                    final JsonNode messageArrayNode = dataNode.get("MessageList");
                    final Iterator<JsonNode> messageIte = messageArrayNode.elements();
                    while (messageIte.hasNext()) {
                        final JsonNode messageNode = messageIte.next();
                        try {
                            final SubjectMessageData msgData = SubjectMessageData.pareDataFromJsonNode(messageNode);
                            // Messages with an empty BatchID are dropped.
                            if (!ACUtility.isNullOrEmptyString(msgData.getBatchID())) {
                                MemberData memberData = memberHash.get(msgData.getMobile());
                                if (memberData == null) {
                                    // Unknown sender: use the mobile number in local format as nickname
                                    memberData = new MemberData();
                                    memberData.setMobile(msgData.getMobile());
                                    memberData.setNickname(memberData.getMobile().replace("+8869", "09"));
                                }
                                // The factory returns null for message types it does not map, and
                                // those messages are left out. An exception on one message skips
                                // only that message.
                                WallMsgItemData msgItemData = WallMsgItemData.createWallMsgItemData(msgData, memberData);
                                if (msgItemData != null) {
                                    dataList.add(msgItemData);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    return dataList;
                }
            } else {
                return dataList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Same flow as parseWallResultNode, except that messages parse as ReplyMessageData and become
     * reply items through the reply factory. Each call builds its own member map, so nothing is
     * shared between calls.
     */
    public static ArrayList<WallReplyMsgItemData> parseWallReplyResultNode(final JsonNode resultNode) {
        final ArrayList<WallReplyMsgItemData> dataList = new ArrayList<>();
        try {
            if (resultNode != null && resultNode != NullNode.getInstance() && resultNode.get("IsSuccess").asBoolean(false)) {
                final JsonNode dataNode = resultNode.get("Data");
                final HashMap<String, MemberData> memberHash = new HashMap<>();
                if (dataNode.has("MemberList")) {
                    final JsonNode memberArrayNode = dataNode.get("MemberList");
                    final Iterator<JsonNode> memberIte = memberArrayNode.elements();
                    while (memberIte.hasNext()) {
                        final JsonNode memberNode = memberIte.next();
                        try {
                            final MemberData memberData = MemberData.pareDataFromJsonNode(memberNode);
                            if (!ACUtility.isNullOrEmptyString(memberData.getMobile())) {
                                memberHash.put(memberData.getMobile(), memberData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (dataNode.has("MessageList")) {
                    final JsonNode messageArrayNode = dataNode.get("MessageList");
                    final Iterator<JsonNode> messageIte = messageArrayNode.elements();
                    while (messageIte.hasNext()) {
                        final JsonNode messageNode = messageIte.next();
                        try {
                            final ReplyMessageData msgData = ReplyMessageData.pareDataFromJsonNode(messageNode);
                            if (!ACUtility.isNullOrEmptyString(msgData.getBatchID())) {
                                MemberData memberData = memberHash.get(msgData.getMobile());
                                if (memberData == null) {
                                    // Unknown sender: use the mobile number in local format as nickname
                                    memberData = new MemberData();
                                    memberData.setMobile(msgData.getMobile());
                                    memberData.setNickname(memberData.getMobile().replace("+8869", "09"));
                                }
                                // A null from the reply factory drops the message, as on the wall
                                // path.
                                WallReplyMsgItemData msgItemData = WallReplyMsgItemData.createWallReplyMsgItemData(msgData, memberData);
                                if (msgItemData != null) {
                                    dataList.add(msgItemData);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    return dataList;
                }
            } else {
                return dataList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Reads the type itself. This path is used by a subclass's own CREATOR, where nothing has
     * consumed the leading int yet.
     */
    protected WallItemData(Parcel in) {
        mItemType = in.readInt();
    }

    /**
     * The parcel is not read here because WallItemData.CREATOR has already taken the type from it;
     * reading it again would shift every later field by one int.
     */
    protected WallItemData(int itemType, Parcel in) {
        mItemType = itemType;
    }
}
