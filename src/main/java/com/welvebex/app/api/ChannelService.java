/*
 * Wraps each channel operation of a remote service as a static call that posts a form-encoded
 * request and returns the reply. Every request is built the same way. The current user's record
 * from the application singleton supplies the auth code and user number, a fresh random key is
 * drawn, and a verification code is derived from the user number and that key. These travel as AC,
 * KEY and VC, together with an ASK action name and any fields the operation needs. Most methods
 * start from a fixed failure JSON and replace it only when the post returns, so an exception
 * yields that failure object instead of propagating. The two image setters first push the file
 * through a separate transmit service in a cancel, chunked upload and end sequence, then send the
 * channel request and return a boolean; blacklist calls use their own service URL.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import net.iharder.Base64;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Holds no fields, so nothing is shared between calls: each method reads the user record again and
 * draws its own key.
 */
public class ChannelService {
    /**
     * Lists the caller's own channels; the body carries only the ASK name and the AC, KEY and VC
     * triple, with no channel number.
     */
    public static JsonNode getMyChannels() {
        // This failure reply is what gets parsed when anything in the try throws, including a
        // NullPointerException from a missing user record, so callers receive an IsSuccess false
        // object rather than an exception.
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            // A new key is drawn per request, and VC is computed from the user number and this
            // same key, so the KEY field sent below must carry exactly this value for the pair to
            // match.
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            // Each value is URL-encoded because the body is a form-encoded string joined with &
            // separators; ASK selects the server action.
            bodySB.append("ASK=getPersonalChannels&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            // The post is the last statement in the try, so any exception leaves jsonString
            // holding the failure reply; the error is only printed.
            e.printStackTrace();
        }
        // Parsing sits outside the try, so an exception raised by readJsonNode itself is not
        // caught here and reaches the caller.
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Same credential fields as getMyChannels plus AD, the channel number passed as a string, to
     * ask for one of the caller's own channels.
     */
    public static JsonNode getMyChannelInfo(String adNo) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getPersonalChannelInfo&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Builds exactly the same fields as getMyChannelInfo and differs only in the ASK action name.
     */
    public static JsonNode getChannelInfo(String adNo) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getChannelInfo&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Sends the new name as NA for channel AD and returns the raw reply, so the caller has to read
     * IsSuccess itself.
     */
    public static JsonNode setChannelName(String adNo, String chName) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=setPersonalChannelName&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
            // The name is free text from the user, so it goes through the same encoding as every
            // other field before being joined into the body.
            bodySB.append("&NA=").append(ACUtility.urlEncode(chName));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Returns a plain boolean instead of the reply: true only when the image upload succeeds, the
     * channel post returns JSON that has IsSuccess, and that value reads as true.
     */
    public static boolean setChannelBackground(String adNo, String imageName) {
        boolean isSuccess = false;
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            // The auth code is read once and reused for both the transmit calls and the channel
            // request.
            String authCode = userInfo.getAuthCode();
            String key = ACUtility.getRandomKey();
            // One key and VC pair authenticates the whole operation, covering every upload phase
            // and the later channel request.
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            // If the file is missing or any upload phase fails, no channel request is sent and
            // false is returned.
            if (uploadImageFile(imageName, authCode, vc, key)) {
                StringBuilder bodySB = new StringBuilder();
                bodySB.append("ASK=setPersonalChannelBackground&AC=").append(ACUtility.urlEncode(authCode));
                bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
                bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
                bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
                // BG repeats the name that uploadImageFile sent as FN.
                bodySB.append("&BG=").append(ACUtility.urlEncode(imageName));
                String jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
                JsonNode resultNode = ACUtility.readJsonNode(jsonString);
                // A reply without IsSuccess leaves the result false; asBoolean(false) converts the
                // node by Jackson's rules and falls back to false when it cannot.
                if (resultNode.has("IsSuccess")) {
                    isSuccess = resultNode.get("IsSuccess").asBoolean(false);
                }
            }
        } catch (Exception e) {
            // Any exception, whether from setup, upload or the channel post, leaves isSuccess
            // false.
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Mirrors setChannelBackground step for step, with the ASK action setPersonalChannelIcon and
     * the file name sent as IC instead of BG.
     */
    public static boolean setChannelIcon(String adNo, String imageName) {
        boolean isSuccess = false;
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String authCode = userInfo.getAuthCode();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            if (uploadImageFile(imageName, authCode, vc, key)) {
                StringBuilder bodySB = new StringBuilder();
                bodySB.append("ASK=setPersonalChannelIcon&AC=").append(ACUtility.urlEncode(authCode));
                bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
                bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
                bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
                bodySB.append("&IC=").append(ACUtility.urlEncode(imageName));
                String jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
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
     * Sends the text as DC for channel AD; like setChannelName it returns the raw reply rather
     * than a boolean.
     */
    public static JsonNode setChannelDescription(String adNo, String description) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=setPersonalChannelDesc&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
            bodySB.append("&DC=").append(ACUtility.urlEncode(description));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Sends a file from the images folder to the transmit service in three phases: an uploadCancel
     * post, one upload post per chunk of at most UPLOAD_SPLITE_SIZE bytes, and an uploadEnd post.
     * Each phase needs a reply starting with 0000 before the next runs. The first failure skips
     * every later phase and the method returns false, and a file that does not exist returns false
     * with no request sent.
     */
    public static boolean uploadImageFile(String imageName, String authCode, String vc, String key) {
        // Starts true and only ever flips to false, so each later phase tests it to decide whether
        // to run at all.
        boolean isNoError = true;
        // imageName is taken relative to the images folder, and the same name is sent as FN here
        // and later as BG or IC by the callers in this class.
        File imageFile = new File(ACUtility.getImagesPath(), imageName);
        if (imageFile.exists()) {
            // All three phases post to this transmit URL, not the channel service URL.
            String transmitServiceUrl = ACUtility.getTransmitServiceUrlString();
            // prepare transmit service body
            String fileBody = "&AC=" + ACUtility.urlEncode(authCode)
                    + "&VC=" + ACUtility.urlEncode(vc)
                    + "&KY=" + ACUtility.urlEncode(key)
                    + "&FN=" + ACUtility.urlEncode(imageName);
            // upload cancel
            String uploadCancelBody = "ASK=uploadCancel" + fileBody;
            // fileBody starts with &, so each phase only prefixes its own ASK=... to make a
            // complete body; on this service the key travels as KY, not KEY as in the channel
            // requests.
            try {
                // Only a reply beginning with 0000 counts as success; any other text stops the
                // upload before a single chunk is sent.
                if (!ACUtility.doHttpPost(transmitServiceUrl, uploadCancelBody).startsWith("0000")) {
                    isNoError = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isNoError = false;
            }
            // upload
            if (isNoError) {
                // Declared outside the try so the finally block can still reach it when opening or
                // reading fails.
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(new FileInputStream(imageFile), ACUtility.UPLOAD_SPLITE_SIZE);
                    byte[] buffer = new byte[ACUtility.UPLOAD_SPLITE_SIZE];
                    while (true) {
                        // read may return fewer bytes than requested, most often on the last
                        // chunk, so n, not the buffer length, decides how much is sent. With a
                        // chunk size of 1000 and a 2500-byte file, reads return 1000, 1000 and
                        // 500, then -1, giving three upload posts.
                        int n = bis.read(buffer, 0, ACUtility.UPLOAD_SPLITE_SIZE);
                        if (n == -1 || !isNoError) {
                            break;
                        }
                        // Only the first n bytes are Base64-encoded, so bytes left in the buffer
                        // from an earlier, longer read never reach the server; the Base64 text is
                        // then URL-encoded, since a raw + in a form body reads as a space.
                        String uploadBody = "ASK=upload" + fileBody
                                + "&DA=" + ACUtility.urlEncode(Base64.encodeBytes(buffer, 0, n));
                        // Chunks are posted in file order, one per post; the first reply without
                        // 0000 ends the loop and uploadEnd is then skipped.
                        if (!ACUtility.doHttpPost(transmitServiceUrl, uploadBody).startsWith("0000")) {
                            isNoError = false;
                            break;
                        }
                    }
                    // The stream is closed here when the loop finishes, and again in finally.
                    bis.close();
                } catch (IOException e) {
                    // An IOException raised in the loop, such as a failed open or read, aborts the
                    // upload so uploadEnd is not sent.
                    e.printStackTrace();
                    isNoError = false;
                } finally {
                    // bis stays null when the FileInputStream constructor throws, and this guard
                    // keeps the close from throwing a NullPointerException.
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // upload end
            if (isNoError) {
                // Reached only after uploadCancel and every chunk were accepted; a 0000 reply here
                // is the last condition for returning true.
                String uploadEndBody = "ASK=uploadEnd" + fileBody;
                try {
                    if (!ACUtility.doHttpPost(transmitServiceUrl, uploadEndBody).startsWith("0000")) {
                        isNoError = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isNoError = false;
                }
            }
        } else {
            // A missing file fails at once, without contacting the transmit service.
            isNoError = false;
        }
        return isNoError;
    }

    /**
     * Pages through a ranking list for channel AD; PS is the page size and PN the page number,
     * both appended as decimal digits without URL encoding, since an int contains no characters
     * that need it.
     */
    public static JsonNode getSubscriberMessageRanking(String adNo, int pageSize, int pageNumber) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getSpeakerRankingListByChannel&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
            bodySB.append("&PS=").append(pageSize);
            bodySB.append("&PN=").append(pageNumber);
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Fetches the category list for the user's region, taken from the user record and sent as HL;
     * no channel number is involved.
     */
    public static JsonNode getChannelCategorys() {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getChannelCategory&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&HL=").append(ACUtility.urlEncode(userInfo.getRegionCode()));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Sets category CN on channel AD; CN is an int and goes out as plain digits.
     */
    public static JsonNode setChannelCategory(String adNo, int categoryNo) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=updateChannelCategory&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
            bodySB.append("&CN=").append(categoryNo);
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Uses the same AD, PS and PN fields as getSubscriberMessageRanking and differs only in the
     * ASK action name.
     */
    public static JsonNode getSubscriberRecommendRanking(String adNo, int pageSize, int pageNumber) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getRecommendRankingListByChannel&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
            bodySB.append("&PS=").append(pageSize);
            bodySB.append("&PN=").append(pageNumber);
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Blacklist actions post to the blacklist service URL rather than the channel service URL the
     * rest of this class uses.
     */
    public static JsonNode getBlackList(String adNo) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getBlackList&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelBlacklistServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Serializes the given array node to a JSON string with the shared mapper and sends it,
     * URL-encoded, as the single BL field.
     */
    public static JsonNode addBlackList(String adNo, ArrayNode blackListArrayNode) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=addBlackList&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
            // writeValueAsString can throw a JsonProcessingException; the catch below handles it
            // like a network failure, so the failure reply is returned and nothing is posted.
            bodySB.append("&BL=").append(ACUtility.urlEncode(ACUtility.getJsonMapper().writeValueAsString(blackListArrayNode)));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelBlacklistServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Builds the same body as addBlackList, with the ASK action deleteBlackList; callers must use
     * the method name as spelled here.
     */
    public static JsonNode deleteBalckList(String adNo, ArrayNode blackListArrayNode) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=deleteBlackList&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
            bodySB.append("&BL=").append(ACUtility.urlEncode(ACUtility.getJsonMapper().writeValueAsString(blackListArrayNode)));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelBlacklistServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }


    /**
     * Paged list of the channels the user subscribes to; unlike the browse lists that follow, it
     * sends no region code.
     */
    public static JsonNode getSubscribedChannelList(int pageSize, int pageNumber) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getSubscribeChannelList&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&PS=").append(pageSize);
            bodySB.append("&PN=").append(pageNumber);
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Browse list that sends PS, PN and the user's region as HL; getTheRankedChannelList and
     * getTheLatestChannelList build the same fields under other ASK names.
     */
    public static JsonNode getTheHotChannelList(int pageSize, int pageNumber) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getHotChannel&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&PS=").append(pageSize);
            bodySB.append("&PN=").append(pageNumber);
            bodySB.append("&HL=").append(ACUtility.urlEncode(userInfo.getRegionCode()));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Same fields as getTheHotChannelList, with the ASK action getChannelRankingList.
     */
    public static JsonNode getTheRankedChannelList(int pageSize, int pageNumber) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getChannelRankingList&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&PS=").append(pageSize);
            bodySB.append("&PN=").append(pageNumber);
            bodySB.append("&HL=").append(ACUtility.urlEncode(userInfo.getRegionCode()));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Filters by category CN instead of by region, so unlike the other browse lists no HL field is
     * sent.
     */
    public static JsonNode getTheCategorizedChannelList(int pageSize, int pageNumber, int categoryNo) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getClassifiedChannel&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&PS=").append(pageSize);
            bodySB.append("&PN=").append(pageNumber);
            bodySB.append("&CN=").append(categoryNo);
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Same fields as getTheHotChannelList, with the ASK action getLatestChannelList.
     */
    public static JsonNode getTheLatestChannelList(int pageSize, int pageNumber) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=getLatestChannelList&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&PS=").append(pageSize);
            bodySB.append("&PN=").append(pageNumber);
            bodySB.append("&HL=").append(ACUtility.urlEncode(userInfo.getRegionCode()));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * The channel number goes as CNO and is an int here, unlike the string AD field used by the
     * channel-info and settings calls.
     */
    public static JsonNode subscribeChannel(int sn) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=orderChannel&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&CNO=").append(sn);
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }

    /**
     * Sends the search keyword as KW together with the user's region as HL, returning the raw
     * reply.
     */
    public static JsonNode searchChannel(String keyword) {
        String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
        try {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            String key = ACUtility.getRandomKey();
            String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
            StringBuilder bodySB = new StringBuilder();
            bodySB.append("ASK=searchChannel&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
            bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
            bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
            bodySB.append("&KW=").append(keyword == null ? null : ACUtility.urlEncode(keyword));
            bodySB.append("&HL=").append(ACUtility.urlEncode(userInfo.getRegionCode()));
            jsonString = ACUtility.doHttpPost(ACUtility.getChannelServiceUrlString(), bodySB.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ACUtility.readJsonNode(jsonString);
    }
}
