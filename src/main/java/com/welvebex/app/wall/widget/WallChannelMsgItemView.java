/*
 * Shows one wall message that points to a channel as a list row and turns taps on it into
 * follow-up screens. The constructor inflates the row into this view, finds its children and
 * routes the media button and reply area to two private handlers. setItemData stores the message
 * and redraws the row. Both handlers read that stored message, so setItemData has to be called
 * first.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.control.PosterOpenAsyncTask;
import com.welvebex.app.data.PosterData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.WallActivity;
import com.welvebex.app.wall.WallReplyActivity;
import com.welvebex.app.wall.data.WallChannelMsgItemData;
import com.welvebex.app.widget.SCImageView;

public class WallChannelMsgItemView extends RelativeLayout {
    private Context mContext;
    private WallChannelMsgItemData mItemData;
    private TextView mNicknameTextView;
    private TextView mTimeTextView;
    private TextView mContentTextView;
    private SCImageView mIconImageView;
    private Button mMediaButton;
    private TextView mReplyTextView;
    private LinearLayout mReplyLinearLayout;

    public WallChannelMsgItemView(Context context) {
        super(context);
        mContext = context;
        // With no inflater nothing is inflated and every child field stays null, so later binding
        // depends on this branch having run.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_wall_channel, this);
            mNicknameTextView = findViewById(R.id.textViewNickname);
            mTimeTextView = findViewById(R.id.textViewTime);
            mContentTextView = findViewById(R.id.textViewContent);
            mIconImageView = findViewById(R.id.imageViewIcon);
            mMediaButton = findViewById(R.id.buttonMedia);
            mReplyTextView = findViewById(R.id.textViewReply);
            mReplyLinearLayout = findViewById(R.id.linearLayoutReply);
            mMediaButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaButtonClickAction();
                }
            });
            mReplyLinearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyButtonClickAction();
                }
            });
        }
    }

    public void setItemData(WallChannelMsgItemData itemData) {
        mItemData = itemData;
        updateContentView();
    }

    private void updateContentView() {
        //update nickname
        mNicknameTextView.setText(mItemData.getMemberData().getNickname());

        //update time
        mTimeTextView.setText(mItemData.getTimeString());

        //update message content
        if (mItemData.isContentShow()) {
            // VISIBLE is set explicitly because an earlier bind may have left the view GONE.
            mContentTextView.setVisibility(View.VISIBLE);
            mContentTextView.setText(mItemData.getContentString());
        } else {
            mContentTextView.setVisibility(View.GONE);
        }

        //update photo
        mIconImageView.setPlaceholderImage(R.drawable.unknown);
        // Only a non-empty photo string is passed on as an image URL; otherwise the icon gets just
        // the placeholder set above.
        if (!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto())) {
            mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());
        }

        //update button
        mMediaButton.setEnabled(true);
        // The label shows the channel name, but the click handler sends the message content, not
        // this name.
        mMediaButton.setText(mItemData.getChannelName());


        //update reply count
        if (mItemData.isReplyRegionShow()) {
            mReplyLinearLayout.setVisibility(View.VISIBLE);
            // Fixed prefix plus count, so a reply count of 3 reads "留言 3".
            mReplyTextView.setText("留言 " + mItemData.getMsgData().getReplyCount());
        } else {
            mReplyLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the reply screen with the whole item under SUBJECT_MESSAGE_ITEM_DATA_KEY and request
     * code 2, which the hosting WallActivity gets back in onActivityResult. If the context is not
     * a WallActivity the cast throws ClassCastException, which is printed like any other Exception
     * or Error, and the tap has no visible effect.
     */
    private void replyButtonClickAction() {
        try {
            Intent tmpIntent = new Intent(mContext, WallReplyActivity.class);
            tmpIntent.putExtra("SUBJECT_MESSAGE_ITEM_DATA_KEY", mItemData);
            ((WallActivity) mContext).startActivityForResult(tmpIntent, 2);
        } catch (Exception exception) {
            exception.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    //poster
    private void mediaButtonClickAction() {
        // Builds a PosterData of type 1 holding the raw message content and starts
        // PosterOpenAsyncTask with it; a failure while building or starting is only printed.
        try {
            PosterData tmpPosterData = new PosterData();
            tmpPosterData.setType(1);
            tmpPosterData.setPostContent(mItemData.getMsgData().getMsgContent());
            new PosterOpenAsyncTask(mContext, tmpPosterData).execute();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
