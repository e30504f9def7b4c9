/*
 * Renders one outgoing channel message row. It binds like the incoming row and also shows a status
 * icon chosen from the message's file status and status. setItemData stores the item and its
 * message data, then fills the views. The media button opens the message content as a poster
 * through PosterOpenAsyncTask.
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
import com.welvebex.app.control.PosterOpenAsyncTask;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.PosterData;
import com.welvebex.app.data.chat.ChatChannelMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

public class ChatChannelMsgOutItemView extends LinearLayout
{
	private Context mContext;
	private ChatChannelMsgItemData mItemData;
	private MsgLogRecipientData mMsgData;
	private TextView mNicknameTextView;
	private TextView mContentTextView;
	private TextView mTimeTextView;
	private ACImageView mIconImageView;
	private ImageView mStatusImageView;
	private Button mMediaButton;
	
	/**
	 * Children, including the status image, are found only when the inflater service exists.
	 * Binding relies on all of them.
	 */
	public ChatChannelMsgOutItemView(Context context)
	{
		super(context);
		
		mContext = context;
		LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater != null)
        {
            layoutInflater.inflate(R.layout.list_view_item_chat_out_msg_channel, this);
            
            mNicknameTextView = (TextView)findViewById(R.id.textViewNickname);
            mContentTextView = (TextView)findViewById(R.id.textViewContent);
            mTimeTextView = (TextView)findViewById(R.id.textViewTime);
            mIconImageView = (ACImageView)findViewById(R.id.imageViewIcon);
            mStatusImageView = (ImageView)findViewById(R.id.imageViewStatus);
            mMediaButton = (Button)findViewById(R.id.buttonMedia);
            mMediaButton.setOnClickListener(new OnClickListener()
            {
				@Override
				public void onClick(View v)
				{
					mediaButtonClickAction();
				}
            });
        }
	}
	
	/**
	 * mMsgData must be set before updateContentView, which reads it to choose the status icon.
	 */
	public void setItemData(ChatChannelMsgItemData itemData)
	{
		mItemData = itemData;
		mMsgData = mItemData.getMsgData();
		updateContentView();
	}
	
	/**
	 * Nickname and content collapse with GONE when not shown. The icon gets the placeholder first,
	 * then setImageUrl or setImageFileName depending on isUrlIcon. The media button is re-enabled
	 * and labelled with the channel name.
	 */
	private void updateContentView()
	{
		if (mItemData.isNicknameShow())
		{
			mNicknameTextView.setText(mItemData.getNicknameString());
			mNicknameTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			mNicknameTextView.setVisibility(View.GONE);
		}
		
		if (mItemData.isContentShow())
		{
			mContentTextView.setText(mItemData.getContentString());
			mContentTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			mContentTextView.setVisibility(View.GONE);
		}
		
		mTimeTextView.setText(mItemData.getTimeString());
		
		mIconImageView.setPlaceholderImage(R.drawable.unknown);
		if (ACUtility.isNullOrEmptyString(mItemData.getIcon()) == false)
		{
			if (mItemData.isUrlIcon())
			{
				mIconImageView.setImageUrl(mItemData.getIcon());
			}
			else
			{
	    		mIconImageView.setImageFileName(mItemData.getIcon());
			}
		}
		
		mMediaButton.setEnabled(true);
		mMediaButton.setText(mItemData.getChannelName());
		
		// A file status of 3 or more picks read when status is 2 and green otherwise; anything
		// below 3 picks purple. For example, file status 3 with status 1 gives green, and file
		// status 2 gives purple whatever the status.
		if (mMsgData.getFileStatus() >= 3)
		{
			if (mMsgData.getStatus() == 2)
			{
				mStatusImageView.setImageResource(R.drawable.read);
			}
			else
			{
				mStatusImageView.setImageResource(R.drawable.green);
			}
		}
		else
		{
			mStatusImageView.setImageResource(R.drawable.purple);
		}
	}
	
	/**
	 * Opens the message content as a PosterData of type 1 through PosterOpenAsyncTask. Any
	 * exception is printed and the click is dropped.
	 */
	private void mediaButtonClickAction()
	{
		try
		{
			PosterData tmpPosterData = new PosterData();
			tmpPosterData.setType(1);
			tmpPosterData.setPostContent(mItemData.getMsgData().getContent());
			PosterOpenAsyncTask tmpPosterOpenAsyncTask = new PosterOpenAsyncTask(mContext, tmpPosterData);
			tmpPosterOpenAsyncTask.execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
