/*
 * Switches one row between a loading spinner and a "load more" label according to the item's
 * loading flag. This class attaches no click listener of its own.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.wall.data.reply.WallReplyLoadMoreItemData;

/**
 * Row above the replies: a spinner while replies load, otherwise a "load more" label; tapping the
 * row loads older replies.
 */
public class WallReplyLoadMoreItemView extends LinearLayout
{
    private ProgressBar mLoadingProgressBar;
    private TextView mLoadMoreTextView;

    public WallReplyLoadMoreItemView(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater the spinner and label fields stay null.
        if (inflater != null)
        {
            inflater.inflate(R.layout.list_view_item_wall_reply_load_more, this);

            mLoadingProgressBar = (ProgressBar) findViewById(R.id.progressBarLoading);
            mLoadMoreTextView = (TextView) findViewById(R.id.textViewLoadMore);
        }
    }

    public void setItemData(WallReplyLoadMoreItemData itemData)
    {
        // Exactly one of the two is visible after each call: true shows the spinner and hides the
        // label, and false does the reverse. Both views are set every time, so a reused row never
        // shows both.
        if (itemData.isLoadMoring())
        {
            mLoadingProgressBar.setVisibility(VISIBLE);
            mLoadMoreTextView.setVisibility(GONE);
        }
        else
        {
            mLoadingProgressBar.setVisibility(GONE);
            mLoadMoreTextView.setVisibility(VISIBLE);
        }
    }
}
