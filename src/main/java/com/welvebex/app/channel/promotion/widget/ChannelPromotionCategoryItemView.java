/*
 * A list row that shows one promotion category's title. The constructor inflates the row layout
 * into this view and keeps the title view; setItemData then copies the category title into it.
 */
package com.welvebex.app.channel.promotion.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.channel.promotion.data.ChannelPromotionCategoryItemData;

/**
 * 推廣頻道分類Item
 */
public class ChannelPromotionCategoryItemView extends RelativeLayout
{
    //region Member Variables
    private TextView mTitleTextView;
    //endregion

    //region Constructors
    public ChannelPromotionCategoryItemView(Context context)
    {
        super(context);
        try
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // When the system returns no inflater, the row stays empty and mTitleTextView is never
            // assigned.
            if (inflater != null)
            {
                // Passing this as the root attaches the inflated children directly to this
                // RelativeLayout, which lets findViewById below find them.
                inflater.inflate(R.layout.list_view_item_channel_promotion_category_item, this);

                mTitleTextView = (TextView) findViewById(R.id.textViewTitle);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //endregion

    /**
     * 設定頻道分類資料
     *
     * @param itemData 頻道分類item資料
     */
    public void setItemData(ChannelPromotionCategoryItemData itemData)
    {
        // itemData must be non-null, and the constructor must have inflated the layout.
        mTitleTextView.setText(itemData.getTitle());
    }
}
