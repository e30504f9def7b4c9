package com.welvebex.app;

import android.os.Looper;
import android.widget.ListView;

import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.data.MainMenuItemData;
import com.welvebex.stub.StubServer;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting points for the tests: the stub server in its seed state, and a signed-up user. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The JVM's stub server, back to its seed (welvebex.server names it). */
    public static StubServer server() {
        StubServer server = StubServer.shared();
        server.reset();
        return server;
    }

    /** Signs a user up on the server and stores it in UserInfoSingleton as RegisterActivity's verify does. */
    public static StubServer.User signIn(String cc, String pn, String nickname) {
        StubServer.User user = StubServer.shared().registerUser(cc, pn, nickname);
        UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
        userInfo.setCountryCode(cc);
        userInfo.setPhoneNumber(pn);
        userInfo.setNickname(nickname);
        userInfo.setAuthCode(user.authCode);
        userInfo.setUserNo(user.userNo);
        userInfo.setRegistered(true);
        userInfo.saveUserInfo();
        return user;
    }

    /**
     * Runs the main looper until the condition holds (background work and the stub server answer
     * meanwhile on their own threads); fails after about 10 seconds.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** The main menu's row of that item type, or -1. */
    public static int menuPosition(ListView menu, int itemType) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MainMenuItemData) menu.getAdapter().getItem(i)).getItemType() == itemType) {
                return i;
            }
        }
        return -1;
    }
}
