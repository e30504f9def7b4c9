/*
 * Shows a video reply in a wall reply list. The constructor inflates the video reply layout,
 * caches the nickname, time, content, avatar and media button views, and sends button clicks to
 * mediaButtonClickAction. setItemData keeps the WallReplyVideoMsgItemData and redraws the row
 * right away. The same stored item later supplies the content and message type that a click passes
 * to WallFileOpenTask.open. No image is loaded onto the button here; it is only enabled.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.control.WallFileOpenTask;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.reply.WallReplyVideoMsgItemData;
import com.welvebex.app.widget.SCImageView;

public class WallReplyVideoMsgItemView extends RelativeLayout
{
    private Context mContext;

    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private SCImageView mIconImageView;
    private TextView mTimeTextView;
    private Button mMediaButton;
    /**
     * Null until setItemData runs. Both the redraw and the click path read it.
     */
    private WallReplyVideoMsgItemData mItemData;

    public WallReplyVideoMsgItemView(Context context)
    {
        super(context);

        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
        {
            inflater.inflate(R.layout.list_view_item_wall_reply_video, this);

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

    public void setItemData(WallReplyVideoMsgItemData itemData)
    {
        mItemData = itemData;
        updateContentView();
    }

    /**
     * Visibility is set in both branches of the content check. Rebinding this view to an item with
     * a different isContentShow value therefore gives the right state.
     */
    private void updateContentView()
    {
        //set text
        mNicknameTextView.setText(mItemData.getMemberData().getNickname());
        mTimeTextView.setText(mItemData.getTimeString());

        //set content text
        if (mItemData.isContentShow())
        {
            mContentTextView.setVisibility(VISIBLE);
            mContentTextView.setText(mItemData.getContentString());
        }
        else
        {
            mContentTextView.setVisibility(GONE);
        }

        mIconImageView.setPlaceholderImage(R.drawable.unknown);

        //set member icon
        if (!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto()))
            mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());

        // Enabled again on every bind, whatever state the button had before.
        mMediaButton.setEnabled(true);
    }

    private void mediaButtonClickAction()
    {
        try
        {
            // The open call gets the raw message content and its type together. Exceptions from
            // building the task or opening are caught and printed, including one from a click
            // before setItemData.
            WallFileOpenTask wallFileOpenTask = new WallFileOpenTask(mContext);
            wallFileOpenTask.open(mItemData.getMsgData().getMsgContent(), mItemData.getMsgData().getMsgType());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
