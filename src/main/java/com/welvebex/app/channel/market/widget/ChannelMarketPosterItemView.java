/*
 * Row view showing up to four advertising posters from a ChannelMarketPosterItemData, each drawn
 * as an image with a clickable overlay view. The constructor inflates the layout, finds the four
 * image and overlay pairs and attaches one listener to each overlay. setItemData then shows or
 * hides each slot according to the list's size and loads its icon. A click starts a
 * PosterOpenAsyncTask for the poster at that slot's index in mPosterDataList. The listeners read
 * that field when clicked, so they use the list from the latest setItemData call.
 */
package com.welvebex.app.channel.market.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welvebex.app.R;
import com.welvebex.app.channel.market.data.ChannelMarketPosterItemData;
import com.welvebex.app.control.PosterOpenAsyncTask;
import com.welvebex.app.data.PosterData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

import java.util.ArrayList;

public class ChannelMarketPosterItemView extends LinearLayout {
    // Instance Variable
    private Context mContext;
    /**
     * Holds the item data's list by reference, not a copy, so changes made through
     * getPosterDataList show up here too.
     */
    private ArrayList<PosterData> mPosterDataList;
    private ACImageView mPosterImageView1;
    private View mPosterView1;
    private ACImageView mPosterImageView2;
    private View mPosterView2;
    private ACImageView mPosterImageView3;
    private View mPosterView3;
    private ACImageView mPosterImageView4;
    private View mPosterView4;

    // - Constructor

    public ChannelMarketPosterItemView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            layoutInflater.inflate(R.layout.list_view_item_channel_market_poster, this);

            mPosterImageView1 = (ACImageView) findViewById(R.id.imageView1);
            mPosterView1 = findViewById(R.id.viewPoster1);
            mPosterView1.setOnClickListener(new Poster1OnClickListener());
            mPosterImageView2 = (ACImageView) findViewById(R.id.imageView2);
            mPosterView2 = findViewById(R.id.viewPoster2);
            mPosterView2.setOnClickListener(new Poster2OnClickListener());
            mPosterImageView3 = (ACImageView) findViewById(R.id.imageView3);
            mPosterView3 = findViewById(R.id.viewPoster3);
            mPosterView3.setOnClickListener(new Poster3OnClickListener());
            mPosterImageView4 = (ACImageView) findViewById(R.id.imageView4);
            mPosterView4 = findViewById(R.id.viewPoster4);
            mPosterView4.setOnClickListener(new Poster4OnClickListener());

            // Only set once inflation succeeds, so clicks before setItemData find an empty list
            // and do nothing; with no inflater this field stays null.
            mPosterDataList = new ArrayList<>();
        }
    }

    // - Public

    public void setItemData(ChannelMarketPosterItemData itemData) {
        // A slot with zero-based index i is visible only when size > i. With two posters, slots
        // one and two show their icons, while slots three and four, image and overlay alike, are
        // set to GONE so they take no space and cannot be clicked.
        mPosterDataList = itemData.getPosterDataList();

        // 第一個廣告海報
        try {
            // Each slot has its own try block, so an exception while filling one slot is printed
            // and the remaining slots are still updated.
            if (mPosterDataList.size() > 0) {
                mPosterImageView1.setVisibility(View.VISIBLE);
                // The poster's icon value goes through ACUtility.getADDownloadUrlPathString before
                // the image view receives it.
                mPosterImageView1.setImageUrl(ACUtility.getADDownloadUrlPathString(mPosterDataList.get(0).getIcon()));
                mPosterView1.setVisibility(View.VISIBLE);
            } else {
                mPosterImageView1.setVisibility(View.GONE);
                mPosterView1.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 第二個廣告海報
        try {
            if (mPosterDataList.size() > 1) {
                mPosterImageView2.setVisibility(View.VISIBLE);
                mPosterImageView2.setImageUrl(ACUtility.getADDownloadUrlPathString(mPosterDataList.get(1).getIcon()));
                mPosterView2.setVisibility(View.VISIBLE);
            } else {
                mPosterImageView2.setVisibility(View.GONE);
                mPosterView2.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 第三個廣告海報
        try {
            if (mPosterDataList.size() > 2) {
                mPosterImageView3.setVisibility(View.VISIBLE);
                mPosterImageView3.setImageUrl(ACUtility.getADDownloadUrlPathString(mPosterDataList.get(2).getIcon()));
                mPosterView3.setVisibility(View.VISIBLE);
            } else {
                mPosterImageView3.setVisibility(View.GONE);
                mPosterView3.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 第四個廣告海報
        try {
            if (mPosterDataList.size() > 3) {
                mPosterImageView4.setVisibility(View.VISIBLE);
                mPosterImageView4.setImageUrl(ACUtility.getADDownloadUrlPathString(mPosterDataList.get(3).getIcon()));
                mPosterView4.setVisibility(View.VISIBLE);
            } else {
                mPosterImageView4.setVisibility(View.GONE);
                mPosterView4.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // - Inner Class

    private class Poster1OnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // The size is checked again at click time because the list may have been replaced
                // or changed since the slot was made visible. An index past the end would
                // otherwise throw here.
                if (mPosterDataList.size() > 0) {
                    PosterOpenAsyncTask task = new PosterOpenAsyncTask(mContext, mPosterDataList.get(0));
                    task.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the first listener but for index 1; the next two cover indexes 2 and 3.
     */
    private class Poster2OnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (mPosterDataList.size() > 1) {
                    PosterOpenAsyncTask task = new PosterOpenAsyncTask(mContext, mPosterDataList.get(1));
                    task.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class Poster3OnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (mPosterDataList.size() > 2) {
                    PosterOpenAsyncTask task = new PosterOpenAsyncTask(mContext, mPosterDataList.get(2));
                    task.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Last of the four listeners: index 3 matches the size > 3 check that shows the fourth slot.
     */
    private class Poster4OnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (mPosterDataList.size() > 3) {
                    PosterOpenAsyncTask task = new PosterOpenAsyncTask(mContext, mPosterDataList.get(3));
                    task.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
