/*
 * Fetches the user's own channel info, signing with the singleton's auth code, a fresh key and a
 * VC plus the stored nickname, and returns the parsed JSON reply or a failure JSON when the post
 * throws.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class PersonalADService {

	public static JsonNode getMyChannelInfo() {
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=getMyChannel")
					.append("&AC=")
					.append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			// The nickname comes from the user singleton, not a parameter, so it is whatever value
			// was cached there last.
			bodySB.append("&NN=").append(
					ACUtility.urlEncode(userInfo.getNickname()));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getPersonalADServiceUrlString(),
					bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}
}
