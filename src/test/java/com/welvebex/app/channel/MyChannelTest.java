/*
 * Drives the owner's channel settings screen in Robolectric against the shared stub server. Each
 * test signs in, builds the settings activity through open, which waits until the server has
 * received the channel info request, and then clicks rows of the settings list by position.
 * Changes go through dialogs, through picker intents, or through a child activity whose result is
 * handed back with receiveResult. The tests then wait until both the screen, read through title
 * and row, and the server's stored channel show the new value. The last test signs in as a user
 * who does not own the channel and expects the change to be refused.
 */
package com.welvebex.app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvebex.app.ContactSelectorActivity;
import com.welvebex.app.R;
import com.welvebex.app.TestSupport;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The owner's settings of a public channel, as MyChannelSettingActivity runs them. */
@RunWith(RobolectricTestRunner.class)
public class MyChannelTest {

    /**
     * The ADNO of the channel whose settings every test opens; the server lookups below read its
     * stored record.
     */
    private static final String NEWS = "+886900000101";

    private StubServer mServer;

    @BeforeClass
    public static void startServer() {
        StubServer.shared();
    }

    @Before
    public void setUp() {
        // Only the server is fetched here; each test picks its own user, because what the screen
        // allows depends on who owns the channel.
        mServer = TestSupport.server();
    }

    @Test
    public void theSettingsShowTheChannelFromTheServer() {
        // This mobile signs in as the channel's owner; onlyTheOwnerChangesTheChannel uses a
        // different one.
        TestSupport.signIn("+886", "0911000101", "Owner");
        MyChannelSettingActivity settings = open();

        // the title follows the whole load (the background thread fills the fields one by one)
        waitFor(() -> "Daily News".equals(title(settings)));
        // Row 1 shows the name and row 4 the description; rows 0, 5 and 6 show further stored
        // values, row 6 being the category's name.
        assertEquals("Daily News", row(settings, 1));
        assertEquals("101", row(settings, 0));
        assertEquals("The day's headlines every morning", row(settings, 4));
        assertEquals("120", row(settings, 5));
        assertEquals("News", row(settings, 6));
    }

    @Test
    public void theNameAndTheDescriptionChangeThroughTheirDialogs() {
        TestSupport.signIn("+886", "0911000101", "Owner");
        MyChannelSettingActivity settings = open();
        waitFor(() -> "Daily News".equals(title(settings)));

        click(settings, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText edit = editText(dialog.getWindow().getDecorView());
        edit.setText("");
        // Clearing the name must disable the positive button while the dialog stays open.
        assertFalse("an empty name keeps OK disabled", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit.setText("Morning News");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the screen has settled (the task's onPostExecute refills the dialogs) before the next dialog
        waitFor(() -> "Morning News".equals(title(settings)));
        assertEquals("Morning News", row(settings, 1));
        // The rename reaches the server's record as well as the screen.
        assertEquals("Morning News", mServer.channel(NEWS).path("Name").asText());

        // Row 4 opens the description dialog, which is answered the same way.
        click(settings, 4);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("Headlines at seven");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Headlines at seven".equals(row(settings, 4)));
        assertEquals("Headlines at seven", mServer.channel(NEWS).path("Description").asText());
    }

    @Test
    public void theIconAndTheBackgroundArePickedUploadedAndSet() throws Exception {
        // The picture flow needs external storage to read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.signIn("+886", "0911000101", "Owner");
        MyChannelSettingActivity settings = open();

        // Row 2 picks the icon: the activity asks for content and names, in EXTRA_OUTPUT, the file
        // the picked and cropped picture is to land in.
        click(settings, 2);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri cropped = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a 92 by 92 JPEG at that path itself and returns a result with no data,
        // so the activity has to read the file it named.
        writePicture(new File(cropped.getPath()), 92);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent());
        // Once the upload is done, the channel's Icon differs from its earlier file name, and the
        // server holds a file under the new name.
        waitFor(() -> !mServer.channel(NEWS).path("Icon").asText().equals("channel_101.png"));
        assertNotNull(mServer.file(mServer.channel(NEWS).path("Icon").asText()));

        // Row 3 picks the background; this time the picture comes back as the result's data URI
        // rather than through an output file.
        click(settings, 3);
        pick = shadowOf(settings).getNextStartedActivity();
        File picture = new File(settings.getCacheDir(), "beach.jpg");
        writePicture(picture, 300);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Background changes away from its earlier file name in the same way.
        waitFor(() -> !mServer.channel(NEWS).path("Background").asText().equals("channel_101_bg.png"));
        assertNotNull(mServer.file(mServer.channel(NEWS).path("Background").asText()));
    }

    @Test
    public void theCategoryIsPickedFromTheServersCategories() {
        TestSupport.signIn("+886", "0911000101", "Owner");
        MyChannelSettingActivity settings = open();
        waitFor(() -> "Daily News".equals(title(settings)));

        // Row 6 opens the category selector as a separate activity, built here from the recorded
        // intent.
        click(settings, 6);
        Intent select = shadowOf(settings).getNextStartedActivity();
        ChannelCategorySelectorActivity selector = Robolectric.buildActivity(ChannelCategorySelectorActivity.class, select).setup().get();
        ListView categories = (ListView) selector.findViewById(R.id.listViewData);
        // The selector lists the server's four categories.
        waitFor(() -> categories.getAdapter().getCount() == 4);
        // Position 2 is the third category, Travel, whose number on the server is 3; picking it
        // finishes the selector with a result.
        categories.performItemClick(null, 2, 2);
        assertTrue(selector.isFinishing());

        // The selector's result code and intent are delivered to the settings activity as the
        // framework would deliver them.
        shadowOf(settings).receiveResult(select, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        waitFor(() -> "Travel".equals(row(settings, 6)));
        assertEquals(3, mServer.channel(NEWS).path("CategoryNo").asInt());
    }

    @Test
    public void theChannelIsRecommendedToPickedContacts() {
        // Bob is registered on the server but never signed in; only his mobile goes into the
        // picked contact.
        StubServer.User bob = mServer.registerUser("+886", "0912000002", "Bob");
        TestSupport.signIn("+886", "0911000101", "Owner");
        MyChannelSettingActivity settings = open();

        // Row 7 opens the contact selector for recommending the channel.
        click(settings, 7);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(ContactSelectorActivity.class.getName(), picker.getComponent().getClassName());
        ContactData picked = new ContactData();
        picked.setMobile(bob.mobile);
        ArrayList<ContactData> selected = new ArrayList<>();
        selected.add(picked);
        // The selection comes back as a list of ContactData under the selector's key, here holding
        // one contact.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(ContactSelectorActivity.KEY_OF_CONTACT_SELECTED_LIST, selected));
        waitFor(() -> !mServer.inbox(bob.mobile).isEmpty());
        // The recommendation arrives in Bob's server inbox as a message of type 98.
        assertEquals(98, mServer.inbox(bob.mobile).get(0).path("MsgType").asInt());
    }

    @Test
    public void onlyTheOwnerChangesTheChannel() {
        TestSupport.signIn("+886", "0912000001", "Me");
        MyChannelSettingActivity settings = open();

        click(settings, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("Taken Over");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server refuses and the screen shows this toast; String.valueOf keeps a missing toast
        // from throwing while the wait polls.
        waitFor(() -> "Only the channel's owner can change it".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The server record keeps its name, and the row does not take the new one.
        assertEquals("Daily News", mServer.channel(NEWS).path("Name").asText());
        assertNotEquals("Taken Over", row(settings, 1));
    }

    /** The settings of the News channel, opened as the channel chat's "my channel" item opens them. */
    private MyChannelSettingActivity open() {
        // A conversation entry with channel type 3 and the channel's ADNO is turned into the
        // ChannelData the settings screen reads from its intent extra.
        NewMsgLogData log = new NewMsgLogData();
        log.setChannelType(3);
        log.setMobile(NEWS);
        Intent intent = new Intent().putExtra("KEY_OF_CHANNEL_DATA", ChannelData.channelDataFromNewMsgLogData(log));
        MyChannelSettingActivity settings = Robolectric.buildActivity(MyChannelSettingActivity.class, intent).setup().get();
        // Returns only after the screen has sent its channel info request, so the tests start from
        // a screen that is loading or loaded.
        waitFor(() -> mServer.requests().contains("ChannelService/getPersonalChannelInfo"));
        return settings;
    }

    /**
     * Clicks the settings row at position, passing the position as the row id as well.
     */
    private static void click(MyChannelSettingActivity settings, int position) {
        ((ListView) settings.findViewById(R.id.listViewData)).performItemClick(null, position, position);
    }

    /** The action bar's title: the channel's name once updateContentView has run on the main thread. */
    private static String title(MyChannelSettingActivity settings) {
        // String.valueOf turns a null title into "null", so comparisons made while loading fail
        // quietly instead of throwing.
        return String.valueOf(settings.getSupportActionBar().getTitle());
    }

    /** The sub-title that row shows. */
    private static String row(MyChannelSettingActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.listViewData);
        // Builds a fresh view for the row from the adapter, with no view to reuse, so the text
        // reflects the adapter's current data even for a row that is off screen.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.textViewSubTitle)).getText().toString();
    }

    /**
     * Searches the view tree depth first and returns the first EditText found, or null when there
     * is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void writePicture(File file, int size) throws Exception {
        // Creates the parent directories first, since the output path may point into a folder that
        // does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank square bitmap, size pixels each way, written as a JPEG at quality 90.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // The 15 second limit is wall-clock time, while the looper below is advanced in virtual
        // time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Delivers main-looper tasks due within the next 100 ms, such as results posted from
            // background threads.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short real pause lets background threads progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A condition still false after 15 seconds fails the test.
        throw new AssertionError("timed out");
    }
}
