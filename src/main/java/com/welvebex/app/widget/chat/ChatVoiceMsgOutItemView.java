/*
 * Renders one outgoing voice chat message row. setItemData stores the item and its message record,
 * then updateContentView fills in the nickname, text, time and avatar and hands off to
 * updateMediaState. updateMediaState reads the message's file status to set the progress bar, the
 * media button's label and enabled state, and the status icon. While a transfer status is showing,
 * it also registers a local broadcast receiver, and each broadcast reruns updateMediaState.
 * Receivers are dropped on each refresh, on detach and in finalize, and are re-created on attach
 * once data is set.
 */
package com.welvebex.app.widget.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.control.MediaDownloadSingleton;
import com.welvebex.app.control.MediaUploadSingleton;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.chat.ChatVoiceMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

import java.io.File;

/**
 * 發送語音聊天訊息 View
 */
public class ChatVoiceMsgOutItemView extends LinearLayout {
    /**
     * Kept so the voice file can be opened on click; cleared in finalize.
     */
    private Context mContext;
    private ChatVoiceMsgItemData mItemData;
    /**
     * Set only by setItemData. Its file status and status drive the media controls, so setItemData
     * must run before a click or a media refresh uses it.
     */
    private MsgLogRecipientData mMsgData;

    private TextView mTimeTextView;
    private ImageView mStatusImageView;
    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private ACImageView mIconImageView;
    private Button mMediaButton;
    private ProgressBar mMediaProgressBar;

    public ChatVoiceMsgOutItemView(Context context) {
        super(context);

        mContext = context;

        // Child views are looked up only when the inflater is found; the rest of the class uses
        // them without null checks.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_chat_out_msg_voice, this);

            mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
            mContentTextView = (TextView) findViewById(R.id.textViewContent);
            mTimeTextView = (TextView) findViewById(R.id.textViewTime);
            mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
            mStatusImageView = (ImageView) findViewById(R.id.imageViewStatus);

            mMediaButton = (Button) findViewById(R.id.buttonMedia);
            mMediaButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaButtonClickAction();
                }
            });

            mMediaProgressBar = (ProgressBar) findViewById(R.id.progressBarMedia);
            // A max of 100 matches the progress methods, which scale a fraction by 100.
            mMediaProgressBar.setMax(100);
        }
    }

    /**
     * Refreshes the whole row at once. The item and its message data are read without checks, so
     * neither may be null.
     */
    public void setItemData(ChatVoiceMsgItemData data) {
        mItemData = data;
        mMsgData = mItemData.getMsgData();

        updateContentView();
    }

    // 更新 view
    private void updateContentView() {
        if (mItemData.isNicknameShow()) {
            mNicknameTextView.setText(mItemData.getNicknameString());
            mNicknameTextView.setVisibility(View.VISIBLE);
        } else {
            mNicknameTextView.setVisibility(View.GONE);
        }

        if (mItemData.isContentShow()) {
            mContentTextView.setText(mItemData.getContentString());
            mContentTextView.setVisibility(View.VISIBLE);
        } else {
            mContentTextView.setVisibility(View.GONE);
        }

        mTimeTextView.setText(mItemData.getTimeString());

        // The placeholder is set first, so it stays when the icon string is null or empty and no
        // image call is made.
        mIconImageView.setPlaceholderImage(R.drawable.unknown);
        if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
            // isUrlIcon decides whether the icon string is fetched as a URL or read as a local
            // file name.
            if (mItemData.isUrlIcon()) {
                mIconImageView.setImageUrl(mItemData.getIcon());
            } else {
                mIconImageView.setImageFileName(mItemData.getIcon());
            }
        }

        // The media state is refreshed last, which also re-registers any progress receiver for the
        // new data.
        updateMediaState();
    }

    // 多媒體按鈕點擊事件
    private void mediaButtonClickAction() {
        try {
            // Status 4 starts a download for this record. Every other status opens the file named
            // by the message content under the voices path.
            switch (mMsgData.getFileStatus()) {
                case 4:
                    MediaDownloadSingleton.getInstance()
                            .downloadFile(mMsgData);

                    // Redraws the row so the button and progress bar reflect whatever status the
                    // record has after downloadFile returns.
                    updateContentView();
                    break;
                default:
                    ACUtility.openMediaMsgData(mContext, new File(
                            ACUtility.getVoicesPath(), mMsgData.getContent()));
                    break;
            }
        } catch (Exception e) {
            // A failure in the download or open call is only logged, and the row is left as it
            // was.
            e.printStackTrace();
        }
    }

    /**
     * Non-null only between registration and the next unregister call.
     */
    private MediaDownloadProgressBroadcastReceiver mDownloadProgressBroadcastReceiver;// 媒體下載進度 Broadcast receiver

    // 註冊媒體下載進度 Broadcast receiver
    private void registerMediaDownloadProgressBroadcastReceiver() {
        try {
            // A new receiver is made each time. updateMediaState has already unregistered the old
            // one, so only one listens at a time.
            mDownloadProgressBroadcastReceiver = new MediaDownloadProgressBroadcastReceiver();
            // Registered on the application's local broadcast manager, so only in-process
            // broadcasts with this action reach it.
            WELVEBEXApplication
                    .getLocalBroadcastManagerInstance()
                    .registerReceiver(
                            mDownloadProgressBroadcastReceiver,
                            new IntentFilter(
                                    "ACTION_DOWNLOADING_UPDATE_PROGRESS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MediaUploadProgressBroadcastReceiver mUploadProgressBroadcastReceiver;// 媒體上傳進度 Broadcast receiver

    // 註冊媒體上傳進度 Broadcast receiver
    private void registerMediaUploadProgressBroadcastReceiver() {
        try {
            mUploadProgressBroadcastReceiver = new MediaUploadProgressBroadcastReceiver();
            WELVEBEXApplication
                    .getLocalBroadcastManagerInstance()
                    .registerReceiver(
                            mUploadProgressBroadcastReceiver,
                            new IntentFilter(
                                    "ACTION_UPLOADING_UPDATE_PROGRESS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 解除註冊 Broadcast receiver
    private void unregisterAllBroadcastReceiverIfExist() {
        try {
            // The null checks skip receivers that were never registered for the current status.
            if (mDownloadProgressBroadcastReceiver != null) {
                WELVEBEXApplication
                        .getLocalBroadcastManagerInstance()
                        .unregisterReceiver(mDownloadProgressBroadcastReceiver);
            }
            if (mUploadProgressBroadcastReceiver != null) {
                WELVEBEXApplication
                        .getLocalBroadcastManagerInstance()
                        .unregisterReceiver(mUploadProgressBroadcastReceiver);
            }

            // Nulled after unregistering so a later call, for example finalize after detach, finds
            // nothing to remove.
            mDownloadProgressBroadcastReceiver = null;
            mUploadProgressBroadcastReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 更新多媒體 View
    private void updateMediaState() {
        // Drops any receiver first. A status change, for example from 5 to another value, then
        // leaves no stale listener, and re-registering never adds a second one.
        unregisterAllBroadcastReceiverIfExist();

        // Status 1 shows upload progress with an enabled view button. Status 4 hides the bar and
        // offers download. Status 5 shows download progress with the button disabled, so a second
        // tap cannot start another download. Any other status hides the bar and offers view.
        switch (mMsgData.getFileStatus()) {
            case 1:
                mMediaProgressBar.setVisibility(View.VISIBLE);
                mMediaButton.setEnabled(true);
                mMediaButton.setText(ACUtility.getResourceString(R.string.view));
                registerMediaUploadProgressBroadcastReceiver();
                // Reads the current progress right away instead of waiting for the next broadcast.
                updateMediaUploadProgress();
                break;
            case 4:
                mMediaProgressBar.setVisibility(View.GONE);
                mMediaButton.setEnabled(true);
                mMediaButton.setText(ACUtility.getResourceString(R.string.download));
                break;
            case 5:
                mMediaProgressBar.setVisibility(View.VISIBLE);
                mMediaButton.setEnabled(false);
                mMediaButton.setText(ACUtility.getResourceString(R.string.download));
                registerMediaDownloadProgressBroadcastReceiver();
                // Same immediate read as for uploads, here from the download singleton.
                updateMediaDownloadProgress();
                break;
            default:
                mMediaProgressBar.setVisibility(View.GONE);
                mMediaButton.setEnabled(true);
                mMediaButton.setText(ACUtility.getResourceString(R.string.view));
                break;
        }

        // File statuses of 3 and above show the read icon when the message status is 2 and the
        // green one otherwise; lower file statuses show purple. For example, file status 5 with
        // status 2 shows the read icon.
        if (mMsgData.getFileStatus() >= 3) {
            if (mMsgData.getStatus() == 2) {
                mStatusImageView.setImageResource(R.drawable.read);
            } else {
                mStatusImageView.setImageResource(R.drawable.green);
            }
        } else {
            mStatusImageView.setImageResource(R.drawable.purple);
        }
    }

    // 更新下載進度
    private void updateMediaDownloadProgress() {
        try {
            float progress = MediaDownloadSingleton.getInstance()
                    .getProgressForFileName(mMsgData.getContent());

            // The fraction is scaled to the bar's 0 to 100 range and truncated by the cast: 0.375
            // gives 37.
            mMediaProgressBar.setProgress((int) (progress * 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 更新上傳進度
    private void updateMediaUploadProgress() {
        try {
            float progress = MediaUploadSingleton.getInstance()
                    .getProgressForFileName(mMsgData.getContent());

            // Same scaling as for downloads; a progress of 1.0 gives 100, a full bar.
            mMediaProgressBar.setProgress((int) (progress * 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers receivers removed on detach, but only once setItemData has run.
        if (mMsgData != null) {
            updateMediaState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before detaching so no broadcast updates a view that is off screen.
        unregisterAllBroadcastReceiverIfExist();
        super.onDetachedFromWindow();
    }

    @Override
    public void finalize() throws Throwable {
        unregisterAllBroadcastReceiverIfExist(); // 註銷 Broadcast receiver
        mContext = null; // 釋放 context

        super.finalize();
    }

    // 媒體下載進度 Broadcast receiver
    private class MediaDownloadProgressBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action reruns the full media refresh, which re-reads the
            // status and progress; the intent's contents are not used.
            updateMediaState();
        }
    }

    // 媒體上傳進度 Broadcast receiver
    private class MediaUploadProgressBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same refresh as for downloads. Once the status is no longer 1, that refresh
            // unregisters this receiver and does not register it again.
            updateMediaState();
        }
    }
}
