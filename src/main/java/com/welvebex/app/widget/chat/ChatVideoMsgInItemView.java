/*
 * Shows one incoming video message as a chat row and drives its button through the message's file
 * status. setItemData fills the texts and icon, then updateMediaState sets the button and progress
 * bar: 0 offers a download, 1 shows progress and listens for download progress broadcasts, and 2
 * offers viewing. A click in status 0 asks MediaDownloadSingleton to download and redraws. Any
 * other click opens the stored file only if its path resolves inside the videos folder. Each
 * progress broadcast reruns updateMediaState, which drops the old receiver before possibly
 * registering a new one.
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
import com.welvebex.app.data.chat.ChatVideoMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

import java.io.File;
import java.io.IOException;

public class ChatVideoMsgInItemView extends LinearLayout {
	// data
	private ChatVideoMsgItemData mItemData;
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

	public ChatVideoMsgInItemView(Context context) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (inflater != null) {
			inflater.inflate(R.layout.list_view_item_chat_in_msg_video, this);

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
			// Status 0 is the only one that starts a download. updateContentView then re-reads
			// mMsgData's file status, so whatever status the request leaves on the record shows at
			// once.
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
			// Reached for every status except 0. Status 1 disables the button, so in practice this
			// runs for 2 and for statuses the view has no case for.
			default: {
				// file is downloaded and display file
				File folder = new File(ACUtility.getVideosPath(), ".");
				File file = new File(ACUtility.getVideosPath(), mMsgData.getContent());
				// The content names a file relative to the videos folder. A name such as ../x
				// canonicalizes outside that folder, so nothing opens.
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
	 * Canonical paths resolve . and .. segments and symbolic links before the prefix test. The
	 * separator is appended so a sibling folder sharing the prefix fails: base /data/videos
	 * becomes /data/videos/, which accepts /data/videos/a.mp4 but rejects /data/videos2/a.mp4. An
	 * IOException from canonicalizing reaches the click handler's catch.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Creates a fresh receiver on each call and keeps only the newest in the field, so callers
	 * must unregister the previous one first, as updateMediaState does.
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
			// Cleared after unregistering, so a second call does nothing and a later registration
			// starts from empty.
			mDownloadProgressBroadcastReceiver = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void updateMediaState() {
		// Removing any existing receiver first keeps rebinds and repeated broadcasts from
		// registering duplicates, each of which would rerun this method.
		unregisterAllBroadcastReceiverIfExist();
		// init view
		switch (mMsgData.getFileStatus()) {
		case 0: {
			mMediaProgressBar.setVisibility(View.GONE);
			mMediaButton.setEnabled(true);
			mMediaButton.setText(ACUtility.getResourceString(R.string.download));
			break;
		}
		// The button is disabled while downloading. Registering before reading the progress means
		// an update arriving after the read still triggers a redraw.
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
			// The fraction from the singleton is scaled to the bar's maximum of 100 and truncated,
			// so 0.456 becomes 45.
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
			// Every broadcast with this action reruns updateMediaState, whatever file it concerns,
			// and the status is re-read each time. Once the status leaves 1, the receiver is
			// removed and not replaced.
			updateMediaState();
		}
	}

	@Override
	public void finalize() throws Throwable {
		unregisterAllBroadcastReceiverIfExist();
		super.finalize();
	}
}
