package com.welvebex.app;

import com.welvebex.stub.StubServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The application Robolectric creates in tests (it takes "Test" + the manifest's application class
 * when there is one). It starts the stub server before the app's first use of ACUtility, whose
 * server URL (the welvebex.server property) is read once when the class loads, and drops the
 * singletons of the previous test, the LocalBroadcastManager with its receivers among them (they
 * outlive it in Robolectric's class loader), so that each test starts as a freshly launched app.
 */
public class TestWELVEBEXApplication extends WELVEBEXApplication {

    private static final String[] SINGLETONS = {
            "cache.UserInfoSingleton", "cache.ContactsSingleton", "cache.MainMenuSingleton", "cache.MsgRecordSingleton",
            "control.ImageDownloadSingleton", "control.SCImageDownloadSingleton", "control.MessageControlSingleton",
            "control.MessageTransmitSingleton", "control.MediaUploadSingleton", "control.MediaDownloadSingleton",
            "control.MainProcessSingleton", "db.DBControlSingleton", "android.support.v4.content.LocalBroadcastManager"};

    @Override
    public void onCreate() {
        StubServer.shared();
        try {
            for (String name : SINGLETONS) {
                Class<?> singletonClass = Class.forName(name.startsWith("android") ? name : "com.welvebex.app." + name);
                for (Field field : singletonClass.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == singletonClass) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
