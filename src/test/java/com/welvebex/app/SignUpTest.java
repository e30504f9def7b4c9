/*
 * Drives the sign-up screens under Robolectric against the shared stub server, which setUp resets
 * to its seed state before each test. Each test builds an activity and acts on its views, or on
 * private fields read by reflection. It then polls with TestSupport.waitUntil, which idles the
 * main looper while the app's background work and the stub server answer on their own threads.
 * Results are checked in three places: the next started activity or the latest dialog,
 * UserInfoSingleton, and the server's request log and user rows.
 */
package com.welvebex.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.data.CountryCodeData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.db.DBControlSingleton;
import com.welvebex.app.service.WELVEBEXService;
import com.welvebex.stub.StubServer;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, country code, register, verify and push registration, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Reset in setUp, so users, codes and requests from an earlier test are gone.
     */
    private StubServer mServer;
    private UserInfoSingleton mUserInfo;

    @Before
    public void setUp() {
        mServer = TestSupport.server();
        mUserInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
    }

    /**
     * getNextStartedActivity removes the intent it returns from the shadow's queue, so the lambda
     * stores it in a one-element array (a lambda can only capture effectively final locals) rather
     * than asking twice; the wait fails after waitUntil's roughly 10 seconds.
     */
    private static Intent waitForStartedActivity(final android.app.Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        TestSupport.waitUntil("a started activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void startRoutesNewUserToRegisterAndSignedUpUserToMain() throws Exception {
        // With no signed-up user in UserInfoSingleton, the loading screen must hand over to
        // registration and finish itself.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(RegisterActivity.class.getName(), waitForStartedActivity(loading).getComponent().getClassName());
        assertTrue(loading.isFinishing());

        // signIn stores a registered user with an auth code, as verifying would, so a second
        // loading screen takes the signed-up branch.
        TestSupport.signIn("+886", "0912345678", "Amy");
        loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), waitForStartedActivity(loading).getComponent().getClassName());
    }

    @Test
    public void countryCodeSearchAndPickReturnToRegister() throws Exception {
        final CountryCodeSelectorActivity selector = Robolectric.buildActivity(CountryCodeSelectorActivity.class).setup().get();
        final ListView listView = (ListView) selector.findViewById(R.id.listViewCountryCode);
        // More than 30 rows shows that the full country list has loaded; the filter and the reset
        // below are waited on the same way, because the adapter updates only after the looper
        // runs.
        TestSupport.waitUntil("the country list", () -> listView.getAdapter().getCount() > 30);

        EditText searchEditText = ReflectionHelpers.getField(selector, "mSearchEditView");
        // A partial name leaves one row, +86; the next query shows that two-letter input is also
        // matched against ISO codes.
        searchEditText.setText("chin");
        TestSupport.waitUntil("the search result", () -> listView.getAdapter().getCount() == 1);
        CountryCodeData china = (CountryCodeData) listView.getAdapter().getItem(0);
        assertEquals("+86", china.getCountryCode());

        searchEditText.setText("TW");
        TestSupport.waitUntil("the search by ISO code", () -> listView.getAdapter().getCount() == 1
                && ((CountryCodeData) listView.getAdapter().getItem(0)).getCountryCode().equals("+886"));

        // Clearing the text restores the whole list, and the China row is then found by its ISO
        // code rather than at a fixed position.
        searchEditText.setText("");
        TestSupport.waitUntil("the whole list again", () -> listView.getAdapter().getCount() > 30);
        int chinaPosition = 0;
        while (!((CountryCodeData) listView.getAdapter().getItem(chinaPosition)).getISOCode().equals("CN")) {
            chinaPosition++;
        }
        // Picking a row finishes the selector with a result intent; it is kept and handed to a
        // register screen below, as if it came back from the selector that screen starts.
        listView.performItemClick(null, chinaPosition, 0);
        assertTrue(selector.isFinishing());
        Intent result = shadowOf(selector).getResultIntent();

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((Button) register.findViewById(R.id.buttonCountryCode)).performClick();
        // The country code button must start the selector for a result; receiveResult then
        // delivers the captured pick to the register screen.
        Intent request = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(CountryCodeSelectorActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(register).receiveResult(request, android.app.Activity.RESULT_OK, result);

        // The button shows the code and the country name together, and the pick is also written to
        // UserInfoSingleton.
        assertEquals("+86(China)", ((Button) register.findViewById(R.id.buttonCountryCode)).getText().toString());
        assertEquals("+86", mUserInfo.getCountryCode());
    }

    @Test
    public void registerChecksInputThenAsksForTheCode() throws Exception {
        // Set beforehand so that the phone rules checked here, including the added leading 0, are
        // the ones for +886.
        mUserInfo.setCountryCode("+886");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText phone = (EditText) register.findViewById(R.id.editTextPhoneNumber);
        EditText nickname = (EditText) register.findViewById(R.id.editTextNickname);
        Button registerButton = (Button) register.findViewById(R.id.buttonRegister);

        nickname.setText("Amy");
        // A nickname alone does not enable the button while the phone field is empty.
        assertFalse(registerButton.isEnabled());
        phone.setText("091");
        registerButton.performClick();
        // A three-digit number is refused with an alert on the device.
        assertEquals(register.getString(R.string.phone_format_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        phone.setText("0912345678");
        nickname.setText("A nickname too long");
        registerButton.performClick();
        assertEquals(register.getString(R.string.nickname_too_long), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Both bad inputs were rejected before contacting the server, so no register request
        // appears in its log.
        assertFalse(mServer.requests().contains("AccountService/register"));

        // a +886 number typed without its leading 0 gets one
        phone.setText("912345678");
        nickname.setText("Amy");
        registerButton.performClick();
        // Besides isRegistered, the wait needs the latest alert to be showing with the verify
        // title.
        TestSupport.waitUntil("the verify dialog", () -> mUserInfo.isRegistered()
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(register.getString(R.string.verify)));
        // The server filed the code under the number with its 0 restored, which shows the padding
        // reached the request.
        assertNotNull(mServer.verificationCode("+886", "0912345678"));

        // coming back before verifying keeps the nickname
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // A new register screen is filled from the nickname that UserInfoSingleton kept.
        assertEquals("Amy", ((EditText) again.findViewById(R.id.editTextNickname)).getText().toString());
        assertEquals("Amy", mUserInfo.getNickname());
    }

    @Test
    public void verifyRejectsAWrongCodeThenSignsUpWithTheRightOne() throws Exception {
        mUserInfo.setCountryCode("+886");
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.editTextPhoneNumber)).setText("0912345678");
        ((EditText) register.findViewById(R.id.editTextNickname)).setText("Amy");
        register.findViewById(R.id.buttonRegister).performClick();
        // The verify dialog and its code field are private fields of RegisterActivity, read by
        // reflection; the dialog object exists once register is clicked, so waiting on isShowing
        // is enough.
        final AlertDialog verifyDialog = ReflectionHelpers.getField(register, "mVerifyAlertDialog");
        TestSupport.waitUntil("the verify dialog", verifyDialog::isShowing);
        String code = mServer.verificationCode("+886", "0912345678");
        EditText codeEditText = ReflectionHelpers.getField(register, "mVerifyEditView");

        // One of 000000 and 111111 always differs from the real code, so this first try is surely
        // wrong.
        codeEditText.setText(code.equals("000000") ? "111111" : "000000");
        verifyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error appears as a new alert over the still-open verify dialog; while the request
        // runs, a ProgressDialog is also the latest AlertDialog, so it is excluded.
        TestSupport.waitUntil("the error alert over the verify dialog", () -> verifyDialog.isShowing()
                && ShadowAlertDialog.getLatestAlertDialog() != verifyDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // A failed verify leaves the auth code empty and starts no activity.
        assertEquals("", mUserInfo.getAuthCode());
        // the server's Description (RegisterActivity reads it when the reply has IsSuccess, AuthCode and UserNo)
        assertEquals("Wrong verification code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(register).getNextStartedActivity());

        codeEditText.setText(code);
        verifyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right code leads on to MainActivity.
        Intent main = waitForStartedActivity(register);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The server keys the user by country code plus the number without its leading 0; the
        // AuthCode and UserNo it holds are the ones the app stored.
        assertEquals(mServer.user("+886912345678").path("AuthCode").asText(), mUserInfo.getAuthCode());
        assertEquals(mServer.user("+886912345678").path("UserNo").asInt(), mUserInfo.getUserNo());

        DBControlSingleton db = WELVEBEXApplication.getDBControlSingletonInstance();
        // After sign-up the database holds exactly one conversation, and its first message is the
        // welcome string.
        ArrayList<NewMsgLogData> conversations = db.selectAllNewMsgLog(10);
        assertEquals(1, conversations.size());
        assertEquals("+886900000001", conversations.get(0).getMobile());
        assertEquals(register.getString(R.string.welcom_to_welvebex), db.selectMsgLogRecipient(conversations.get(0), 1).get(0).getContent());
    }

    @Test
    public void pushRegistrationReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent registration = null;
        // Drains every service started on the application so far, keeping the last
        // GCMIntentService start, which is the registration request made when the app started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
                registration = started;
            }
        }
        assertNotNull("the app asks GCM to register at start", registration);
        // Running that start command hands the intent to the GCM intent service; the registration
        // id it gets becomes the device token and matches what GCMRegistrar stored.
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        TestSupport.waitUntil("the registration id", () -> mUserInfo.getDeviceToken().length() > 0);
        assertEquals(mUserInfo.getDeviceToken(), GCMRegistrar.getRegistrationId(app));

        // a phone's IMEI, sent as DID
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // The device id is set before signing in and before WELVEBEXService is created, so the
        // device registration sent to the server carries it.
        final StubServer.User user = TestSupport.signIn("+886", "0912345678", "Amy");
        Robolectric.buildService(WELVEBEXService.class).create();
        // The wait lasts until the app marks the token as registered; the server's user row must
        // then hold both the token and the device id.
        TestSupport.waitUntil("setdevice4androidGCM", () -> mUserInfo.isRegisteredDeviceToken());
        assertEquals(mUserInfo.getDeviceToken(), mServer.user(user.mobile).path("DeviceToken").asText());
        assertEquals("356938035643809", mServer.user(user.mobile).path("DeviceID").asText());
    }
}
