/*
 * Wraps the private channel URL: reading channel info and member lists, renaming, changing the
 * description, icon and background, leaving, and removing or inviting members. Each request to
 * that URL carries the current user's AC, a fresh random KEY, a VC derived from the user number
 * and that KEY, and the target ChannelID, and is sent as a URL-encoded form POST. Methods
 * returning JsonNode hand back the parsed reply, or a local IsSuccess false JSON on exception. The
 * boolean methods read IsSuccess themselves and default to false. Icon and background changes
 * first upload the image through ChannelService and only then tell the channel to use it.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

public class PrivateChannelService {

    public static JsonNode getPrivateChannelInfo(String channelID) {

        // Fallback reply that stays in place when the lookup throws, so a failure still parses
        // into a node with IsSuccess false and a Description.
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            // Derived from the key above, so these two lines must stay in this order.
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=").append("getPrivateChannel");
            bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
            // Every method here posts to this same URL; only the ASK value selects the operation.
            jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Sends only ChannelID. getMoreMemberList sends the same request shape with a different ASK
     * plus an SN field.
     */
    public static JsonNode getLatestMemberList(String channelID) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=").append("getLatestPrivateChannelMember");
            bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
            jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);
    }

    public static JsonNode getMoreMemberList(String channelID, String compareSN) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=").append("getMorePrivateChannelMember");
            bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
            // compareSN is forwarded as SN without local validation; the reply alone determines
            // which members come back.
            bodySB.append("&SN=").append(ACUtility.urlEncode(compareSN));
            jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Returns the parsed reply rather than a boolean, so the caller reads IsSuccess and
     * Description itself.
     */
    public static JsonNode updatePrivateChannelName(String channelID, String channelName) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=").append("updateName");
            bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
            // The new name is URL-encoded, so spaces, ampersands or non-ASCII characters reach the
            // server as one Name value.
            bodySB.append("&Name=").append(ACUtility.urlEncode(channelName));
            jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);
    }

    public static JsonNode updatePrivateChannelDescription(String channelID, String channelDescription) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=").append("updateDescription");
            bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
            // Description text goes in the DESC field, encoded the same way as the name.
            bodySB.append("&DESC=").append(ACUtility.urlEncode(channelDescription));
            jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Returns true only when the upload succeeds and the server's reply has an IsSuccess field
     * that reads as true. An exception, a failed upload or a missing field all yield false.
     */
    public static boolean updatePrivateChannelIcon(String channelID, String imageName) {

        boolean isSuccess = false;

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            // Read once and reused, so the upload and the updateIcon request present the same AC,
            // KEY and VC.
            String authCode = userInfo.getAuthCode();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);


            // The image is uploaded before the channel is pointed at it. The same imageName goes
            // to the upload and is sent below as IC.
            boolean isUploadSuccess = ChannelService.uploadImageFile(imageName, authCode, vc, key);


            // If the upload fails, no second request is made and isSuccess stays false.
            if (isUploadSuccess) {
                StringBuilder bodySB = new StringBuilder();
                bodySB.append("ASK=").append("updateIcon");
                bodySB.append("&AC=").append(ACUtility.urlEncode(authCode));
                bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
                bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
                bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
                bodySB.append("&IC=").append(ACUtility.urlEncode(imageName));
                String jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelServiceUrlString(), bodySB.toString());

                JsonNode resultNode = ACUtility.readJsonNode(jsonString);
                // The has check guards against a reply without IsSuccess. asBoolean(false) also
                // falls back to false when the value cannot be read as a boolean.
                if (resultNode.has("IsSuccess")) {
                    isSuccess = resultNode.get("IsSuccess").asBoolean(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return isSuccess;
    }

    /**
     * Same two-step flow as the icon update: upload via ChannelService, then send updateBackground
     * with the image name as BG.
     */
    public static boolean updatePrivateChannelBackground(String channelID, String imageName) {
        boolean isSuccess = false;

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String authCode = userInfo.getAuthCode();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);


            // Shares its key and VC with the request below. A failed upload returns false without
            // contacting the private channel URL.
            boolean isUploadSuccess = ChannelService.uploadImageFile(imageName, authCode, vc, key);


            if (isUploadSuccess) {
                StringBuilder bodySB = new StringBuilder();
                bodySB.append("ASK=").append("updateBackground");
                bodySB.append("&AC=").append(ACUtility.urlEncode(authCode));
                bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
                bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
                bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
                bodySB.append("&BG=").append(ACUtility.urlEncode(imageName));
                String jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelServiceUrlString(), bodySB.toString());

                JsonNode resultNode = ACUtility.readJsonNode(jsonString);
                if (resultNode.has("IsSuccess")) {
                    isSuccess = resultNode.get("IsSuccess").asBoolean(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Sends leaveChannel for the current user and reports the reply's IsSuccess. An exception, or
     * a reply without IsSuccess, gives false.
     */
    public static boolean leavePrivateChannel(String channelID) {
        boolean isSuccess = false;

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=").append("leaveChannel");
            bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));

            String jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelServiceUrlString(), bodySB.toString());
            JsonNode resultNode = ACUtility.readJsonNode(jsonString);
            if (resultNode.has("IsSuccess")) {
                isSuccess = resultNode.get("IsSuccess").asBoolean(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Sends the given contacts as a JSON array in the Rescind field and returns the parsed reply.
     */
    public static JsonNode removeMember(String channelID, ArrayList<ContactData> contactList) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            // Builds one object per contact with Mobile and Nickname, taking the nickname from the
            // contact's name. For two contacts the array is [{"Mobile":…,"Nickname":…},{…}] in
            // list order, and duplicates are sent as separate entries.
            ArrayNode recipientArrayNode = ACUtility.getJsonMapper().createArrayNode();
            // A null contactList throws here. The exception is caught, and the fallback failure
            // JSON is returned without any request.
            for (ContactData contact : contactList) {
                ObjectNode recipientNode = recipientArrayNode.addObject();
                recipientNode.put("Mobile", contact.getMobile());
                recipientNode.put("Nickname", contact.getName());
            }
            String recipientsJsonString = ACUtility.serializeJsonNode(recipientArrayNode);

            // If serialization gives null or an empty string, no request is sent and the fallback
            // JSON is returned.
            if (!ACUtility.isNullOrEmptyString(recipientsJsonString)) {
                UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
                String key = ACUtility.getRandomKey();
                String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

                StringBuilder bodySB = new StringBuilder();
                bodySB.append("ASK=").append("removeMember");
                bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
                bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
                bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
                bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
                // The whole JSON array is URL-encoded into a single form value, so its quotes,
                // commas and braces do not break the body.
                bodySB.append("&Rescind=").append(ACUtility.urlEncode(recipientsJsonString));
                jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelServiceUrlString(), bodySB.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Mirrors removeMember, but sends ASK inviteMember and puts the contact array in the
     * Invitations field.
     */
    public static JsonNode inviteMember(String channelID, ArrayList<ContactData> contactList) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            ArrayNode recipientArrayNode = ACUtility.getJsonMapper().createArrayNode();
            // Each contact becomes one object with Mobile and Nickname. A null list throws and
            // ends in the fallback reply.
            for (ContactData contact : contactList) {
                ObjectNode recipientNode = recipientArrayNode.addObject();
                recipientNode.put("Mobile", contact.getMobile());
                recipientNode.put("Nickname", contact.getName());
            }
            String recipientsJsonString = ACUtility.serializeJsonNode(recipientArrayNode);

            // An empty serialization skips the POST, so the caller gets the local IsSuccess false
            // reply.
            if (!ACUtility.isNullOrEmptyString(recipientsJsonString)) {
                UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
                String key = ACUtility.getRandomKey();
                String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

                StringBuilder bodySB = new StringBuilder();
                bodySB.append("ASK=").append("inviteMember");
                bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
                bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
                bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
                bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
                // Encoded as one value, like the Rescind array in removeMember.
                bodySB.append("&Invitations=").append(ACUtility.urlEncode(recipientsJsonString));
                jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelServiceUrlString(), bodySB.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);
    }
}
