/*
 * Shows one outgoing video message as a chat row, tracking both its upload and a later download
 * through the message's file status. updateMediaState maps the status onto the button and progress
 * bar: 1 shows upload progress while still offering viewing, 4 offers a download, 5 shows download
 * progress with the button disabled, and any other status offers viewing. It also sets the
 * delivery icon and registers a receiver for upload or download progress broadcasts as the status
 * needs; each broadcast reruns it. Clicking in status 4 starts a download; any other click opens
 * the file only if its path stays inside the videos folder.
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
import com.welvebex.app.data.chat.ChatVideoMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

import java.io.File;
import java.io.IOException;

public class ChatVideoMsgOutItemView extends LinearLayout {
	// data
	private ChatVideoMsgItemData mItemData;
	private MsgLogRecipientData mMsgData;
	// view
	private TextView mNicknameTextView, mContentTextView, mTimeTextView;
	private ACImageView mIconImageView;
	private ImageView mStatusImageView;
	private Button mMediaButton;
	private ProgressBar mMediaProgressBar;

	// broadcast receiver
	private MediaDownloadProgressBroadcastReceiver mDownloadProgressBroadcastReceiver;
	/**
	 * Set only while the file status is 1, just as the download receiver field is set only in
	 * status 5.
	 */
	private MediaUploadProgressBroadcastReceiver mUploadProgressBroadcastReceiver;
	//
	private Context mContext;

	public ChatVideoMsgOutItemView(Context context) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (inflater != null) {
			inflater.inflate(R.layout.list_view_item_chat_out_msg_video, this);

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
			// set max of progress bars to 100
			mMediaProgressBar.setMax(100);
		}
	}

	public void setItemData(ChatVideoMsgItemData itemData) {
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
			// Only status 4 starts a download. updateContentView then re-reads mMsgData's file
			// status, so the row reflects any change immediately.
			case 4: {
				// start download request
				// is download request accept, when receive downloading update
				// progress broadcast, the progress bar will be shown
				MediaDownloadSingleton
						.getInstance()
						.downloadFile(mMsgData);
				updateContentView();
				break;
			}
			// Status 1 leaves the button enabled, so a click during an upload also lands here and
			// opens the local file.
			default: {
				// file is downloaded and display file
				File folder = new File(ACUtility.getVideosPath(), ".");
				File file = new File(ACUtility.getVideosPath(), mMsgData.getContent());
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
	 * This is a prefix test on canonical paths with a trailing separator. With base /data/videos
	 * the check uses /data/videos/, so /data/videos/a.mp4 passes while /data/videos2/a.mp4 and
	 * ../a.mp4 fail.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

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

	/**
	 * Like the download registration, this overwrites the field without unregistering, so it
	 * relies on updateMediaState having called unregisterAllBroadcastReceiverIfExist first.
	 */
	private void registerMediaUploadProgressBroadcastReceiver() {
		try {
			mUploadProgressBroadcastReceiver = new MediaUploadProgressBroadcastReceiver();
			WELVEBEXApplication
					.getLocalBroadcastManagerInstance()
					.registerReceiver(
							mUploadProgressBroadcastReceiver,
							new IntentFilter(
									"ACTION_UPLOADING_UPDATE_PROGRESS"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Either field may be null, and each is checked on its own; both are cleared only after both
	 * unregister calls return.
	 */
	private void unregisterAllBroadcastReceiverIfExist() {
		try {
			if (mDownloadProgressBroadcastReceiver != null)
				WELVEBEXApplication.getLocalBroadcastManagerInstance()
						.unregisterReceiver(mDownloadProgressBroadcastReceiver);
			if (mUploadProgressBroadcastReceiver != null)
				WELVEBEXApplication.getLocalBroadcastManagerInstance()
						.unregisterReceiver(mUploadProgressBroadcastReceiver);
			mDownloadProgressBroadcastReceiver = null;
			mUploadProgressBroadcastReceiver = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void updateMediaState() {
		// Dropping both receivers first means a change from status 1 to 5 swaps the upload
		// listener for the download listener rather than keeping both.
		unregisterAllBroadcastReceiverIfExist();
		// init view
		switch (mMsgData.getFileStatus()) {
		// The bar shows upload progress while the button stays enabled with the view label.
		case 1: {
			mMediaProgressBar.setVisibility(View.VISIBLE);
			mMediaButton.setEnabled(true);
			mMediaButton.setText(ACUtility.getResourceString(R.string.view));
			// register upload progress listener
			registerMediaUploadProgressBroadcastReceiver();
			// check media progress
			updateMediaUploadProgress();
			break;
		}
		case 4: {
			mMediaProgressBar.setVisibility(View.GONE);
			mMediaButton.setEnabled(true);
			mMediaButton.setText(ACUtility.getResourceString(R.string.download));
			break;
		}
		// The label still reads download while the button is disabled, and the download receiver
		// keeps redrawing until the status changes.
		case 5: {
			mMediaProgressBar.setVisibility(View.VISIBLE);
			mMediaButton.setEnabled(false);
			mMediaButton.setText(ACUtility.getResourceString(R.string.download));
			// register download progress listener
			registerMediaDownloadProgressBroadcastReceiver();
			// check media progress
			updateMediaDownloadProgress();
			break;
		}
		default: {
			mMediaProgressBar.setVisibility(View.GONE);
			mMediaButton.setEnabled(true);
			mMediaButton.setText(ACUtility.getResourceString(R.string.view));
			break;
		}
		}
		
		// check msg status
		if (mMsgData.getFileStatus() >= 3) {
			// check msg is read
			if (mMsgData.getStatus() == 2) {
				mStatusImageView.setImageResource(R.drawable.read);
			} else {
				mStatusImageView.setImageResource(R.drawable.green);
			}
		} else {
			mStatusImageView.setImageResource(R.drawable.purple);
		}
	}

	private void updateMediaDownloadProgress() {
		try {
			float progress = MediaDownloadSingleton.getInstance()
					.getProgressForFileName(mMsgData.getContent());
			// Truncated to a whole step of the bar's maximum of 100, so 0.999 gives 99.
			mMediaProgressBar.setProgress((int) (progress * 100));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void updateMediaUploadProgress() {
		try {
			float progress = MediaUploadSingleton.getInstance()
					.getProgressForFileName(mMsgData.getContent());
			// Upload progress uses the same 0 to 100 scale, read from MediaUploadSingleton by the
			// same content name.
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
			// A download broadcast reruns the full state mapping, so any status other than 5
			// removes this receiver without registering a new one.
			updateMediaState();
		}
	}

	private class MediaUploadProgressBroadcastReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An upload broadcast reruns the full mapping; once the status leaves 1, this receiver
			// is dropped, and a download receiver is registered if the new status is 5.
			updateMediaState();
		}
	}

	@Override
	public void finalize() throws Throwable {
		// Removes whichever receivers remain when the view is finalized.
		unregisterAllBroadcastReceiverIfExist();
		super.finalize();
	}
}
