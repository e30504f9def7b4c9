/*
 * Fetches reply messages under a parent batch: the latest list, or more entries given a batch ID.
 * Both calls sign with the singleton's auth code, a fresh key and a VC, post to the reply message
 * service, and parse the JSON reply, or a failure JSON when something throws.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class ChannelReplyMessageService {

	/**
	 * @param parentbatchID
	 * @return JsonNode
	 */
	public static JsonNode requestLatestMsgList(String parentbatchID) {
		// Fallback reply, parsed and returned when the post throws.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=getLatestReplyMsgList")
					.append("&AC=")
					.append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			// The parent batch ID is appended as given, without urlEncode, so its text goes into
			// the body unchanged.
			bodySB.append("&ParentBatchID=").append(parentbatchID);
			jsonString = ACUtility.doHttpPost(
					ACUtility.getChannelReplyMessageServiceUrlString(),
					bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}

	/**
	 * @param parentbatchID
	 * @param batchID
	 * @return JsonNode
	 */
	public static JsonNode requestMoreMsgList(String parentbatchID,
			String batchID) {
		// Same fallback as the latest list.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=getMoreReplyMsgList")
					.append("&AC=")
					.append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&ParentBatchID=").append(parentbatchID);
			// The batch ID, also not URL-encoded, tells the server which entry to continue from.
			bodySB.append("&BatchID=").append(batchID);
			jsonString = ACUtility.doHttpPost(
					ACUtility.getChannelReplyMessageServiceUrlString(),
					bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}
}
