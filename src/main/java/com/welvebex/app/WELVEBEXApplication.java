/*
 * Holds process-wide state in static fields. onCreate stores the context and the local broadcast
 * manager, configures the JSON mapper, creates the cache and control singletons, starts GCM
 * registration and the background service, and probes for the maps library. Static getters then
 * hand these objects to the rest of the app. Activities call activityRetain and activityRelease to
 * keep a count: the first retain triggers an ACTION_MAIN_PROCESS broadcast, and a count at or
 * below zero makes waitNetwork give up sooner. The telephony helpers return defaults instead of
 * throwing.
 */
package com.welvebex.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.welvebex.app.cache.ContactsSingleton;
import com.welvebex.app.cache.MainMenuSingleton;
import com.welvebex.app.cache.MsgRecordSingleton;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.control.ImageDownloadSingleton;
import com.welvebex.app.control.MainProcessSingleton;
import com.welvebex.app.control.MessageControlSingleton;
import com.welvebex.app.control.MessageTransmitSingleton;
import com.welvebex.app.control.SCImageDownloadSingleton;
import com.welvebex.app.db.DBControlSingleton;
import com.welvebex.app.service.WELVEBEXService;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class WELVEBEXApplication extends Application {
    // GCM SenderID
    private final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // 記錄有幾個Activit需要保留
    private static int activityRetainCount = 0;

    /**
     * Set in onCreate. The static helpers and the synchronized blocks depend on it, so they
     * require onCreate to have run first.
     */
    private static Context applicationContext;
    private static LocalBroadcastManager localBroadcastManagerInstance;

    private static DBControlSingleton dbCtrlSingletonInstance;
    private static UserInfoSingleton userInfoSingletonInstance;
    private static ContactsSingleton contactsSingletonInstance;
    private static MainMenuSingleton mainMenuSingletonInstance;
    private static ImageDownloadSingleton imageDownloadSingletonInstance;
    private static SCImageDownloadSingleton scImageDownloadSingletonInstance;
    private static MsgRecordSingleton msgRecordSingletonInstance;
    private static MessageControlSingleton messageControlSingletonInstance;
    private static MainProcessSingleton mainProcessSingletonInstance;
    private static MessageTransmitSingleton messageTransmitSingletonInstance;

    private static boolean googleMapExist = false;

    @Override
    public void onCreate() {
        super.onCreate();

        applicationContext = this;
        localBroadcastManagerInstance = LocalBroadcastManager.getInstance(this);
        activityRetainCount = 0;

        // JsonMap將Json資料轉換成物件的方式，就算是遇到未定義的Json資料也不會產生錯誤
        ACUtility.getJsonMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The singletons are created after the mapper is configured and before startService, which
        // writes to the user info singleton.
        dbCtrlSingletonInstance = DBControlSingleton.getInstance(this);
        userInfoSingletonInstance = UserInfoSingleton.getInstance(this);
        contactsSingletonInstance = ContactsSingleton.getInstance(this);
        messageControlSingletonInstance = MessageControlSingleton.getInstance(this);
        mainMenuSingletonInstance = MainMenuSingleton.getInstance(this);
        imageDownloadSingletonInstance = ImageDownloadSingleton.getInstance(this);
        scImageDownloadSingletonInstance = SCImageDownloadSingleton.getInstance(this);
        msgRecordSingletonInstance = MsgRecordSingleton.getInstance(this);
        mainProcessSingletonInstance = MainProcessSingleton.getInstance(this);
        messageTransmitSingletonInstance = MessageTransmitSingleton.getInstance(this);

        startService();
        startService(new Intent(this, WELVEBEXService.class));

        googleMapExist = false;
        try {
            // Reflection probe: if the class loads, the maps library is present; any failure
            // leaves the flag false.
            Class.forName("com.google.android.maps.MapActivity");
            googleMapExist = true;
        } catch (Exception e) {
            // doesn't have maps library
            googleMapExist = false;
        }
    }

    /**
     * 增加保留的Activity數量，第一次retain時通知MainProcess執行
     */
    public static void activityRetain() {
        // Locks on the application context so that changes to the count and the first-retain check
        // happen together.
        synchronized (applicationContext) {
            activityRetainCount += 1;
            // Only the step from 0 to 1 broadcasts. For example, two activities retaining give
            // counts 1 and then 2, and only one broadcast is sent.
            if (activityRetainCount == 1) {
                final Intent intent = new Intent("ACTION_MAIN_PROCESS");
                localBroadcastManagerInstance.sendBroadcast(intent);
            }
        }
    }

    /**
     * 減少保留的Activity數量
     */
    public static void activityRelease() {
        synchronized (applicationContext) {
            // The count is not clamped at zero, and waitNetwork treats any count at or below zero
            // as background.
            activityRetainCount -= 1;
        }
    }

    public static int getActivityReatinCount() {
        // Reads the count without taking the lock.
        return activityRetainCount;
    }

    public static Context getWELVEBEXApplicationContext() {
        return applicationContext;
    }

    public static LocalBroadcastManager getLocalBroadcastManagerInstance() {
        return localBroadcastManagerInstance;
    }

    public static DBControlSingleton getDBControlSingletonInstance() {
        return dbCtrlSingletonInstance;
    }

    public static UserInfoSingleton getUserInfoSingletonInstance() {
        return userInfoSingletonInstance;
    }

    public static ContactsSingleton getContactsSingletonInstance() {
        return contactsSingletonInstance;
    }

    public static MainMenuSingleton getMainMenuSingletonInstance() {
        return mainMenuSingletonInstance;
    }

    public static ImageDownloadSingleton getImageDownloadSingletonInstance() {
        return imageDownloadSingletonInstance;
    }

    public static SCImageDownloadSingleton getSCImageDownloadSingletonInstance() {
        return scImageDownloadSingletonInstance;
    }

    public static MsgRecordSingleton getMsgRecordSingletonInstance() {
        return msgRecordSingletonInstance;
    }

    public static MessageControlSingleton getMessageControlSingletonInstance() {
        return messageControlSingletonInstance;
    }

    public static MainProcessSingleton getMainProcessSingletonInstance() {
        return mainProcessSingletonInstance;
    }

    public static MessageTransmitSingleton getMessageTransmitSingletonInstance() {
        return messageTransmitSingletonInstance;
    }

    /**
     * 直到網路存在才跳出
     */
    public static void waitNetwork() {
        // Polls about once per millisecond until a connected network is seen. It stops early after
        // more than 10 polls made while no activity is retained, or after more than 20000 polls in
        // total, which takes at least 20 seconds since each pass sleeps at least 1 ms. For
        // example, with the count at 0 and no network, the loop exits on the 11th poll. The method
        // returns nothing, so callers must check the network again themselves.
        int inBackgroundCount = 0;
        int timeoutCount = 0;
        final int MAX_IN_BACKGROUND_COUNT = 10; // 此參數的單位不是秒數，而是網路存在判斷的次數
        final int MAX_TIMEOUT_COUNT = 20000; // 此參數的單位為1/1000秒;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connectionExist = false;

            while (!connectionExist) {
                timeoutCount++;
                final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                // A null NetworkInfo means there is no active network.
                if (netInfo != null && netInfo.isConnected()) {
                    connectionExist = true;
                }

                if (activityRetainCount <= 0) {
                    inBackgroundCount++;
                }

                if (inBackgroundCount > MAX_IN_BACKGROUND_COUNT) break;
                if (timeoutCount > MAX_TIMEOUT_COUNT) break;
                Thread.sleep(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取得裝置的Device ID
     * @return Device ID
     */
    public static String getDeviceID() {
        // Returns an empty string when getDeviceId returns null or when the call throws.
        String eid = "";
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) applicationContext.
                    getSystemService(Context.TELEPHONY_SERVICE);
            eid = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eid != null ? eid : "";
    }

    /**
     * 取得裝置的國碼，如果手機國碼為cn(中國)時回傳+86，其他回傳+886
     * @return 裝置國碼
     */
    public static String getDeviceCountryCode() {
        // Only the network country ISO "cn" gives "+86". Any other value, or an exception, gives
        // "+886".
        String countryCode = "+886";
        try {
            final TelephonyManager tManager = (TelephonyManager) applicationContext.
                    getSystemService(Context.TELEPHONY_SERVICE);
            if (tManager.getNetworkCountryIso().equals("cn")) {
                countryCode = "+86";
            } else {
                countryCode = "+886";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countryCode;
    }

    /**
     * 取得目前門號的Carrier name
     * @return Carrier Name
     */
    public static String getDeviceCarrier() {
        String carrier = "";
        try {
            final TelephonyManager tManager = (TelephonyManager) applicationContext.
                    getSystemService(Context.TELEPHONY_SERVICE);
            // The operator name is returned as reported; the result is an empty string if the call
            // throws.
            carrier = tManager.getNetworkOperatorName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return carrier;
    }

    /**
     * If a registration id is already stored, it is reused and marked as not registered, the same
     * as in GCMIntentService.onRegistered. Otherwise registration is requested, and the id arrives
     * later through that callback.
     */
    private void startService() {
        try {
            GCMRegistrar.checkDevice(this);

            String regId = GCMRegistrar.getRegistrationId(this);

            if (ACUtility.isNullOrEmptyString(regId)) {
                GCMRegistrar.register(this, SENDER_ID);
            } else {
                getUserInfoSingletonInstance().setDeviceToken(regId);
                getUserInfoSingletonInstance().setRegisteredDeviceToken(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isGoogleMapExist() {
        return googleMapExist;
    }

    /**
     * 檢查Google Play是否存在
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Returns false if the check throws or returns anything other than SUCCESS.
        boolean result = false;
        try {
            result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) ==
                    ConnectionResult.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void finalize()
            throws Throwable {
        // Closes the database control singleton when this object is finalized.
        dbCtrlSingletonInstance.close();
        super.finalize();
    }
}
