/*
 * Row view for a channel market category. The constructor inflates its layout into itself and
 * looks up the title, subtitle and icon views, and setItemData then fills them from a
 * ChannelMarketCategoryItemData. The icon view receives the string that
 * ACUtility.getADDownloadUrlPathString builds from the item's icon value.
 */
package com.welvebex.app.channel.market.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.channel.market.data.ChannelMarketCategoryItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

public class ChannelMarketCategoryItemView extends RelativeLayout {
    // Instance Variable
    private TextView mTitleTextView;
    private TextView mSubTitleTextView;
    private ACImageView mIconImageView;

    // - Constructor

    public ChannelMarketCategoryItemView(Context context) {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is returned, the three view fields stay null and a later setItemData call
        // would fail on them.
        if (layoutInflater != null) {
            layoutInflater.inflate(R.layout.list_view_item_channel_market_category, this);

            mTitleTextView = (TextView) findViewById(R.id.textViewTitle);
            mSubTitleTextView = (TextView) findViewById(R.id.textViewSubTitle);
            mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
        }
    }

    // - Public

    public void setItemData(ChannelMarketCategoryItemData itemData) {
        mTitleTextView.setText(itemData.getCategoryName());
        mSubTitleTextView.setText(itemData.getDescription());
        mIconImageView.setImageUrl(ACUtility.getADDownloadUrlPathString(itemData.getIcon()));
    }
}
