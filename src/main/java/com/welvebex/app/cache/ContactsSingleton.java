/*
 * Serves lookups of people and channels by mobile or ADNo, and keeps the private channels. The
 * constructor reads channeldic.json and builds the combined dictionary at once, then reads the
 * address book on a single background thread. refreshContacts repeats that read and sends the
 * result to the server. The server's answers, like type 89 records passed to updateContactRef,
 * mark address-book people as app users. Each change to AD info or private channels rewrites the
 * whole file, and each address-book read or user marking broadcasts
 * ACTION_CONTACT_REFRESHED_NOTIFY.
 */
package com.welvebex.app.cache;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.welvebex.app.R;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.api.ContactService;
import com.welvebex.app.api.PrivateChannelService;
import com.welvebex.app.data.ADInfoData;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.PrivateChannelData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The address book (read through the contacts provider, mobiles in international form), which of
 * its people use the app (learned from ContactService), the channels' names and icons (AD info,
 * keyed by ADNo) and the private channels (keyed by ChannelID). AD info and private channels are
 * kept in channeldic.json so that titles survive a restart.
 */
public class ContactsSingleton {

    private static final String CHANNELDIC_FILENAME = "channeldic.json";

    /**
     * Created with the first Context passed to getInstance. That context is kept, and contexts
     * passed later are ignored.
     */
    private static ContactsSingleton instance = null;

    private Context mContext;
    /**
     * One thread runs the constructor's read and every refresh in submission order, so two
     * address-book reads never overlap.
     */
    private ExecutorService mExecutorService;
    /**
     * Written on the executor thread and read from others. It turns false when refreshContacts
     * queues a read and true once loadAddressBook has published its result.
     */
    private volatile boolean mContactsReady;

    // address book contacts by mobile
    private HashMap<String, ContactData> mAddressBookDic = new HashMap<>();
    // channels (AD info) by ADNo
    private HashMap<String, ADInfoData> mADInfoDic = new HashMap<>();
    // address book, system contacts and channels together, as callers look them up
    private HashMap<String, ContactData> mContactDic = new HashMap<>();
    /**
     * Private channels by ChannelID. Saved to channeldic.json together with the AD info.
     */
    private HashMap<String, PrivateChannelData> mPrivateChannelDic = new HashMap<>();
    /**
     * Each channel's SN as text, keyed by ADNo, filled by putADContact. For example, SN 42 is
     * stored as "42".
     */
    private HashMap<String, String> mADSNDic = new HashMap<>();
    /**
     * Nicknames by mobile, held in memory only. saveChannelDic does not write them.
     */
    private HashMap<String, String> mTempNicknameDic = new HashMap<>();

    /**
     * Fixed entries that rebuildContactDic puts back on every rebuild. They replace any
     * address-book contact with the same mobile.
     */
    private ContactData mWELVEBEXSystemContact;
    private ContactData mFacebookSystemContact;

    public static synchronized ContactsSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsSingleton(context);
        }
        return instance;
    }

    private ContactsSingleton(Context context) {
        mContext = context;
        mExecutorService = Executors.newSingleThreadExecutor();

        // These must exist before rebuildContactDic runs below, because it inserts them.
        mWELVEBEXSystemContact = createSystemContact(ACUtility.E8D_CUSTOMER_SERVICE_CENTER, R.string.system_contact_service);
        mFacebookSystemContact = createSystemContact(ACUtility.E8D_FB_CHANNEL, R.string.system_contact_facebook);

        // The channel file is read first so channel names are available immediately. The address
        // book is still empty here, so mContactDic starts with only the system contacts and the
        // channels.
        loadChannelDic();
        rebuildContactDic();

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                loadAddressBook();
            }
        });
    }

    private ContactData createSystemContact(String mobile, int nameResID) {
        ContactData contact = new ContactData();
        contact.setMobile(mobile);
        contact.setName(mContext.getString(nameResID));
        return contact;
    }

    /**
     * Returns the current map object. rebuildContactDic replaces it with a new one, so a caller
     * that keeps the returned map does not see later rebuilds.
     */
    public HashMap<String, ContactData> getContactDic() {
        return mContactDic;
    }

    /** Address book people who use the app. */
    public synchronized Collection<ContactData> getAppUserContactArray() {
        // A new list on each call, filtered under the lock, so callers can iterate it freely.
        ArrayList<ContactData> appUsers = new ArrayList<>();
        for (ContactData contact : mAddressBookDic.values()) {
            if (contact.isE8DUser()) {
                appUsers.add(contact);
            }
        }
        return appUsers;
    }

    public HashMap<String, PrivateChannelData> getPrivateChannelDic() {
        return mPrivateChannelDic;
    }

    public HashMap<String, String> getADSNDic() {
        return mADSNDic;
    }

    public HashMap<String, String> getTempNicknameDic() {
        return mTempNicknameDic;
    }

    public synchronized void addTempNickname(String mobile, String nickname) {
        mTempNicknameDic.put(mobile, nickname);
    }

    public ContactData getWELVEBEXSystemContact() {
        return mWELVEBEXSystemContact;
    }

    public ContactData getFacebookSystemContact() {
        return mFacebookSystemContact;
    }

    public boolean isContactsReady() {
        return mContactsReady;
    }

    /** Reads the address book again and synchronises it with the server, in the background. */
    public void refreshContacts() {
        // Cleared before the task is queued so isContactsReady reports false until the new read
        // finishes. The sync runs after the read on the same thread, so it always sends the fresh
        // address book.
        mContactsReady = false;
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                loadAddressBook();
                synchronizeContacts();
            }
        });
    }

    /** Sends the address book to the server and marks the people it names as app users (blocking). */
    public void synchronizeContacts() {
        try {
            ArrayNode contactArrayNode = ACUtility.getJsonMapper().createArrayNode();
            // The request array is built under the lock, for example
            // [{"Mobile":"+886912345678","Name":"..."}]. The server call is made after the lock is
            // released, so a slow network does not block the synchronized methods.
            synchronized (this) {
                for (ContactData contact : mAddressBookDic.values()) {
                    ObjectNode contactNode = contactArrayNode.addObject();
                    contactNode.put("Mobile", contact.getMobile());
                    contactNode.put("Name", contact.getName());
                }
            }

            JsonNode resultNode = ContactService.synchronizeContact(contactArrayNode);
            // A missing or false IsSuccess leaves every contact unchanged. Exceptions are only
            // logged.
            if (resultNode.path("IsSuccess").asBoolean(false)) {
                updateContactRef(resultNode.path("Data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks address book people as app users: one {Mobile, Photo} object (a type 89 record's
     * content) or an array of them (the contact sync's Data).
     */
    public void updateContactRef(JsonNode contactNode) {
        synchronized (this) {
            // A single object is wrapped in a one-element list, so both input shapes go through
            // one loop.
            Iterable<JsonNode> contactNodes = contactNode.isArray() ? contactNode : Collections.singletonList(contactNode);
            for (JsonNode node : contactNodes) {
                // Mobiles not in the address book are skipped. A node without Mobile looks up "",
                // which never matches because loadAddressBook stores no empty mobiles.
                ContactData contact = mAddressBookDic.get(node.path("Mobile").asText(""));
                if (contact != null) {
                    contact.setE8DUser(true);
                    // An existing photo is overwritten only when the node carries a non-null
                    // Photo.
                    if (node.hasNonNull("Photo")) {
                        contact.setPhotoFileName(node.get("Photo").asText());
                    }
                }
            }
        }
        // The notification is sent after the lock is released.
        sendContactRefreshedNotify();
    }

    /** Keeps a channel's name, icon, background and SN, as a contact keyed by its ADNo. */
    public synchronized void updateADInfo(ADInfoData adInfo) {
        // A second call with the same ADNo replaces the earlier entry. Every call rewrites the
        // whole channel file.
        mADInfoDic.put(adInfo.getADNO(), adInfo);
        putADContact(adInfo);
        saveChannelDic();
    }

    /** Fetches a private channel's information from the server and keeps it (blocking). */
    public void updatePrivateChannelInfo(String channelID) {
        try {
            JsonNode resultNode = PrivateChannelService.getPrivateChannelInfo(channelID);
            // Without IsSuccess and a Data node, nothing is stored.
            if (resultNode.path("IsSuccess").asBoolean(false) && resultNode.has("Data")) {
                PrivateChannelData channelData = PrivateChannelData.transferJsonNodeToObjectData(resultNode.get("Data"));
                // If the server's data has no ChannelID, the requested id is used, so the entry is
                // never stored under an empty or null key.
                if (ACUtility.isNullOrEmptyString(channelData.getChannelID())) {
                    channelData.setChannelID(channelID);
                }
                setPrivateChannelData(channelData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setPrivateChannelData(PrivateChannelData privateChannelData) {
        mPrivateChannelDic.put(privateChannelData.getChannelID(), privateChannelData);
        saveChannelDic();
    }

    public synchronized void removePrivateChannelData(String channelID) {
        mPrivateChannelDic.remove(channelID);
        saveChannelDic();
    }

    /**
     * Callers hold the lock. The ADNo goes into the mobile field so the channel can be looked up
     * in mContactDic the same way as a person.
     */
    private void putADContact(ADInfoData adInfo) {
        ContactData contact = new ContactData();
        contact.setMobile(adInfo.getADNO());
        contact.setName(adInfo.getName());
        contact.setPhotoFileName(adInfo.getIcon());
        contact.setBackgroundFileName(adInfo.getBackground());
        mContactDic.put(adInfo.getADNO(), contact);
        mADSNDic.put(adInfo.getADNO(), String.valueOf(adInfo.getSN()));
    }

    private synchronized void rebuildContactDic() {
        // Insertion order sets precedence: address book first, then the system contacts, then the
        // channels, with later puts winning. An ADNo equal to a mobile therefore shows the
        // channel.
        HashMap<String, ContactData> contactDic = new HashMap<>(mAddressBookDic);
        contactDic.put(mWELVEBEXSystemContact.getMobile(), mWELVEBEXSystemContact);
        contactDic.put(mFacebookSystemContact.getMobile(), mFacebookSystemContact);
        mContactDic = contactDic;
        for (ADInfoData adInfo : mADInfoDic.values()) {
            putADContact(adInfo);
        }
    }

    private void loadAddressBook() {
        HashMap<String, ContactData> addressBookDic = new HashMap<>();
        Cursor cursor = null;
        try {
            // Queries every phone row, so a person with several numbers yields several entries,
            // one for each distinct number.
            cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String mobile = toInternationalMobile(cursor.getString(1));
                // The first row for each international number wins. For example, "0912 345 678"
                // and "+886912345678" collapse into one entry. Numbers without digits are skipped.
                if (mobile.length() > 0 && !addressBookDic.containsKey(mobile)) {
                    ContactData contact = new ContactData();
                    contact.setMobile(mobile);
                    // A missing display name is stored as "", never null.
                    contact.setName(cursor.isNull(0) ? "" : cursor.getString(0));
                    addressBookDic.put(mobile, contact);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Runs even when the query failed, so the rows read before the failure are published and
        // the ready flag still turns true. The swap and the rebuild share one lock hold, so no
        // caller sees a new address book paired with an old combined map.
        synchronized (this) {
            mAddressBookDic = addressBookDic;
            rebuildContactDic();
        }
        mContactsReady = true;
        sendContactRefreshedNotify();
    }

    /** "0912-345 678" with the user's +886 gives "+886912345678"; "00" stands for "+"; no digits give "". */
    private static String toInternationalMobile(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9+]", "");
        // A number that already starts with "+" is kept as it is, apart from the stripped
        // characters. An empty result stays "".
        if (digits.isEmpty() || digits.startsWith("+")) {
            return digits;
        }
        if (digits.startsWith("00")) {
            return "+" + digits.substring(2);
        }
        // One leading 0 is dropped before the country code is added. Without a leading 0, the code
        // is simply prefixed, so "912345678" becomes "+886912345678".
        String countryCode = WELVEBEXApplication.getUserInfoSingletonInstance().getCountryCode();
        return countryCode + (digits.startsWith("0") ? digits.substring(1) : digits);
    }

    private void sendContactRefreshedNotify() {
        WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent("ACTION_CONTACT_REFRESHED_NOTIFY"));
    }

    /**
     * A missing file leaves both maps empty. A parse error partway through keeps the entries read
     * so far.
     */
    private void loadChannelDic() {
        try {
            File file = mContext.getFileStreamPath(CHANNELDIC_FILENAME);
            if (file.exists()) {
                JsonNode rootNode = ACUtility.readJsonNode(mContext.openFileInput(CHANNELDIC_FILENAME));
                for (JsonNode adNode : rootNode.path("AD")) {
                    ADInfoData adInfo = ADInfoData.transferJsonNodeToObjectData(adNode);
                    mADInfoDic.put(adInfo.getADNO(), adInfo);
                }
                for (JsonNode channelNode : rootNode.path("PrivateChannel")) {
                    PrivateChannelData channelData = PrivateChannelData.transferJsonNodeToObjectData(channelNode);
                    mPrivateChannelDic.put(channelData.getChannelID(), channelData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every caller holds the lock. AD info is written as Jackson's tree of the bean, and private
     * channels as six named fields each.
     */
    private void saveChannelDic() {
        try {
            ObjectNode rootNode = ACUtility.getJsonMapper().createObjectNode();
            ArrayNode adArrayNode = rootNode.putArray("AD");
            for (ADInfoData adInfo : mADInfoDic.values()) {
                adArrayNode.add(ACUtility.getJsonMapper().valueToTree(adInfo));
            }
            ArrayNode channelArrayNode = rootNode.putArray("PrivateChannel");
            for (PrivateChannelData channelData : mPrivateChannelDic.values()) {
                ObjectNode channelNode = channelArrayNode.addObject();
                channelNode.put("ChannelID", channelData.getChannelID());
                channelNode.put("Name", channelData.getName());
                channelNode.put("Icon", channelData.getIcon());
                channelNode.put("Background", channelData.getBackground());
                channelNode.put("Description", channelData.getDescription());
                channelNode.put("UserNo", channelData.getUserNo());
            }
            ACUtility.getJsonMapper().writeValue(mContext.openFileOutput(CHANNELDIC_FILENAME, Context.MODE_PRIVATE), rootNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
