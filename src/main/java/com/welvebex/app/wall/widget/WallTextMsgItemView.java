/*
 * Shows a text message on the wall with an optional reply region. The constructor inflates the
 * wall text layout, caches its views and makes the reply region clickable. setItemData stores a
 * WallTextMsgItemData and redraws nickname, time, optional content, avatar and reply count.
 * Clicking the reply region starts WallReplyActivity for a result, passing the bound item as an
 * extra, so setItemData must have run first.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.WallActivity;
import com.welvebex.app.wall.WallReplyActivity;
import com.welvebex.app.wall.data.WallTextMsgItemData;
import com.welvebex.app.widget.SCImageView;

public class WallTextMsgItemView extends RelativeLayout{
	
	private Context mContext;
	
	private TextView mNicknameTextView;
	private TextView mContentTextView;
	private SCImageView mIconImageView;
	private TextView mTimeTextView;

	private TextView mReplyTextView;
	private LinearLayout mReplyLinearLayout;
	/**
	 * Null until setItemData runs. Read both by the redraw and by the click handler that sends it
	 * to the reply screen.
	 */
	private WallTextMsgItemData mItemData;
	
	public WallTextMsgItemView(Context context) {
		super(context);
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater != null){
			inflater.inflate(R.layout.list_view_item_wall_text, this);
			
			mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
			mTimeTextView = (TextView) findViewById(R.id.textViewTime);
			mContentTextView = (TextView) findViewById(R.id.textViewContent);
			mIconImageView = (SCImageView) findViewById(R.id.imageViewIcon);
			mReplyTextView = (TextView) findViewById(R.id.textViewReply);
			mReplyLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutReply);
			
			mReplyLinearLayout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					replyButtonClickAction();
				}
			});
		}
	}
	
	public void setItemData(WallTextMsgItemData itemData){
		mItemData = itemData;
		updateContentView();
	}

	/**
	 * Each optional part, content and reply region, has its visibility set in both branches. A
	 * view bound again to another item therefore shows or hides them correctly.
	 */
	private void updateContentView(){
		//set text
		mNicknameTextView.setText(mItemData.getMemberData().getNickname());
		mTimeTextView.setText(mItemData.getTimeString());
		
		//set content text
		if(mItemData.isContentShow()){
			mContentTextView.setVisibility(VISIBLE);
			mContentTextView.setText(mItemData.getContentString());
		}
		else{
			mContentTextView.setVisibility(GONE);
		}
		
		// Placeholder first. The avatar URL is applied only for a member photo that is neither
		// null nor empty.
		mIconImageView.setPlaceholderImage(R.drawable.unknown);
		
		//set member icon
		if(!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto()))
			mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());
		
		//update reply button
		if(mItemData.isReplyRegionShow()){
			mReplyLinearLayout.setVisibility(VISIBLE);
			// The label is a fixed prefix, a space, then the reply count from the message data.
			// For example, a count of 3 shows the prefix followed by 3.
			mReplyTextView.setText("留言 " + mItemData.getMsgData().getReplyCount());
		}
		else{
			mReplyLinearLayout.setVisibility(GONE);
		}
	}
	
	
	private void replyButtonClickAction()
	{
		try
		{
			// The view must be created with a WallActivity context. For any other context the cast
			// below throws ClassCastException, which the catch prints, and no screen starts. The
			// result comes back to that activity with request code 2.
			Intent intent = new Intent(mContext,
					WallReplyActivity.class);
			// The whole bound item is sent under "SUBJECT_MESSAGE_ITEM_DATA_KEY" for the reply
			// screen to read.
			intent.putExtra("SUBJECT_MESSAGE_ITEM_DATA_KEY",
					mItemData);

			((WallActivity) mContext).startActivityForResult(intent, 2);
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		catch(Error e){
			// Errors as well as exceptions raised while building or starting the intent are caught
			// and printed here, not passed on.
			e.printStackTrace();
		}
	}
}
