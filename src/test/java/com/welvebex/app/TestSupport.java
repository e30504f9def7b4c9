package com.welvebex.app;

import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.stub.StubServer;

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
}
