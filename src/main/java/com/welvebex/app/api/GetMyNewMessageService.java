/*
 * Asks the new-message service for the user's new messages, signing with the singleton's auth
 * code, a fresh key and a VC, and returns the parsed JSON reply or a failure JSON when something
 * throws.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class GetMyNewMessageService {

	/**
	 * @return JsonNode
	 */
	public static JsonNode getNewMessage() {
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			// No ASK field is sent; the endpoint is picked by URL alone, and the key goes in the
			// KY field.
			bodySB.append("AC=").append(
					ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getMyNewMessageServiceUrlString(),
					bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}
}
