/*
 * Shows one sent photo message: the nickname, an optional caption, the time, the sender icon, a
 * status image and a thumbnail button driven by the record's file status. updateMediaState maps
 * status 1 to a View button with upload progress, 4 to a Download button and 5 to a disabled
 * button with download progress. Any other status gets a plain View button. The method then picks
 * the status image. Status 1 listens for upload-progress broadcasts and status 5 for
 * download-progress broadcasts. Each broadcast re-runs updateMediaState, which first drops both
 * receivers, so at most one of each is held. Detaching drops them and attaching restores them.
 */
package com.welvebex.app.widget.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.control.MediaDownloadSingleton;
import com.welvebex.app.control.MediaUploadSingleton;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.chat.ChatPhotoMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;
import com.welvebex.app.widget.ACLeftImageButton;

import java.io.File;

/**
 * 信件夾底層頁面圖片發訊頁面
 */
public class ChatPhotoMsgOutItemView extends LinearLayout {

    /**
     * 內容
     */
    private MsgLogRecipientData mMsgData;

    /**
     * 顯示資訊
     */
    private ChatPhotoMsgItemData mItemData;

    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private TextView mTimeTextView;
    private ACImageView mIconImageView;
    /**
     * Shows the delivery image chosen at the end of updateMediaState from the file status and the
     * message status.
     */
    private ImageView mStatusImageView;
    private ACLeftImageButton mMediaButton;
    private ProgressBar mMediaProgressBar;

    private Context mContext;
    /**
     * Non-null only after a status-5 update registered it, and cleared by
     * unregisterAllBroadcastReceiverIfExist.
     */
    private MediaDownloadProgressBroadcastReceiver mDownloadProgressBroadcastReceiver;
    /**
     * Non-null only after a status-1 update registered it, and cleared together with the download
     * receiver.
     */
    private MediaUploadProgressBroadcastReceiver mUploadProgressBroadcastReceiver;

    /**
     * 建構式
     *
     * @param context 顯示頁面用的context
     */
    public ChatPhotoMsgOutItemView(Context context) {
        super(context);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_chat_out_msg_photo, this);

            mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
            mContentTextView = (TextView) findViewById(R.id.textViewContent);
            mTimeTextView = (TextView) findViewById(R.id.textViewTime);
            mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
            mStatusImageView = (ImageView) findViewById(R.id.imageViewStatus);
            mMediaButton = (ACLeftImageButton) findViewById(R.id.buttonMedia);
            mMediaButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mediaButtonClickAction();
                }
            });
            mMediaProgressBar = (ProgressBar) findViewById(R.id.progressBarMedia);
            // A scale of 100 matches both progress methods, which turn a fractional progress into
            // a whole percent.
            mMediaProgressBar.setMax(100);
        }


    }

    /**
     * 從外部設定顯示資訊
     *
     * @param data 顯示資訊
     */
    public void setItemData(ChatPhotoMsgItemData data) {
        mItemData = data;

        // The record is cached because the click handler, the state update and the attach callback
        // all read its file status, status and content; data must not be null.
        mMsgData = mItemData.getMsgData();

        updateContentView();
    }

    /**
     * 更新顯示CELL
     */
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

        // The placeholder is set first, so a null or empty icon leaves the unknown image shown;
        // otherwise isUrlIcon chooses between a URL and a local file name.
        mIconImageView.setPlaceholderImage(R.drawable.unknown);
        if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
            if (mItemData.isUrlIcon()) {
                mIconImageView.setImageUrl(mItemData.getIcon());
            } else {
                mIconImageView.setImageFileName(mItemData.getIcon());
            }
        }

        mMediaButton.setLeftPlaceholderImage(R.drawable.default_img);
        mMediaButton.setLeftImageUrl(mItemData.getSmallImageUrl());

        // Redrawing the cell also resets both receivers, the progress bar and the status image to
        // the record's current values.
        updateMediaState();
    }

    /**
     * 圖片按鈕被觸發時的動作
     */
    private void mediaButtonClickAction() {
        try {
            // Only status 4 starts a download here, where the received view uses 0. Other
            // statuses, including 1 while upload progress shows, open the file named by the
            // record's content in the images path.
            switch (mMsgData.getFileStatus()) {
                case 4:
                    MediaDownloadSingleton.getInstance().downloadFile(mMsgData);
                    // Redrawing right after the call shows whatever status the record holds once
                    // downloadFile returns, so status 5 switches the cell into its download
                    // progress state.
                    updateContentView();
                    break;
                default:
                    ACUtility.openMediaMsgData(mContext, new File(ACUtility.getImagesPath(),
                            mMsgData.getContent()));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 註冊下載進度廣播接收者
     */
    private void registerMediaDownloadProgressBroadcastReceiver() {
        try {
            mDownloadProgressBroadcastReceiver = new MediaDownloadProgressBroadcastReceiver();

            WELVEBEXApplication.getLocalBroadcastManagerInstance()
                    .registerReceiver(mDownloadProgressBroadcastReceiver,
                            new IntentFilter("ACTION_DOWNLOADING_UPDATE_PROGRESS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 註冊上傳進度廣播接收者
     */
    private void registerMediaUploadProgressBroadcastReceiver() {
        try {
            mUploadProgressBroadcastReceiver = new MediaUploadProgressBroadcastReceiver();

            // The upload filter is separate from the download one, so only the receiver matching
            // the current status reacts; extras are never read.
            WELVEBEXApplication.getLocalBroadcastManagerInstance()
                    .registerReceiver(mUploadProgressBroadcastReceiver,
                            new IntentFilter("ACTION_UPLOADING_UPDATE_PROGRESS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 將已註冊的廣播接收者全部反註冊
     */
    private void unregisterAllBroadcastReceiverIfExist() {
        try {
            if (mDownloadProgressBroadcastReceiver != null) {
                WELVEBEXApplication.getLocalBroadcastManagerInstance()
                        .unregisterReceiver(mDownloadProgressBroadcastReceiver);
            }

            if (mUploadProgressBroadcastReceiver != null) {
                WELVEBEXApplication.getLocalBroadcastManagerInstance()
                        .unregisterReceiver(mUploadProgressBroadcastReceiver);
            }

            // Both fields are cleared even if only one was registered, so a repeated call does
            // nothing.
            mDownloadProgressBroadcastReceiver = null;
            mUploadProgressBroadcastReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新圖片相關資訊
     */
    private void updateMediaState() {
        // Dropping both receivers first means each call ends with at most one of them, chosen by
        // the status below; without it every broadcast would add another receiver.
        unregisterAllBroadcastReceiverIfExist();

        switch (mMsgData.getFileStatus()) {
            // Status 1 keeps the button enabled with the View label while upload progress is
            // shown, and a click then opens the local file through the default branch.
            case 1:
                mMediaProgressBar.setVisibility(View.VISIBLE);
                mMediaButton.setEnabled(true);
                mMediaButton.setText(ACUtility.getResourceString(R.string.view));

                registerMediaUploadProgressBroadcastReceiver();
                updateMediaUploadProgress();
                break;
            case 4:
                mMediaProgressBar.setVisibility(View.GONE);
                mMediaButton.setEnabled(true);
                mMediaButton.setText(ACUtility.getResourceString(R.string.download));
                break;
            // Status 5 disables the button and reads download progress at once, so the bar is
            // correct before the first broadcast arrives.
            case 5:
                mMediaProgressBar.setVisibility(View.VISIBLE);
                mMediaButton.setEnabled(false);
                mMediaButton.setText(ACUtility.getResourceString(R.string
                        .download));

                registerMediaDownloadProgressBroadcastReceiver();

                updateMediaDownloadProgress();
                break;
            // Every status without its own case, such as 2 or 3, hides the bar and leaves a View
            // button.
            default:
                mMediaProgressBar.setVisibility(View.GONE);
                mMediaButton.setEnabled(true);
                mMediaButton.setText(ACUtility.getResourceString(R.string.view));
                break;
        }

        // File status below 3 shows purple; from 3 up, message status 2 shows read and anything
        // else shows green. For example, file status 4 with status 1 shows green.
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

    /**
     * 更新圖片下載進度
     */
    private void updateMediaDownloadProgress() {
        try {
            float progress = MediaDownloadSingleton.getInstance().getProgressForFileName(
                    mMsgData.getContent());
            mMediaProgressBar.setProgress((int) (progress * 100.0f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新圖片上傳進度
     */
    private void updateMediaUploadProgress() {
        try {
            float progress = MediaUploadSingleton.getInstance().getProgressForFileName(
                    mMsgData.getContent());
            // Uses the same scaling as the download bar; for example an upload fraction of 0.5f
            // fills the bar to 50.
            mMediaProgressBar.setProgress((int) (progress * 100.0f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------
    // BroadcastReceiver class
    //--------------------------------------------------------------------------

    /**
     * 圖片下載進度廣播接收者
     */
    private class MediaDownloadProgressBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any download broadcast re-runs the whole state update, which replaces this receiver
            // while the status is still 5.
            updateMediaState();
        }
    }

    /**
     * 圖片上傳進度廣播接收者
     */
    private class MediaUploadProgressBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any upload broadcast re-runs the whole state update, which replaces this receiver
            // while the status is still 1.
            updateMediaState();
        }
    }

    //--------------------------------------------------------------------------
    // View override
    //--------------------------------------------------------------------------
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The null check skips views attached before setItemData; otherwise attaching restores the
        // receiver that detaching removed.
        if (mMsgData != null) {
            updateMediaState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before detach releases both receivers, which as inner classes hold this
        // view, from the application-wide broadcast manager.
        unregisterAllBroadcastReceiverIfExist();

        super.onDetachedFromWindow();
    }

    //--------------------------------------------------------------------------
    // Object override
    //--------------------------------------------------------------------------
    @Override
    public void finalize() throws Throwable {

        // Runs the same release as detaching; when detach has already run, both fields are null
        // and nothing is unregistered.
        unregisterAllBroadcastReceiverIfExist();

        super.finalize();
    }
}
