/*
 * Shows one outgoing chat message whose content is a URL as a list row. The constructor inflates
 * the row layout into this LinearLayout and wires the button. setItemData stores the item and its
 * message record, then refreshes every view from them. A button click passes the message content
 * to ACUtility.openUrl, so setItemData must run before the button can do anything.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.chat.ChatUrlMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

public class ChatUrlMsgOutItemView extends LinearLayout {
	// data
	private ChatUrlMsgItemData mItemData;
	private MsgLogRecipientData mMsgData;
	// view
	private TextView mNicknameTextView, mContentTextView, mTimeTextView;
	private ACImageView mIconImageView;
	private ImageView mStatusImageView;
	private Button mMediaButton;

	//
	private Context mContext;

	public ChatUrlMsgOutItemView(Context context) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (inflater != null) {
			inflater.inflate(R.layout.list_view_item_chat_out_msg_url, this);

			mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
			mContentTextView = (TextView) findViewById(R.id.textViewContent);
			mTimeTextView = (TextView) findViewById(R.id.textViewTime);
			mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
			mStatusImageView = (ImageView) findViewById(R.id.imageViewStatus);
			mMediaButton = (Button) findViewById(R.id.buttonMedia);

			// set button action
			mMediaButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					mediaButtonClickAction();
				}
			});
		}
	}

	/**
	 * Takes a non-null item; the message record is cached here so updateContentView can read its
	 * two statuses directly.
	 */
	public void setItemData(ChatUrlMsgItemData itemData) {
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

		// The placeholder is set on every bind. When the icon string is null or empty, neither
		// image setter runs; otherwise isUrlIcon chooses between loading from a URL and loading
		// from a file name.
		mIconImageView.setPlaceholderImage(R.drawable.unknown);
		if (! ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
			if (mItemData.isUrlIcon()) {
				mIconImageView.setImageUrl(mItemData.getIcon());
			} else {
				mIconImageView.setImageFileName(mItemData.getIcon());
			}
		}

		// set url button content
		mMediaButton.setEnabled(true);
		mMediaButton.setText(ACUtility.getResourceString(R.string.view));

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

	private void mediaButtonClickAction() {
		// Any exception while opening the URL, including a tap before setItemData has run, is
		// caught and printed rather than thrown out of the click handler.
		try {
			// open the url held in the message content
		    ACUtility.openUrl(mContext, mItemData.getMsgData().getContent());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
