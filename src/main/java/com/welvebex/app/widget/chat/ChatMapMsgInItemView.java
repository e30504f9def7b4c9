/*
 * Renders one incoming location message in a chat list: nickname, caption, time, avatar and a View
 * button. setItemData stores the item and its message data and fills the views. A tap parses
 * coordinates from the message content and starts a map screen with a title and the position. It
 * picks LocationShowMapActivity when Google Play services are available, else
 * LocationShowMapV1Activity when isGoogleMapExist is true, else GoogleMapJSActivity. Content that
 * cannot be parsed shows a location error toast instead.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

public class ChatMapMsgInItemView extends LinearLayout {

	private Context mContext;
	
	private ChatMapMsgItemData mItemData;
	private MsgLogRecipientData mMsgData;
	
	private TextView mNicknameTextView;
	private TextView mContentTextView;
	private TextView mTimeTextView;
	private ACImageView mIconImageView;
	private Button mMediaButton;
		
	/**
	 * Inflates the incoming map layout into this view and wires the button to
	 * mediaButtonClickAction; the children are looked up only when an inflater service is
	 * returned.
	 */
	public ChatMapMsgInItemView(Context context) {
		super(context);	
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.list_view_item_chat_in_msg_map, this);
			mNicknameTextView = (TextView)findViewById(R.id.textViewNickname);
			mContentTextView = (TextView)findViewById(R.id.textViewContent);
			mTimeTextView = (TextView)findViewById(R.id.textViewTime);
			mIconImageView = (ACImageView)findViewById(R.id.imageViewIcon);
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
	 * Must run before a tap, because the click handler reads both mMsgData and mItemData.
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
		// The placeholder stays when the icon is null or empty; otherwise isUrlIcon decides
		// between loading a URL and loading a local file name.
		mIconImageView.setPlaceholderImage(R.drawable.unknown);
		if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
			if (mItemData.isUrlIcon()) {
				mIconImageView.setImageUrl(mItemData.getIcon());
			} else {
				mIconImageView.setImageFileName(mItemData.getIcon());
			}
		}
		// The button is always enabled and labelled View, whatever state the message is in.
		mMediaButton.setEnabled(true);
		mMediaButton.setText(ACUtility.getResourceString(R.string.view));
	}
	
	private void mediaButtonClickAction() {
		try {
			// Content holds "latitude,longitude"
			String[] latlng = mMsgData.getContent().split(",");
			// "25.03,121.56" gives latitude 25.03 and longitude 121.56, and any parts after the
			// second are ignored. "25.03" alone has one part and reaches the toast below. "a,b"
			// throws NumberFormatException, and a null content throws as well; both land in the
			// catch, which shows the same toast.
			if (latlng.length > 1) {
				double latitude = Double.valueOf(latlng[0]);
				double longitude = Double.valueOf(latlng[1]);
				// The secondary content is the title; when it is null or empty, the sender's
				// nickname is used instead.
				String title = mMsgData.getContent2();
				if (ACUtility.isNullOrEmptyString(title)) {
					title = mItemData.getSenderNickname();
				}
				// Each of the three targets gets the same extras: LOCATION_VIEW set to true, the
				// title, and latitude and longitude as doubles.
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
