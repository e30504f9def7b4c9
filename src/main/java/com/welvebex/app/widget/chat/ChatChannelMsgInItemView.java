/*
 * Renders one incoming channel message row. The constructor inflates the row layout into this
 * LinearLayout and finds its child views. setItemData stores the item and fills those views, and
 * the media button opens the message content through PosterOpenAsyncTask. The item is shared
 * between binding and the click handler, so setItemData must run before a click can act on any
 * data.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.control.PosterOpenAsyncTask;
import com.welvebex.app.data.PosterData;
import com.welvebex.app.data.chat.ChatChannelMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

public class ChatChannelMsgInItemView extends LinearLayout
{
	private Context mContext;
	private ChatChannelMsgItemData mItemData;
	private TextView mNicknameTextView;
	private TextView mContentTextView;
	private TextView mTimeTextView;
	private ACImageView mIconImageView;
	private Button mMediaButton;
	
	/**
	 * Child views are looked up only when the inflater service is available. setItemData and the
	 * click handler rely on these fields.
	 */
	public ChatChannelMsgInItemView(Context context)
	{
		super(context);
		
		mContext = context;
		LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater != null)
        {
            layoutInflater.inflate(R.layout.list_view_item_chat_in_msg_channel, this);
    
            mNicknameTextView = (TextView)findViewById(R.id.textViewNickname);
            mContentTextView = (TextView)findViewById(R.id.textViewContent);
            mTimeTextView = (TextView)findViewById(R.id.textViewTime);
            mIconImageView = (ACImageView)findViewById(R.id.imageViewIcon);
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
	 * Each call replaces the item and rebinds every child view, so one row view can show different
	 * messages over time.
	 */
	public void setItemData(ChatChannelMsgItemData itemData)
	{
		mItemData = itemData;
		updateContentView();
	}
	
	/**
	 * Hidden text views use GONE, so they take no space in the row. The placeholder is set on
	 * every bind before the icon source is chosen: isUrlIcon selects setImageUrl, and otherwise
	 * the icon string is passed as a file name. A null or empty icon gets only the placeholder.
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
		
		// Enabled again on every bind, and labelled with the channel name.
		mMediaButton.setEnabled(true);
		mMediaButton.setText(mItemData.getChannelName());
	}
	
	/**
	 * Wraps the message content in a PosterData of type 1 and opens it with this view's context.
	 * Any exception, including a click before setItemData has run, is printed and ignored.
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
