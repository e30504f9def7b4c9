/*
 * Shows a text-only wall reply. The constructor inflates the text reply layout and caches the
 * nickname, time, content and avatar views. setItemData stores a WallReplyTextMsgItemData and
 * redraws them at once. There is no click handling, so the bound item is used only while drawing.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.reply.WallReplyTextMsgItemData;
import com.welvebex.app.widget.SCImageView;

public class WallReplyTextMsgItemView extends RelativeLayout{
	
	private Context mContext;

	private TextView mNicknameTextView;
	private TextView mContentTextView;
	private SCImageView mIconImageView;
	private TextView mTimeTextView;
	private WallReplyTextMsgItemData mItemData;
	
	public WallReplyTextMsgItemView(Context context) {
		super(context);
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater != null){
			inflater.inflate(R.layout.list_view_item_wall_reply_text, this);
			
			mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
			mTimeTextView = (TextView) findViewById(R.id.textViewTime);
			mContentTextView = (TextView) findViewById(R.id.textViewContent);
			mIconImageView = (SCImageView) findViewById(R.id.imageViewIcon);
		}
	}
	
	public void setItemData(WallReplyTextMsgItemData itemData){
		mItemData = itemData;
		updateContentView();
	}

	/**
	 * Content is shown only when isContentShow is true. Otherwise the view is set to GONE, so it
	 * takes no layout space, and its old text stays but is hidden.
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
		
		// The placeholder is applied on every bind. The avatar URL is applied only when the member
		// photo is neither null nor empty.
		mIconImageView.setPlaceholderImage(R.drawable.unknown);
		
		//set member icon
		if(!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto()))
			mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());
	}
}
