/*
 * Sends outgoing messages one at a time on a single-thread executor, trying each up to 10 times
 * per pass and re-queuing it when every attempt fails. On success the row's file status becomes 3,
 * the create time may be replaced from the reply, the row is updated and completion broadcasts are
 * sent. stopAllTransmitProcess sets a stop flag and shuts the executor down, and
 * resetMessageTransmitSingleton must run before new work can be queued.
 */
package com.welvebex.app.control;

import android.content.Context;
import android.content.Intent;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.api.MessageService;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.db.DBControlSingleton;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageTransmitSingleton{
    //利用ThreadPool傳送訊息

    private static MessageTransmitSingleton instance = null;
    /**
     * Volatile because reset swaps in a new executor while other threads may call
     * queueMessageTransmit or stopAllTransmitProcess.
     */
    private volatile ExecutorService mMessageExecutorService = null;
    private DBControlSingleton mDBCtrl = null;

    /**
     * Checked by each running task before every attempt, so a stop ends the retry loop after the
     * current attempt.
     */
    private volatile boolean mIsStopped = false;

    private MessageTransmitSingleton(Context context)
    {
        mMessageExecutorService = Executors.newFixedThreadPool(1);
        mDBCtrl = WELVEBEXApplication.getDBControlSingletonInstance();
    }

    public static synchronized MessageTransmitSingleton getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new MessageTransmitSingleton(context);
        }

        return instance;
    }

    /**
     * Always returns true. Between a stop and a reset, execute throws RejectedExecutionException
     * to the caller.
     */
    public boolean queueMessageTransmit(final MsgLogRecipientData msgData)
    {
        mMessageExecutorService.execute(new SendMessageRunnable(msgData));

        return true;
    }

    /**
     * shutdown still starts the tasks already queued, but each one sees mIsStopped and exits
     * without sending.
     */
    public void stopAllTransmitProcess()
    {
        mIsStopped = true;
        synchronized (mMessageExecutorService) {
            mMessageExecutorService.shutdown();
        }
    }

    /**
     * Clears the flag and replaces an executor already shut down with a new one.
     */
    public synchronized void resetMessageTransmitSingleton()
    {
        mIsStopped = false;
        if (mMessageExecutorService.isShutdown()) {
            mMessageExecutorService = Executors.newFixedThreadPool(1);
        }
    }


    private class SendMessageRunnable implements Runnable
    {
        private MsgLogRecipientData mMsgData;
        public SendMessageRunnable(final MsgLogRecipientData msgData)
        {
            mMsgData = msgData;
        }

        @Override
        public void run() {
            try {
                boolean isSuccess = false;
                int failTimes = 0;

                //每次最多嘗試10次，失敗則重新排入佇列
                while(!isSuccess && !mIsStopped && failTimes < 10) {

                    JsonNode responseNode = MessageService.sendMessage(mMsgData);

                    // Failure means a NullNode reply, a missing IsSuccess field, or a flag that
                    // does not convert to true; each failure waits 100 ms before the next attempt.
                    if(responseNode != NullNode.instance && responseNode.has("IsSuccess") && responseNode.get("IsSuccess").asBoolean()) {

                        mMsgData.setFileStatus(3);

                        if(responseNode.has("Data")) {
                            //真正成功傳送後，把server紀錄的傳送時間改成自己的時間.
                            final String msgCreateTime = responseNode.get("Data").asText();
                            mMsgData.setCreateTime(msgCreateTime);
                        }

                        mDBCtrl.updateMessageFileStatus(mMsgData);

                        //通知訊息已經傳送完畢.
                        final Intent sendMsgIntent = new Intent("ACTION_MESSAGE_SEND_COMPLETED_NOTIFY");
                        sendMsgIntent.putExtra("DATA_KEY_OF_SENDING_COMPLETED", mMsgData);
                        WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(sendMsgIntent);

                        // Channel type -1 also triggers a reply-completion broadcast carrying the
                        // same message.
                        if (mMsgData.getChannelType() == -1) {
                            final Intent replyMsgIntent = new Intent("ACTION_REPLY_MESSAGE_TRANSMIT_COMPLETE_NOTIFY");
                            replyMsgIntent.putExtra("DATA_KEY_OF_REPLY_MESSAGE_TRANSMIT", mMsgData);
                            WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(replyMsgIntent);
                        }

                        isSuccess = true;
                    }else
                    {
                        failTimes++;
                        Thread.sleep(100);
                    }
                }

                // After 10 failures the message goes to the back of the queue so other messages
                // get a turn first; a stop exits with fewer failures and does not re-queue.
                if(!isSuccess && failTimes >= 10)
                {
                    queueMessageTransmit(mMsgData);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
