/*
 * Shows a wall reply that carries a link. The constructor inflates the URL reply layout, caches
 * its views and wires the media button. setItemData stores a WallReplyUrlMsgItemData and redraws
 * nickname, time, optional text and avatar. Clicking the button passes the stored message content
 * to ACUtility.openUrl with the saved context, so a useful click needs setItemData to have run
 * first.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.reply.WallReplyUrlMsgItemData;
import com.welvebex.app.widget.SCImageView;

public class WallReplyUrlMsgItemView extends RelativeLayout{
	private Context mContext;

	private TextView mNicknameTextView;
	private TextView mContentTextView;
	private SCImageView mIconImageView;
	private TextView mTimeTextView;
	private Button mMediaButton;
	/**
	 * Null until the first setItemData. It is shared by updateContentView and the click handler.
	 */
	private WallReplyUrlMsgItemData mItemData;
	
	public WallReplyUrlMsgItemView(Context context) {
		super(context);
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater != null){
			inflater.inflate(R.layout.list_view_item_wall_reply_url, this);
			
			mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
			mTimeTextView = (TextView) findViewById(R.id.textViewTime);
			mContentTextView = (TextView) findViewById(R.id.textViewContent);
			mIconImageView = (SCImageView) findViewById(R.id.imageViewIcon);
			mMediaButton = (Button) findViewById(R.id.buttonMedia);

			mMediaButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mediaButtonClickAction();
				}
			});
		}
	}
	
	public void setItemData(WallReplyUrlMsgItemData itemData){
		mItemData = itemData;
		updateContentView();
	}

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
		
		// Same avatar rule as the other reply rows: placeholder first, then a URL only for a photo
		// value that is neither null nor empty.
		mIconImageView.setPlaceholderImage(R.drawable.unknown);
		
		//set member icon
		if(!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto()))
			mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());

		// update media button
		mMediaButton.setEnabled(true);
	}

	private void mediaButtonClickAction()
	{
		try
		{
			// The link is getMsgData().getMsgContent(), not the displayed content string. Any
			// exception is caught and printed, such as one from a click before any item is bound.
			ACUtility.openUrl(mContext, mItemData.getMsgData().getMsgContent());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
