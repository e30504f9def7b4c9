/*
 * Holds the user's profile and the app's sound, vibration, email and notification preferences in
 * one process-wide instance, loaded from private JSON files when that instance is first created.
 * The constructor reads the profile file through loadUserInfo, which falls back to setDefault when
 * the file is missing or unreadable, and then loads a separate string-to-string map file through
 * initMyChannelDic. The setters change memory only, so callers must call saveUserInfo to persist
 * the profile, while setMyChannelDic writes its map file itself. mSelfMobile is derived from the
 * country code and phone number and is rebuilt after loading and by the two setters that change
 * those inputs.
 */
package com.welvebex.app.cache;

import android.content.Context;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class UserInfoSingleton {

    /**
     * Name of the app-private file holding the profile JSON object; read in loadUserInfo and
     * rewritten whole by saveUserInfo.
     */
    private static final String USERINFO_FILE_NAME = "welvebex_userinfo.setting";

    /**
     * Separate app-private file for the channel map, so saving the map and saving the profile
     * never touch the same file.
     */
    private static final String MYCHANNELDIC_FILENAME = "mychanneldic.json";

    private static final String KEY_OF_REGISTERED = "Registered";
    private static final String KEY_OF_AUTH_CODE = "AuthCode";
    private static final String KEY_OF_USER_NO = "UserNo";
    private static final String KEY_OF_NICKNAME = "Nickname";
    private static final String KEY_OF_PHONE_NUMBER = "PhoneNumber";
    private static final String KEY_OF_COUNTRY_CODE = "CountryCode";
    private static final String KEY_OF_COUNTRY_NAME = "CountryName";
    private static final String KEY_OF_REGION_CODE = "RegionCode";
    private static final String KEY_OF_USER_PHOTO_URL = "UserPhotoUrl";
    private static final String KEY_OF_IS_SOUND_EFFECTS = "IsSoundEffects";
    private static final String KEY_OF_IS_VIBRATION_PROMPT = "IsVibrationPrompt";
    private static final String KEY_OF_IS_SEND_EMAIL = "IsSendEmail";
    private static final String KEY_OF_IS_NOTIFICATION = "IsNotification";
    /**
     * Unlike the keys above, the stored key string here and on the next line is the constant's own
     * name, so renaming the constant must not change the string or saved values stop being found.
     */
    private static final String KEY_OF_IS_NOTIFICATION_SOUND_EFFECTS = "KEY_OF_IS_NOTIFICATION_SOUND_EFFECTS";
    private static final String KEY_OF_IS_NOTIFICATION_VIBRATION_PROMPT = "KEY_OF_IS_NOTIFICATION_VIBRATION_PROMPT";

    private boolean mRegistered;
    private String mAuthCode;
    private int mUserNo;
    private String mNickname;
    private String mPhoneNumber;
    private String mCountryCode;
    private String mCountryName;
    private String mRegionCode;
    private String mUserPhotoUrl;
    private boolean mIsSoundEffects;
    private boolean mIsVibrationPrompt;
    private boolean mIsSendEmail;
    private boolean mIsNotification;
    private boolean mIsNotificationVibrationPrompt;
    private boolean mIsNotificationSoundEffects;
    /**
     * Never null after construction, because initMyChannelDic starts with an empty map;
     * setMyChannelDic can still replace it with whatever the caller passes.
     */
    private HashMap<String, String> mMyChannelDic;

    /**
     * The device token and its registered flag are not written by saveUserInfo, so every load
     * starts them at empty and false.
     */
    private String mDeviceToken;
    private boolean mRegisteredDeviceToken;

    /**
     * Country code joined with phone number, kept in sync by updateSelfMobile rather than stored
     * on disk.
     */
    private String mSelfMobile;

    private static UserInfoSingleton instance;
    private Context mApplicationContext;

    /**
     * Only the first call builds the instance, so the context passed then is kept and the argument
     * of every later call is ignored. The method is synchronized so two first calls on different
     * threads cannot each build an instance and load the files twice.
     */
    public static synchronized UserInfoSingleton getInstance(Context applicationContext) {
        if(instance == null) {
            instance = new UserInfoSingleton(applicationContext);
        }
        return instance;
    }

    private UserInfoSingleton(Context applicationContext) {
        this.mApplicationContext = applicationContext;
        // The profile is loaded before the map, but the two loads are independent and either can
        // fail without affecting the other.
        loadUserInfo();
        initMyChannelDic();
    }

    private void loadUserInfo() {
        try {
            // A missing file throws FileNotFoundException here, before any field is set, which
            // sends control to setDefault.
            JsonNode json = ACUtility.readJsonNode(this.mApplicationContext.openFileInput(USERINFO_FILE_NAME));

            // Set first so the flag is false whatever the file holds, since it is never saved.
            this.mRegisteredDeviceToken = false;

            if(json.has(KEY_OF_REGISTERED)) {
                // Each key is read only if present, with the same fallback as setDefault. The
                // asBoolean and asInt defaults also apply when the stored value cannot be
                // converted, so a stored "abc" for UserNo yields 0.
                this.mRegistered = json.get(KEY_OF_REGISTERED).asBoolean(false);
            } else {
                this.mRegistered = false;
            }

            if(json.has(KEY_OF_AUTH_CODE)) {
                this.mAuthCode = json.get(KEY_OF_AUTH_CODE).asText();
            } else {
                this.mAuthCode = "";
            }

            if(json.has(KEY_OF_USER_NO)) {
                this.mUserNo = json.get(KEY_OF_USER_NO).asInt(0);
            } else {
                this.mUserNo = 0;
            }

            if(json.has(KEY_OF_NICKNAME)) {
                this.mNickname = json.get(KEY_OF_NICKNAME).asText();
            } else {
                this.mNickname = "";
            }

            if(json.has(KEY_OF_PHONE_NUMBER)) {
                this.mPhoneNumber = json.get(KEY_OF_PHONE_NUMBER).asText();
            } else {
                this.mPhoneNumber = "";
            }

            if(json.has(KEY_OF_COUNTRY_CODE)) {
                this.mCountryCode = json.get(KEY_OF_COUNTRY_CODE).asText();
            } else {
                // Without a saved code, the device's code is used; the two branches below then
                // choose the name and region from it, for example "+86" gives "China" and "zh-CN",
                // and any other code gives "Taiwan" and "zh-TW".
                this.mCountryCode = WELVEBEXApplication.getDeviceCountryCode();
            }
            if(json.has(KEY_OF_COUNTRY_NAME)) {
                this.mCountryName = json.get(KEY_OF_COUNTRY_NAME).asText();
            } else {
                // This test uses the code just resolved, which may be a saved one, so a saved
                // "+86" without a saved name still yields "China".
                if (this.mCountryCode.equals("+86")) {
                    this.mCountryName = "China";
                } else {
                    this.mCountryName = "Taiwan";
                }
            }

            if(json.has(KEY_OF_REGION_CODE)) {
                this.mRegionCode = json.get(KEY_OF_REGION_CODE).asText();
            } else {
                if (this.mCountryCode.equals("+86")) {
                    this.mRegionCode = "zh-CN";
                } else {
                    this.mRegionCode = "zh-TW";
                }

            }

            if(json.has(KEY_OF_USER_PHOTO_URL)) {
                this.mUserPhotoUrl = json.get(KEY_OF_USER_PHOTO_URL).asText();
            } else {
                this.mUserPhotoUrl = "";
            }

            this.mDeviceToken = "";

            if(json.has(KEY_OF_IS_SOUND_EFFECTS)) {
                this.mIsSoundEffects = json.get(KEY_OF_IS_SOUND_EFFECTS).asBoolean(true);
            } else {
                this.mIsSoundEffects = true;
            }

            if(json.has(KEY_OF_IS_VIBRATION_PROMPT)) {
                this.mIsVibrationPrompt = json.get(KEY_OF_IS_VIBRATION_PROMPT).asBoolean(true);
            } else {
                this.mIsVibrationPrompt = true;
            }

            if(json.has(KEY_OF_IS_SEND_EMAIL)) {
                this.mIsSendEmail = json.get(KEY_OF_IS_SEND_EMAIL).asBoolean(false);
            } else {
                this.mIsSendEmail = false;
            }

            if(json.has(KEY_OF_IS_NOTIFICATION)) {
                this.mIsNotification = json.get(KEY_OF_IS_NOTIFICATION).asBoolean(true);
            } else {
                this.mIsNotification = true;
            }

            if(json.has(KEY_OF_IS_NOTIFICATION_SOUND_EFFECTS)) {
                this.mIsNotificationSoundEffects = json.get(KEY_OF_IS_NOTIFICATION_SOUND_EFFECTS).asBoolean(true);
            } else {
                this.mIsNotificationSoundEffects = true;
            }

            if(json.has(KEY_OF_IS_NOTIFICATION_VIBRATION_PROMPT)) {
                this.mIsNotificationVibrationPrompt = json.get(KEY_OF_IS_NOTIFICATION_VIBRATION_PROMPT).asBoolean(true);
            } else {
                this.mIsNotificationVibrationPrompt = true;
            }

        } catch(FileNotFoundException fileEx) {
            setDefault();
        } catch (Exception e) {
            e.printStackTrace();
            setDefault();
        } finally {
            // Runs on success and on every fallback, so mSelfMobile always reflects the final
            // country code and phone number.
            updateSelfMobile();
        }
    }

    private void updateSelfMobile() {
        try{
            // For "+886" a leading trunk zero is dropped before joining: code "+886" with phone
            // "0912" gives "+886912", while code "+86" with phone "0912" gives "+860912". The
            // length test keeps an empty phone from reaching startsWith with nothing to strip.
            if (mCountryCode.equals("+886") && 0 < mPhoneNumber.length() && mPhoneNumber.startsWith("0")) {
                mSelfMobile = new StringBuilder(mCountryCode).append(mPhoneNumber.substring(1)).toString();
            } else {
                mSelfMobile = new StringBuilder(mCountryCode).append(mPhoneNumber).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the fallbacks used per key in loadUserInfo; changing a default here should be
     * matched there.
     */
    private void setDefault() {
        this.mRegistered = false;
        this.mRegisteredDeviceToken = false;
        this.mAuthCode = "";
        this.mUserNo = 0;
        this.mNickname = "";
        this.mPhoneNumber = "";
        this.mCountryCode = WELVEBEXApplication.getDeviceCountryCode();

        this.mDeviceToken = "";

        if (this.mCountryCode.equals("+86")) {
            this.mCountryName = "China";
            this.mRegionCode = "zh-CN";
        } else {
            this.mCountryName = "Taiwan";
            this.mRegionCode = "zh-TW";
        }

        this.mUserPhotoUrl = "";
        this.mIsSoundEffects = true;
        this.mIsVibrationPrompt = true;
        this.mIsSendEmail = false;
        this.mIsNotification = true;
        this.mIsNotificationSoundEffects = true;
        this.mIsNotificationVibrationPrompt = true;
    }

    private void initMyChannelDic() {
        // Created before the try so a missing, unreadable or malformed file leaves an empty map
        // instead of null.
        mMyChannelDic = new HashMap<String, String>();
        try {
            //check file exist
            File file = this.mApplicationContext.getFileStreamPath(MYCHANNELDIC_FILENAME);
            // Checking existence first avoids an exception and stack trace on a fresh install,
            // where the file has not yet been written.
            if(file.exists()) {
                HashMap<String, String> tmpPrivateChannelDic = ACUtility
                        .getJsonMapper()
                        .readValue(this.mApplicationContext.openFileInput(MYCHANNELDIC_FILENAME), new TypeReference<HashMap<String, String>>() {});

                if(tmpPrivateChannelDic != null) {
                    mMyChannelDic = tmpPrivateChannelDic;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writing happens on a new thread, so this call returns before the file is written and
     * failures are only printed. The method's own lock covers only starting the thread.
     */
    public synchronized void saveUserInfo() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The worker takes the same lock as saveUserInfo and setMyChannelDic, so
                        // it waits for them to finish and builds its snapshot of the fields only
                        // after they have released the lock.
                        synchronized (UserInfoSingleton.this) {
                            ObjectMapper jsonMapper = ACUtility.getJsonMapper();
                            ObjectNode obj = jsonMapper.createObjectNode();

                            // The keys written here must match those read in loadUserInfo; the
                            // device token fields are deliberately absent.
                            obj.put(KEY_OF_REGISTERED, mRegistered);
                            obj.put(KEY_OF_AUTH_CODE, mAuthCode);
                            obj.put(KEY_OF_USER_NO, mUserNo);
                            obj.put(KEY_OF_NICKNAME, mNickname);
                            obj.put(KEY_OF_PHONE_NUMBER, mPhoneNumber);
                            obj.put(KEY_OF_COUNTRY_CODE, mCountryCode);
                            obj.put(KEY_OF_COUNTRY_NAME, mCountryName);
                            obj.put(KEY_OF_REGION_CODE, mRegionCode);
                            obj.put(KEY_OF_USER_PHOTO_URL, mUserPhotoUrl);
                            obj.put(KEY_OF_IS_SOUND_EFFECTS, mIsSoundEffects);
                            obj.put(KEY_OF_IS_VIBRATION_PROMPT, mIsVibrationPrompt);
                            obj.put(KEY_OF_IS_SEND_EMAIL, mIsSendEmail);
                            obj.put(KEY_OF_IS_NOTIFICATION, mIsNotification);
                            obj.put(KEY_OF_IS_NOTIFICATION_SOUND_EFFECTS, mIsNotificationSoundEffects);
                            obj.put(KEY_OF_IS_NOTIFICATION_VIBRATION_PROMPT, mIsNotificationVibrationPrompt);

                            // MODE_PRIVATE replaces the previous file contents with this object
                            // rather than appending.
                            jsonMapper.writeValue(mApplicationContext.openFileOutput(USERINFO_FILE_NAME, Context.MODE_PRIVATE), obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    public void setRegistered(boolean registered) {
        mRegistered = registered;
    }

    public boolean isRegisteredDeviceToken() {
        return mRegisteredDeviceToken;
    }

    public void setRegisteredDeviceToken(boolean registered) {
        mRegisteredDeviceToken = registered;
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public void setAuthCode(String authCode) {
        mAuthCode = authCode;
    }

    public int getUserNo() {
        return mUserNo;
    }

    public void setUserNo(int userNo) {
        mUserNo = userNo;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        // Setting the phone number or the country code rebuilds mSelfMobile at once; neither
        // setter saves anything to disk.
        mPhoneNumber = phoneNumber;
        updateSelfMobile();
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
        updateSelfMobile();
    }

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String countryName) {
        mCountryName = countryName;
    }

    public String getRegionCode() {
        return mRegionCode;
    }

    public void setRegionCode(String regionCode) {
        mRegionCode = regionCode;
    }

    public HashMap<String, String> getMyChannelDic() {
        // Returns the live map, so entries changed through it are seen by every caller but are not
        // written to disk until setMyChannelDic is called.
        return mMyChannelDic;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        mDeviceToken = deviceToken;
    }

    /**
     * Unlike saveUserInfo, this writes on the calling thread before returning, replacing the whole
     * file with the given map; a write failure is printed but the in-memory map is still replaced.
     */
    public synchronized void setMyChannelDic(HashMap<String, String> myChannelDic) {
        mMyChannelDic = myChannelDic;

        try {
            ObjectMapper jsonMapper = ACUtility.getJsonMapper();
            jsonMapper.writeValue(mApplicationContext.openFileOutput(MYCHANNELDIC_FILENAME, Context.MODE_PRIVATE), mMyChannelDic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getUserPhotoUrl() {
        return mUserPhotoUrl;
    }

    public void setUserPhotoUrl(String userPhotoUrl) {
        mUserPhotoUrl = userPhotoUrl;
    }

    public boolean isSoundEffects() {
        return mIsSoundEffects;
    }

    public void setSoundEffects(boolean isSoundEffects) {
        mIsSoundEffects = isSoundEffects;
    }

    public boolean isVibrationPrompt() {
        return mIsVibrationPrompt;
    }

    public void setVibrationPrompt(boolean isVibrationPrompt) {
        mIsVibrationPrompt = isVibrationPrompt;
    }

    public boolean isSendEmail() {
        return mIsSendEmail;
    }

    public void setSendEmail(boolean isSendEmail) {
        this.mIsSendEmail = isSendEmail;
    }

    public boolean isNotification() {
        return mIsNotification;
    }

    public void setNotification(boolean isNotification) {
        this.mIsNotification = isNotification;
    }

    public boolean isNotificationSoundEffects() {
        return mIsNotificationSoundEffects;
    }

    public void setNotificationSoundEffects(boolean isNotificationSoundEffects) {
        this.mIsNotificationSoundEffects = isNotificationSoundEffects;
    }

    public boolean isNotificationVibrationPrompt() {
        return mIsNotificationVibrationPrompt;
    }

    public void setNotificationVibrationPrompt(boolean isNotificationVibrationPrompt) {
        this.mIsNotificationVibrationPrompt = isNotificationVibrationPrompt;
    }

    /**
     * Holds the value last computed by updateSelfMobile, never computed on demand.
     */
    public String getSelfMobile() {
        return mSelfMobile;
    }
}
