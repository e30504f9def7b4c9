/*
 * Shows one incoming voice message as a chat row whose button downloads the recording or opens it
 * from the voices folder, driven by the message's file status. Status 0 offers a download, 1 shows
 * download progress with the button disabled, and 2 offers viewing. updateMediaState removes the
 * previous progress receiver before registering one for status 1, and each progress broadcast
 * reruns it. The row also follows its window: detaching removes the receiver, and attaching, once
 * data is set, recomputes the state so progress tracking resumes.
 */
package com.welvebex.app.widget.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.welvebex.app.data.chat.ChatVoiceMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

import java.io.File;
import java.io.IOException;

public class ChatVoiceMsgInItemView extends LinearLayout {
	// data
	private ChatVoiceMsgItemData mItemData;
	/**
	 * Cached in setItemData and null until then, which onAttachedToWindow checks for.
	 */
	private MsgLogRecipientData mMsgData;
	// view
	private TextView mNicknameTextView, mContentTextView, mTimeTextView;
	private ACImageView mIconImageView;
	private Button mMediaButton;
	private ProgressBar mMediaProgressBar;

	// broadcast receiver
	private MediaDownloadProgressBroadcastReceiver mDownloadProgressBroadcastReceiver;
	//
	private Context mContext;

	public ChatVoiceMsgInItemView(Context context) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (inflater != null) {
			inflater.inflate(R.layout.list_view_item_chat_in_msg_voice, this);

			mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
			mContentTextView = (TextView) findViewById(R.id.textViewContent);
			mTimeTextView = (TextView) findViewById(R.id.textViewTime);
			mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
			mMediaButton = (Button) findViewById(R.id.buttonMedia);

			mMediaButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mediaButtonClickAction();
				}
			});

			mMediaProgressBar = (ProgressBar) findViewById(R.id.progressBarMedia);
			// set max of progress bars to 100
			mMediaProgressBar.setMax(100);
		}
	}

	public void setItemData(ChatVoiceMsgItemData itemData) {
		mItemData = itemData;
		mMsgData = mItemData.getMsgData();
		updateContentView();
	}

	private void updateContentView() {
		if (mItemData.isNicknameShow()) {
			mNicknameTextView.setText(mItemData.getNicknameString());
			mNicknameTextView.setVisibility(VISIBLE);
		} else {
			mNicknameTextView.setVisibility(GONE);
		}
		if (mItemData.isContentShow()) {
			mContentTextView.setText(mItemData.getContentString());
			mContentTextView.setVisibility(VISIBLE);
		} else {
			mContentTextView.setVisibility(GONE);
		}
		mTimeTextView.setText(mItemData.getTimeString());

		mIconImageView.setPlaceholderImage(R.drawable.unknown);
		if (! ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
			if (mItemData.isUrlIcon()) {
				mIconImageView.setImageUrl(mItemData.getIcon());
			} else {
				mIconImageView.setImageFileName(mItemData.getIcon());
			}
		}

		// load buttons content
		updateMediaState();
	}

	private void mediaButtonClickAction() {
		try {
			// download file if file not exist
			switch (mMsgData.getFileStatus()) {
			// Only status 0 starts a download. updateContentView re-reads mMsgData's file status,
			// so the row updates without waiting for a broadcast.
			case 0: {
				// start download request
				// is download request accept, when receive downloading update
				// progress broadcast, the progress bar will be shown
				MediaDownloadSingleton
						.getInstance()
						.downloadFile(mMsgData);
				updateContentView();
				break;
			}
			// Status 1 disables the button, so clicks land here for status 2 and for any status
			// without a case.
			default: {
				// file is downloaded and display file
				File folder = new File(ACUtility.getVoicesPath(), ".");
				File file = new File(ACUtility.getVoicesPath(), mMsgData.getContent());
				if (isInsideFolder(folder, file)) {
					ACUtility.openMediaMsgData(mContext, file);
				}
				break;
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Canonicalizing resolves .. and links, and the trailing separator stops a sibling folder with
	 * the same prefix from matching. Base /data/voices becomes /data/voices/, which accepts
	 * /data/voices/a.amr but rejects /data/voices2/a.amr and ../a.amr.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Each call makes a new receiver and overwrites the field, so the old one must be unregistered
	 * first, which updateMediaState does.
	 */
	private void registerMediaDownloadProgressBroadcastReceiver() {
		try {
			mDownloadProgressBroadcastReceiver = new MediaDownloadProgressBroadcastReceiver();
			WELVEBEXApplication
					.getLocalBroadcastManagerInstance()
					.registerReceiver(
							mDownloadProgressBroadcastReceiver,
							new IntentFilter(
									"ACTION_DOWNLOADING_UPDATE_PROGRESS"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void unregisterAllBroadcastReceiverIfExist() {
		try {
			if (mDownloadProgressBroadcastReceiver != null)
				WELVEBEXApplication.getLocalBroadcastManagerInstance()
						.unregisterReceiver(mDownloadProgressBroadcastReceiver);
			mDownloadProgressBroadcastReceiver = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void updateMediaState() {
		// Unregistering before the switch keeps repeated binds, broadcasts and reattachments from
		// stacking receivers.
		unregisterAllBroadcastReceiverIfExist();
		// init view
		switch (mMsgData.getFileStatus()) {
		case 0: {
			mMediaProgressBar.setVisibility(View.GONE);
			mMediaButton.setEnabled(true);
			mMediaButton.setText(ACUtility.getResourceString(R.string.download));
			break;
		}
		// Registering before reading the progress means an update arriving after the read still
		// reaches the row.
		case 1: {
			mMediaProgressBar.setVisibility(View.VISIBLE);
			mMediaButton.setEnabled(false);
			// register download progress listener
			registerMediaDownloadProgressBroadcastReceiver();
			// check media progress
			updateMediaDownloadProgress();
			break;
		}
		case 2: {
			mMediaProgressBar.setVisibility(View.GONE);
			mMediaButton.setEnabled(true);
			mMediaButton.setText(ACUtility.getResourceString(R.string.view));
			break;
		}
		}
	}

	private void updateMediaDownloadProgress() {
		try {
			float progress = MediaDownloadSingleton.getInstance()
					.getProgressForFileName(mMsgData.getContent());
			// A fraction of 0.5 from the singleton becomes 50 on the bar's 0 to 100 scale;
			// fractions are truncated, not rounded.
			mMediaProgressBar.setProgress((int) (progress * 100));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	// ---------------- private class ----------------
	private class MediaDownloadProgressBroadcastReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reruns the full mapping on every download broadcast. When the status is no longer 1,
			// the receiver is removed and not replaced.
			updateMediaState();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The check skips rows attached before setItemData, since updateMediaState reads
		// mMsgData's file status.
		if (mMsgData != null) {
			updateMediaState();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering on detach stops off-screen rows from reacting to broadcasts;
		// onAttachedToWindow restores the receiver if the status is still 1.
		unregisterAllBroadcastReceiverIfExist();
		super.onDetachedFromWindow();
	}

	@Override
	public void finalize() throws Throwable {
		// Also removes any receiver left registered when the view is finalized.
		unregisterAllBroadcastReceiverIfExist();
		super.finalize();
	}
}
