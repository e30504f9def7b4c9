/*
 * A list row that shows one promoted channel: its title, its start and end times, its icon and a
 * hidden "ordered" marker. The constructor inflates the layout into this view and keeps its five
 * child views. setItemData fills them from the item data. It also works out whether the current
 * user counts as subscribed to the channel and writes that flag back onto the channel data object,
 * which the item data shares.
 */
package com.welvebex.app.channel.promotion.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.channel.promotion.data.ChannelPromotionChannelItemData;
import com.welvebex.app.channel.promotion.data.ChannelPromotionData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

/**
 * 推廣頻道Item
 */
public class ChannelPromotionChannelItemView extends RelativeLayout
{
    //region Member variables
    private TextView mTitleTextView;
    private TextView mStartTime;
    private TextView mEndTime;
    /**
     * Set from a URL rather than a bitmap, via setImageUrl below.
     */
    private ACImageView mIconImageView;
    private ImageView mOrderedImageView;
    //endregion

    //region Constructors
    public ChannelPromotionChannelItemView(Context context)
    {
        super(context);
        try
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null)
            {
                // Attaching to this view means the lookups below search the inflated row.
                inflater.inflate(R.layout.list_view_item_channel_promotion_channel_item, this);

                mTitleTextView = (TextView) findViewById(R.id.textViewTitle);
                mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
                mOrderedImageView = (ImageView) findViewById(R.id.imageViewOrdered);
                mStartTime = (TextView) findViewById(R.id.textViewStartTime);
                mEndTime = (TextView) findViewById(R.id.textViewEndTime);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //endregion

    /**
     * 設置推廣頻道的item資料
     *
     * @param itemData 推廣頻道Item資料
     */
    public void setItemData(ChannelPromotionChannelItemData itemData)
    {
        //標題
        mTitleTextView.setText(itemData.getTitle());

        //開始和結束時間
        mStartTime.setText(itemData.getStartTime());
        mEndTime.setText(itemData.getEndTime());

        // The channel data must be non-null, since both the icon and the subscription check read
        // it.
        ChannelPromotionData chData = itemData.getChannelData();

        // The stored icon value is not a full address; ACUtility turns it into the promotion
        // download URL.
        mIconImageView.setImageUrl(ACUtility.getPromoteDownloadUrlPathString(chData.getIcon()));

        //設定訂閱狀態
        if(chData.getUserNo() == WELVEBEXApplication.getUserInfoSingletonInstance().getUserNo()){
            // The flag is written onto the shared chData object, so code that later reads this
            // item's channel data sees the result.
            chData.setSubscribed(true);
        }else {
            if (WELVEBEXApplication.getMainMenuSingletonInstance().getSubscribedPublicChannelADNoArray().contains(chData.getADNo())) {
                chData.setSubscribed(true);
            } else {
                chData.setSubscribed(false);
            }
        }

        // The marker is hidden no matter which subscription value was just set.
        mOrderedImageView.setVisibility(View.GONE);
    }
}
