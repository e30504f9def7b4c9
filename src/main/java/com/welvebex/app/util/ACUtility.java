package com.welvebex.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.control.FileOpenWithActionViewAsyncTask;
import com.welvebex.app.data.FileMessageData;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ACUtility {

    public static final String LOCATION_KEY = "LOCATION";

    public static final String LOCATION_SHOW_LONGITUDE = "longitude";
    public static final String LOCATION_SHOW_LATITUDE = "latitude";
    public static final String LOCATION_TITLE = "title";

    public static final String LOCATION_SHOW_VIEW = "LOCATION_VIEW";

    // size of each chunk when uploading a file
    public static int UPLOAD_SPLITE_SIZE = 10240;
    /**
     * the default result returned when the connection fails
     */
    public static final String DEFAULT_JSON_STRING = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";

    /**
     * the number of the FB channel
     */
    public static final String E8D_FB_CHANNEL = "+886900000002";

    /**
     * the number of the customer service center
     */
    public static final String E8D_CUSTOMER_SERVICE_CENTER = "+886900000001";

    /**
     * the number prefix for AD in Mobile
     */
    public static final String AD_MOBILE_PREFIX = "+88690";

    private static final String DOWNLOAD_PATH = "upload/app/";

    public static final int CHANNEL_MARKET_PAGE_SIZE = 25;

    // The system property "welvebex.server", when set, points both servers at another base URL
    private static final String TW_SERVER_URL = System.getProperty("welvebex.server", "https://app-server.example/");
    private static final String CN_SERVER_URL = System.getProperty("welvebex.server", "https://203.0.113.10/");

    private static final String PERSONAL_AD_SERVICE_PATH = "AppService/PersonalADService.ashx";

    private static final String MESSAGE_SERVICE_PATH = "AppService/MessageService.ashx";

    private static final String MESSAGE_SERVICE_V5_PATH = "AppService/MessageServiceV5.ashx";

    private static final String GET_MY_NEW_MESSAGE_SERVICE_PATH = "AppService/GetMyNewMessageService.ashx";

    private static final String TRANSMIT_SERVICE_PATH = "AppService/TransmitService.ashx";

    private static final String CONTACT_SERVICE_PATH = "AppService/ContactService.ashx";

    private static final String ACCOUNT_SERVICE_PATH = "AppService/AccountService.ashx";

    private static final String ACCOUNT_SERVICE_PATH_FOR_CN = "hl/zh_cn/webservice/AccountService.ashx";

    private static final String FACEBOOK_SERVICE_PATH = "AppService/FBService.ashx";

    public static final String FOLDER_OF_VOICE = "Voices";

    public static final String FOLDER_OF_VIDEO = "Videos";

    public static final String FOLDER_OF_IMAGE = "Images";

    public static final String FOLDER_OF_FILE = "Files";

    public static final String EXTERNAL_FOLDER_OF_VOICE = "/every8d/Voices/";

    public static final String EXTERNAL_FOLDER_OF_VIDEO = "/every8d/Videos/";

    public static final String EXTERNAL_FOLDER_OF_IMAGE = "/every8d/Images/";

    public static final String EXTERNAL_FOLDER_OF_FILE = "/every8d/Files/";

    private static final String AD_DOWNLOAD_PATH = "upload/ad/";

    private static final ObjectMapper jacksonJsonMapper = new ObjectMapper();

    private static final String ADINFO_SERVICE_PATH = "AppService/ADInfoService.ashx";

    private static final String CHANNEL_SERVICE_PATH = "AppService/ChannelService.ashx";

    private static final String HISTORICALLOG_SERVICE_PATH = "AppService/HistoricalLogService.ashx";

    private static final String POSTER_SERVICE_PATH = "AppService/PosterService.ashx";

    private static final String CHANNEL_BLACKLIST_SERVICE_PATH = "AppService/BlackListService.ashx";

    private static final String CHANNEL_EXPLAIN_PAGE_PATH = "AppAD/ChannelExplain.aspx";

    private static final String CHANNEL_MESSAGE_SERVICE_PATH = "AppService/ChannelMessageService.ashx";

    private static final String PRIVATE_CHANNEL_MESSAGE_SERVICE_PATH = "AppService/PrivateChannelMessageService.ashx";

    private static final String CHANNEL_REPLY_MESSAGE_SERVICE_PATH = "AppService/ChannelReplyMessageService.ashx";

    private static final String PRIVATE_CHANNEL_SERVICE_PATH = "AppService/PrivateChannelService.ashx";

    private static final String CHANNEL_PROMOTE_SERVICE_PATH = "AppService/ChannelPromoteService.ashx";

    private static final String PROMOTE_DOWNLOAD_PATH = "upload/marketing/";

    private static final String PROMOTION_URL_PATH = "CH/PRM.aspx";

    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    public static final int CHANNEL_PROMOTE_PAGE_SIZE = 25;

    private static final SimpleDateFormat TAIWAN_DATE_FORMAT =
            new SimpleDateFormat(DATETIME_FORMAT, Locale.TAIWAN);

    private static final SimpleDateFormat DATE_FORMAT_YYYYMMDD =
            new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private static final SimpleDateFormat DATE_FORMAT_HHMM =
            new SimpleDateFormat("HH:mm", Locale.getDefault());

    public static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy/MM/dd HH:mm",
                                                                     Locale.getDefault());

    public static final SimpleDateFormat TIMEz = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
                                                                      Locale.getDefault());

    public static String getServerUrlString() {
        if (WELVEBEXApplication.getUserInfoSingletonInstance().getCountryCode().equals("+86")) {
            return CN_SERVER_URL;
        }
        else {
            return TW_SERVER_URL;
        }
    }

    public static String getAccountServiceUrlString() {
        if (WELVEBEXApplication.getUserInfoSingletonInstance().getCountryCode().equals("+86")) {
            return CN_SERVER_URL + ACCOUNT_SERVICE_PATH_FOR_CN;
        }
        else {
            return TW_SERVER_URL + ACCOUNT_SERVICE_PATH;
        }
    }

    public static String getPersonalADServiceUrlString() {
        return (getServerUrlString() + PERSONAL_AD_SERVICE_PATH);
    }

    public static String getMessageServiceUrlString() {
        return (getServerUrlString() + MESSAGE_SERVICE_PATH);
    }
    public static String getMessageServiceV5UrlString() {
        return (getServerUrlString() + MESSAGE_SERVICE_V5_PATH);
    }

    public static String getMyNewMessageServiceUrlString() {
        return (getServerUrlString() + GET_MY_NEW_MESSAGE_SERVICE_PATH);
    }

    public static String getTransmitServiceUrlString() {
        return (getServerUrlString() + TRANSMIT_SERVICE_PATH);
    }

    public static String getContactServiceUrlString() {
        return (getServerUrlString() + CONTACT_SERVICE_PATH);
    }

    public static String getFacebookServiceUrlString() {
        return (getServerUrlString() + FACEBOOK_SERVICE_PATH);
    }

    public static String getDownloadUrlPathString() {
        return (getServerUrlString() + DOWNLOAD_PATH);
    }

    public static String getDownloadUrlPathString(String fileName) {
        return (getServerUrlString() + DOWNLOAD_PATH + fileName);
    }

    public static String getADInfoServiceUrlString() {
        return (getServerUrlString() + ADINFO_SERVICE_PATH);
    }

    public static String getADDownloadUrlPathString() {
        return (getServerUrlString() + AD_DOWNLOAD_PATH);
    }

    public static String getADDownloadUrlPathString(String fileName) {
        return (getServerUrlString() + AD_DOWNLOAD_PATH + fileName);
    }

    public static String getChannelServiceUrlString() {
        return (getServerUrlString() + CHANNEL_SERVICE_PATH);
    }

    public static String getChannelBlacklistServiceUrlString() {
        return (getServerUrlString() + CHANNEL_BLACKLIST_SERVICE_PATH);
    }

    public static String getHistoricallogServiceUrlString() {
        return (getServerUrlString() + HISTORICALLOG_SERVICE_PATH);
    }

    public static String getPosterServiceUrlString() {
        return (getServerUrlString() + POSTER_SERVICE_PATH);
    }

    public static String getChannelExplainPageUrlString() {
        return (getServerUrlString() + CHANNEL_EXPLAIN_PAGE_PATH);
    }

    public static String getChannelMessageServiceUrlString() {
        return (getServerUrlString() + CHANNEL_MESSAGE_SERVICE_PATH);
    }

    public static String getPrivateChannelMessageServiceUrlString() {
        return (getServerUrlString() + PRIVATE_CHANNEL_MESSAGE_SERVICE_PATH);
    }

    public static String getChannelReplyMessageServiceUrlString() {
        return (getServerUrlString() + CHANNEL_REPLY_MESSAGE_SERVICE_PATH);
    }

    public static String getPrivateChannelServiceUrlString() {
        return (getServerUrlString() + PRIVATE_CHANNEL_SERVICE_PATH);
    }

    public static String getChannelPromoteServiceUrlString() {
        return (getServerUrlString() + CHANNEL_PROMOTE_SERVICE_PATH);
    }

    public static String getPromoteDownloadUrlPathString(String fileName) {
        return (getServerUrlString() + PROMOTE_DOWNLOAD_PATH + fileName);
    }

    public static String getPromotionUrlString(String promotionSN) {
        return (getServerUrlString() + PROMOTION_URL_PATH + "?SN=" + promotionSN);
    }

    public static FileMessageData getFileMessageDataFromJsonString(String jsonString) {
        FileMessageData messageData = new FileMessageData();

        JsonNode rootNode = ACUtility.readJsonNode(jsonString);

        if (rootNode.has("FileName")) {
            messageData.setFileName(rootNode.get("FileName").asText());
        }
        if (rootNode.has("ShowName")) {
            messageData.setShowName(rootNode.get("ShowName").asText());
        }

        return messageData;
    }

    /**
     * get the instance of JsonMapper
     *
     * @return ObjectMapper
     */
    public static ObjectMapper getJsonMapper() {
        return jacksonJsonMapper;
    }

    /**
     * Parse the json to JsonNode format
     *
     * @param jsonStr to be convert
     *
     * @return JsonNode
     */
    public static JsonNode readJsonNode(String jsonStr) {
        JsonNode resultNode = NullNode.instance;
        try {
            resultNode = jacksonJsonMapper.readTree(jsonStr);
        }
        catch (Exception e) {
            resultNode = NullNode.instance;
        }
        return resultNode;
    }

    /**
     * Parse the json to JsonNode format
     *
     * @param jsonStream to be parse
     *
     * @return JsonNode
     */
    public static JsonNode readJsonNode(InputStream jsonStream) {
        JsonNode resultNode = NullNode.instance;
        try {
            resultNode = jacksonJsonMapper.readTree(jsonStream);
        }
        catch (Exception e) {
            resultNode = NullNode.instance;
        }
        return resultNode;
    }

    public static String serializeJsonNode(JsonNode jsonNode) {
        String jsonString = "";
        try {
            jsonString = jacksonJsonMapper.writeValueAsString(jsonNode);
        }
        catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    public static String serializeObjectToJsonString(Object obj) {
        String jsonString = "";
        try {
            jsonString = jacksonJsonMapper.writeValueAsString(obj);
        }
        catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Get current date time and make it to formatted string (Taiwan locale).
     *
     * @return formatted date string (yyyy-MM-dd HH:mm:ss Z).
     */
    public static String getNowFormattedDateString() {
        return TAIWAN_DATE_FORMAT.format(new Date());
    }

    /**
     * Convert date string to formatted string.
     *
     * @param sourceDateString format: yyyy-MM-dd HH:mm:ss +0000
     *
     * @return formatted date string (yyyy-MM-dd HH:mm:ss Z).
     */
    public static String getFormatedDateStringForTaiwanZone(String sourceDateString) {
        String result = "";
        try {
            result = TAIWAN_DATE_FORMAT.format(TAIWAN_DATE_FORMAT.parse(sourceDateString));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Convert date string to formatted string.
     *
     * @param sourceDateString format: yyyy-MM-dd HH:mm:ss +0000
     *
     * @return date string formatted with destFormat
     */
    public static String getFormatedDateString(String sourceDateString, String destFormat) {
        String result = "";
        try {
            SimpleDateFormat destDateFormat = new SimpleDateFormat(destFormat,
                                                                   Locale.getDefault());
            result = destDateFormat.format(TAIWAN_DATE_FORMAT.parse(sourceDateString));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Convert date string to HH:mm formatted string.
     *
     * @param sourceDateString format: yyyy-MM-dd HH:mm:ss +0000
     *
     * @return formatted date string (HH:mm)
     */
    public static String getHHmmDateString(String sourceDateString) {
        String result = "";
        try {
            result = DATE_FORMAT_HHMM.format(TAIWAN_DATE_FORMAT.parse(sourceDateString));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Convert date string to yyyy-MM-dd formatted string.
     *
     * @param sourceDateString format: yyyy-MM-dd HH:mm:ss +0000
     *
     * @return formatted date string (yyyy-MM-dd)
     */
    public static String getYYYYMMDDDateString(String sourceDateString) {
        String result = "";
        try {
            result = DATE_FORMAT_YYYYMMDD.format(TAIWAN_DATE_FORMAT.parse(sourceDateString));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get relative date string based on string is today or not.
     *
     * @param sourceDateString format: yyyy-MM-dd HH:mm:ss +0000
     *
     * @return formatted date string (HH:mm, "yesterday" or yyyy-MM-dd).
     */
    public static String getRelativeDateString(String sourceDateString) {
        String result = "";
        try {
            Date d1 = TAIWAN_DATE_FORMAT.parse(sourceDateString);
            Date d2 = new Date();

            String d1YMD = DATE_FORMAT_YYYYMMDD.format(d1);
            String d2YMD = DATE_FORMAT_YYYYMMDD.format(d2);

            if (d1YMD.equals(d2YMD)) {
                result = DATE_FORMAT_HHMM.format(d1);
            }
            else if (d1.before(d2)) {
                Calendar yesterday = Calendar.getInstance();
                yesterday.setTime(d2);
                yesterday.add(Calendar.DATE, -1);
                if (!d1YMD.equals(DATE_FORMAT_YYYYMMDD.format(yesterday.getTime()))) {
                    result = d1YMD;
                }
                else {
                    result = getResourceString(R.string.yesterday);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * For get HttpWebPost String.
     *
     * @param urlString the url string to request.
     * @param bodyString the post string to request.
     *
     * @return the HttpPost result.
     */
    public static String doHttpPost(String urlString, String bodyString) {
        String result = "";

        int retryTime = 0;

        boolean isSuccess = false;

        // Retry loop.
        while (!isSuccess && retryTime < 10) {
            // Wait until the network is available.
            WELVEBEXApplication.waitNetwork();

            HttpURLConnection urlConn = null;

            try {
                URL url = new URL(urlString);

                urlConn = (HttpURLConnection)url.openConnection();

                try {
                    byte[] postData = bodyString.getBytes();

                    // set HttpUrlRequest
                    urlConn.setReadTimeout( 20000 /* milliseconds */);
                    urlConn.setConnectTimeout(20000 /* milliseconds */);
                    urlConn.setDoOutput(true);
                    urlConn.setRequestMethod("POST");
                    urlConn.setUseCaches(false);
                    urlConn.setInstanceFollowRedirects(true);
                    urlConn.setFixedLengthStreamingMode(postData.length);
                    urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 

                    // Write body data to server.
                    DataOutputStream dos;
                    dos = new DataOutputStream(urlConn.getOutputStream());
                    dos.write(postData);
                    dos.flush();
                    dos.close();

                    // Read result string.
                    if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = urlConn.getInputStream();
                        result = ACUtility.readInputStream(is);
                        isSuccess = true;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    urlConn.disconnect();
                }

            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                retryTime++;
            }
        }
        return result;
    }

    /**
     * getInputStream to String.
     *
     * @param  is the stream to read
     * @return the string of the responded content
     * @throws IOException
     */
    public static String readInputStream(InputStream is) throws IOException {
        StringBuilder resultSB = new StringBuilder();

        BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;

        while ((line = rd.readLine()) != null) {
            resultSB.append(line);
        }

        rd.close();

        return resultSB.toString();
    }

    /**
     * Close a stream that may be null, printing instead of throwing a failed close.
     *
     * @param closeable the stream to close, or null
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copy a stream into a file in 1 KB chunks until read returns 0 or less, closing both
     * the stream and the file also when the copy fails.
     *
     * @param is the stream to copy
     * @param file the file to write
     * @throws IOException if the read or the write fails
     */
    public static void copyToFile(InputStream is, File file) throws IOException {
        try {
            BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(file));
            try {
                byte[] buff = new byte[1024];
                int len;
                while ((len = is.read(buff)) > 0) {
                    buf.write(buff, 0, len);
                }
                buf.flush();
            } finally {
                buf.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * Get the URL encode string.
     *
     * @param value the input string.
     *
     * @return the URL encode string.
     */
    public static String urlEncode(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Get the URL decode string.
     *
     * @param value the input string.
     *
     * @return the URL decode string.
     */
    public static String urlDecode(String value) {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Get the MD5 signature string.
     *
     * @param input the input string.
     *
     * @return the MD5 signature upper case string.
     */
    public static synchronized String md5(final String input) {
        MessageDigest md = null;
        byte[] md5;

        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(input.getBytes());
        }
        catch (NoSuchAlgorithmException nsae) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        }

        md5 = md.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        for (int i=0; i<md5.length; ++i) {
            if (Integer.toHexString(0xFF & md5[i]).length()==1) {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & md5[i]));
            }
            else {
                md5StrBuff.append(Integer.toHexString(0xFF & md5[i]));
            }
        }

        return md5StrBuff.toString().toUpperCase(Locale.US);
    }

    /**
     * Get the random key string.
     *
     * @return the random key.
     */
    public static String getRandomKey() {
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.substring(0, 6);
        return uuid;
    }

    /**
     * Get the encode login string.
     *
     * @param userNo the uid.
     * @param key the random key.
     *
     * @return the encode login string.
     */
    public static String getEncodeVC(int userNo, String key) {
        return ACUtility.md5(String.valueOf(userNo) + key.substring(0, 4));
    }

    /**
     * Get the Voice file path.
     *
     * @return the Voice file path
     */
    public static File getVoicesPath() {
        Context context = WELVEBEXApplication.getWELVEBEXApplicationContext();
        return context.getDir(ACUtility.FOLDER_OF_VOICE, 0);
    }

    /**
     * Get the Video file path.
     *
     * @return the Video file path
     */
    public static File getVideosPath() {
        Context context = WELVEBEXApplication.getWELVEBEXApplicationContext();
        return context.getDir(ACUtility.FOLDER_OF_VIDEO, 0);
    }

    /**
     * Get the Image file path.
     *
     * @return the Image file path
     */
    public static File getImagesPath() {
        Context context = WELVEBEXApplication.getWELVEBEXApplicationContext();
        return context.getDir(ACUtility.FOLDER_OF_IMAGE, 0);
    }

    /**
     * Get the File file path.
     *
     * @return the File file path
     */
    public static File getFilesPath() {
        Context context = WELVEBEXApplication.getWELVEBEXApplicationContext();
        return context.getDir(ACUtility.FOLDER_OF_FILE, 0);
    }

    /**
     * Get the tmp file path on external storage.
     *
     * @return the tmp file path
     */
    public static File getPublicPath() {
        File sdcard = Environment.getExternalStorageDirectory();

        File tmpPath = new File(sdcard.getPath() + "/welvebex/tmp/");

        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }

        return tmpPath;
    }

    /**
     * Get the external Voice file path.
     *
     * @return the Voice file path
     */
    public static File getExternalVoicesPath() {
        File sdcard = Environment.getExternalStorageDirectory();

        File tmpPath = new File(sdcard.getPath() + EXTERNAL_FOLDER_OF_VOICE);

        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }

        return tmpPath;
    }

    /**
     * Get the external Video file path.
     *
     * @return the Video file path
     */
    public static File getExternalVideosPath() {
        File sdcard = Environment.getExternalStorageDirectory();

        File tmpPath = new File(sdcard.getPath() + EXTERNAL_FOLDER_OF_VIDEO);

        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }

        return tmpPath;
    }

    /**
     * Get the external Image file path.
     *
     * @return the Image file path
     */
    public static File getExternalImagesPath() {
        File sdcard = Environment.getExternalStorageDirectory();

        File tmpPath = new File(sdcard.getPath() + EXTERNAL_FOLDER_OF_IMAGE);

        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }

        return tmpPath;
    }

    /**
     * Get the external File file path.
     *
     * @return the File file path
     */
    public static File getExternalFilesPath() {
        File sdcard = Environment.getExternalStorageDirectory();

        File tmpPath = new File(sdcard.getPath() + EXTERNAL_FOLDER_OF_FILE);

        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }

        return tmpPath;
    }

    /**
     * Get the temp data file path.
     *
     * @return the temp data file path.
     */
    public static File getTempPath() {
        Context context = WELVEBEXApplication.getWELVEBEXApplicationContext();
        return context.getCacheDir();
    }

    /**
     * Show the error message to user.
     *
     * @param context the calling activity.
     * @param message the error message.
     */
    public static void showErrorAlertView(Context context, String message) {
        new AlertDialog.Builder(context)
                       .setTitle(R.string.error_message)
                       .setMessage(message)
                       .setNeutralButton(R.string.ok,
                                         new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int whichButton) {
                                             }
                                         })
                       .show();
    }

    /**
     * Show the message to user.
     *
     * @param context the calling activity.
     * @param title the notice title.
     * @param message showed message.
     */
    public static void showAlertView(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                       .setTitle(title)
                       .setMessage(message)
                       .setNeutralButton(R.string.ok,
                                         new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int whichButton) {
                                             }
                                         })
                       .show();
    }

    /**
     * Get the Resource String.
     *
     * @param id is the id of resource.
     *
     * @return the resource string.
     */
    public static String getResourceString(int id) {
        return WELVEBEXApplication.getWELVEBEXApplicationContext().getResources().getString(id);
    }

    /**
     * Gets a string containing a randomly generated UUID.
     *
     * @return A string containing a randomly generated UUID
     */
    public static String getUUIDString() {
        return UUID.randomUUID().toString();
    }

    /**
     *  Check Image is exist or not.
     *
     * @param fileName the name of file
     *
     *  @return if file is exist, return true, otherwise, return false.
     */
    public static boolean checkImageIsExist(String fileName) {
        File tempFile = new File(getImagesPath(), fileName);

        if (tempFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     *  Check Voice is exist or not.
     *
     * @param  fileName the name of file
     * @return if file is exist, return true, otherwise, return false.
     */
    public static boolean checkVoiceIsExist(String fileName) {
        File tempFile = new File(getVoicesPath(), fileName);

        if (tempFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     *  Check Video is exist or not.
     *
     * @param  fileName the name of file
     * @return if file is exist, return true, otherwise, return false.
     */
    public static boolean checkVideoIsExist(String fileName) {
        File tempFile = new File(getVideosPath(), fileName);

        if (tempFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     *  Check File is exist or not.
     *
     * @param  fileName the name of file
     * @return if file is exist, return true, otherwise, return false.
     */
    public static boolean checkFileIsExist(String fileName) {
        File tempFile = new File(getFilesPath(), fileName);

        if (tempFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Judge the input string is null or empty or not.
     *
     * @param checkStr the string to be checked.
     *
     * @return if string is empty or null, return true, otherwise, return false.
     */
    public static boolean isNullOrEmptyString(String checkStr) {
        boolean isNullOrEmpty = false;

        if (checkStr == null) {
            isNullOrEmpty = true;
        }
        else if (checkStr.length() <= 0) {
            isNullOrEmpty = true;
        }

        return isNullOrEmpty;
    }

    public static Bitmap decodeFile(final File f, final int requireWidth) {
        FileInputStream stream1 = null;
        FileInputStream stream2 = null;
        Bitmap bitmap = null;
        try {
            //Decode image size
            try {
                stream1 = new FileInputStream(f);

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream1, null, o);

                final int REQUIRED_WIDTH = requireWidth;
                // Find the correct scale value. It should be the power of 2.
                int scale = 1;

                if (o.outWidth > 0 && o.outHeight > 0) {
                    if (REQUIRED_WIDTH > 0) {
                        while (true) {
                            if (o.outWidth / 2 < REQUIRED_WIDTH
                                && o.outHeight / 2 < REQUIRED_WIDTH) {
                                break;
                            }
                            o.outWidth /= 2;
                            o.outHeight /= 2;
                            scale *= 2;
                        }
                    }
                }
                else {
                    scale = 4;
                }

                if (stream1 != null) {
                    try {
                        stream1.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                stream2 = new FileInputStream(f);
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inPurgeable = true;
                o2.inInputShareable = true;
                try {
                    o2.getClass().getField("inNativeAlloc").setBoolean(o2, true);
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (SecurityException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                catch (Error e) {
                    e.printStackTrace();
                }

                if (REQUIRED_WIDTH > 0) {
                    o2.inSampleSize = scale;
                }

                try {
                    bitmap = BitmapFactory.decodeStream(stream2, null, o2);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                catch (OutOfMemoryError e) {
                    bitmap = null;
                    e.printStackTrace();
                }

                if (bitmap == null) {
                    try {
                        stream2.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    stream2 = new FileInputStream(f);
                    o2.inSampleSize *= 2;
                    bitmap = BitmapFactory.decodeStream(stream2, null, o2);
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (OutOfMemoryError e) {
                bitmap = null;
                e.printStackTrace();
            }


        }
        finally {
            if (stream2 != null) {
                try {
                    stream2.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (stream1 != null) {
                try {
                    stream1.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return bitmap;
    }

    public static Bitmap resizeBitmap(Bitmap inBitmap,
                                      int maxWidth,
                                      int maxHeight) {
        Bitmap result = inBitmap;
        try {
            int originWidth  = inBitmap.getWidth();
            int originHeight = inBitmap.getHeight();

            // no need to resize
            if (originWidth <= maxWidth && originHeight <= maxHeight) {
                return inBitmap;
            }

            int newWidth = originWidth;
            int newHeigth = originHeight;

            // If image is too wide.
            if ((double)newWidth / (double)maxWidth > (double)newHeigth / (double)maxHeight) {
                // scale width to fit
                newWidth = maxWidth;
                // scale height to maintain aspect ratio
                double percentOfResize = (double)originWidth/(double)maxWidth;
                newHeigth = (int)Math.floor((double)originHeight / (double)percentOfResize);
            }
            else {
                // scale height to fit
                newHeigth = maxHeight;
                // scale width to maintain aspect ratio
                double percentOfResize = (double)originHeight/(double)maxHeight;
                newWidth = (int)Math.floor((double)originWidth / (double)percentOfResize);
            }

            Bitmap b2 = Bitmap.createScaledBitmap(inBitmap,
                                                  newWidth,
                                                  newHeigth,
                                                  false);

            result = b2;

            inBitmap.recycle();
            System.gc();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Open the specific media file(voice, video, image and file).
     *
     * @param context context of parent activity.
     * @param file specific file.
     */
    public static void openMediaMsgData(Context context,
                                        File    file) {
        try {
            FileOpenWithActionViewAsyncTask task =
                    new FileOpenWithActionViewAsyncTask(context, file);
            task.execute();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open specific url to activity.
     *
     * @param context the calling activity.
     * @param url the specific url address.
     */
    public static void openUrl(Context context,
                               String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
