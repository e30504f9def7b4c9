/*
 * Talks to the ADInfo service: one call fetches the info for a mobile number and another reports
 * the user's chosen status for it. Both sign their request the same way: they read the shared user
 * singleton, make a fresh random key, derive VC from the user number and that key, and post both
 * with the auth code as form fields. getADInfo parses the reply as JSON. updateADStatus reads the
 * raw reply text instead and builds its own result node.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ADInfoService {

	/**
	 * 取得特固通編號
	 * 
	 * @param mobile
	 * @return JsonNode
	 */
	public static JsonNode getADInfo(String mobile) {
		// Default reply text, parsed and returned when any step below throws, so callers get an
		// IsSuccess false node rather than an exception.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			// A new key is drawn on every call, and VC is computed from it, so the KY and VC sent
			// together always come from the same call.
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=getadinfo")
					.append("&AC=")
					.append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&MO=").append(ACUtility.urlEncode(mobile));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getADInfoServiceUrlString(), bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}

	/**
	 * 更新特固通狀態
	 * 
	 * @param mobile
	 * @param status
	 *            0:N (No: 無特固通號碼) 1:A (Accept: 接受) 2:D (Deny：拒絕)
	 *            3:W (Wait：下次再填)
	 * @return JsonNode
	 */
	public static JsonNode updateADStatus(String mobile, int status) {
		// The result node starts empty and is filled only after the reply is read.
		ObjectNode objNode = ACUtility.getJsonMapper().createObjectNode();
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=updateAdStatus")
					.append("&AC=")
					.append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&MO=").append(ACUtility.urlEncode(mobile));
			bodySB.append("&Nickname=").append(
					ACUtility.urlEncode(userInfo.getNickname()));
			bodySB.append("&STATUS=");
			// Maps the numeric status from the Javadoc onto the single letter the server expects.
			switch (status) {
			case 0:
				bodySB.append("N");
				break;
			case 1:
				bodySB.append("A");
				break;
			case 2:
				bodySB.append("D");
				break;
			case 3:
				bodySB.append("W");
				break;
			default:
				// Any value outside 0 to 3 is sent as N; for example, status 7 gives STATUS=N.
				bodySB.append("N");
				break;
			}
			String resultString = ACUtility.doHttpPost(
					ACUtility.getADInfoServiceUrlString(), bodySB.toString());
			// The reply is plain text, not JSON; for example, "0000OK" counts as success, and
			// "1002..." gives IsSuccess false with Code "1002".
			if (resultString.startsWith("0000")) {
				objNode.put("IsSuccess", true);
				objNode.put("Description", "");
				objNode.put("Code", "");
			} else {
				objNode.put("IsSuccess", false);
				objNode.put("Description", ACUtility.getResourceString(R.string.connect_server_error));
				// Only a reply of at least four characters yields a Code from its text. A shorter
				// reply falls to "9999".
				if (resultString.length() >= 4)
					objNode.put("Code", resultString.substring(0, 4));
				else
					objNode.put("Code", "9999");
			}
		} catch (Exception e) {
			// If anything throws, the node is returned with only the fields set so far, which is
			// none when the failure comes before the reply check.
			e.printStackTrace();
		}
		return objNode;
	}
}
