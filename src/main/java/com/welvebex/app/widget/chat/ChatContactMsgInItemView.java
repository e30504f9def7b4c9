/*
 * Renders one incoming contact message row. The constructor inflates the contact row layout and
 * finds its child views, and setItemData fills them from a ChatContactMsgItemData. The media
 * button, labelled with the contact's name, opens the system screen for adding a contact with that
 * name already entered.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.chat.ChatContactMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

public class ChatContactMsgInItemView extends LinearLayout
{
	private Context mContext;
	private ChatContactMsgItemData mItemData;
	private TextView mNicknameTextView;
	private TextView mContentTextView;
	private TextView mTimeTextView;
	private ACImageView mIconImageView;
	private Button mMediaButton;
	
	/**
	 * Views are found only when the inflater service is available. Binding and the click handler
	 * depend on them.
	 */
	public ChatContactMsgInItemView(Context context)
	{
		super(context);
		
		mContext = context;
		LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater != null)
        {
            layoutInflater.inflate(R.layout.list_view_item_chat_in_msg_contact, this);
    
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
	
	public void setItemData(ChatContactMsgItemData itemData)
	{
		mItemData = itemData;
		updateContentView();
	}
	
	/**
	 * Text fields that are not shown use GONE so the row closes up around them. The placeholder is
	 * set first, then the icon is passed either as a URL or as a file name, chosen by isUrlIcon;
	 * an empty icon gets only the placeholder.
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
		
		// The button is labelled with the contact name, the same value the click passes to the
		// insert screen.
		mMediaButton.setEnabled(true);
		mMediaButton.setText(mItemData.getContactName());
	}
	
	/**
	 * Starts ContactsContract's insert action on the contacts URI, with NAME set to the contact
	 * name. Any failure to start it, or a click before setItemData, is printed and ignored.
	 */
	private void mediaButtonClickAction()
	{
		try
		{
			mContext.startActivity(new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI).putExtra(ContactsContract.Intents.Insert.NAME, mItemData.getContactName()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
