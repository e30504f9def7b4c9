/*
 * Renders one outgoing location message in a chat list: nickname, caption, time, avatar, a View
 * button and a delivery status icon. setItemData stores the item and its message data, fills the
 * views and sets the status icon once. There are no progress receivers, so the icon changes only
 * when setItemData is called again. A tap parses coordinates from the message content and opens
 * LocationShowMapActivity, LocationShowMapV1Activity or GoogleMapJSActivity, depending on which
 * availability check passes first. Content that fails to parse shows a location error toast.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.chat.ChatMapMsgItemData;
import com.welvebex.app.map.GoogleMapJSActivity;
import com.welvebex.app.map.LocationShowMapActivity;
import com.welvebex.app.map.LocationShowMapV1Activity;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

public class ChatMapMsgOutItemView extends LinearLayout {

	private Context mContext;
	
	private ChatMapMsgItemData mItemData;
	private MsgLogRecipientData mMsgData;
	
	private TextView mNicknameTextView;
	private TextView mContentTextView;
	private TextView mTimeTextView;
	private ACImageView mIconImageView;
	private Button mMediaButton;
	private ImageView mStatusImageView;
		
	/**
	 * Inflates the outgoing map layout, including the status image, and wires the button; the
	 * children are looked up only when an inflater service is returned.
	 */
	public ChatMapMsgOutItemView(Context context) {
		super(context);	
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.list_view_item_chat_out_msg_map, this);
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
		}
	}
	
	/**
	 * Must run before a tap, because mediaButtonClickAction reads mMsgData and mItemData.
	 */
	public void setItemData(ChatMapMsgItemData itemData) {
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
		// The placeholder stays when the icon is null or empty; otherwise the icon is loaded as a
		// URL or a local file name according to isUrlIcon.
		mIconImageView.setPlaceholderImage(R.drawable.unknown);
		if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
			if (mItemData.isUrlIcon()) {
				mIconImageView.setImageUrl(mItemData.getIcon());
			} else {
				mIconImageView.setImageFileName(mItemData.getIcon());
			}
		}
		// The button is always enabled and labelled View, with no download or upload state
		// involved.
		mMediaButton.setEnabled(true);
		mMediaButton.setText(ACUtility.getResourceString(R.string.view));
        // File status 3 or more with message status 2 shows read, 3 or more otherwise shows green,
        // and below 3 shows purple. For example, file status 4 with message status 1 gives green.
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
	
	private void mediaButtonClickAction() {
		try {
			// Content holds "latitude,longitude"
			String[] latlng = mMsgData.getContent().split(",");
			// "25.03,121.56" parses to 25.03 and 121.56, and extra parts are ignored. A single
			// part such as "25.03" shows the toast below. Non-numeric parts or a null content
			// throw, and the catch shows the same toast.
			if (latlng.length > 1) {
				double latitude = Double.valueOf(latlng[0]);
				double longitude = Double.valueOf(latlng[1]);
				// An empty or null secondary content falls back to the sender's nickname as the
				// title.
				String title = mMsgData.getContent2();
				if (ACUtility.isNullOrEmptyString(title)) {
					title = mItemData.getSenderNickname();
				}
				// The three targets receive identical extras, so a change to the extra keys has to
				// be made in all three branches.
				if (WELVEBEXApplication.isGooglePlayServicesAvailable(mContext)) {
					Intent intent = new Intent(mContext, LocationShowMapActivity.class);
					intent.putExtra("LOCATION_VIEW", true);
					intent.putExtra("title", title);
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					mContext.startActivity(intent);	
				} else if (WELVEBEXApplication.isGoogleMapExist()) {
					Intent intent = new Intent(mContext, LocationShowMapV1Activity.class);
					intent.putExtra("LOCATION_VIEW", true);
					intent.putExtra("title", title);
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					mContext.startActivity(intent);	
				} else {
					Intent intent = new Intent(mContext, GoogleMapJSActivity.class);
					intent.putExtra("LOCATION_VIEW", true);
					intent.putExtra("title", title);
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					mContext.startActivity(intent);	
				}
			} else {
				Toast.makeText(mContext, R.string.location_error, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, R.string.location_error, Toast.LENGTH_SHORT).show();
		}
	}
}
