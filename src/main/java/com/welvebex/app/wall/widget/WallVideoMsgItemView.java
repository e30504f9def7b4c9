/*
 * Renders one video message on the wall with nickname, time, optional text, avatar and an optional
 * reply-count region. The media button passes the message content and type to
 * WallFileOpenTask.open. The reply region opens WallReplyActivity through the hosting
 * WallActivity. The layout is supplied through a protected constructor, so a subclass can reuse
 * the binding and click logic with different XML, provided that XML has the same view IDs.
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
import com.welvebex.app.control.WallFileOpenTask;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.WallActivity;
import com.welvebex.app.wall.WallReplyActivity;
import com.welvebex.app.wall.data.WallMsgItemData;
import com.welvebex.app.widget.SCImageView;

/**
 * List row for a video wall message; the button downloads the video and opens it. WallVoiceMsgItemView
 * is the same row with its own layout.
 */
public class WallVideoMsgItemView extends RelativeLayout {
    private Context mContext;
    /**
     * Held as the general WallMsgItemData type, so any item of that type can be bound.
     */
    private WallMsgItemData mItemData;
    private TextView mNicknameTextView;
    private TextView mTimeTextView;
    private TextView mContentTextView;
    private SCImageView mIconImageView;
    private Button mMediaButton;
    private TextView mReplyTextView;
    private LinearLayout mReplyLinearLayout;

    public WallVideoMsgItemView(Context context) {
        // The public constructor always uses the video layout.
        this(context, R.layout.list_view_item_wall_video);
    }

    /**
     * Any layout passed in must contain every ID looked up below, or the listener setup fails with
     * a NullPointerException.
     */
    protected WallVideoMsgItemView(Context context, int layoutResId) {
        super(context);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(layoutResId, this);
            mNicknameTextView = findViewById(R.id.textViewNickname);
            mTimeTextView = findViewById(R.id.textViewTime);
            mContentTextView = findViewById(R.id.textViewContent);
            mIconImageView = findViewById(R.id.imageViewIcon);
            mMediaButton = findViewById(R.id.buttonMedia);
            mReplyTextView = findViewById(R.id.textViewReply);
            mReplyLinearLayout = findViewById(R.id.linearLayoutReply);
            // Listeners are attached once here and read mItemData at click time, so they follow
            // whatever was bound most recently.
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

    /**
     * Each call stores the item and redraws every field, which keeps a recycled row consistent.
     */
    public void setItemData(WallMsgItemData itemData) {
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
            // Both branches set visibility so rebinding never leaves the old state.
            mContentTextView.setVisibility(View.VISIBLE);
            mContentTextView.setText(mItemData.getContentString());
        } else {
            mContentTextView.setVisibility(View.GONE);
        }

        //update photo
        mIconImageView.setPlaceholderImage(R.drawable.unknown);
        // The placeholder is set on every bind, and the URL only for a non-empty photo.
        if (!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto())) {
            mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());
        }

        //update button
        mMediaButton.setEnabled(true);

        //update reply count
        if (mItemData.isReplyRegionShow()) {
            // Shows the fixed label plus a space and the reply count, for example " 5" after the
            // label for five replies; a hidden region also stops reply taps.
            mReplyLinearLayout.setVisibility(View.VISIBLE);
            mReplyTextView.setText("留言 " + mItemData.getMsgData().getReplyCount());
        } else {
            mReplyLinearLayout.setVisibility(View.GONE);
        }
    }

    private void replyButtonClickAction() {
        try {
            // Request code 2 routes the reply screen's result back to WallActivity, and the bound
            // item travels as the extra.
            Intent tmpIntent = new Intent(mContext, WallReplyActivity.class);
            tmpIntent.putExtra("SUBJECT_MESSAGE_ITEM_DATA_KEY", mItemData);
            ((WallActivity) mContext).startActivityForResult(tmpIntent, 2);
        } catch (Exception exception) {
            // A context that is not a WallActivity causes ClassCastException, which is caught and
            // printed here.
            exception.printStackTrace();
        } catch (Error error) {
            // Errors are caught as well, so nothing raised while starting the reply screen
            // propagates.
            error.printStackTrace();
        }
    }

    private void mediaButtonClickAction() {
        try {
            // The stored file name and the message type pick the download URL and folder.
            WallFileOpenTask wallFileOpenTask = new WallFileOpenTask(mContext);
            // Unlike the file reply row, this row passes the message content itself as the name,
            // together with the message type.
            wallFileOpenTask.open(mItemData.getMsgData().getMsgContent(), mItemData.getMsgData().getMsgType());
        } catch (Exception exception) {
            // Failures, including a null message, are printed and the tap does nothing further.
            exception.printStackTrace();
        }
    }
}
