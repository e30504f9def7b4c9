/*
 * Fetches pages of promoted channels in three orders: latest, hot and nearby. Each method reads
 * the auth code and user number from the shared user singleton and signs with a fresh key and VC.
 * It adds the page number and size, and for nearby the coordinates, then posts to the same promote
 * service URL with a different ASK. The reply is parsed as JSON, or a fixed failure JSON is parsed
 * when something throws.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

public class ChannelPromoteService {

	/**
	 * 取得最新推廣頻道列表內容
	 * 
	 * @param pageNumber
	 * @param pageSize
	 * @return JsonNode
	 */
	public static JsonNode getTheLatestPromoteList(int pageNumber, int pageSize) {
		// Fallback reply, parsed and returned if the request fails.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=getLatestPromoteListByPager")
					.append("&AC=")
					.append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			// Page number and size are ints, appended as decimal text without URL encoding; for
			// example, page 2 of size 20 adds "&PN=2&PS=20".
			bodySB.append("&PN=").append(pageNumber);
			bodySB.append("&PS=").append(pageSize);
			jsonString = ACUtility.doHttpPost(
					ACUtility.getChannelPromoteServiceUrlString(),
					bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}

	/**
	 * 取得熱門推廣頻道列表內容
	 * 
	 * @param pageNumber
	 * @param pageSize
	 * @return JsonNode
	 */
	public static JsonNode getTheHotPromoteList(int pageNumber, int pageSize) {
		// Same fallback and signing as the latest list; only the ASK value differs.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=getHotPromoteListByPager")
					.append("&AC=")
					.append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&PN=").append(pageNumber);
			bodySB.append("&PS=").append(pageSize);
			jsonString = ACUtility.doHttpPost(
					ACUtility.getChannelPromoteServiceUrlString(),
					bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}

	/**
	 * 取得附近推廣頻道列表內容
	 * 
	 * @param lat
	 * @param lng
	 * @param pageNumber
	 * @param pageSize
	 * @return JsonNode
	 */
	public static JsonNode getTheNearbyPromoteList(String lat, String lng,
			int pageNumber, int pageSize) {
		// Latitude and longitude arrive as strings and are sent as given.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=getNearByPromoteListByPager")
					.append("&AC=")
					.append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&PN=").append(pageNumber);
			bodySB.append("&PS=").append(pageSize);
			// The coordinates are URL-encoded, unlike the page fields, since they are free text.
			bodySB.append("&LAT=").append(ACUtility.urlEncode(lat));
			bodySB.append("&LNG=").append(ACUtility.urlEncode(lng));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getChannelPromoteServiceUrlString(),
					bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}
}
