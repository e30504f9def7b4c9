/*
 * Base chat row for one message record. createFromMsgLogRecipient picks a subclass by message
 * type. setMsgData stores the record, formats its time and runs loadContactInfo, which reads the
 * user and contact singletons to decide the sender nickname, the icon and whether the nickname
 * shows. Subclasses override setMsgData, call it first and then set their item type and content,
 * so the base never touches content. writeToParcel and the Parcel constructors share one field
 * order, and subclasses append their own data after this block.
 */
package com.welvebex.app.data.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.ContactsSingleton;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.MsgCommandItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

public class ChatMsgItemData
        extends ChatItemData
        implements Parcelable {

    /**
     * Holds the caller's own record object rather than a copy, so a status change made through it,
     * as the photo and video rows do, is seen wherever that record is held.
     */
    protected MsgLogRecipientData mMsgData;
    /**
     * True only when the channel type is 3 and the record's mobile is a key of the user's channel
     * dictionary.
     */
    protected boolean mMyChannelChat;

    protected boolean mNicknameShow;
    protected boolean mContentShow;

    /**
     * Set true alongside icons built as download or photo URLs, and false alongside raw contact
     * photo file names.
     */
    protected boolean mUrlIcon;

    protected String mNicknameString;
    protected String mContentString;
    protected String mTimeString;
    protected String mIcon;

    /**
     * Sender name filled by loadContactInfo; it is not among the fields written to the Parcel
     * here.
     */
    protected String mSenderNickname;

    public String getSenderNickname() {
        return mSenderNickname;
    }

    public ChatMsgItemData() {
    }

    /**
     * Picks the item class by message type; types with no chat row give null.
     */
    public static ChatItemData createFromMsgLogRecipient(MsgLogRecipientData msgData) {
        // Only the listed message types get an item. The shown subclass constructors call
        // setMsgData, so a returned item already has its time, sender fields and item type. For
        // example, type 5 yields a ChatMapMsgItemData, while type 8 matches no case.
        ChatMsgItemData tmpData = null;

        switch (msgData.getMsgType()) {
            case 1:
                tmpData = new ChatTextMsgItemData(msgData);
                break;
            case 2:
                tmpData = new ChatVoiceMsgItemData(msgData);
                break;
            case 3:
                tmpData = new ChatVideoMsgItemData(msgData);
                break;
            case 4:
                tmpData = new ChatPhotoMsgItemData(msgData);
                break;
            case 5:
                tmpData = new ChatMapMsgItemData(msgData);
                break;
            case 6:
                tmpData = new ChatContactMsgItemData(msgData);
                break;
            case 7:
                tmpData = new ChatUrlMsgItemData(msgData);
                break;
            case 9:
                tmpData = new ChatEventMsgItemData(msgData);
                break;
            case 11:
                tmpData = new ChatFileMsgItemData(msgData);
                break;
            case 98:
                tmpData = new ChatChannelMsgItemData(msgData);
                break;
        }

        return tmpData;
    }

    public void loadContactInfo() {
        try {
            if (mMsgData != null) {
                UserInfoSingleton userInfoSingleton = WELVEBEXApplication.getUserInfoSingletonInstance();
                ContactsSingleton contactsSingleton = WELVEBEXApplication.getContactsSingletonInstance();

                // Only this flag is reset on every call. The other fields are assigned just on the
                // branch that applies and otherwise keep their earlier values.
                mMyChannelChat = false;
                // channel type 3 is a channel chat
                if (mMsgData.getChannelType() == 3) {
                    // A channel chat counts as the user's own only if its mobile is a key in
                    // getMyChannelDic; otherwise the regular sender branches below run.
                    mMyChannelChat = userInfoSingleton.getMyChannelDic().containsKey(mMsgData.getMobile());
                }

                if (mMyChannelChat) {

                    // in/out 1 is an outgoing message
                    if(mMsgData.getInOut() == 1) {
                        // Outgoing in the user's own channel: the sender is the contact entry
                        // looked up by the record's mobile, and its photo becomes a download URL.
                        ContactData contactData = contactsSingleton.getContactDic().get(mMsgData.getMobile());

                        if (contactData != null) {
                            mSenderNickname = contactData.getName();
                            mIcon = ACUtility.getADDownloadUrlPathString(contactData.getPhotoFileName());
                            mUrlIcon = true;
                        } else {
                            mIcon = null;
                        }

                        // The recipient comes from the ChatRecipients JSON. A non-empty Nickname
                        // wins; otherwise Mobile is used with +8869 rewritten to 09, so
                        // {"Mobile":"+88691234"} gives "To 091234".
                        if (!ACUtility.isNullOrEmptyString(mMsgData.getChatRecipients())) {
                            String tmpNickname = "";
                            try {
                                JsonNode jsonNode = ACUtility.readJsonNode(mMsgData.getChatRecipients());
                                if (jsonNode.has("Nickname") && !ACUtility.isNullOrEmptyString(jsonNode.get("Nickname").asText())) {
                                    tmpNickname = jsonNode.get("Nickname").asText();
                                } else if (jsonNode.has("Mobile") && !ACUtility.isNullOrEmptyString(jsonNode.get("Mobile").asText())) {
                                    tmpNickname = jsonNode.get("Mobile").asText().replace("+8869", "09");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs even when parsing throws, so unreadable JSON leaves
                                // tmpNickname empty and the nickname hidden.
                                if (!ACUtility.isNullOrEmptyString(tmpNickname)) {
                                    mNicknameString = "To " + tmpNickname;
                                    mNicknameShow = true;
                                } else {
                                    mNicknameShow = false;
                                }
                            }
                        } else {
                            mNicknameShow = false;
                        }
                    } else {
                        // Incoming in the user's own channel: the nickname shows unless the
                        // recipient JSON yields no name, and mUrlIcon is false on this whole path.
                        mNicknameShow = true;
                        mUrlIcon = false;

                        if (!ACUtility.isNullOrEmptyString(mMsgData.getChatRecipients())) {
                            String tmpNickname = "";
                            try {
                                JsonNode jsonNode = ACUtility.readJsonNode(mMsgData.getChatRecipients());
                                if (jsonNode.has("Nickname") && !ACUtility.isNullOrEmptyString(jsonNode.get("Nickname").asText())) {
                                    tmpNickname = jsonNode.get("Nickname").asText();
                                } else if (jsonNode.has("Mobile") && !ACUtility.isNullOrEmptyString(jsonNode.get("Mobile").asText())) {
                                    tmpNickname = jsonNode.get("Mobile").asText().replace("+8869", "09");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (!ACUtility.isNullOrEmptyString(tmpNickname)) {
                                    // Same JSON rule as the outgoing branch, but with no "To "
                                    // prefix. The name also becomes the sender nickname, and mIcon
                                    // is left as it was.
                                    mNicknameString = tmpNickname;
                                    mSenderNickname = mNicknameString;
                                    mNicknameShow = true;
                                } else {
                                    mNicknameShow = false;
                                }
                            }
                        } else {
                            // With no recipients, the name falls back to the contact entry for the
                            // mobile, else to the mobile itself; for example, +88691234 shows as
                            // 091234 and +1555 stays unchanged.
                            ContactData contactData = contactsSingleton.getContactDic().get(mMsgData.getMobile());

                            if (contactData != null) {
                                mNicknameString = contactData.getName();
                                mIcon = contactData.getPhotoFileName();
                            } else {
                                mIcon = null;

                                if (mMsgData.getMobile().startsWith("+8869")) {
                                    mNicknameString = mMsgData.getMobile().replace("+8869", "09");
                                } else {
                                    mNicknameString = mMsgData.getMobile();
                                }
                            }
                            mSenderNickname = mNicknameString;
                        }
                    }
                } else {
                    // Outside the user's own channel, an outgoing row is the user: own nickname
                    // and photo URL, with the nickname hidden.
                    if (mMsgData.getInOut() == 1) {
                        mSenderNickname = WELVEBEXApplication.getUserInfoSingletonInstance().getNickname();
                        mNicknameShow = false;
                        mIcon = userInfoSingleton.getUserPhotoUrl();
                        mUrlIcon = true;
                    } else {
                        // Incoming: a known contact supplies the name and photo; otherwise the
                        // mobile, with +8869 shown as 09, is the name and there is no icon.
                        ContactData contactData = contactsSingleton.getContactDic().get(mMsgData.getMobile());

                        if (contactData != null) {
                            mNicknameString = contactData.getName();
                            mSenderNickname = contactData.getName();

                            // For a channel not owned by the user, the contact photo becomes a
                            // download URL; other channel types keep the raw file name with
                            // mUrlIcon false.
                            if (mMsgData.getChannelType() == 3) {
                                mIcon = ACUtility.getADDownloadUrlPathString(contactData.getPhotoFileName());
                                mUrlIcon = true;
                            } else {
                                mIcon = contactData.getPhotoFileName();
                                mUrlIcon = false;
                            }
                        } else {
                            if (mMsgData.getMobile().startsWith("+8869")) {
                                mNicknameString = mMsgData.getMobile().replace("+8869", "09");
                                mSenderNickname = mNicknameString;
                                mIcon = null;
                            } else {
                                mNicknameString = mMsgData.getMobile();
                                mSenderNickname = mNicknameString;
                                mIcon = null;
                            }
                        }

                        // Channel types 1 and 2 show the sender name, and 0 and 3 hide it; any
                        // other value leaves mNicknameShow as it was.
                        switch (mMsgData.getChannelType()) {
                            case 0:
                                mNicknameShow = false;
                                break;
                            case 1:
                                mNicknameShow = true;
                                break;
                            case 2:
                                mNicknameShow = true;
                                break;
                            case 3:
                                mNicknameShow = false;
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the method with only the fields assigned so far, and nothing is
            // rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Formats the record's create time with ACUtility.getHHmmDateString; if that throws, for
     * example with no record set, mTimeString keeps its previous value.
     */
    public void updateTimeString() {
        try {
            mTimeString = ACUtility.getHHmmDateString(mMsgData.getCreateTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new list on each call holding one MsgCommandItemData(1), so callers may change it
     * without affecting other rows.
     */
    public ArrayList<MsgCommandItemData> getCommandList() {
        ArrayList<MsgCommandItemData> msgCommandItemDataArrayList = new ArrayList<>();
        try {
            msgCommandItemDataArrayList.add(new MsgCommandItemData(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgCommandItemDataArrayList;
    }

    public MsgLogRecipientData getMsgData() {
        return mMsgData;
    }

    /**
     * The time is formatted before loadContactInfo runs, and neither step reads the other's
     * output. Subclasses call this first and set their item type and content afterwards.
     */
    public void setMsgData(MsgLogRecipientData msgData) {
        try {
            mMsgData = msgData;
            updateTimeString();
            loadContactInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isNicknameShow() {
        return mNicknameShow;
    }

    public boolean isContentShow() {
        return mContentShow;
    }

    public String getNicknameString() {
        return mNicknameString;
    }

    public String getContentString() {
        return mContentString;
    }

    public String getTimeString() {
        return mTimeString;
    }

    public boolean isUrlIcon() {
        return mUrlIcon;
    }

    public String getIcon() {
        return mIcon;
    }

    public boolean isMyChannelChat() {
        return mMyChannelChat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base ChatItemData data goes first, matching the Parcel constructors, which call super
        // before reading anything here.
        super.writeToParcel(dest, flags);

        try {

            // The order must match both Parcel constructors exactly: record, then the four flags
            // as one boolean array, then the four strings. Subclasses append after this, as
            // ChatPhotoMsgItemData does with its thumbnail URL.
            dest.writeParcelable(mMsgData, flags);
            dest.writeBooleanArray(new boolean[]{
                    mMyChannelChat,
                    mNicknameShow,
                    mContentShow,
                    mUrlIcon
            });

            dest.writeString(mNicknameString);
            dest.writeString(mContentString);
            dest.writeString(mTimeString);
            dest.writeString(mIcon);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read failures are caught, so a malformed Parcel yields an item holding only the fields read
     * before the error.
     */
    protected ChatMsgItemData(Parcel in) {
        super(in);

        try {
            mMsgData = in.readParcelable(MsgLogRecipientData.class.getClassLoader());
            // The size must equal the four flags written in writeToParcel, and the indexes follow
            // that same order.
            boolean[] booleanArray = new boolean[4];

            in.readBooleanArray(booleanArray);

            mMyChannelChat = booleanArray[0];
            mNicknameShow = booleanArray[1];
            mContentShow = booleanArray[2];
            mUrlIcon = booleanArray[3];

            mNicknameString = in.readString();
            mContentString = in.readString();
            mTimeString = in.readString();
            mIcon = in.readString();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reads as the constructor above; only the call to ChatItemData differs, passing itemType
     * through.
     */
    protected ChatMsgItemData(int itemType, Parcel in) {
        super(itemType, in);

        try {
            mMsgData = in.readParcelable(MsgLogRecipientData.class.getClassLoader());
            boolean[] booleanArray = new boolean[4];

            in.readBooleanArray(booleanArray);

            mMyChannelChat = booleanArray[0];
            mNicknameShow = booleanArray[1];
            mContentShow = booleanArray[2];
            mUrlIcon = booleanArray[3];

            mNicknameString = in.readString();
            mContentString = in.readString();
            mTimeString = in.readString();
            mIcon = in.readString();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a plain ChatMsgItemData; each shown subclass declares its own CREATOR so its extra
     * data and class survive unparcelling.
     */
    public static final Creator<ChatMsgItemData> CREATOR = new Creator<ChatMsgItemData>() {
        @Override
        public ChatMsgItemData createFromParcel(Parcel in) {
            return new ChatMsgItemData(in);
        }

        @Override
        public ChatMsgItemData[] newArray(int size) {
            return new ChatMsgItemData[size];
        }
    };

}
