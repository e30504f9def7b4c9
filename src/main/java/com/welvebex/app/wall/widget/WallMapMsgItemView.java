/*
 * Shows one wall message that shares a location as a list row and opens a map at that point when
 * its button is tapped. The constructor inflates the map row layout into this view and routes the
 * media button and reply area to private handlers. setItemData stores the message and redraws the
 * row. The message content is read as "latitude,longitude", and the map screen is chosen from what
 * the device supports, with the shared address or else the sender's nickname as title. The reply
 * area opens the reply screen for the message.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.map.GoogleMapJSActivity;
import com.welvebex.app.map.LocationShowMapActivity;
import com.welvebex.app.map.LocationShowMapV1Activity;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.WallActivity;
import com.welvebex.app.wall.WallReplyActivity;
import com.welvebex.app.wall.data.WallMapMsgItemData;
import com.welvebex.app.widget.SCImageView;

public class WallMapMsgItemView extends RelativeLayout {
    private Context mContext;
    private WallMapMsgItemData mItemData;
    private TextView mNicknameTextView;
    private TextView mTimeTextView;
    private TextView mContentTextView;
    private SCImageView mIconImageView;
    private Button mMediaButton;
    private TextView mReplyTextView;
    private LinearLayout mReplyLinearLayout;

    public WallMapMsgItemView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing is inflated and every child field stays null.
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_wall_map, this);
            mNicknameTextView = findViewById(R.id.textViewNickname);
            mTimeTextView = findViewById(R.id.textViewTime);
            mContentTextView = findViewById(R.id.textViewContent);
            mIconImageView = findViewById(R.id.imageViewIcon);
            mMediaButton = findViewById(R.id.buttonMedia);
            mReplyTextView = findViewById(R.id.textViewReply);
            mReplyLinearLayout = findViewById(R.id.linearLayoutReply);
            mMediaButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaButtonClickAction();
                }
            });
            mReplyLinearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyButtonClickAction();
                }
            });
        }
    }

    /**
     * Has to run before any tap, as the click handlers read mItemData.
     */
    public void setItemData(WallMapMsgItemData itemData) {
        mItemData = itemData;
        updateContentView();
    }

    /**
     * Only enables the media button here and sets no label on it, unlike the text, icon and reply
     * parts.
     */
    private void updateContentView() {
        //update nickname
        mNicknameTextView.setText(mItemData.getMemberData().getNickname());

        //update time
        mTimeTextView.setText(mItemData.getTimeString());

        //update message content
        if (mItemData.isContentShow()) {
            mContentTextView.setVisibility(View.VISIBLE);
            mContentTextView.setText(mItemData.getContentString());
        } else {
            mContentTextView.setVisibility(View.GONE);
        }

        //update photo
        mIconImageView.setPlaceholderImage(R.drawable.unknown);
        // A null or empty photo string leaves just the placeholder on the icon.
        if (!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto())) {
            mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());
        }

        //update button
        mMediaButton.setEnabled(true);

        //update reply count
        if (mItemData.isReplyRegionShow()) {
            mReplyLinearLayout.setVisibility(View.VISIBLE);
            // Count shown after the fixed prefix, such as "留言 2" for two replies.
            mReplyTextView.setText("留言 " + mItemData.getMsgData().getReplyCount());
        } else {
            mReplyLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Launches the reply screen with the item under SUBJECT_MESSAGE_ITEM_DATA_KEY and request code
     * 2 on WallActivity; a failed cast or launch is printed and swallowed.
     */
    private void replyButtonClickAction() {
        try {
            Intent tmpIntent = new Intent(mContext, WallReplyActivity.class);
            tmpIntent.putExtra("SUBJECT_MESSAGE_ITEM_DATA_KEY", mItemData);
            ((WallActivity) mContext).startActivityForResult(tmpIntent, 2);
        } catch (Exception exception) {
            exception.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    private void mediaButtonClickAction() {
        try {
            // Content like "25.03,121.56" splits into two parts; any parts after the second are
            // ignored.
            String[] tmpLatAndLng = mItemData.getMsgData().getMsgContent().split(",");
            // With fewer than two parts, such as content with no comma, no map opens and a short
            // error toast is shown instead.
            if (tmpLatAndLng.length > 1) {
                // A part that is not a number throws NumberFormatException, which the outer catch
                // prints, so no toast is shown in that case.
                double tmpLatitude = Double.valueOf(tmpLatAndLng[0]);
                double tmpLongitude = Double.valueOf(tmpLatAndLng[1]);
                String tmpAddress = mItemData.getMsgData().getContent2();
                // Without a stored address, the sender's nickname becomes the map title.
                if (ACUtility.isNullOrEmptyString(tmpAddress)) {
                    tmpAddress = mItemData.getMemberData().getNickname();
                }

                // Play services are checked first, then isGoogleMapExist, with GoogleMapJSActivity
                // as the fallback; each branch passes the same four extras to its screen.
                if (WELVEBEXApplication.isGooglePlayServicesAvailable(mContext)) {
                    Intent intent = new Intent(mContext, LocationShowMapActivity.class);
                    intent.putExtra("LOCATION_VIEW", true);
                    intent.putExtra("title", tmpAddress);
                    intent.putExtra("latitude", tmpLatitude);
                    intent.putExtra("longitude", tmpLongitude);
                    this.mContext.startActivity(intent);
                } else if (WELVEBEXApplication.isGoogleMapExist()) {
                    Intent tmpIntent = new Intent(mContext, LocationShowMapV1Activity.class);
                    tmpIntent.putExtra("LOCATION_VIEW", true);
                    tmpIntent.putExtra("title", tmpAddress);
                    tmpIntent.putExtra("latitude", tmpLatitude);
                    tmpIntent.putExtra("longitude", tmpLongitude);
                    mContext.startActivity(tmpIntent);
                } else {
                    Intent tmpIntent = new Intent(mContext, GoogleMapJSActivity.class);
                    tmpIntent.putExtra("LOCATION_VIEW", true);
                    tmpIntent.putExtra("title", tmpAddress);
                    tmpIntent.putExtra("latitude", tmpLatitude);
                    tmpIntent.putExtra("longitude", tmpLongitude);
                    mContext.startActivity(tmpIntent);
                }
            } else {
                Toast.makeText(mContext, R.string.location_error, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
