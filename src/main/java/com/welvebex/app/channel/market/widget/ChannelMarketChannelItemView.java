/*
 * Row view for one channel in the channel market. The constructor inflates the layout and finds
 * the rating bar, code label, title, icon and subscribed marker; setItemData then fills them from
 * a ChannelMarketChannelItemData and its ChannelData. Along the way it recomputes the channel's
 * subscribed flag from the current user and the main menu's subscribed list, and it stores the
 * flag back on the ChannelData, so the marker and any other reader of that object agree.
 */
package com.welvebex.app.channel.market.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.channel.market.data.ChannelData;
import com.welvebex.app.channel.market.data.ChannelMarketChannelItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

public class ChannelMarketChannelItemView extends RelativeLayout {
    // Instance Variable
    private RatingBar mStarRatingBar;
    private TextView mChannelSNTextView;
    private TextView mTitleTextView;
    private ACImageView mIconImageView;
    private ImageView mOrderedImageView;

    // - Constructor

    public ChannelMarketChannelItemView(Context context) {
        super(context);
        // Any failure during inflation is only printed, which leaves the view fields null for
        // setItemData.
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                layoutInflater.inflate(R.layout.list_view_item_channel_market_channel, this);

                mStarRatingBar = (RatingBar) findViewById(R.id.ratingBarStar);
                mChannelSNTextView = (TextView) findViewById(R.id.textViewChannelSN);
                mTitleTextView = (TextView) findViewById(R.id.textViewTitle);
                mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
                mOrderedImageView = (ImageView) findViewById(R.id.imageViewOrdered);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // - Public

    public void setItemData(ChannelMarketChannelItemData itemData) {
        mTitleTextView.setText(itemData.getTitle());
        mChannelSNTextView.setText(itemData.getCodeString());

        // The icon, owner, subscription flag and rating all come from the nested channel data
        // rather than from the item itself.
        ChannelData chData = itemData.getChannelData();
        mIconImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(chData.getIcon()));

        // 進行訂閱判斷
        if (chData.getUserNo() == WELVEBEXApplication.getUserInfoSingletonInstance().getUserNo()) {
            // 如果此頻道自己為管理者
            chData.setSubscribed(true);
        } else if (WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains(chData.getADNo())) {
            // 如果此頻道為訂閱狀態
            chData.setSubscribed(true);
        } else {
            // 正常狀態
            chData.setSubscribed(false);
        }

        // 顯示訂閱符號
        if (chData.isSubscribed()) {
            // Visibility follows the flag just stored. For example, a channel whose owner number
            // equals the current user's number shows the marker even when its ADNo is absent from
            // the subscribed list.
            mOrderedImageView.setVisibility(View.VISIBLE);
        } else {
            mOrderedImageView.setVisibility(View.GONE);
        }

        // 顯示評星
        mStarRatingBar.setRating(chData.getEvaluate());
    }
}
