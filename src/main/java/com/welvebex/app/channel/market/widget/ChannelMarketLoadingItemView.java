/*
 * Placeholder row shown in the channel market list, with one of two layouts inflated into the
 * LinearLayout itself. The one-argument constructor always uses the channel loading layout; the
 * boolean constructor uses the category loading layout when forCategory is true. Inflation errors
 * are printed and leave the row empty.
 */
package com.welvebex.app.channel.market.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvebex.app.R;

public class ChannelMarketLoadingItemView extends LinearLayout {
    // - Constructor

    public ChannelMarketLoadingItemView(Context context) {
        super(context);
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                layoutInflater.inflate(R.layout.list_view_item_channel_market_loading_channel, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ChannelMarketLoadingItemView(Context context, boolean forCategory) {
        super(context);
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                // Mirrors ChannelMarketLoadingItemData, where forCategory true gives item type 1.
                if (forCategory) {
                    layoutInflater.inflate(R.layout.list_view_item_channel_market_loading_category, this);
                } else {
                    layoutInflater.inflate(R.layout.list_view_item_channel_market_loading_channel, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
