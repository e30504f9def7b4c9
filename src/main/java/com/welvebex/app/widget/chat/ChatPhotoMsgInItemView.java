/*
 * Shows one received photo message in the chat list: the nickname, an optional caption, the time,
 * the sender icon and a thumbnail button. The button's label, its enabled state and the progress
 * bar all follow the record's file status. setItemData caches the record and redraws the cell, and
 * updateMediaState then picks one of three states. While the status is 1, the view listens for
 * local download-progress broadcasts, and each one re-runs updateMediaState. Receivers are dropped
 * at the start of every state update and on detach, and restored on attach, so each view holds at
 * most one.
 */
package com.welvebex.app.widget.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.control.MediaDownloadSingleton;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.chat.ChatPhotoMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;
import com.welvebex.app.widget.ACLeftImageButton;

import java.io.File;

/**
 * 信件夾底層頁面圖片來訊頁面
 */
public class ChatPhotoMsgInItemView extends LinearLayout {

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
    private ACLeftImageButton mMediaButton;
    private ProgressBar mMediaProgressBar;

    private Context mContext;
    /**
     * Set when updateMediaState registers for download progress and cleared by
     * unregisterAllBroadcastReceiverIfExist; null means there is nothing to unregister.
     */
    private MediaDownloadProgressBroadcastReceiver mDownloadProgressBroadcastReceiver;

    /**
     * 建構式
     *
     * @param context 顯示頁面用的context
     */
    public ChatPhotoMsgInItemView(Context context) {
        super(context);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflating with this view as the root adds the layout's children to this
            // LinearLayout, which lets the findViewById calls below find them.
            inflater.inflate(R.layout.list_view_item_chat_in_msg_photo, this);

            mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
            mContentTextView = (TextView) findViewById(R.id.textViewContent);
            mTimeTextView = (TextView) findViewById(R.id.textViewTime);
            mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
            mMediaButton = (ACLeftImageButton) findViewById(R.id.buttonMedia);
            mMediaButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mediaButtonClickAction();

                }
            });
            mMediaProgressBar = (ProgressBar) findViewById(R.id.progressBarMedia);
            // A scale of 100 matches updateMediaDownloadProgress, which turns the fractional
            // progress into a whole percent.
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
        // all read its file status and content; data must not be null.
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
        // otherwise isUrlIcon chooses between loading a URL and a local file name.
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

        // Redrawing the cell also resets the download receiver and progress bar to match the
        // record's current status.
        updateMediaState();
    }

    /**
     * 圖片按鈕被觸發時的動作
     */
    private void mediaButtonClickAction() {
        try {
            // Status 0 starts a download; any other status opens the file named by the record's
            // content inside the images path. Any exception is printed and the click has no
            // further effect.
            switch (mMsgData.getFileStatus()) {
                case 0:
                    MediaDownloadSingleton.getInstance().downloadFile(mMsgData);
                    // Redrawing right after the call shows whatever status the record holds once
                    // downloadFile returns, so a status of 1 switches the cell into its progress
                    // state.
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

            // The filter matches only the download-progress action; the broadcast's extras are
            // never read, since onReceive just re-reads the status and progress.
            WELVEBEXApplication.getLocalBroadcastManagerInstance()
                    .registerReceiver(mDownloadProgressBroadcastReceiver,
                            new IntentFilter("ACTION_DOWNLOADING_UPDATE_PROGRESS"));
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
            // Cleared even when nothing was registered, so a repeated call does nothing.
            mDownloadProgressBroadcastReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新圖片相關資訊
     */
    private void updateMediaState() {
        // Unregistering first means each call ends with at most one receiver, registered again
        // only for status 1; without it every progress broadcast would add another receiver.
        unregisterAllBroadcastReceiverIfExist();

        // Statuses other than 0, 1 and 2 change none of the button or progress bar settings.
        switch (mMsgData.getFileStatus()) {
            case 0:
                mMediaProgressBar.setVisibility(View.GONE);
                mMediaButton.setEnabled(true);
                mMediaButton.setText(ACUtility.getResourceString(R.string.download));
                break;
            // Status 1 disables the button and leaves its text as it was, shows the bar and starts
            // listening; the progress is read once now so the bar is correct before the next
            // broadcast.
            case 1:
                mMediaProgressBar.setVisibility(View.VISIBLE);
                mMediaButton.setEnabled(false);

                registerMediaDownloadProgressBroadcastReceiver();

                updateMediaDownloadProgress();
                break;
            case 2:
                mMediaProgressBar.setVisibility(View.GONE);
                mMediaButton.setEnabled(true);
                mMediaButton.setText(ACUtility.getResourceString(R.string.view));
                break;
        }
    }

    /**
     * 更新圖片下載進度
     */
    private void updateMediaDownloadProgress() {
        try {
            float progress = MediaDownloadSingleton.getInstance().getProgressForFileName(
                    mMsgData.getContent());
            // Progress is treated as a fraction, scaled to the bar's 0 to 100 range and truncated;
            // for example 0.427f becomes 42.7f and then 42.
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
            // Every broadcast with the download action triggers a refresh, whichever file it
            // concerns; the refresh unregisters this receiver and registers a new one while the
            // status is still 1.
            updateMediaState();
        }
    }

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
        // Unregistering before detach releases the receiver from the application-wide broadcast
        // manager; as an inner class, that receiver holds this view.
        unregisterAllBroadcastReceiverIfExist();
        super.onDetachedFromWindow();
    }

    //--------------------------------------------------------------------------
    // Object override
    //--------------------------------------------------------------------------
    @Override
    public void finalize() throws Throwable {

        // The receiver is released when the view is collected, as a last resort if neither a
        // status change nor detaching did it first.
        unregisterAllBroadcastReceiverIfExist();

        super.finalize();
    }
}
