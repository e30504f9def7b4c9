/*
 * Renders one reply carrying a location. Binding fills the nickname, time, optional text and
 * avatar. A tap parses "latitude,longitude" from the message content, picks a title from the
 * message's second content field or else the sender's nickname, and starts one of three map
 * activities depending on what the device supports. setItemData must run before a tap, because the
 * handler reads the stored item.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvebex.app.R;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.map.GoogleMapJSActivity;
import com.welvebex.app.map.LocationShowMapActivity;
import com.welvebex.app.map.LocationShowMapV1Activity;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.reply.WallReplyMapMsgItemData;
import com.welvebex.app.widget.SCImageView;

/**
 * List row for a location reply; the button opens a map at the "latitude,longitude" held in the message content.
 */
public class WallReplyMapMsgItemView extends RelativeLayout
{
    /**
     * Used for the inflater lookup, for the availability checks and to start the map activity or
     * show the toast.
     */
    private Context mContext;

    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private SCImageView mIconImageView;
    private TextView mTimeTextView;
    private Button mMediaButton;
    private WallReplyMapMsgItemData mItemData;

    public WallReplyMapMsgItemView(Context context)
    {
        super(context);

        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Views are found only after inflation; without an inflater the fields remain null.
        if (inflater != null)
        {
            inflater.inflate(R.layout.list_view_item_wall_reply_map, this);

            mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
            mTimeTextView = (TextView) findViewById(R.id.textViewTime);
            mContentTextView = (TextView) findViewById(R.id.textViewContent);
            mIconImageView = (SCImageView) findViewById(R.id.imageViewIcon);
            mMediaButton = (Button) findViewById(R.id.buttonMedia);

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
     * Rebinding replaces the item, so the next tap uses the new coordinates.
     */
    public void setItemData(WallReplyMapMsgItemData itemData)
    {
        mItemData = itemData;
        updateContentView();
    }

    private void updateContentView()
    {
        //set text
        mNicknameTextView.setText(mItemData.getMemberData().getNickname());
        mTimeTextView.setText(mItemData.getTimeString());

        //set content text
        if (mItemData.isContentShow())
        {
            // Both branches set visibility so a reused row matches its current item.
            mContentTextView.setVisibility(VISIBLE);
            mContentTextView.setText(mItemData.getContentString());
        }
        else
        {
            mContentTextView.setVisibility(GONE);
        }

        // The placeholder is set on every bind, and a URL is only requested for a non-empty photo.
        mIconImageView.setPlaceholderImage(R.drawable.unknown);

        //set member icon
        if (!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto()))
            mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());

        // Unlike the other reply rows, no text is set on the button here, so it keeps whatever
        // label the layout gives it.
        mMediaButton.setEnabled(true);
    }

    private void mediaButtonClickAction()
    {
        try
        {
            // For example, "25.03,121.56" splits into "25.03" and "121.56"; an empty string yields
            // a single empty element.
            String[] tmpLatAndLng = mItemData.getMsgData().getMsgContent().split(",");
            // At least two parts are required; parts after the second are ignored, and fewer than
            // two shows the error toast.
            if (tmpLatAndLng.length > 1)
            {
                // A part that is not a number makes Double.valueOf throw NumberFormatException,
                // which the catch below prints without any toast.
                double tmpLatitude = Double.valueOf(tmpLatAndLng[0]);
                double tmpLongitude = Double.valueOf(tmpLatAndLng[1]);
                // The second content field is used as the map title when present.
                String tmpAddress = mItemData.getMsgData().getContent2();
                // Without an address the sender's nickname is the map title.
                if (ACUtility.isNullOrEmptyString(tmpAddress))
                {
                    tmpAddress = mItemData.getMemberData().getNickname();
                }

                // Same order as the wall row: Play services map, the older map library, then the
                // JavaScript map.
                Intent tmpIntent;
                if (WELVEBEXApplication.isGooglePlayServicesAvailable(mContext))
                {
                    tmpIntent = new Intent(mContext, LocationShowMapActivity.class);
                }
                else if (WELVEBEXApplication.isGoogleMapExist())
                {
                    tmpIntent = new Intent(mContext, LocationShowMapV1Activity.class);
                }
                else
                {
                    tmpIntent = new Intent(mContext, GoogleMapJSActivity.class);
                }
                // Every map activity receives the same extras: a location-view flag, a title and
                // the two coordinates as doubles.
                tmpIntent.putExtra("LOCATION_VIEW", true);
                tmpIntent.putExtra("title", tmpAddress);
                tmpIntent.putExtra("latitude", tmpLatitude);
                tmpIntent.putExtra("longitude", tmpLongitude);
                mContext.startActivity(tmpIntent);
            }
            else
            {
                // Shown only when the content has no comma-separated pair, for example a bare
                // "25.03".
                Toast.makeText(mContext, R.string.location_error, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
            // Catches parse failures, a null message or content, and failures to start the
            // activity; these are printed only.
            ex.printStackTrace();
        }
    }
}
