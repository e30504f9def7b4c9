/*
 * Loads message lists for a private channel from the private channel message URL. Both methods
 * build the same authenticated form body: AC, plus KEY and VC made from the current user, plus
 * ChannelID. They differ only in the ASK value, and the second adds a BatchID field. Failures are
 * printed and replaced by a local IsSuccess false JSON, so the caller decides what to do from the
 * parsed reply in both cases.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class PrivateChannelMessageService {

    public static JsonNode getLatestMsgList(String channelID) {
        // Returned as-is when anything in the try block throws, for example when no user info is
        // available.
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            // VC depends on the key made just above, so a new pair is generated for each request
            // and both travel in the body.
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=").append("getLatestMsgList");
            bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            // channelID is URL-encoded, so characters such as & or = cannot split the form body
            // into extra fields.
            bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
            jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelMessageServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);


    }

    public static JsonNode getMoreMsgList(String channelID, String compareBatchID) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=").append("getMoreMsgList");
            bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&ChannelID=").append(ACUtility.urlEncode(channelID));
            // compareBatchID is forwarded as BatchID without local checks. The reply alone
            // determines which messages come back; this method adds no paging logic of its own.
            bodySB.append("&BatchID=").append(ACUtility.urlEncode(compareBatchID));
            jsonString = ACUtility.doHttpPost(ACUtility.getPrivateChannelMessageServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);
    }
}
