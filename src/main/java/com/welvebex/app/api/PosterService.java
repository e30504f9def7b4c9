/*
 * Fetches poster data from the poster service URL for two screens; the two methods differ only in
 * the ASK value they send. Each reads the current user from the application's user info singleton,
 * makes a fresh random key, derives VC from the user number and that key, then posts a URL-encoded
 * form body with AC, KEY, VC and HL and parses the reply as JSON. Exceptions are printed and
 * swallowed, so the caller gets a node parsed from either the server reply or the local failure
 * JSON.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class PosterService {

    public static JsonNode getTheHotChannelListTopPosters() {

        // Preset failure reply with IsSuccess false. It is parsed and returned unchanged when
        // anything before or during the POST throws, so callers can check IsSuccess either way.
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            // The key must exist before VC is derived, because VC is computed from the user number
            // and this key; both are sent in the same body.
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=").append("selectPoster");
            bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            // HL carries the user's region code, URL-encoded like every other value.
            bodySB.append("&HL=").append(ACUtility.urlEncode(userInfo.getRegionCode()));
            jsonString = ACUtility.doHttpPost(ACUtility.getPosterServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);
    }

    public static JsonNode getTheTalkingPageTopPoster() {

        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);

            StringBuilder bodySB = new StringBuilder();
            // Same request as the method above except for this ASK value.
            bodySB.append("ASK=").append("selectTitlePoster");
            bodySB.append("&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&HL=").append(ACUtility.urlEncode(userInfo.getRegionCode()));
            jsonString = ACUtility.doHttpPost(ACUtility.getPosterServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ACUtility.readJsonNode(jsonString);
    }
}
