/*
 * Drives a repeating background cycle for a registered user. queueContinuousProcess runs one pass
 * on a single-thread executor: the pass fetches new messages, updates the push device token until
 * the server accepts it, and synchronizes contacts once. When a pass ends, arrangeNextProcess
 * posts an "ACTION_MAIN_PROCESS" local broadcast after 3 or 15 seconds. The cycle continues only
 * if a receiver of that broadcast queues another pass. mProcessRetainCount counts passes still
 * pending, so only the last one to finish schedules the next broadcast.
 */
package com.welvebex.app.control;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.api.AccountService;
import com.welvebex.app.cache.ContactsSingleton;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainProcessSingleton
{
    private static MainProcessSingleton instance;

    /**
     * Creates the single instance lazily, taking the lock only while it is still null.
     */
    public static MainProcessSingleton getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (MainProcessSingleton.class)
            {
                if (instance == null)
                {
                    instance = new MainProcessSingleton(context);
                }
            }
        }
        return instance;
    }

    private ExecutorService mMainProcessExecutorService;
    private boolean mSyncContact;

    /**
     * Raised before each pass is submitted and lowered when it ends (or when submission fails).
     */
    private int mProcessRetainCount;

    private Handler mProcessContinuousHandler;

    private MainProcessSingleton(Context context)
    {
        mMainProcessExecutorService = Executors.newFixedThreadPool(1);
        mSyncContact = false;

        mProcessRetainCount = 0;

        // A Handler created this way belongs to the looper of the calling thread, so the first
        // getInstance call must come from a thread with a looper, and the delayed broadcast runs
        // there.
        mProcessContinuousHandler = new Handler();
    }

    //region ProcessRetain
    private void processRetain()
    {
        synchronized (MainProcessSingleton.this)
        {
            mProcessRetainCount++;
        }
    }

    private void processRelease()
    {
        synchronized (MainProcessSingleton.this)
        {
            mProcessRetainCount--;
        }
    }
    //endregion

    //region Process Continuous
    public void queueContinuousProcess()
    {
        try
        {
            // Retaining before execute means the count already covers the pass when it starts. A
            // rejected submit is released in the catch block.
            processRetain();
            mMainProcessExecutorService.execute(new MainProcessRunnable());
        }
        catch (Exception ex)
        {
            processRelease();
            ex.printStackTrace();
        }
    }

    private void arrangeNextProcess()
    {
        try
        {
            // The normal interval is 15 s. It drops to 3 s while contacts are not yet synced or
            // the device token is not yet registered, so that setup finishes sooner.
            int sleepTime = 15000;
            if (!mSyncContact || !WELVEBEXApplication.getUserInfoSingletonInstance().isRegisteredDeviceToken())
            {
                sleepTime = 3000;
            }

            processRelease();

            // With two passes queued, the first to finish sees a count of 1 and schedules nothing;
            // the second sees 0 and schedules. Nothing is scheduled while the application's
            // activity retain count is zero.
            if (mProcessRetainCount <= 0 && WELVEBEXApplication.getActivityReatinCount() > 0)
            {
                mProcessContinuousHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent("ACTION_MAIN_PROCESS"));
                    }
                }, sleepTime);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //endregion

    //region Process
    private void continuousProcess()
    {
        UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
        ContactsSingleton contactsSingleton = WELVEBEXApplication.getContactsSingletonInstance();

        // check if user has already registered
        if (!userInfo.isRegistered() || ACUtility.isNullOrEmptyString(userInfo.getAuthCode()))
        {
            // user has not registered
            return;
        }

        // get new messages process
        WELVEBEXApplication.getMessageControlSingletonInstance().getNewMessageProcess();
        MessageControlSingleton.NewMsssageProcessResponse response = MessageControlSingleton.NewMsssageProcessResponse.NewMsssageProcessResponseHasNewMessageWithSound;

        //update device token if not registered
        if (!userInfo.isRegisteredDeviceToken() && userInfo.getDeviceToken().length() > 0)
        {
            // Runs only while the token is unregistered and non-empty, so a failed update is
            // retried on every pass.
            updateDeviceToken();
        }

        //synchronize contacts
        if (mSyncContact == false && contactsSingleton.isContactsReady())
        {
            // Contacts are synchronized at most once per singleton lifetime, and only after the
            // contacts singleton reports it is ready.
            contactsSingleton.synchronizeContacts();
            mSyncContact = true;
        }
    }
    //endregion

    //region Service Call

    private void updateDeviceToken()
    {
        try
        {
            UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
            JsonNode resultNode = AccountService.updateDeviceToken(userInfo.getAuthCode(), userInfo.getUserNo(), userInfo.getDeviceToken());
            // A NullNode result, a missing IsSuccess, or a false value all leave the token
            // unregistered, which keeps the 3-second interval and retries on the next pass.
            if (resultNode != NullNode.getInstance())
            {
                if (resultNode.has("IsSuccess"))
                {
                    if (resultNode.get("IsSuccess").asBoolean(false))
                    {
                        // The flag is persisted right away, so the registration still holds after
                        // a restart.
                        userInfo.setRegisteredDeviceToken(true);
                        userInfo.saveUserInfo();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //endregion

    //region MainProcessRunnable
    private class MainProcessRunnable implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                continuousProcess();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // In finally, so each pass releases its count and can schedule the next one even
                // when continuousProcess throws.
                arrangeNextProcess();
            }
        }
    }
    //endregion
}
