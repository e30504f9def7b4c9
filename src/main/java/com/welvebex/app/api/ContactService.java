/*
 * Sends the device contact list to the contact service, and separately posts an invite-friend
 * request. Both read the auth code and user number from the shared user singleton and sign with a
 * fresh key and VC. The sync returns the parsed JSON reply, and the invite returns only the
 * IsSuccess flag.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class ContactService {

	public static JsonNode synchronizeContact(ArrayNode contactArrayNode) {
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			// This body carries no ASK field; it begins with AC and posts to the contact service
			// URL.
			bodySB.append("AC=").append(
					ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			// The contact array is written out as JSON text, then URL-encoded into the single RC
			// field.
			bodySB.append("&RC=").append(
					ACUtility.urlEncode(ACUtility.getJsonMapper()
							.writeValueAsString(contactArrayNode)));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getContactServiceUrlString(), bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}

	/**
	 * @return boolean
	 */
	public static boolean myChannelInviteFriend() {
		boolean isSuccess = false;
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String authCode = userInfo.getAuthCode();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			// Posts to the account service URL, with KEY as the key field name.
			bodySB.append("ASK=inviteFriend").append("&AC=")
					.append(ACUtility.urlEncode(authCode));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			String jsonString = ACUtility.doHttpPost(
					ACUtility.getAccountServiceUrlString(), bodySB.toString());
			JsonNode resultNode = ACUtility.readJsonNode(jsonString);
			// Missing IsSuccess, or any exception, leaves the result false.
			if (resultNode.has("IsSuccess")) {
				isSuccess = resultNode.get("IsSuccess").asBoolean(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
}
