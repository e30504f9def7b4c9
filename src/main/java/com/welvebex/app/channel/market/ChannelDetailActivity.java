/*
 * Shows one channel's details from a ChannelData passed in the launching intent and lets the user
 * subscribe to it. onCreate draws the passed data at once and starts a thread that fetches fresh
 * info. That thread copies the new fields onto the same mChannelData object and posts a redraw to
 * the main thread. Subscribing runs in an AsyncTask. While it runs, mSubscribing is true, and
 * updateContentView uses it to disable both buttons and the home button and to show the progress
 * spinner. On success the activity opens the chat for the channel and closes itself.
 */
package com.welvebex.app.channel.market;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.ChatActivity;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.api.ChannelService;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.data.NewMsgLogData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;
import com.welvebex.app.widget.ACTopCropImageView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

public class ChannelDetailActivity extends WELVEBEXBaseActivity {

    /**
     * Intent extra key under which the caller puts the Parcelable ChannelData to display.
     */
    public static final String KEY_OF_CHANNEL_DATA = "KEY_OF_CHANNEL_DATA";


    private ChannelData mChannelData;

    /**
     * True only between the subscribe task's onPreExecute and onPostExecute. It is saved but not
     * restored, because only the instance that started the task ever resets it.
     */
    private boolean mSubscribing;

    /**
     * Created in onCreate, so posted runnables run on the main thread, where views may be changed.
     */
    private Handler mHandler;

    private ACTopCropImageView mBackgrounImageView;
    private ACImageView mIconImageView;
    private TextView mNameTextView;
    private TextView mDescriptionTextView;

    private Button mCancelButton;
    private Button mSubscribeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            {
                // 5: indeterminate progress window feature
                requestWindowFeature(5L);
                setContentView(R.layout.activity_channel_detail);

                mHandler = new Handler();

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true); // up button

                mBackgrounImageView = (ACTopCropImageView) findViewById(R.id.imageViewBackground);
                mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);

                mNameTextView = (TextView) findViewById(R.id.textViewName);
                mDescriptionTextView = (TextView) findViewById(R.id.textViewDescription);

                mCancelButton = (Button) findViewById(R.id.buttonCancel);
                mSubscribeButton = (Button) findViewById(R.id.buttonSubscribe);

                mCancelButton.setOnClickListener(new CancelButtonOnClickListener());
                mSubscribeButton.setOnClickListener(new SubscribeButtonOnClickListener());


                Intent previousIntent = getIntent();

                // Both the info thread and updateContentView read this field. If the extra is
                // missing, each of them throws, and the exception is only printed.
                mChannelData = previousIntent.getParcelableExtra(KEY_OF_CHANNEL_DATA);


                setSupportProgressBarIndeterminateVisibility(false);

                mSubscribing = false;
            }

            // The fetch is started before the first draw, so the screen shows the intent data
            // until the server answer is posted back.
            loadChannelInfoInBackground();

            updateContentView();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("mSubscribing", mSubscribing);
        // The object saved here includes any fields the info thread has already copied in.
        savedInstanceState.putParcelable("mChannelData", mChannelData);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so it replaces the intent's channel data and clears the flag; onResume then
        // redraws from the restored values.
        super.onRestoreInstanceState(savedInstanceState);

        try {
            mSubscribing = false;
            mChannelData = savedInstanceState.getParcelable("mChannelData");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateContentView();
    }

    private void updateContentView() {
        try {
            // Image file names from the channel data are turned into download URLs before loading.
            mBackgrounImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(mChannelData.getBackground()));
            mIconImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(mChannelData.getIcon()));

            mNameTextView.setText(mChannelData.getName());
            mDescriptionTextView.setText(mChannelData.getDescription());

            getSupportActionBar().setTitle(mChannelData.getName());
            // The subtitle is the channel_code string, a space, then the serial number; for SN
            // 1024 it reads "<channel_code> 1024".
            getSupportActionBar().setSubtitle(ACUtility.getResourceString(R.string.channel_code) + " " +  mChannelData.getSN());

            // Every control that could start a second subscription or leave the screen is disabled
            // while a request is in flight.
            if (mSubscribing) {
                mCancelButton.setEnabled(false);
                mSubscribeButton.setEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                setSupportProgressBarIndeterminateVisibility(true);
            }
            else {
                mCancelButton.setEnabled(true);
                mSubscribeButton.setEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadChannelInfoInBackground() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The cached ad info is updated from the intent data first, so it is
                        // current even if the request below fails.
                        WELVEBEXApplication.getContactsSingletonInstance().updateADInfo(mChannelData.getADInfoData());

                        JsonNode resultNode = ChannelService.getChannelInfo(mChannelData.getADNo());
                        if (resultNode != NullNode.instance) {
                            if (
                                    resultNode.has("IsSuccess") &&
                                            resultNode.get("IsSuccess").asBoolean(false) &&
                                            resultNode.has("Data")
                                    ) {
                                // Only the six fields below are copied onto the existing object;
                                // its other fields, including ADNo, stay as the intent gave them.
                                ChannelData tmpChData = ChannelData.pareDataFromJsonNode(resultNode.get("Data"));

                                WELVEBEXApplication.getContactsSingletonInstance().updateADInfo(tmpChData.getADInfoData());

                                mChannelData.setName(tmpChData.getName());
                                mChannelData.setIcon(tmpChData.getIcon());
                                mChannelData.setBackground(tmpChData.getBackground());
                                mChannelData.setDescription(tmpChData.getDescription());
                                mChannelData.setSN(tmpChData.getSN());
                                mChannelData.setSubscribed(tmpChData.isSubscribed());

                                // This runs on a worker thread, so the redraw is handed to the
                                // main-thread handler instead of being called directly.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateContentView();
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultBoolean;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Home closes the screen and consumes the event; other items go to the base class.
                finish();

                resultBoolean = true;
                break;

            default:
                resultBoolean = super.onOptionsItemSelected(item);
                break;
        }

        return resultBoolean;
    }

    private class CancelButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                finish();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    private class SubscribeButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // A new task is created per tap, because an AsyncTask can execute only once.
                new SubscribeAsyncTask().execute();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private class SubscribeAsyncTask extends AsyncTask<Object, Object, Object> {

            private boolean mSuccess;
            /**
             * Starts empty. It is set only when the response is null, NullNode or lacks IsSuccess,
             * or when the request throws.
             * When IsSuccess is false it keeps this empty value.
             */
            private String mErrorMessage;

            public SubscribeAsyncTask() {
                mSuccess = false;
                mErrorMessage = "";
            }

            @Override
            protected void onPreExecute() {
                Toast.makeText(ChannelDetailActivity.this, R.string.channel_subscribing, Toast.LENGTH_SHORT).show();

                // This runs on the main thread before the background work, so the buttons are
                // disabled before a second tap can start another task.
                mSubscribing = true;
                updateContentView();
            }

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    JsonNode resultNode = ChannelService.subscribeChannel(mChannelData.getSN());
                    // The null check comes first, so has() is never called on a null result.
                    if (null != resultNode && resultNode != NullNode.instance && resultNode.has("IsSuccess")) {
                        mSuccess = resultNode.get("IsSuccess").asBoolean(false);

                        if (mSuccess) {
                            mChannelData.setSubscribed(true);

                            // The ADNo is added only if it is absent, so subscribing twice leaves
                            // one entry.
                            if (!WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains(mChannelData.getADNo())) {
                                WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().add(mChannelData.getADNo());
                            }
                        }
                    }
                    else {
                        // error
                        mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                try {
                    // The flag is reset before branching, so the controls come back even on
                    // failure.
                    mSubscribing = false;
                    updateContentView();

                    if (mSuccess) {
                        Intent tmpIntent = new Intent(ChannelDetailActivity.this, ChatActivity.class);

                        NewMsgLogData tmpNewMsgLogData = new NewMsgLogData();
                        // channel type 3: public channel
                        tmpNewMsgLogData.setChannelType(3);
                        // The chat is addressed by the channel's ADNo, the same number added to
                        // the subscribed list.
                        tmpNewMsgLogData.setMobile(mChannelData.getADNo());
                        tmpIntent.putExtra("NEW_MSG_LOG_DATA_KEY", tmpNewMsgLogData);

                        startActivity(tmpIntent);

                        // The detail screen is closed after starting the chat, so going back does
                        // not return to it.
                        finish();
                    }
                    else {
                        Toast.makeText(ChannelDetailActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
