/*
 * Robolectric tests that open the app's settings from the main menu as a user would, then check
 * the results on the stub server, in the app-wide singletons and in a freshly loaded copy of the
 * saved user info. Each test signs Amy in and resets the alert switches and the fake address book
 * in setUp. It then opens Settings through MainActivity's menu and taps rows by their item type.
 * After that it polls with waitFor, which idles the main looper while server calls and contact
 * queries finish on other threads. AddressBook serves contact rows from the static sRows list, and
 * its sRelease latch can hold a query open so a test can see the refresh spinner mid-sync.
 */
package com.welvebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvebex.app.cache.ContactsSingleton;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.MainMenuItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.SettingItemData;
import com.welvebex.app.service.WELVEBEXService;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings as a user runs them from the main menu: nickname, photo, contacts refresh, invite, alert switches, about, and
 * the contact picker. The address book is a test provider for ContactsContract's authority; the picker and crop
 * answer with a file the test made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class SettingsTest {

    /**
     * Amy's number as the server keys it: country code plus the local number without its leading
     * zero, the same form the contact checks use (0922111222 under +886 becomes +886922111222).
     */
    private static final String AMY = "+886912345678";

    private StubServer mServer;
    private StubServer.User mAmy;
    /**
     * Set by openSettings and kept so a test can pause and resume the main screen after finishing
     * Settings.
     */
    private ActivityController<MainActivity> mMain;

    /** Before the app starts: ACUtility reads the server's address once, when it loads. */
    @BeforeClass
    public static void startServer() {
        StubServer.shared();
    }

    /**
     * Runs before each test. The profile photo and switches live in UserInfoSingleton, so each one
     * is put back to its fresh-install value; a test that flips them would otherwise change what
     * the next test starts from.
     */
    @Before
    public void setUp() {
        mServer = TestSupport.server();
        mAmy = TestSupport.signIn("+886", "0912345678", "Amy");
        // a fresh install's photo and alert switches
        UserInfoSingleton info = userInfo();
        info.setUserPhotoUrl("");
        info.setNotification(true);
        info.setNotificationSoundEffects(true);
        info.setNotificationVibrationPrompt(true);
        info.setSoundEffects(true);
        info.setVibrationPrompt(true);
        info.setSendEmail(false);
        // The AddressBook fields are static and outlive each test instance, so rows and a latch
        // from an earlier test must be cleared here or a later query would return stale contacts
        // or block.
        AddressBook.sRows.clear();
        AddressBook.sRelease = null;
    }

    @Test
    public void changesTheNicknameOnServerRowMenuAndNextStart() throws Exception {
        // Row item type 1 is the nickname row; rows are always found by item type, never by list
        // position.
        SettingsActivity settings = openSettings(MainMenuItemData.ITEM_TYPE_USERPROFILE);
        assertEquals("Amy", textIn(shownRow(settings, 1), R.id.textViewDescription));

        clickRow(settings, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals("Amy", name.getText().toString());
        name.setText("");
        // The positive button follows the text as it is typed: disabled for an empty name, enabled
        // again once text is present.
        assertFalse("an empty name can't be sent", dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Amy Chen");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The new name arrives through a server round trip, so the test polls the shown row
        // instead of checking it once.
        waitFor(() -> "Amy Chen".equals(textIn(shownRow(settings, 1), R.id.textViewDescription)));
        assertEquals("Amy Chen", mServer.user(AMY).path("Nickname").asText());
        // Exactly one setPersonalNickname call shows the click sent the change once, not on every
        // text edit as well.
        assertEquals(1, mServer.requests().stream().filter("AccountService/setPersonalNickname"::equals).count());

        // back in the main menu, the profile row shows the new name
        settings.finish();
        // Pausing and resuming the main screen makes it rebuild its menu rows, which then must
        // read the changed nickname.
        mMain.pause().resume();
        ListView menu = (ListView) mMain.get().findViewById(R.id.listViewMainMenu);
        waitFor(() -> "Amy Chen".equals(textIn(menuRow(menu, MainMenuItemData.ITEM_TYPE_USERPROFILE), R.id.textViewTitle)));

        // the next start reads the saved name
        waitFor(() -> "Amy Chen".equals(nextStart().getNickname()));
    }

    @Test
    public void changesTheProfilePhoto() throws Exception {
        // External storage is reported as mounted before the photo flow starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsActivity settings = openSettings(MainMenuItemData.ITEM_TYPE_USERPROFILE);

        clickRow(settings, 2);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // the host's picker crops to the asked size and writes the asked file
        Uri output = picker.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File cropped = new File(output.getPath());
        cropped.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(picker.intent.getIntExtra("outputX", 0),
                picker.intent.getIntExtra("outputY", 0), BufferedImage.TYPE_INT_RGB);
        assertTrue(ImageIO.write(image, "jpg", cropped));
        // The result Intent is empty because the picture is already at the path the request named.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());

        // The server stores the photo as userimg_ plus Amy's user number with a .png ending, even
        // though the file written was a JPEG.
        String fileName = "userimg_" + mAmy.userNo + ".png";
        waitFor(() -> fileName.equals(mServer.user(AMY).path("Photo").asText()));
        assertNotNull(mServer.file(fileName));
        // The saved photo URL is the server's base URL, then upload/ad/, then the file name.
        assertEquals(mServer.baseUrl() + "upload/ad/" + fileName, userInfo().getUserPhotoUrl());
        // the photo row shows the uploaded 92x92 picture instead of the placeholder
        waitFor(() -> width(((ImageView) shownRow(settings, 2).findViewById(R.id.imageViewUserPhoto)).getDrawable()) == 92);
        // and so does the main menu's profile row
        settings.finish();
        mMain.pause().resume();
        ListView menu = (ListView) mMain.get().findViewById(R.id.listViewMainMenu);
        // The main menu row is located by item type, then its on-screen child is read so the width
        // check sees the picture actually shown.
        waitFor(() -> width(((ImageView) shownChild(menu, TestSupport.menuPosition(menu, MainMenuItemData.ITEM_TYPE_USERPROFILE))
                .findViewById(R.id.imageViewIcon)).getDrawable()) == 92);
        waitFor(() -> mServer.baseUrl().concat("upload/ad/").concat(fileName).equals(nextStart().getUserPhotoUrl()));
    }

    @Test
    public void refreshesContactsAndMarksTheOnesWhoUseTheApp() throws Exception {
        mServer.registerUser("+886", "0922111222", "Bob");
        AddressBook.sRows.add(new Object[] {"Bob", "0922-111 222"});
        AddressBook.sRows.add(new Object[] {"Carol", "0933 444 555"});
        AddressBook.register();
        // The latch is set before Settings opens, so the refresh's address book query blocks
        // inside AddressBook.query until the test releases it.
        AddressBook.sRelease = new CountDownLatch(1);
        SettingsActivity settings = openSettings(MainMenuItemData.ITEM_TYPE_SETTING);

        clickRow(settings, 3);
        // While the query is held, the refresh row must show its spinner; this is the only point
        // where the in-progress state can be observed.
        waitFor(() -> progressOf(settings) == View.VISIBLE);
        AddressBook.sRelease.countDown();

        // the sync's ACTION_CONTACT_REFRESHED_NOTIFY reloads the row: the spinner stops
        waitFor(() -> mServer.requests().contains("ContactService") && progressOf(settings) == View.INVISIBLE
                && contacts().getContactDic().containsKey("+886922111222")
                && contacts().getContactDic().get("+886922111222").isE8DUser());
        // Carol was never registered on the server, so she stays a plain contact, and Bob is the
        // only app user.
        assertFalse(contacts().getContactDic().get("+886933444555").isE8DUser());
        assertEquals(1, contacts().getAppUserContactArray().size());
    }

    @Test
    public void matchesAddressBookNumbersInEveryNotation() throws Exception {
        mServer.registerUser("+886", "0922111222", "Bob");
        mServer.registerUser("+886", "0933444555", "Carol");
        mServer.registerUser("+886", "0944555666", "Dave");
        mServer.registerUser("+86", "13800000000", "Li");
        // Each row writes a registered number differently: dashes, spaces with +886, a 00886
        // international prefix, and a +86 number with spaces. Eve is not registered at all.
        AddressBook.sRows.add(new Object[] {"Bob", "0922-111-222"});
        AddressBook.sRows.add(new Object[] {"Carol", "+886 933 444 555"});
        AddressBook.sRows.add(new Object[] {"Dave", "00886944555666"});
        AddressBook.sRows.add(new Object[] {"Li", "+86 138 0000 0000"});
        AddressBook.sRows.add(new Object[] {"Eve", "0955000111"});
        AddressBook.register();

        contacts().refreshContacts();
        // All four registered numbers must be recognised, whatever their notation, before their
        // normalised keys are checked.
        waitFor(() -> mServer.requests().contains("ContactService") && contacts().getAppUserContactArray().size() == 4);
        for (String mobile : new String[] {"+886922111222", "+886933444555", "+886944555666", "+8613800000000"}) {
            assertTrue(mobile, contacts().getContactDic().get(mobile).isE8DUser());
        }
        // Eve's local number is still stored under its +886 form, only not marked as an app user.
        assertFalse(contacts().getContactDic().get("+886955000111").isE8DUser());
    }

    @Test
    public void invitesFriendsWithTheInviteText() {
        SettingsActivity settings = openSettings(MainMenuItemData.ITEM_TYPE_SETTING);
        clickRow(settings, 4);
        Intent send = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The invite subject and body are each the sender's nickname, a space, then the string
        // resource.
        assertEquals("Amy " + settings.getString(R.string.invite_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Amy " + settings.getString(R.string.invite_body), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void alertSwitchesFlipAreSavedAndTheServiceFollowsThem() throws Exception {
        SettingsActivity settings = openSettings(MainMenuItemData.ITEM_TYPE_SETTING);
        // Item types 5 to 10 are the six switch rows. All start from the setUp values, so one tap
        // each leaves five off and send-email on.
        for (int itemType = 5; itemType <= 10; itemType++) {
            clickRow(settings, itemType);
        }
        UserInfoSingleton info = userInfo();
        assertFalse(info.isNotification() || info.isNotificationSoundEffects() || info.isNotificationVibrationPrompt()
                || info.isSoundEffects() || info.isVibrationPrompt());
        assertTrue(info.isSendEmail());
        assertFalse(checkBoxOf(settings, 5).isChecked());
        assertTrue(checkBoxOf(settings, 10).isChecked());
        // The saved file must show the same six values once the write finishes.
        waitFor(() -> {
            UserInfoSingleton saved = nextStart();
            return !saved.isNotification() && !saved.isNotificationSoundEffects() && !saved.isNotificationVibrationPrompt()
                    && !saved.isSoundEffects() && !saved.isVibrationPrompt() && saved.isSendEmail();
        });

        // The service is created so it is running when the alert broadcasts below are sent.
        Robolectric.buildService(WELVEBEXService.class).create();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // With every alert switch off, neither a vibration nor a notification may happen.
        alert();
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        assertEquals(0, shadowOf(notifications).size());

        // notification and chat vibration back on; notification sound and vibration stay off
        clickRow(settings, 5);
        clickRow(settings, 9);
        assertTrue(checkBoxOf(settings, 5).isChecked());
        alert();
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(0, notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
    }

    @Test
    public void aboutOpensAndCloses() {
        SettingsActivity settings = openSettings(MainMenuItemData.ITEM_TYPE_SETTING);
        clickRow(settings, 11);
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(WELVEBEXIntroductionActivity.class.getName(), about.getComponent().getClassName());
        WELVEBEXIntroductionActivity intro = Robolectric.buildActivity(WELVEBEXIntroductionActivity.class, about)
                .setup().get();
        assertFalse(intro.isFinishing());
        // The action bar's home item must finish the introduction screen.
        shadowOf(intro).clickMenuItem(android.R.id.home);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void picksTheFilteredContactsWhoUseTheApp() throws Exception {
        mServer.registerUser("+886", "0922111222", "Bob");
        mServer.registerUser("+886", "0933444555", "Bonnie");
        mServer.registerUser("+886", "0944555666", "Dave");
        AddressBook.sRows.add(new Object[] {"Bob", "0922111222"});
        AddressBook.sRows.add(new Object[] {"Bonnie", "0933444555"});
        AddressBook.sRows.add(new Object[] {"Dave", "0944555666"});
        AddressBook.sRows.add(new Object[] {"Carol", "0955000111"});
        AddressBook.register();
        contacts().refreshContacts();
        // Only the three registered numbers count as app users; Carol is not registered.
        waitFor(() -> contacts().getAppUserContactArray().size() == 3);

        ContactSelectorActivity picker = Robolectric.buildActivity(ContactSelectorActivity.class, new Intent())
                .setup().get();
        ListView list = (ListView) picker.findViewById(R.id.listViewContacts);
        // The picker lists only app users, so Carol is absent. Its OK button stays disabled until
        // someone is ticked.
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(picker.findViewById(R.id.buttonOk).isEnabled());

        // the action bar's search field, as the window builds the options menu
        RoboMenu menu = new RoboMenu(picker);
        picker.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        EditText search = (EditText) menu.getItem(0).getActionView();
        // "bo" matches Bob and Bonnie but not Dave, so the filtered list drops to two.
        search.setText("bo");
        waitFor(() -> list.getAdapter().getCount() == 2);
        picker.findViewById(R.id.buttonSelectAll).performClick();
        waitFor(() -> picker.findViewById(R.id.buttonOk).isEnabled());
        // With two ticked, the OK button reads the chat_with_people format filled with the count
        // 2.
        assertEquals(String.format(picker.getString(R.string.chat_with_people), 2),
                ((TextView) picker.findViewById(R.id.buttonOk)).getText().toString());
        // a tap on a ticked contact unticks it
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        String left = ((ContactData) list.getAdapter().getItem(1)).getName();
        assertEquals(picker.getString(R.string.send_to) + left,
                ((TextView) picker.findViewById(R.id.buttonOk)).getText().toString());

        picker.findViewById(R.id.buttonOk).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The returned list holds only the contact still ticked when OK was pressed.
        ArrayList<ContactData> chosen = shadowOf(picker).getResultIntent()
                .getParcelableArrayListExtra(ContactSelectorActivity.KEY_OF_CONTACT_SELECTED_LIST);
        assertEquals(1, chosen.size());
        assertEquals(left, chosen.get(0).getName());
    }

    // ---- the host's address book ----

    /** Contacts provider rows {display name, number}; a query waits for sRelease when it is set. */
    public static class AddressBook extends ContentProvider {
        /**
         * Each entry is {display name, number}, read by whatever thread runs the query, in
         * insertion order.
         */
        static final ArrayList<Object[]> sRows = new ArrayList<>();
        /**
         * Volatile because the test thread sets and releases the latch while a query may be
         * waiting on another thread.
         */
        static volatile CountDownLatch sRelease;

        /**
         * Registers the provider under ContactsContract's authority, so the app's contact queries
         * reach these rows rather than a real address book.
         */
        static void register() {
            Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            try {
                // Reading the field once means the null check and the await use the same latch,
                // even if setUp clears the field meanwhile.
                CountDownLatch release = sRelease;
                if (release != null) {
                    // The wait is capped at 10 seconds, within waitFor's 15-second limit, so a
                    // latch that is never released delays the query but cannot hang it.
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // On interruption the flag is restored and the rows are still returned.
                Thread.currentThread().interrupt();
            }
            // Projection, selection and sort order are ignored: every query gets these two
            // columns, with all rows of sRows.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (Object[] row : sRows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- helpers ----

    /** Starts the main screen and taps the main menu row of the given type, as a user opens Settings. */
    private SettingsActivity openSettings(int menuItemType) {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        ListView menu = (ListView) main.findViewById(R.id.listViewMainMenu);
        // The menu fills in asynchronously, so the row type is waited for before its position is
        // used.
        waitFor(() -> TestSupport.menuPosition(menu, menuItemType) >= 0);
        int position = TestSupport.menuPosition(menu, menuItemType);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started Intent must target SettingsActivity. It is then reused to build the screen,
        // so any extras the menu put on it reach Settings.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static View menuRow(ListView menu, int itemType) {
        int position = TestSupport.menuPosition(menu, itemType);
        // Returns a fresh view from the adapter, bound to the current data, not the view the list
        // is displaying.
        return menu.getAdapter().getView(position, null, menu);
    }

    private static ListView settingsList(Activity settings) {
        return (ListView) settings.findViewById(R.id.listViewSettings);
    }

    /**
     * Linear search by item type; a missing type fails the test with an AssertionError naming the
     * type.
     */
    private static int rowPosition(ListView list, int itemType) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingItemData) list.getAdapter().getItem(i)).getItemType() == itemType) {
                return i;
            }
        }
        throw new AssertionError("no row of item type " + itemType);
    }

    private static void clickRow(Activity settings, int itemType) {
        ListView list = settingsList(settings);
        int position = rowPosition(list, itemType);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling after the click lets whatever the tap posted to the main thread run before the
        // test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row as the list shows it after its next frame. */
    private static View shownRow(Activity settings, int itemType) {
        ListView list = settingsList(settings);
        return shownChild(list, rowPosition(list, itemType));
    }

    private static View shownChild(ListView list, int position) {
        // Idling the looper for 50 ms lets the list lay out its children. A child index is the
        // adapter position minus the first visible position, so position 3 with first visible 1 is
        // child 2. A row scrolled out of view gives null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int progressOf(Activity settings) {
        return ((ProgressBar) shownRow(settings, 3).findViewById(R.id.progressBarLoad)).getVisibility();
    }

    private static CheckBox checkBoxOf(Activity settings, int itemType) {
        return (CheckBox) shownRow(settings, itemType).findViewById(R.id.checkBoxItem);
    }

    private static String textIn(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int width(Drawable drawable) {
        // Anything that is not a BitmapDrawable, including null, gives -1, so a wait for width 92
        // keeps polling until the uploaded picture is shown.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    private static UserInfoSingleton userInfo() {
        return WELVEBEXApplication.getUserInfoSingletonInstance();
    }

    private static ContactsSingleton contacts() {
        return WELVEBEXApplication.getContactsSingletonInstance();
    }

    /** The user info as the next start loads it from welvebex_userinfo.setting. */
    private static UserInfoSingleton nextStart() {
        try {
            Constructor<UserInfoSingleton> create = UserInfoSingleton.class.getDeclaredConstructor(Context.class);
            create.setAccessible(true);
            return create.newInstance(userInfo().getApplicationContext());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new message arrives with no screen open, and one while the app is open. */
    private static void alert() {
        // One incoming text message from Bob's number. It is wrapped in a list under the extra key
        // that the notification broadcast carries.
        MsgLogRecipientData message = new MsgLogRecipientData();
        message.setMobile("+886922111222");
        message.setChannelType(0);
        message.setMsgType(1);
        message.setContent("Hi");
        message.setChatRecipients("");
        ArrayList<MsgLogRecipientData> messages = new ArrayList<>();
        messages.add(message);
        WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent("ACTION_NOTIFICATION_SEND")
                .putParcelableArrayListExtra("DATA_KEY_OF_NOTIFICATION_MSG_DATAS", messages));
        // A second broadcast covers the in-app vibration and sound; idling afterwards runs both
        // receivers before the test checks the vibrator and the notifications.
        WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent("ACTION_VIBRATION_AND_SOUND"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads answer meanwhile. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
