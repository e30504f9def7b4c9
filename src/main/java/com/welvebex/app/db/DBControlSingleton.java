/*
 * Stores chat messages and per-conversation summaries in SQLite behind one process-wide object;
 * every public instance method is synchronized on it, so each call sees and writes the tables
 * without interleaving. getInstance rebinds the helper to the caller's application context before
 * returning it. Every conversation query pairs conversationWhere with conversationArgs, which
 * choose the same key column per channel type, so the two must change together. The conversation
 * upsert and the conversation delete each run in one transaction, and message rows map back to
 * objects through selectMessages, which reads null text as "".
 */
package com.welvebex.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.NewMsgLogData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's SQLite database. MsgLogRecipient holds one row per message, NewMsgLog one row per
 * conversation (its last message and unread count). A conversation is keyed by its channel type
 * and Mobile (types 0 and 3), ChatID (1) or ChannelID (2); replies (type -1) hang under their
 * subject's BatchID in ChannelID and have no conversation row. CreateTimeValue (milliseconds of
 * CreateTime) gives the time order.
 */
public class DBControlSingleton
{
    private static final String DB_NAME = "welvebex.db";

    /**
     * onUpgrade is empty, so raising this runs no migration and existing tables keep the schema
     * onCreate made.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_MSG = "MsgLogRecipient";

    private static final String TABLE_NEW_MSG_LOG = "NewMsgLog";

    /**
     * _id breaks ties, so messages with equal CreateTimeValue stay in insert order;
     * ORDER_NEWEST_FIRST is the exact reverse, which selectNewestMessages relies on when it flips
     * the list back.
     */
    private static final String ORDER_OLDEST_FIRST = "CreateTimeValue ASC, _id ASC";

    private static final String ORDER_NEWEST_FIRST = "CreateTimeValue DESC, _id DESC";

    /**
     * Appended after conversationWhere, hence the leading space and AND; only rows with InOut 1
     * and FileStatus 0 or 1 match.
     */
    private static final String NOT_YET_SUCCESS = " AND InOut = 1 AND FileStatus IN (0, 1)";

    private static DBControlSingleton instance = null;

    /**
     * The application context the helper was opened for; open compares against it by reference.
     */
    private Context mContext = null;

    private DBOpenHelper mDBOpenHelper = null;

    private DBControlSingleton()
    {
    }

    /**
     * One instance for the process; it opens the database of the application that asks, so a
     * new Application (as each Robolectric test makes) gets its own database while the singletons
     * holding this instance stay valid.
     */
    public static synchronized DBControlSingleton getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DBControlSingleton();
        }

        // When getApplicationContext returns null the given context is used as it is.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Called on every getInstance; with the same application context it changes nothing.
        instance.open(appContext);

        return instance;
    }

    private synchronized void open(Context appContext)
    {
        // A different application context (a new Application) closes the old helper and opens one
        // bound to the new context.
        if (mContext != appContext)
        {
            if (mDBOpenHelper != null)
            {
                mDBOpenHelper.close();
            }
            mContext = appContext;
            mDBOpenHelper = new DBOpenHelper(appContext);
        }
    }

    public synchronized void close()
    {
        if (mDBOpenHelper != null)
        {
            // The helper is kept, so a later getDB reopens the database through
            // getWritableDatabase.
            mDBOpenHelper.close();
        }
    }

    private SQLiteDatabase getDB()
    {
        // getWritableDatabase opens the file on first use and runs DBOpenHelper.onCreate when the
        // database does not exist yet.
        return mDBOpenHelper.getWritableDatabase();
    }

    /**
     * Stores a message and, except for a reply, brings its conversation row up to it; incoming
     * messages add one to the conversation's unread count.
     */
    public synchronized boolean insertMessage(MsgLogRecipientData msgData, boolean isIncoming)
    {
        boolean isSuccess = insertMessageOnly(msgData);

        // The conversation row changes only after the message row was stored, and never for
        // replies (type -1).
        if (isSuccess && msgData.getChannelType() != -1)
        {
            updateNewMsgLog(msgData, isIncoming);
        }

        return isSuccess;
    }

    /**
     * Stores a message and leaves its conversation row alone (history rows).
     */
    public synchronized boolean insertMessageOnly(MsgLogRecipientData msgData)
    {
        ContentValues values = new ContentValues();
        values.put("BatchID", msgData.getBatchID());
        values.put("MsgType", msgData.getMsgType());
        values.put("Mobile", msgData.getMobile());
        values.put("ChannelType", msgData.getChannelType());
        values.put("ChannelID", msgData.getChannelID());
        values.put("ChatID", msgData.getChatID());
        values.put("ChatRecipients", msgData.getChatRecipients());
        values.put("Content", msgData.getContent());
        values.put("Content2", msgData.getContent2());
        values.put("CreateTime", msgData.getCreateTime());
        // The numeric time is derived here from CreateTime, so both are always written together;
        // every ordering in this class uses the number.
        values.put("CreateTimeValue", MsgLogRecipientData.getTimeValue(msgData.getCreateTime()));
        values.put("InOut", msgData.getInOut());
        values.put("Status", msgData.getStatus());
        values.put("FileStatus", msgData.getFileStatus());

        // SQLiteDatabase.insert returns -1 on error, which becomes false here.
        return getDB().insert(TABLE_MSG, null, values) != -1;
    }

    /**
     * Makes the message the last one of its conversation, creating the row when it is missing;
     * incoming adds one to the unread count.
     */
    public synchronized void updateNewMsgLog(MsgLogRecipientData msgData, boolean isIncoming)
    {
        // The conversation key and its last-message fields come from transferData of the message.
        NewMsgLogData newMsgLog = NewMsgLogData.transferData(msgData);
        String where = conversationWhere(newMsgLog.getChannelType());
        String[] whereArgs = conversationArgs(newMsgLog.getChannelType(), newMsgLog.getMobile(), newMsgLog.getChatID(), newMsgLog.getChannelID());

        ContentValues values = new ContentValues();
        values.put("Mobile", newMsgLog.getMobile());
        values.put("ChannelType", newMsgLog.getChannelType());
        values.put("ChannelID", newMsgLog.getChannelID());
        values.put("ChatID", newMsgLog.getChatID());
        values.put("ChatRecipients", newMsgLog.getChatRecipients());
        values.put("BatchID", newMsgLog.getBatchID());
        values.put("MsgType", newMsgLog.getMsgType());
        values.put("Content", newMsgLog.getContent());
        values.put("Content2", newMsgLog.getContent2());
        values.put("CreateTime", newMsgLog.getCreateTime());
        values.put("CreateTimeValue", MsgLogRecipientData.getTimeValue(newMsgLog.getCreateTime()));

        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try
        {
            // Update first, insert only when no row matched. The update leaves UnreadCount alone
            // because values has no such key yet. Example: first incoming message inserts a row
            // with 1; a second incoming updates it and then adds one, giving 2; an outgoing
            // message only updates it.
            if (db.update(TABLE_NEW_MSG_LOG, values, where, whereArgs) == 0)
            {
                values.put("UnreadCount", isIncoming ? 1 : 0);
                db.insert(TABLE_NEW_MSG_LOG, null, values);
            }
            else if (isIncoming)
            {
                // where holds the same two placeholders as the update, so the same whereArgs bind.
                db.execSQL("UPDATE " + TABLE_NEW_MSG_LOG + " SET UnreadCount = UnreadCount + 1 WHERE " + where, whereArgs);
            }
            // Without this mark endTransaction rolls the update and insert back.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public synchronized void clearNewMsgLogUnreadCount(NewMsgLogData newMsgLog)
    {
        // Keyed the same way as updateNewMsgLog, so it clears the row that method maintains.
        clearUnreadCount(newMsgLog.getChannelType(), conversationArgs(newMsgLog.getChannelType(), newMsgLog.getMobile(), newMsgLog.getChatID(), newMsgLog.getChannelID()));
    }

    public synchronized void clearNewMsgLogUnreadCount(MsgLogRecipientData msgData)
    {
        clearUnreadCount(msgData.getChannelType(), conversationArgs(msgData));
    }

    private void clearUnreadCount(int channelType, String[] whereArgs)
    {
        ContentValues values = new ContentValues();
        values.put("UnreadCount", 0);
        // No matching conversation row means nothing changes.
        getDB().update(TABLE_NEW_MSG_LOG, values, conversationWhere(channelType), whereArgs);
    }

    public synchronized int selectMsgLogRecipientCount(NewMsgLogData newMsgLog)
    {
        return countMessages(newMsgLog.getChannelType(), conversationArgs(newMsgLog.getChannelType(), newMsgLog.getMobile(), newMsgLog.getChatID(), newMsgLog.getChannelID()));
    }

    public synchronized int selectMsgLogRecipientCount(MsgLogRecipientData msgData)
    {
        return countMessages(msgData.getChannelType(), conversationArgs(msgData));
    }

    private int countMessages(int channelType, String[] whereArgs)
    {
        // Counts message rows, not conversation rows; for type -1 this is the number of replies
        // under the subject BatchID.
        Cursor cursor = getDB().rawQuery("SELECT COUNT(*) FROM " + TABLE_MSG + " WHERE " + conversationWhere(channelType), whereArgs);
        try
        {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * The newest maxRows messages of the conversation, oldest first.
     */
    public synchronized ArrayList<MsgLogRecipientData> selectMsgLogRecipient(NewMsgLogData newMsgLog, int maxRows)
    {
        return selectNewestMessages(newMsgLog.getChannelType(), conversationArgs(newMsgLog.getChannelType(), newMsgLog.getMobile(), newMsgLog.getChatID(), newMsgLog.getChannelID()), maxRows);
    }

    public synchronized ArrayList<MsgLogRecipientData> selectMsgLogRecipient(MsgLogRecipientData msgData, int maxRows)
    {
        return selectNewestMessages(msgData.getChannelType(), conversationArgs(msgData), maxRows);
    }

    private ArrayList<MsgLogRecipientData> selectNewestMessages(int channelType, String[] whereArgs, int maxRows)
    {
        // Example: with 50 messages and maxRows 20, the query returns the 50th down to the 31st,
        // and the reverse gives the 31st up to the 50th. A negative maxRows means no limit in
        // SQLite.
        ArrayList<MsgLogRecipientData> msgList = selectMessages(conversationWhere(channelType), whereArgs, ORDER_NEWEST_FIRST, String.valueOf(maxRows));
        Collections.reverse(msgList);
        return msgList;
    }

    /**
     * The oldest message of the conversation; an empty message (all fields "" or 0) when there is
     * none.
     */
    public synchronized MsgLogRecipientData selectTheEarliestMsgLogRecipient(NewMsgLogData newMsgLog)
    {
        ArrayList<MsgLogRecipientData> msgList = selectMessages(conversationWhere(newMsgLog.getChannelType()),
                conversationArgs(newMsgLog.getChannelType(), newMsgLog.getMobile(), newMsgLog.getChatID(), newMsgLog.getChannelID()),
                ORDER_OLDEST_FIRST, "1");
        return msgList.size() > 0 ? msgList.get(0) : new MsgLogRecipientData();
    }

    public synchronized void updateMessageStatus(ArrayList<String> batchIDs, int status)
    {
        // An empty list writes nothing.
        if (batchIDs.size() > 0)
        {
            StringBuilder where = new StringBuilder("BatchID IN (");
            // One placeholder per BatchID, e.g. three IDs give "BatchID IN (?, ?, ?)", bound from
            // batchIDs in the same order.
            for (int i = 0; i < batchIDs.size(); i++)
            {
                where.append(i == 0 ? "?" : ", ?");
            }
            where.append(")");

            ContentValues values = new ContentValues();
            values.put("Status", status);
            getDB().update(TABLE_MSG, values, where.toString(), batchIDs.toArray(new String[batchIDs.size()]));
        }
    }

    /**
     * Stores the message's FileStatus and CreateTime (a sent message takes the server's time);
     * the conversation row follows the time when this is its last message.
     */
    public synchronized void updateMessageFileStatus(MsgLogRecipientData msgData)
    {
        String[] whereArgs = new String[] { msgData.getBatchID() };
        // Computed once so both tables receive the same number.
        long timeValue = MsgLogRecipientData.getTimeValue(msgData.getCreateTime());

        ContentValues values = new ContentValues();
        values.put("FileStatus", msgData.getFileStatus());
        values.put("CreateTime", msgData.getCreateTime());
        values.put("CreateTimeValue", timeValue);
        getDB().update(TABLE_MSG, values, "BatchID = ?", whereArgs);

        ContentValues logValues = new ContentValues();
        logValues.put("CreateTime", msgData.getCreateTime());
        logValues.put("CreateTimeValue", timeValue);
        // The conversation row matches only while its BatchID is this message's, that is while
        // updateNewMsgLog last stored this message; otherwise nothing changes. NewMsgLog has no
        // FileStatus column, so only the time is copied.
        getDB().update(TABLE_NEW_MSG_LOG, logValues, "BatchID = ?", whereArgs);
    }

    public synchronized int selectNewMsgLogCount()
    {
        Cursor cursor = getDB().rawQuery("SELECT COUNT(*) FROM " + TABLE_NEW_MSG_LOG, null);
        try
        {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * The newest maxRows conversations, newest first.
     */
    public synchronized ArrayList<NewMsgLogData> selectAllNewMsgLog(int maxRows)
    {
        ArrayList<NewMsgLogData> logList = new ArrayList<NewMsgLogData>();
        // Null columns select every column; CreateTimeValue is used for ordering and is not copied
        // into the objects.
        Cursor cursor = getDB().query(TABLE_NEW_MSG_LOG, null, null, null, null, null, ORDER_NEWEST_FIRST, String.valueOf(maxRows));
        try
        {
            while (cursor.moveToNext())
            {
                NewMsgLogData newMsgLog = new NewMsgLogData();
                newMsgLog.setMobile(getString(cursor, "Mobile"));
                newMsgLog.setChannelType(getInt(cursor, "ChannelType"));
                newMsgLog.setChannelID(getString(cursor, "ChannelID"));
                newMsgLog.setChatID(getString(cursor, "ChatID"));
                newMsgLog.setChatRecipients(getString(cursor, "ChatRecipients"));
                newMsgLog.setBatchID(getString(cursor, "BatchID"));
                newMsgLog.setMsgType(getInt(cursor, "MsgType"));
                newMsgLog.setContent(getString(cursor, "Content"));
                newMsgLog.setContent2(getString(cursor, "Content2"));
                newMsgLog.setCreateTime(getString(cursor, "CreateTime"));
                newMsgLog.setUnreadCount(getInt(cursor, "UnreadCount"));
                logList.add(newMsgLog);
            }
        }
        finally
        {
            cursor.close();
        }
        return logList;
    }

    /**
     * The conversation's voice, video, photo and file messages.
     */
    public synchronized List<MsgLogRecipientData> selectAllMsgContainFile(NewMsgLogData newMsgLog)
    {
        // No limit, so every matching message is returned, oldest first.
        return selectMessages(conversationWhere(newMsgLog.getChannelType()) + " AND MsgType IN (2, 3, 4, 11)",
                conversationArgs(newMsgLog.getChannelType(), newMsgLog.getMobile(), newMsgLog.getChatID(), newMsgLog.getChannelID()),
                ORDER_OLDEST_FIRST, null);
    }

    /**
     * Whether another message (another BatchID) refers to the same file.
     */
    public synchronized boolean checkMsgFileIsInUse(MsgLogRecipientData msgData)
    {
        // BatchID <> ? leaves the message itself out, so a count above 0 means another row has the
        // same MsgType and Content.
        Cursor cursor = getDB().rawQuery("SELECT COUNT(*) FROM " + TABLE_MSG + " WHERE MsgType = ? AND Content = ? AND BatchID <> ?",
                new String[] { String.valueOf(msgData.getMsgType()), msgData.getContent(), msgData.getBatchID() });
        try
        {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Deletes the conversation row and all its messages.
     */
    public synchronized boolean deleteAllMessage(NewMsgLogData newMsgLog)
    {
        return deleteConversation(newMsgLog.getChannelType(), conversationArgs(newMsgLog.getChannelType(), newMsgLog.getMobile(), newMsgLog.getChatID(), newMsgLog.getChannelID()));
    }

    public synchronized boolean deleteAllMessage(MsgLogRecipientData msgData)
    {
        return deleteConversation(msgData.getChannelType(), conversationArgs(msgData));
    }

    private boolean deleteConversation(int channelType, String[] whereArgs)
    {
        // Both tables carry the same key columns, so one where clause and one set of arguments
        // serve both deletes.
        String where = conversationWhere(channelType);
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try
        {
            db.delete(TABLE_MSG, where, whereArgs);
            db.delete(TABLE_NEW_MSG_LOG, where, whereArgs);
            db.setTransactionSuccessful();
            // True whenever no exception is thrown, even if no rows matched.
            return true;
        }
        finally
        {
            db.endTransaction();
        }
    }

    public synchronized boolean deleteMessage(MsgLogRecipientData msgData)
    {
        // Only the message row goes; a conversation row that names this message as its last one
        // stays as it is.
        return getDB().delete(TABLE_MSG, "BatchID = ?", new String[] { msgData.getBatchID() }) > 0;
    }

    public synchronized void deleteAllMessageForPrivateChannel(String channelID)
    {
        // For type 2 only channelID is used as the key; replies of type -1, keyed by their
        // subject's BatchID, are not matched.
        deleteConversation(2, conversationArgs(2, "", "", channelID));
    }

    /**
     * This user's posts to the private channel that are not sent yet (FileStatus 0 or 1), oldest
     * first.
     */
    public synchronized ArrayList<MsgLogRecipientData> selectAllNotYetSuccessMessageForPirvateChannel(String channelID)
    {
        return selectMessages(conversationWhere(2) + NOT_YET_SUCCESS, conversationArgs(2, "", "", channelID), ORDER_OLDEST_FIRST, null);
    }

    /**
     * This user's replies under the subject that are not sent yet, oldest first.
     */
    public synchronized ArrayList<MsgLogRecipientData> selectAllNotYetSuccessMessageForReplyMessage(String subjectBatchID)
    {
        // For type -1 the key is the subject's BatchID, stored in the ChannelID column.
        return selectMessages(conversationWhere(-1) + NOT_YET_SUCCESS, conversationArgs(-1, "", "", subjectBatchID), ORDER_OLDEST_FIRST, null);
    }

    // "ChannelType = ? AND <key column> = ?"
    private static String conversationWhere(int channelType)
    {
        // The default covers types 0 and 3 and any other value.
        switch (channelType)
        {
            case 1:
                return "ChannelType = ? AND ChatID = ?";
            case 2:
            case -1:
                return "ChannelType = ? AND ChannelID = ?";
            default:
                return "ChannelType = ? AND Mobile = ?";
        }
    }

    /**
     * The channel type is passed as text; SQLite's affinity rules convert it for comparison with
     * the INTEGER column.
     */
    private static String[] conversationArgs(int channelType, String mobile, String chatID, String channelID)
    {
        String key;
        switch (channelType)
        {
            case 1:
                key = chatID;
                break;
            case 2:
            case -1:
                key = channelID;
                break;
            default:
                key = mobile;
                break;
        }
        // a key never set reads as "", as the data classes default it
        return new String[] { String.valueOf(channelType), key != null ? key : "" };
    }

    private static String[] conversationArgs(MsgLogRecipientData msgData)
    {
        return conversationArgs(msgData.getChannelType(), msgData.getMobile(), msgData.getChatID(), msgData.getChannelID());
    }

    /**
     * A null limit adds no LIMIT clause; orderBy fixes the list order.
     */
    private ArrayList<MsgLogRecipientData> selectMessages(String where, String[] whereArgs, String orderBy, String limit)
    {
        ArrayList<MsgLogRecipientData> msgList = new ArrayList<MsgLogRecipientData>();
        Cursor cursor = getDB().query(TABLE_MSG, null, where, whereArgs, null, null, orderBy, limit);
        try
        {
            while (cursor.moveToNext())
            {
                MsgLogRecipientData msgData = new MsgLogRecipientData();
                msgData.setBatchID(getString(cursor, "BatchID"));
                msgData.setMsgType(getInt(cursor, "MsgType"));
                msgData.setMobile(getString(cursor, "Mobile"));
                msgData.setChannelType(getInt(cursor, "ChannelType"));
                msgData.setChannelID(getString(cursor, "ChannelID"));
                msgData.setChatID(getString(cursor, "ChatID"));
                msgData.setChatRecipients(getString(cursor, "ChatRecipients"));
                msgData.setContent(getString(cursor, "Content"));
                msgData.setContent2(getString(cursor, "Content2"));
                msgData.setCreateTime(getString(cursor, "CreateTime"));
                msgData.setInOut(getInt(cursor, "InOut"));
                msgData.setStatus(getInt(cursor, "Status"));
                msgData.setFileStatus(getInt(cursor, "FileStatus"));
                msgList.add(msgData);
            }
        }
        finally
        {
            cursor.close();
        }
        return msgList;
    }

    private static String getString(Cursor cursor, String column)
    {
        // getColumnIndexOrThrow throws IllegalArgumentException for an absent column; SQL NULL
        // text becomes "".
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value != null ? value : "";
    }

    private static int getInt(Cursor cursor, String column)
    {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private static class DBOpenHelper extends SQLiteOpenHelper
    {
        DBOpenHelper(Context context)
        {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Runs once, when the database file does not exist yet.
            db.execSQL("CREATE TABLE " + TABLE_MSG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, BatchID TEXT, MsgType INTEGER, Mobile TEXT, "
                    + "ChannelType INTEGER, ChannelID TEXT, ChatID TEXT, ChatRecipients TEXT, Content TEXT, Content2 TEXT, "
                    + "CreateTime TEXT, CreateTimeValue INTEGER, InOut INTEGER, Status INTEGER, FileStatus INTEGER)");
            // Serves the BatchID lookups of updateMessageStatus, updateMessageFileStatus and
            // deleteMessage.
            db.execSQL("CREATE INDEX MsgLogRecipientBatchID ON " + TABLE_MSG + " (BatchID)");
            // NewMsgLog has no unique key; one row per conversation is kept only by the
            // update-then-insert in updateNewMsgLog.
            db.execSQL("CREATE TABLE " + TABLE_NEW_MSG_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, Mobile TEXT, ChannelType INTEGER, "
                    + "ChannelID TEXT, ChatID TEXT, ChatRecipients TEXT, BatchID TEXT, MsgType INTEGER, Content TEXT, Content2 TEXT, "
                    + "CreateTime TEXT, CreateTimeValue INTEGER, UnreadCount INTEGER)");
        }

        /**
         * Empty, so nothing runs when DB_VERSION rises.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}
