/*
 * Wraps the account endpoints: registration, SMS code check, device token, auth check, Facebook
 * token, nickname, profile and avatar. registerAccount and verifyAccount send plain fields with no
 * auth code or VC. The other calls send an AC, a random key and a VC made from the user number and
 * that key. Three of them take the auth code and user number as arguments, and the rest read them
 * from the shared user singleton. Most posts parse the JSON reply, or a fixed failure JSON when
 * something throws. The Facebook call builds its own node from a text reply, and the avatar call
 * returns a boolean.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class AccountService {

	/**
	 * 註冊EVERY8D帳號
	 * 
	 * @param countryCode
	 *            區碼 (台灣: 886)
	 * @param phoneNumber
	 *            電話號碼
	 * @param carrier
	 *            電信營運商 (例 : Chunghwa (中華電信))
	 * @param phoneModel
	 *            手機型號 (例 : Nexus 4)
	 * @param nickname
	 *            暱稱
	 * @return JsonNode
	 */
	public static JsonNode registerAccount(String countryCode,
			String phoneNumber, String carrier, String phoneModel,
			String nickname) {
		// Fallback reply, parsed and returned when building or posting the request throws.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			// Sends no AC, key or VC; the country code and phone number identify the user in this
			// call.
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=register").append("&CC=")
					.append(ACUtility.urlEncode(countryCode));
			bodySB.append("&PN=").append(ACUtility.urlEncode(phoneNumber));
			bodySB.append("&CR=").append(ACUtility.urlEncode(carrier));
			bodySB.append("&PM=").append(ACUtility.urlEncode(phoneModel));
			bodySB.append("&NN=").append(ACUtility.urlEncode(nickname));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getAccountServiceUrlString(), bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}

	/**
	 * 檢查簡訊驗證碼
	 * 
	 * @param countryCode
	 *            區碼 (台灣: 886)
	 * @param phoneNumber
	 *            電話號碼
	 * @param sessionCode
	 *            驗證碼 (例 : BY2X8)
	 * @return JsonNode
	 */
	public static JsonNode verifyAccount(String countryCode,
			String phoneNumber, String sessionCode) {
		// Same fallback as registration, so a failed connection parses to IsSuccess false.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=verify").append("&CC=")
					.append(ACUtility.urlEncode(countryCode));
			bodySB.append("&PN=").append(ACUtility.urlEncode(phoneNumber));
			bodySB.append("&SC=").append(ACUtility.urlEncode(sessionCode));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getAccountServiceUrlString(), bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}

	/**
	 * 更新使用者的Device Token (Android GCM)
	 * 
	 * @param authCode
	 * @param userNo
	 * @param deviceToken
	 * @return JsonNode
	 */
	public static JsonNode updateDeviceToken(String authCode, int userNo,
			String deviceToken) {
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			// The key and VC come from the userNo argument, not the singleton, so the caller must
			// pass values that match the auth code.
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userNo, key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=setdevice4androidGCM").append("&AC=")
					.append(ACUtility.urlEncode(authCode));
			// This service names the key field KEY; the Facebook call below names it KY and posts
			// to a different URL.
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&DTN=").append(ACUtility.urlEncode(deviceToken));
			// The device ID comes from the application class and goes out with the token.
			bodySB.append("&DID=").append(
					ACUtility.urlEncode(WELVEBEXApplication.getDeviceID()));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getAccountServiceUrlString(), bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}
	
	/**
	 * 檢查授權碼是否有效
	 * 
	 * @param authCode
	 * @param userNo
	 * @return JsonNode
	 */
	public static JsonNode checkAuthIsValid(String authCode, int userNo){
		// Returns the server's parsed verdict, or the fallback node when the post throws.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userNo, key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=checkauth").append("&AC=")
					.append(ACUtility.urlEncode(authCode));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getAccountServiceUrlString(), bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}

	/**
	 * 更新使用者的Facebook Access Token
	 * 
	 * @param authCode
	 * @param userNo
	 * @param accessToken
	 * @return JsonNode
	 */
	public static JsonNode updateFacebookAccessToken(String authCode,
			int userNo, String accessToken) {
		// Built here rather than parsed, because this endpoint answers with a text code, not JSON.
		ObjectNode objNode = ACUtility.getJsonMapper().createObjectNode();
		try {
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userNo, key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=updateAuth").append("&AC=")
					.append(ACUtility.urlEncode(authCode));
			bodySB.append("&KY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&AT=").append(ACUtility.urlEncode(accessToken));
			// Posts to the Facebook service URL, not the account service URL the other calls use.
			String resultString = ACUtility.doHttpPost(
					ACUtility.getFacebookServiceUrlString(), bodySB.toString());
			// "0000" prefix means success. For other replies, one of at least four characters
			// gives its first four as Code, and a shorter one gives "9999".
			if (resultString.startsWith("0000")) {
				objNode.put("IsSuccess", true);
				objNode.put("Description", "");
				objNode.put("Code", "");
			} else {
				objNode.put("IsSuccess", false);
				objNode.put("Description", ACUtility.getResourceString(R.string.connect_server_error));
				if (resultString.length() >= 4)
					objNode.put("Code", resultString.substring(0, 4));
				else
					objNode.put("Code", "9999");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objNode;
	}

	/**
	 * 更改個人暱稱
	 * 
	 * @param nickname
	 * @return JsonNode
	 */
	public static JsonNode updateNickname(String nickname) {
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			// Auth code and user number come from the shared user singleton rather than
			// parameters.
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=setPersonalNickname").append("&AC=")
					.append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&NN=").append(ACUtility.urlEncode(nickname));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getAccountServiceUrlString(), bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}

	/**
	 * 取得使用者資訊
	 * 
	 * @return JsonNode
	 */
	public static JsonNode getUserProfile() {
		// Same fallback as the other calls, so a failed request still yields a node with IsSuccess
		// false.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=getUserProfile").append("&AC=")
					.append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			jsonString = ACUtility.doHttpPost(
					ACUtility.getAccountServiceUrlString(), bodySB.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ACUtility.readJsonNode(jsonString);
	}

	/**
	 * 上傳圖片後更新使用者大頭照
	 * 
	 * @param fileName
	 * @return boolean
	 */
	public static boolean updateUserPhotograph(String fileName) {
		// Stays false unless both the upload and the avatar update succeed.
		boolean isSuccess = false;
		try {
			UserInfoSingleton userInfo = WELVEBEXApplication
					.getUserInfoSingletonInstance();
			String authCode = userInfo.getAuthCode();
			// One key and one VC serve both the upload and the avatar update that follows.
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
			// The avatar update is sent only after the image upload reports success; otherwise the
			// method returns false.
			if (ChannelService.uploadImageFile(fileName, authCode, vc, key)) {
				StringBuilder bodySB = new StringBuilder();
				bodySB.append("ASK=updateUserAvatar").append("&AC=")
						.append(ACUtility.urlEncode(authCode));
				bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
				bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
				bodySB.append("&FN=").append(ACUtility.urlEncode(fileName));
				String jsonString = ACUtility.doHttpPost(
						ACUtility.getAccountServiceUrlString(),
						bodySB.toString());
				JsonNode resultNode = ACUtility.readJsonNode(jsonString);
				// A reply without IsSuccess leaves the result false; a value that is present is
				// read by asBoolean with false as the fallback.
				if (resultNode.has("IsSuccess")) {
					isSuccess = resultNode.get("IsSuccess").asBoolean(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
}
