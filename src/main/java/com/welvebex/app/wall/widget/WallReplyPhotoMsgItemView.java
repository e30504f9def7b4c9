/*
 * Shows one photo reply in a wall reply list. The constructor inflates the photo reply layout into
 * this RelativeLayout, caches its child views and sends media button clicks to
 * mediaButtonClickAction. setItemData stores a WallReplyPhotoMsgItemData and redraws the row at
 * once: nickname, time, optional text, avatar and a thumbnail on the button. A click hands the
 * stored message's content and type to a new WallFileOpenTask, so the stored item links drawing
 * and clicking.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.control.WallFileOpenTask;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.reply.WallReplyPhotoMsgItemData;
import com.welvebex.app.widget.ACLeftImageButton;
import com.welvebex.app.widget.SCImageView;

public class WallReplyPhotoMsgItemView extends RelativeLayout
{
    private Context mContext;

    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private SCImageView mIconImageView;
    private TextView mTimeTextView;
    private ACLeftImageButton mMediaButton;

    /**
     * Null until setItemData runs. Both the redraw and the click path read it, so a click acts on
     * the item bound most recently.
     */
    private WallReplyPhotoMsgItemData mItemData;

    public WallReplyPhotoMsgItemView(Context context)
    {
        super(context);

        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
        {
            inflater.inflate(R.layout.list_view_item_wall_reply_photo, this);

            mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
            mTimeTextView = (TextView) findViewById(R.id.textViewTime);
            mContentTextView = (TextView) findViewById(R.id.textViewContent);
            mIconImageView = (SCImageView) findViewById(R.id.imageViewIcon);
            mMediaButton = (ACLeftImageButton) findViewById(R.id.buttonMedia);

            mMediaButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mediaButtonClickAction();
                }
            });
        }
    }

    public void setItemData(WallReplyPhotoMsgItemData itemData)
    {
        mItemData = itemData;
        updateContentView();
    }

    /**
     * Visibility is set in both branches of the content check. A view bound again to an item with
     * a different isContentShow value therefore shows or hides its text correctly.
     */
    private void updateContentView()
    {
        // set text
        mNicknameTextView.setText(mItemData.getMemberData().getNickname());
        mTimeTextView.setText(mItemData.getTimeString());

        // set content text
        if (mItemData.isContentShow())
        {
            mContentTextView.setVisibility(VISIBLE);
            mContentTextView.setText(mItemData.getContentString());
        }
        else
        {
            mContentTextView.setVisibility(GONE);
        }

        // The placeholder is set before any avatar URL. When the member photo is null or empty, no
        // setImageUrl call follows.
        mIconImageView.setPlaceholderImage(R.drawable.unknown);


        // set member icon
        if(!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto()))
        {
            mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());
        }

        // update media button
        mMediaButton.setEnabled(true);
        mMediaButton.setLeftPlaceholderImage(R.drawable.default_img);
        // The thumbnail comes from getSmallImageUrl, while a click opens
        // getMsgData().getMsgContent().
        mMediaButton.setLeftImageUrl(mItemData.getSmallImageUrl());
    }

    private void mediaButtonClickAction()
    {
        try
        {
            // A new WallFileOpenTask is built for each click. Any exception from building or
            // opening it is caught and printed, including one from a click before setItemData.
            WallFileOpenTask wallFileOpenTask = new WallFileOpenTask(mContext);
            wallFileOpenTask.open(mItemData.getMsgData().getMsgContent(), mItemData.getMsgData().getMsgType());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
