/*
 * Renders one incoming file-attachment chat message row and follows its download. setItemData
 * caches the item and message record, then redraws. updateContentView fills the text and icon,
 * schedules a file-type drawable on the button, and calls updateMediaState. updateMediaState maps
 * the file status to the button label, enabled state and progress bar. While the status is 1, a
 * local broadcast receiver is registered, and each broadcast reruns updateMediaState. The receiver
 * is dropped on detach and restored on attach. A tap at status 0 starts a download through
 * MediaDownloadSingleton; at any other status it opens the saved file.
 */
package com.welvebex.app.widget.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.control.MediaDownloadSingleton;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.chat.ChatFileMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

import java.io.File;
import java.util.Locale;

public class ChatFileMsgInItemView extends LinearLayout {
    private Context mContext;
    private ChatFileMsgItemData mItemData;
    private MsgLogRecipientData mMsgData;
    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private TextView mTimeTextView;
    private ACImageView mIconImageView;
    private Button mMediaButton;
    private ProgressBar mMediaProgressBar;
    /**
     * Set only while updateMediaState sees status 1; otherwise null, so unregistering skips it.
     */
    private MediaDownloadProgressBroadcastReceiver mDownloadProgressBroadcastReceiver;

    public ChatFileMsgInItemView(Context context) {
        super(context);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_chat_in_msg_file, this);
            this.mNicknameTextView = (TextView) this.findViewById(R.id.textViewNickname);
            this.mContentTextView = (TextView) this.findViewById(R.id.textViewContent);
            this.mTimeTextView = (TextView) this.findViewById(R.id.textViewTime);
            this.mIconImageView = (ACImageView) this.findViewById(R.id.imageViewIcon);
            this.mMediaButton = (Button) this.findViewById(R.id.buttonMedia);
            this.mMediaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaButtonClickAction();
                }
            });
            this.mMediaProgressBar = (ProgressBar) this.findViewById(R.id.progressBarMedia);
            // The 0 to 100 range lets updateMediaDownloadProgress scale a fractional progress by
            // 100.
            this.mMediaProgressBar.setMax(100);
        }
    }

    public void setItemData(ChatFileMsgItemData itemData) {
        this.mItemData = itemData;
        // The record is cached first because updateMediaState and the click handler switch on its
        // file status.
        this.mMsgData = this.mItemData.getMsgData();
        this.updateContentView();
    }

    private void updateContentView() {
        if (this.mItemData.isNicknameShow()) {
            this.mNicknameTextView.setText(this.mItemData.getNicknameString());
            this.mNicknameTextView.setVisibility(View.VISIBLE);
        } else {
            this.mNicknameTextView.setVisibility(View.GONE);
        }
        if (this.mItemData.isContentShow()) {
            this.mContentTextView.setText(this.mItemData.getContentString());
            this.mContentTextView.setVisibility(View.VISIBLE);
        } else {
            this.mContentTextView.setVisibility(View.GONE);
        }
        this.mTimeTextView.setText(this.mItemData.getTimeString());
        // The placeholder is reset first, so a reused row drops the previous icon when the new
        // icon string is null or empty.
        this.mIconImageView.setPlaceholderImage(R.drawable.unknown);
        if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
            if (this.mItemData.isUrlIcon()) {
                this.mIconImageView.setImageUrl(this.mItemData.getIcon());
            } else {
                this.mIconImageView.setImageFileName(this.mItemData.getIcon());
            }
        }
        // The file-type drawable is applied 100 ms later on the button. The runnable reads
        // mItemData when it runs, so if setItemData is called again within that time, the newer
        // item's file name is used. In every branch the right drawable is detailbtn.
        this.mMediaButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                String tmpFileSaveName = ChatFileMsgInItemView.this.mItemData.getFileSaveName();
                // The name is lowercased with Locale.US before the extension test. For example,
                // "Report.PDF" gets file_pdf, and "notes.txt" falls through to file_default.
                if (tmpFileSaveName.toLowerCase(Locale.US).endsWith(".pdf")) {
                    ChatFileMsgInItemView.this.mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_pdf, 0, R.drawable.detailbtn, 0);
                } else if (tmpFileSaveName.toLowerCase(Locale.US).endsWith(".doc") || tmpFileSaveName.toLowerCase(Locale.US).endsWith(".docx")) {
                    ChatFileMsgInItemView.this.mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_doc, 0, R.drawable.detailbtn, 0);
                } else if (tmpFileSaveName.toLowerCase(Locale.US).endsWith(".xls") || tmpFileSaveName.toLowerCase(Locale.US).endsWith(".xlsx")) {
                    ChatFileMsgInItemView.this.mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_xls, 0, R.drawable.detailbtn, 0);
                } else if (tmpFileSaveName.toLowerCase(Locale.US).endsWith(".ppt") || tmpFileSaveName.toLowerCase(Locale.US).endsWith(".pptx")) {
                    ChatFileMsgInItemView.this.mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_ppt, 0, R.drawable.detailbtn, 0);
                } else {
                    ChatFileMsgInItemView.this.mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_default, 0, R.drawable.detailbtn, 0);
                }
            }
        }, 100);
        // Label, enabled state, progress bar and receiver all come from updateMediaState. The
        // runnable above changes only the button drawables, so the two do not overwrite each
        // other.
        this.updateMediaState();
    }

    private void mediaButtonClickAction() {
        try {
            Log.i("mediaButtonClickAction", "this.mMsgData.getFileStatus():" + this.mMsgData.getFileStatus());
            // The button is disabled at status 1, so taps from the UI arrive at other statuses.
            // Status 0 requests the download; any other status opens the file named by the save
            // name in ACUtility.getFilesPath(). Any exception is caught and printed.
            switch (this.mMsgData.getFileStatus()) {
                case 0:
                    MediaDownloadSingleton.getInstance().downloadFile(this.mMsgData);
                    // Redraws so updateMediaState reads the status again after the download
                    // request. If the status is now 1, the row shows the progress bar and
                    // registers the receiver.
                    this.updateContentView();
                    break;
                default:
                    File tmpFile = new File(ACUtility.getFilesPath(), mItemData.getFileSaveName());
                    ACUtility.openMediaMsgData(mContext, tmpFile);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerMediaDownloadProgressBroadcastReceiver() {
        try {
            mDownloadProgressBroadcastReceiver = new MediaDownloadProgressBroadcastReceiver();
            // Listens for the "ACTION_DOWNLOADING_UPDATE_PROGRESS" action through the
            // application's LocalBroadcastManager, so only in-process broadcasts arrive. Each call
            // creates a new receiver; updateMediaState removes the old one before calling this.
            IntentFilter intentFilter = new IntentFilter("ACTION_DOWNLOADING_UPDATE_PROGRESS");
            WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mDownloadProgressBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterAllBroadcastReceiverIfExist() {
        try {
            // The null check means this can run any number of times, and clearing the field marks
            // the row as having no receiver.
            if (mDownloadProgressBroadcastReceiver != null) {
                WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mDownloadProgressBroadcastReceiver);
            }
            mDownloadProgressBroadcastReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateMediaState() {
        // Unregistering first keeps at most one receiver per row. Each progress broadcast calls
        // this method again, which removes the old receiver and registers a new one only while the
        // status is still 1.
        this.unregisterAllBroadcastReceiverIfExist();
        // Status 0 shows an enabled "download" button; status 1 shows a disabled "download" button
        // with the progress bar; status 2 shows an enabled "view" button. Other values leave the
        // widgets as they were and register no receiver.
        switch (this.mMsgData.getFileStatus()) {
            case 0:
                this.mMediaProgressBar.setVisibility(View.GONE);
                this.mMediaButton.setEnabled(true);
                this.mMediaButton.setText(ACUtility.getResourceString(R.string.download));
                break;
            case 1:
                this.mMediaProgressBar.setVisibility(View.VISIBLE);
                this.mMediaButton.setEnabled(false);
                this.mMediaButton.setText(ACUtility.getResourceString(R.string.download));
                this.registerMediaDownloadProgressBroadcastReceiver();
                this.updateMediaDownloadProgress();
                break;
            case 2:
                this.mMediaProgressBar.setVisibility(View.GONE);
                this.mMediaButton.setEnabled(true);
                this.mMediaButton.setText(ACUtility.getResourceString(R.string.view));
                break;
            default:
                break;
        }
    }

    private void updateMediaDownloadProgress() {
        try {
            // Progress is looked up by the message content, not the save name, and read as a
            // fraction. For example, 0.42 becomes 42 on the bar; the int cast truncates, so 0.999
            // becomes 99.
            float tmpProgress = MediaDownloadSingleton.getInstance().getProgressForFileName(this.mMsgData.getContent());
            this.mMediaProgressBar.setProgress((int) (100 * tmpProgress));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class MediaDownloadProgressBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored and the status is re-read from the message record.
            // Any progress broadcast therefore refreshes every row that currently has a receiver,
            // not only the row whose file changed.
            ChatFileMsgInItemView.this.updateMediaState();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips rows that have no data yet. For rows with data, this restores the receiver that
        // onDetachedFromWindow removed, when the status is still 1.
        if (this.mMsgData != null) {
            this.updateMediaState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before super keeps rows that scroll off screen from staying in the
        // broadcast manager while detached.
        this.unregisterAllBroadcastReceiverIfExist();
        super.onDetachedFromWindow();
    }

    /**
     * Unregisters at garbage collection as well; detaching from the window already releases the
     * receiver.
     */
    @Override
    public void finalize() throws Throwable {
        this.unregisterAllBroadcastReceiverIfExist();
        super.finalize();
    }
}
