/*
 * Handles Google Cloud Messaging callbacks. A new registration id is stored in the shared user
 * info with its registered flag set to false. An incoming message may carry a mobile number and a
 * nickname; for a number found in neither the contact map nor the private channel map, the
 * nickname is kept as a temporary one. An ACTION_MAIN_PROCESS local broadcast then follows.
 */
package com.welvebex.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welvebex.app.util.ACUtility;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(Context context, String registrationId) {
        WELVEBEXApplication.getUserInfoSingletonInstance().setDeviceToken(registrationId);
        WELVEBEXApplication.getUserInfoSingletonInstance().setRegisteredDeviceToken(false);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        try {
            String mobile = intent.getExtras().getString("mobile");
            if (!ACUtility.isNullOrEmptyString(mobile)) {

                String nickname = intent.getExtras().getString("nickname");

                // The nickname is stored only when the number is unknown to both maps and the
                // nickname is non-empty.
                if (!WELVEBEXApplication.getContactsSingletonInstance().getContactDic().containsKey(mobile) &&
                        !WELVEBEXApplication.getContactsSingletonInstance().getPrivateChannelDic().containsKey(mobile)) {

                    if (!ACUtility.isNullOrEmptyString(nickname)) {
                        WELVEBEXApplication.getContactsSingletonInstance().addTempNickname(mobile, nickname);
                    }
                }
            }

            // Sent for every message that reaches this point, with or without a mobile extra. An
            // exception earlier, for example from null extras, skips the broadcast.
            final Intent broadcastIntent = new Intent("ACTION_MAIN_PROCESS");
            WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(broadcastIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e("gcm_onError", errorId);
    }
}
