/*
 * Renders one outgoing file message in a chat list: nickname, caption, time, avatar, a button with
 * a file-type icon, a progress bar and a status icon. setItemData stores the item and its
 * MsgLogRecipientData, then redraws. updateMediaState turns the message's file status into the
 * button's label and enabled state and the progress bar's visibility, and registers a local
 * broadcast receiver for download or upload progress where needed. Each progress broadcast calls
 * updateMediaState again, which unregisters and re-creates the receivers. Attaching to a window
 * redraws this state, and detaching unregisters the receivers.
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
import com.welvebex.app.data.chat.ChatFileMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

import java.io.File;
import java.util.Locale;

public class ChatFileMsgOutItemView extends LinearLayout {

	/**
	 * Kept from the constructor and used to open the saved file when the button is tapped.
	 */
	private Context mContext;
	
	private ChatFileMsgItemData mItemData;
	private MsgLogRecipientData mMsgData;
	
	private TextView mNicknameTextView;
	private TextView mContentTextView;
	private TextView mTimeTextView;
	private ACImageView mIconImageView;
	private Button mMediaButton;
	private ProgressBar mMediaProgressBar;
	private ImageView mStatusImageView;
		
	/**
	 * Listens for download progress while the file status is 5. It ignores the intent's extras and
	 * re-reads both the status and the progress through updateMediaState.
	 */
	private class MediaDownloadProgressBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	updateMediaState();
	    }
	}

	private MediaDownloadProgressBroadcastReceiver mDownloadProgressBroadcastReceiver;

	/**
	 * Listens for upload progress while the file status is 1, and likewise ignores the intent's
	 * contents.
	 */
	private class MediaUploadProgressBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	updateMediaState();
	    }
	}
	
	private MediaUploadProgressBroadcastReceiver mUploadProgressBroadcastReceiver;
	
	/**
	 * Inflates the outgoing-file layout into this view and caches its children; the child fields
	 * are looked up only when an inflater service is returned.
	 */
	public ChatFileMsgOutItemView(Context context) {
		super(context);	
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.list_view_item_chat_out_msg_file, this);
			mNicknameTextView = (TextView)findViewById(R.id.textViewNickname);
			mContentTextView = (TextView)findViewById(R.id.textViewContent);
			mTimeTextView = (TextView)findViewById(R.id.textViewTime);
			mIconImageView = (ACImageView)findViewById(R.id.imageViewIcon);
			mStatusImageView = (ImageView)findViewById(R.id.imageViewStatus);
			mMediaButton = (Button)findViewById(R.id.buttonMedia);
			mMediaButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mediaButtonClickAction();
				}
			});
			mMediaProgressBar = (ProgressBar) findViewById(R.id.progressBarMedia);
			// The update methods convert a fraction to a whole percentage, so the bar's maximum is
			// set to 100 to match that 0–100 range.
			mMediaProgressBar.setMax(100);
		}
	}
	
	/**
	 * The other methods read mItemData and mMsgData, so this must run before the button is tapped
	 * or a broadcast arrives.
	 */
	public void setItemData(ChatFileMsgItemData itemData) {
		mItemData = itemData;
		mMsgData = mItemData.getMsgData();
		updateContentView();
	}
	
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
		// The placeholder is set first. A null or empty icon leaves only the placeholder;
		// otherwise isUrlIcon decides whether the icon is loaded as a URL or as a local file name.
		mIconImageView.setPlaceholderImage(R.drawable.unknown);
		if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
			if (mItemData.isUrlIcon()) {
				mIconImageView.setImageUrl(mItemData.getIcon());
			} else {
				mIconImageView.setImageFileName(mItemData.getIcon());
			}
		}
		// Pick the file-type icon from the saved file's extension
		mMediaButton.postDelayed(new Runnable() {
			public void run() {
				String strFileName = mItemData.getFileSaveName();
				if (strFileName.toLowerCase(Locale.US).endsWith(".pdf")) {
					mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_pdf, 0, R.drawable.detailbtn, 0);
				} else if (strFileName.toLowerCase(Locale.US).endsWith(".doc") || strFileName.toLowerCase(Locale.US).endsWith(".docx")) {
					mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_doc, 0, R.drawable.detailbtn, 0);
				} else if (strFileName.toLowerCase(Locale.US).endsWith(".xls") || strFileName.toLowerCase(Locale.US).endsWith(".xlsx")) {
					mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_xls, 0, R.drawable.detailbtn, 0);
				} else if (strFileName.toLowerCase(Locale.US).endsWith(".ppt") || strFileName.toLowerCase(Locale.US).endsWith(".pptx")) {
					mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_ppt, 0, R.drawable.detailbtn, 0);
				} else {
					mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_default, 0, R.drawable.detailbtn, 0);
				}
			}
		},100);
		updateMediaState();
	}
	
	/**
	 * With file status 4, a tap starts a download for this message and redraws the whole item so
	 * the status is read again. Any other status opens the file named by getFileSaveName inside
	 * ACUtility.getFilesPath(). Exceptions from either branch are printed and swallowed.
	 */
	private void mediaButtonClickAction() {
		try {
			switch (mMsgData.getFileStatus()) {
			case 4:
				MediaDownloadSingleton.getInstance().downloadFile(mMsgData);
				updateContentView();
				break;
			default:
				ACUtility.openMediaMsgData(mContext, new File(ACUtility.getFilesPath(), mItemData.getFileSaveName()));
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void registerMediaDownloadProgressBroadcastReceiver() {

		try {
			// Overwrites the field with a new receiver, so the previous one must already be
			// unregistered; updateMediaState does this before calling here.
			mDownloadProgressBroadcastReceiver = new MediaDownloadProgressBroadcastReceiver();
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mDownloadProgressBroadcastReceiver,
					new IntentFilter("ACTION_DOWNLOADING_UPDATE_PROGRESS"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void registerMediaUploadProgressBroadcastReceiver() {

		try {
			mUploadProgressBroadcastReceiver = new MediaUploadProgressBroadcastReceiver();
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mUploadProgressBroadcastReceiver,
					new IntentFilter("ACTION_UPLOADING_UPDATE_PROGRESS"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both fields are set to null after unregistering, so a later call, such as from finalize
	 * after onDetachedFromWindow, does nothing.
	 */
	private void unregisterAllBroadcastReceiverIfExist() {
		try {
			if (mDownloadProgressBroadcastReceiver != null) {
				WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mDownloadProgressBroadcastReceiver);
			}
			if (mUploadProgressBroadcastReceiver != null) {
				WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mUploadProgressBroadcastReceiver);
			}
			mDownloadProgressBroadcastReceiver = null;
			mUploadProgressBroadcastReceiver = null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateMediaState() {
		// Unregistering first means repeated calls, including those the receivers trigger
		// themselves, never leave two receivers of the same kind registered.
		unregisterAllBroadcastReceiverIfExist();
		switch (mMsgData.getFileStatus()) {
		// Status 4 hides progress and enables Download. Status 5 shows progress, disables Download
		// and listens for downloads. Status 1 shows progress, keeps View enabled and listens for
		// uploads. Any other status hides progress and enables View.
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
			updateMediaDownloadProgress();
			break;
		case 1:
			mMediaProgressBar.setVisibility(View.VISIBLE);
			mMediaButton.setEnabled(true);
			mMediaButton.setText(ACUtility.getResourceString(R.string.view));
			registerMediaUploadProgressBroadcastReceiver();
			updateMediaUploadProgress();
			break;
		default:
			mMediaProgressBar.setVisibility(View.GONE);
			mMediaButton.setEnabled(true);
			mMediaButton.setText(ACUtility.getResourceString(R.string.view));
			break;
		}
        // The status icon does not depend on the switch above. File status 3 or more with message
        // status 2 gives read, 3 or more otherwise gives green, and below 3 gives purple, so file
        // status 1 or 2 always shows purple.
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
	
	private void updateMediaDownloadProgress() {
		try {
			// The message content is the key for the progress lookup. A fraction of 0.426 becomes
			// (int) 42.6 = 42, so the value is truncated rather than rounded.
			float progress = MediaDownloadSingleton.getInstance().getProgressForFileName(mMsgData.getContent());
			mMediaProgressBar.setProgress( (int) (progress * 100f));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateMediaUploadProgress() {
		try {
			// Uses the same content key and percentage conversion, taken from the upload
			// singleton.
			float progress = MediaUploadSingleton.getInstance().getProgressForFileName(mMsgData.getContent());
			mMediaProgressBar.setProgress( (int) (progress * 100f));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Skips the redraw when no item has been set, since updateMediaState dereferences
		// mMsgData. Otherwise it re-registers the receiver that was dropped at detach, for example
		// when a row scrolls away and back.
		if (mMsgData != null) {
			updateMediaState();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops broadcasts from updating this row while it is off screen.
		unregisterAllBroadcastReceiverIfExist();
		super.onDetachedFromWindow();
	}

	@Override
	public void finalize() throws Throwable {
		// Unregistering again here has no effect once the fields are null.
		unregisterAllBroadcastReceiverIfExist();
		super.finalize();
	}
}
