/*
 * Polls the server for new messages and routes each one by its numeric type. Read receipts update
 * stored status, most types are stored and collected into a batch, contact and ad-info payloads
 * refresh the contacts cache, and embedded messages are inserted one at a time. Results reach
 * listeners as local broadcasts, and getNewMessageProcess also returns an enum so the caller can
 * decide whether to play sound. The two delete methods remove attached voice, image, video or
 * generic files, but only when no other message still uses the file and its canonical path stays
 * inside the matching folder; then they remove the database rows. The contacts cache, database
 * controller and broadcast manager are read once from the application class and shared by every
 * method.
 */
package com.welvebex.app.control;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.api.ADInfoService;
import com.welvebex.app.api.GetMyNewMessageService;
import com.welvebex.app.cache.ContactsSingleton;
import com.welvebex.app.data.ADInfoData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.db.DBControlSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide instance created on first use; the Context argument is not used, because the
 * constructor only reads shared helpers from the application class.
 */
public class MessageControlSingleton{

    private static MessageControlSingleton instance = null;

    private ContactsSingleton mContacts = null;
    private DBControlSingleton mDBCtrl = null;
    private LocalBroadcastManager mBroadcastManager = null;

    /**
     * Outcome of one poll. Nothing means the request failed, the reply was unusable or an
     * exception occurred before any result was chosen. UpdateOnly means the list was an array but
     * nothing in it was stored. The two HasNewMessage values mean at least one message was stored,
     * split by whether any of them has a channel type other than 2.
     */
    public enum NewMsssageProcessResponse {
        NewMsssageProcessResponseNothing,
        NewMsssageProcessResponseUpdateOnly,
        NewMsssageProcessResponseHasNewMessageWithSound,
        NewMsssageProcessResponseHasNewMessageWithOutSound
    }

    private MessageControlSingleton(Context context)
    {
        mContacts = WELVEBEXApplication.getContactsSingletonInstance();
        mDBCtrl = WELVEBEXApplication.getDBControlSingletonInstance();
        mBroadcastManager = WELVEBEXApplication.getLocalBroadcastManagerInstance();
    }

    /**
     * Checks for null both outside and inside the class lock, so only early callers pay for
     * synchronization and two racing threads still build a single instance.
     */
    public static MessageControlSingleton getInstance(Context context)
    {
        if(instance == null)
        {
            synchronized(MessageControlSingleton.class)
            {
                if(instance == null)
                {
                    instance = new MessageControlSingleton(context);
                }
            }
        }
        return instance;
    }

    /**
     * Blocks for the service call and for any ad-info lookups made by checkIsChannel. Any
     * exception is printed and swallowed, and the method returns whatever response had been set so
     * far: Nothing if the failure happened while messages were being parsed or stored.
     */
    public NewMsssageProcessResponse getNewMessageProcess()
    {
        NewMsssageProcessResponse response = NewMsssageProcessResponse.NewMsssageProcessResponseNothing;

        try {

            final JsonNode newMsgNode = GetMyNewMessageService.getNewMessage();

            // Continues only when the reply is not Jackson's NullNode and has an IsSuccess field
            // that converts to true; a missing flag, or one that does not convert to true, counts
            // as failure.
            if(newMsgNode != NullNode.instance && newMsgNode.has("IsSuccess") && newMsgNode.get("IsSuccess").asBoolean(false)) {
                JsonNode msgNods = newMsgNode.get("MessageList");

                if(msgNods.isArray()) {

                    // isNeedReload is set only by the stored-message branch, and isNeedPlaySound
                    // only by a stored message outside channel type 2; together they choose the
                    // response.
                    boolean isNeedReload = false;
                    boolean isNeedPlaySound = false;
                    final Iterator<JsonNode> ite = msgNods.elements();
                    // Holds only the messages stored by the grouped case below; the same list
                    // feeds both the new-message broadcast and the notification broadcast.
                    final ArrayList<MsgLogRecipientData> tmpNewMsgArray = new ArrayList<>();
                    while (ite.hasNext()) {
                        final JsonNode msgNode = ite.next();
                        final MsgLogRecipientData msgData = MsgLogRecipientData.transferJsonNodeToObjectData(msgNode);

                        // Type 0 marks earlier messages as read. Types 89, 99 and 97 only update
                        // caches or insert their own embedded message. The grouped types are
                        // stored and counted as new. Any other type is silently dropped.
                        switch (msgData.getMsgType()) {
                            case 0:
                                updateMsgStatusToRead(msgData);
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                            case 11:
                            case 98:
                            {
                                // Runs before insertion because it may rewrite channel type 0 to
                                // 3, which changes both the stored row and the sound decision made
                                // a few lines later.
                                checkIsChannel(msgData);

                                if(msgData.getMsgType() == 98)
                                {
                                    // For type 98 the content is itself ad-info JSON. The cache is
                                    // refreshed, and the ad's push description is copied into
                                    // content2 before the row is written, so the stored row and
                                    // the broadcast both carry it.
                                    final ADInfoData adInfo = ADInfoData.transferJsonNodeToObjectData(ACUtility.readJsonNode(msgData.getContent()));
                                    mContacts.updateADInfo(adInfo);

                                    msgData.setContent2(adInfo.getPushDescription());
                                }
                                mDBCtrl.insertMessage(msgData, true);
                                tmpNewMsgArray.add(msgData);
                                // One stored message outside channel type 2 is enough to request
                                // sound; a batch made up entirely of channel-type-2 messages is
                                // reported as new but silent.
                                if (msgData.getChannelType() != 2) {
                                    isNeedPlaySound = true;
                                }
                                isNeedReload = true;
                            }
                            break;
                            case 89:
                            {
                                // Type 89 content is contact JSON passed to the contacts cache;
                                // nothing is stored, collected or broadcast for it.
                                final JsonNode contactNode = ACUtility.readJsonNode(msgData.getContent());
                                mContacts.updateContactRef(contactNode);

                            }
                            break;
                            case 99:
                            {
                                // Type 99 only refreshes the ad info. Unlike 98, the message
                                // itself is neither stored nor collected.
                                final ADInfoData adInfo = ADInfoData.transferJsonNodeToObjectData(ACUtility.readJsonNode(msgData.getContent()));
                                mContacts.updateADInfo(adInfo);
                            } break;
                            case 97:
                            {
                                // Type 97 content wraps a complete message. insertWebSendMsgData
                                // stores and broadcasts it on its own, so it never sets
                                // isNeedReload and never reaches the notification path.
                                insertWebSendMsgData(msgData.getContent());
                            }
                            break;
                            default:
                                break;
                        }
                    }

                    if (isNeedReload) {
                        //可以在這裡做第二次排序，讓不同時機的訊息能夠依照時間排列
                        Collections.sort(tmpNewMsgArray, new MsgLogRecipientData());

                        Intent tempIntent = new Intent("ACTION_GET_NEW_MSG");
                        tempIntent.putParcelableArrayListExtra("GET_NEW_MESSAGE_MSG_ARRAY_KEY", tmpNewMsgArray);

                        mBroadcastManager.sendBroadcast(tempIntent);

                        if (isNeedPlaySound) {
                            response = NewMsssageProcessResponse.NewMsssageProcessResponseHasNewMessageWithSound;
                        } else {
                            response = NewMsssageProcessResponse.NewMsssageProcessResponseHasNewMessageWithOutSound;
                        }
                    } else {
                        // When nothing was stored (an empty list, or one holding only receipts or
                        // cache updates), listeners are still told to refresh the conversation
                        // record list.
                        Intent tempIntent = new Intent("ACTION_UPDATE_NEW_MESSAGE_RECORD_LIST");
                        mBroadcastManager.sendBroadcast(tempIntent);

                        response = NewMsssageProcessResponse.NewMsssageProcessResponseUpdateOnly;
                    }

                    // tmpNewMsgArray is filled only where isNeedReload is set, so this block runs
                    // exactly when one of the two HasNewMessage responses was chosen.
                    if(tmpNewMsgArray.size() > 0)
                    {
                        // An activity count of zero or less sends the batch to the notification
                        // receiver. Otherwise sound and vibration are requested only for the
                        // WithSound response, so a silent batch produces neither.
                        if (WELVEBEXApplication.getActivityReatinCount() <= 0)
                        {
                            Intent notificationIntent = new Intent("ACTION_NOTIFICATION_SEND");
                            notificationIntent.putParcelableArrayListExtra("DATA_KEY_OF_NOTIFICATION_MSG_DATAS", tmpNewMsgArray);

                            WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(notificationIntent);
                        }
                        else if(response == NewMsssageProcessResponse.NewMsssageProcessResponseHasNewMessageWithSound)
                        {
                            WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent("ACTION_VIBRATION_AND_SOUND"));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Deletes a whole conversation. File cleanup must come first because selectAllMsgContainFile
     * reads the rows that deleteAllMessage then removes. Files still reported in use by
     * checkMsgFileIsInUse are kept. The method returns deleteAllMessage's result, or false if
     * anything throws before it runs, including an IOException from isInFolder.
     */
    public boolean deleteNewMsgLogData(final NewMsgLogData newMsgLogData)
    {
        boolean isSuccess = false;

        try {

            final List<MsgLogRecipientData> containFileMsgDataList = mDBCtrl.selectAllMsgContainFile(newMsgLogData);

            if(containFileMsgDataList.size() > 0) {

                for (MsgLogRecipientData msgData : containFileMsgDataList) {

                    if(!mDBCtrl.checkMsgFileIsInUse(msgData)) {

                        // Type 2 files live under the voices path, 4 under images with a
                        // small_-prefixed copy beside them, 3 under videos, and 11 under files
                        // with the name read from JSON content; other types have no file.
                        switch (msgData.getMsgType()) {
                            case 2: {
                                final File file = new File(ACUtility.getVoicesPath(), msgData.getContent());
                                // Appending "." makes the folder's canonical path resolve to the
                                // folder itself, which gives isInFolder a normalized prefix to
                                // compare against.
                                if (isInFolder(new File(ACUtility.getVoicesPath(), "."), file)) {
                                    file.delete();
                                }
                            } break;
                            case 4: {

                                final File file = new File(ACUtility.getImagesPath(), msgData.getContent());
                                if (isInFolder(new File(ACUtility.getImagesPath(), "."), file)) {
                                    file.delete();
                                }

                                // Type 4 deletes two files, the full image and its small_ variant,
                                // each checked separately against the images folder.
                                final File smallImageFile = new File(ACUtility.getImagesPath(), "small_" + msgData.getContent());
                                if (isInFolder(new File(ACUtility.getImagesPath(), "."), smallImageFile)) {
                                    smallImageFile.delete();
                                }

                            } break;
                            case 3: {
                                final File file = new File(ACUtility.getVideosPath(), msgData.getContent());
                                if (isInFolder(new File(ACUtility.getVideosPath(), "."), file)) {
                                    file.delete();
                                }

                            } break;
                            case 11: {
                                // Type 11 content is JSON rather than a bare file name, so the
                                // name is extracted before the path is built.
                                final String fileName = ACUtility.getFileMessageDataFromJsonString(msgData.getContent()).getFileName();
                                final File file = new File(ACUtility.getFilesPath(), fileName);
                                if (isInFolder(new File(ACUtility.getFilesPath(), "."), file)) {
                                    file.delete();
                                }
                            } break;
                            default:
                                break;

                        }
                    }
                }
            }

            //刪除對話以及所有訊息
            isSuccess = mDBCtrl.deleteAllMessage(newMsgLogData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Removes one message and its file if unused, then repairs the conversation summary. The
     * unread count is cleared; if no messages remain the whole conversation is deleted, otherwise
     * the summary is rebuilt from the last element of selectMsgLogRecipient. The return value is
     * deleteMessage's result, and an exception in a later step is printed without changing it.
     */
    public boolean deleteMsgLogRecipientData(final MsgLogRecipientData msgLogRecipeintData)
    {
        boolean isSuccess = false;
        try {

            if(!mDBCtrl.checkMsgFileIsInUse(msgLogRecipeintData)) {

                switch (msgLogRecipeintData.getMsgType()) {
                    case 2: {
                        final File file = new File(ACUtility.getVoicesPath(), msgLogRecipeintData.getContent());
                        if (isInFolder(new File(ACUtility.getVoicesPath(), "."), file)) {
                            file.delete();
                        }
                    } break;
                    case 4: {

                        final File file = new File(ACUtility.getImagesPath(), msgLogRecipeintData.getContent());
                        if (isInFolder(new File(ACUtility.getImagesPath(), "."), file)) {
                            file.delete();
                        }

                        final File smallImageFile = new File(ACUtility.getImagesPath(), "small_" + msgLogRecipeintData.getContent());
                        if (isInFolder(new File(ACUtility.getImagesPath(), "."), smallImageFile)) {
                            smallImageFile.delete();
                        }
                    } break;
                    case 3: {
                        final File file = new File(ACUtility.getVideosPath(), msgLogRecipeintData.getContent());
                        if (isInFolder(new File(ACUtility.getVideosPath(), "."), file)) {
                            file.delete();
                        }

                    } break;
                    case 11: {
                        final String fileName = ACUtility.getFileMessageDataFromJsonString(msgLogRecipeintData.getContent()).getFileName();
                        final File file = new File(ACUtility.getFilesPath(), fileName);
                        if (isInFolder(new File(ACUtility.getFilesPath(), "."), file)) {
                            file.delete();
                        }
                    } break;
                    default:
                        break;

                }
            }

            // The row is deleted before counting so the count reflects only the remaining
            // messages. For example, deleting the only message gives a count of 0, and the
            // conversation is then removed.
            isSuccess = mDBCtrl.deleteMessage(msgLogRecipeintData);
            mDBCtrl.clearNewMsgLogUnreadCount(msgLogRecipeintData);

            final int totalMsgDataCount = mDBCtrl.selectMsgLogRecipientCount(msgLogRecipeintData);

            if(totalMsgDataCount == 0) {
                mDBCtrl.deleteAllMessage(msgLogRecipeintData);
            }else
            {
                final List<MsgLogRecipientData> tempMsgLogRecipientList = mDBCtrl.selectMsgLogRecipient(msgLogRecipeintData, 1);
                final MsgLogRecipientData tmpMsgData = tempMsgLogRecipientList.get(tempMsgLogRecipientList.size() - 1);
                if(tmpMsgData != null)
                {
                    mDBCtrl.updateNewMsgLog(tmpMsgData, false);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and, where supported, symbolic
     * links, so a content value like ../x that leaves the folder fails. A trailing separator is
     * added so a sibling folder sharing the prefix does not match: with folder /a/img, the file
     * /a/img2/x fails because it does not start with /a/img/. Throws IOException if a path cannot
     * be resolved.
     */
    private static boolean isInFolder(final File folder, final File file) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Parses the embedded message JSON and stores it with status 2 and a file status chosen by
     * type and direction, then broadcasts it alone on ACTION_GET_NEW_MSG. Nothing happens when
     * parsing yields null or the batch ID is null or empty. Exceptions are printed and swallowed,
     * so the caller's loop continues with the next message.
     */
    private void insertWebSendMsgData(final String msgContent)
    {
        try {
            final MsgLogRecipientData msgData = MsgLogRecipientData.transferJsonNodeToObjectDataByWebSend(ACUtility.readJsonNode(msgContent));

            if(msgData != null && !ACUtility.isNullOrEmptyString(msgData.getBatchID())) {

                msgData.setStatus(2);

                switch (msgData.getMsgType()) {
                    case 2:
                    case 3:
                    case 4:
                    case 11:
                        if (msgData.getInOut() == 1) {
                            //表示檔案未存在此行動裝置，App隨後再進行下載
                            msgData.setFileStatus(4);
                        } else {
                            //表示檔案未下載
                            msgData.setFileStatus(0);
                        }

                        break;
                    default:
                        //其餘的訊息TYPE一律設定為傳送完成
                        msgData.setFileStatus(3);
                        break;
                }

                mDBCtrl.insertMessage(msgData, false);

                final Intent tempIntent = new Intent("ACTION_GET_NEW_MSG");
                final ArrayList<MsgLogRecipientData> tmpList = new ArrayList<>();
                tmpList.add(msgData);
                tempIntent.putParcelableArrayListExtra("GET_NEW_MESSAGE_MSG_ARRAY_KEY", tmpList);
                mBroadcastManager.sendBroadcast(tempIntent);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Content must be a JSON array of batch IDs; empty content, a non-array value or an empty
     * array changes nothing and sends no broadcast. Each element is read with asText, so ["b1", 7]
     * yields b1 and 7.
     */
    private void updateMsgStatusToRead(final MsgLogRecipientData msgData)
    {
        if(msgData.getContent().length() > 0)
        {
            final JsonNode batchIDNodes = ACUtility.readJsonNode(msgData.getContent());

            if(batchIDNodes.isArray())
            {
                final Iterator<JsonNode> ite = batchIDNodes.elements();
                final ArrayList<String> batchIDs = new ArrayList<>();
                while(ite.hasNext())
                {
                    final JsonNode batchIDNode = ite.next();
                    batchIDs.add(batchIDNode.asText());
                }

                if(batchIDs.size() > 0) {
                    //將msgID的status設定為已讀
                    mDBCtrl.updateMessageStatus(batchIDs, 2);

                    //廣播已讀的訊息ID
                    final Intent msgHasBeenReadedIntent = new Intent("ACTION_MSG_HAS_BEEN_READ");
                    msgHasBeenReadedIntent.putStringArrayListExtra("GET_BATCHID_LIST", batchIDs);

                    mBroadcastManager.sendBroadcast(msgHasBeenReadedIntent);
                }
            }
        }
    }

    /**
     * Makes sure channel or ad info is known for a message about to be stored, and may change its
     * channel type. Types 0 and 3 fetch ad info for numbers missing from the contact dictionary,
     * type 2 loads private channel info for new channel IDs, and other types are left alone.
     */
    private void checkIsChannel(final MsgLogRecipientData msgData)
    {
        switch (msgData.getChannelType())
        {
            case 0:
            {
                final String mobile = msgData.getMobile();
                //以 +88690 開頭的號碼視為官方頻道
                if(!WELVEBEXApplication.getContactsSingletonInstance().getFacebookSystemContact().getMobile().equals(mobile) && mobile.startsWith("+88690"))
                {
                    msgData.setChannelType(3);
                    // Only numbers missing from the contact dictionary trigger an ad-info request,
                    // so each poll calls the service only for unseen numbers.
                    if(!mContacts.getContactDic().containsKey(mobile)) {

                        final JsonNode adInfoNode = ADInfoService.getADInfo(mobile);
                        // The fetched node is applied only when it is not NullNode and its IsExist
                        // field converts to true.
                        if (adInfoNode != NullNode.instance && adInfoNode.has("IsExist") && adInfoNode.get("IsExist").asBoolean(false)) {
                            final ADInfoData adInfo = ADInfoData.transferJsonNodeToObjectData(adInfoNode);
                            mContacts.updateADInfo(adInfo);
                        }
                    }
                }
            } break;
            case 3:
            {
                final String adNo = msgData.getMobile();
                // Type 3 messages are already channel messages, so only the dictionary check and
                // fetch apply, with no prefix test.
                if(!mContacts.getContactDic().containsKey(adNo)) {

                    final JsonNode adInfoNode = ADInfoService.getADInfo(adNo);
                    if (adInfoNode != NullNode.instance && adInfoNode.has("IsExist") && adInfoNode.get("IsExist").asBoolean(false)) {
                        final ADInfoData adInfo = ADInfoData.transferJsonNodeToObjectData(adInfoNode);
                        mContacts.updateADInfo(adInfo);
                    }
                }
            } break;
            case 2:
                final String channelID = msgData.getChannelID();
                // An empty channel ID is skipped, and a channel already in the private dictionary
                // is not fetched again.
                if(channelID.length() > 0 && !mContacts.getPrivateChannelDic().containsKey(channelID))
                {
                    mContacts.updatePrivateChannelInfo(channelID);
                }
                break;
            default:
                break;
        }
    }

}
