/*
 * Shows the current user's wall message while it is being sent, and keeps an upload progress bar
 * for media messages up to date. setItemData stores the item and its MsgLogRecipientData. It then
 * fills nickname and avatar from the application user info singleton and time and optional content
 * from the item, and calls updateMediaState. updateMediaState drops any existing receiver, then
 * shows the bar and registers for "ACTION_UPLOADING_UPDATE_PROGRESS" only for the listed media
 * types in upload status. Each broadcast calls updateMediaState again, which re-reads progress
 * from MediaUploadSingleton. Detaching from the window unregisters the receiver.
 */
package com.welvebex.app.wall.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.control.MediaUploadSingleton;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.wall.data.WallSendingItemData;
import com.welvebex.app.widget.SCImageView;

public class WallSendingMsgItemView extends RelativeLayout {
	private ProgressBar mMediaProgressBar;
	private SCImageView mIconImageView;
	private TextView mContentTextView;
	private TextView mNicknameTextView;
	private TextView mTimeTextView;
	
	private WallSendingItemData mItemData;
	/**
	 * Cached from the item in setItemData. onAttachedToWindow checks it for null to tell whether
	 * the view was ever bound.
	 */
	private MsgLogRecipientData mMsgData;
	
	/**
	 * At most one receiver per view: registration happens only inside updateMediaState, after
	 * unregisterBroadcastReceiverIfExist.
	 */
	private MediaUploadProgressBroadcastReceiver mUploadProgressBroadcastReceiver;
	
	public WallSendingMsgItemView(Context context) {
		super(context);
		
		try {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(inflater != null){
				
				inflater.inflate(R.layout.list_view_item_wall_sending, this);
				mMediaProgressBar = (ProgressBar) findViewById(R.id.progressBarMedia);
				mIconImageView = (SCImageView) findViewById(R.id.imageViewIcon);
				mContentTextView = (TextView) findViewById(R.id.textViewContent);
				mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
				mTimeTextView = (TextView) findViewById(R.id.textViewTime);

				// The range is 0 to 100, to match updateMediaUploadProgress, which scales the
				// stored fraction by 100.
				mMediaProgressBar.setMax(100);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setItemData(WallSendingItemData itemData){
		try {
			mItemData = itemData;
			mMsgData = mItemData.getMsgData();
			updateContentView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Nickname and avatar come from the application's user info singleton, not from the item. The
	 * whole redraw is one try block, so an exception skips every later step, including
	 * updateMediaState.
	 */
	private void updateContentView(){
		try {
			//set text
			mNicknameTextView.setText(WELVEBEXApplication.getUserInfoSingletonInstance().getNickname());

			if(mItemData.isContentShow()){
				mContentTextView.setVisibility(VISIBLE);
				mContentTextView.setText(mItemData.getContentString());
			}
			else{
				mContentTextView.setVisibility(GONE);
			}
			
			//set time text
			mTimeTextView.setText(mItemData.getTimeString());
			mIconImageView.setPlaceholderImage(R.drawable.unknown);
			mIconImageView.setImageUrl(WELVEBEXApplication.getUserInfoSingletonInstance().getUserPhotoUrl());			


			//set media icon
			updateMediaState();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void registerMediaUploadProgressBroadcastReceiver()
	{
		try
		{
			mUploadProgressBroadcastReceiver = new MediaUploadProgressBroadcastReceiver();
			WELVEBEXApplication.getLocalBroadcastManagerInstance()
					.registerReceiver(
							mUploadProgressBroadcastReceiver,
							new IntentFilter(
									"ACTION_UPLOADING_UPDATE_PROGRESS"));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void unregisterBroadcastReceiverIfExist()
	{
		try
		{
			if (mUploadProgressBroadcastReceiver != null)
				WELVEBEXApplication.getLocalBroadcastManagerInstance()
						.unregisterReceiver(mUploadProgressBroadcastReceiver);
			// Cleared even when already null, so a second call finds nothing to unregister.
			mUploadProgressBroadcastReceiver = null;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	
	
	private void updateMediaState(){
		// Dropping the old receiver first means a message that has left upload status stops
		// listening. One still uploading gets a single fresh registration.
		unregisterBroadcastReceiverIfExist();
		
		// media message types: image, audio, video, file
		switch(mMsgData.getMsgType()){
			case 2:
			case 3:
			case 4:
			case 11:

				// Only status 1 shows the bar; other statuses hide it.
				switch(mMsgData.getFileStatus()){
					//file is uploading
					case 1:
						//update media progress
						mMediaProgressBar.setVisibility(VISIBLE);
						registerMediaUploadProgressBroadcastReceiver();
						updateMediaUploadProgress();
						break;
					default:
						mMediaProgressBar.setVisibility(GONE);
						break;
				}
				break;
			default:
				mMediaProgressBar.setVisibility(GONE);
				break;
		}
	}
	
	private void updateMediaUploadProgress() {
		try {
			// Progress is looked up with the message content as the file name. For example, a
			// returned 0.375 becomes 37.5, which the int cast truncates to 37.
			float progress = MediaUploadSingleton.getInstance().getProgressForFileName(mMsgData.getContent());
			mMediaProgressBar.setProgress((int) (progress * 100.0f));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs only after setItemData has cached message data. A reattached view then re-reads the
		// status and registers again if it is still uploading.
		if (mMsgData != null)
			updateMediaState();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering before the superclass call stops upload broadcasts from reaching a view
		// that is no longer attached.
		unregisterBroadcastReceiverIfExist();
		super.onDetachedFromWindow();
	}

	@Override
	public void finalize() throws Throwable {
		unregisterBroadcastReceiverIfExist();
		super.finalize();
	}
	
	private class MediaUploadProgressBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The intent is not read. Every broadcast with this action makes each registered view
			// re-check its own file status and progress.
			updateMediaState();
		}
	}
}
