/*
 * Stand-in for the GCM client library's GCMRegistrar (push registration), which no registry serves.
 * No push host exists here: register() plays the host and hands a new registration id back
 * through the app's GCMIntentService, which stores it for getRegistrationId().
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS = "gcm_stand_in";
    private static final String KEY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every device counts as able to receive pushes. */
    public static void checkDevice(Context context) {
    }

    /** The id handed to the service last, "" before the first registration. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
    }

    /** Answers as the push host would: a registration intent to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra(EXTRA_REGISTRATION_ID, "APA91-" + UUID.randomUUID().toString());
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REG_ID, regId).commit();
    }
}
