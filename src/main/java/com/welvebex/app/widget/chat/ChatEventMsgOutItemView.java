/*
 * Renders one outgoing calendar-event chat message row. It fills the nickname, content, time and
 * icon in the same way as the incoming event row, labels the button with the event title, and adds
 * a delivery-status icon taken from the message record. setItemData caches the item and its
 * record, then redraws. Button taps are sent to mediaButtonClickAction.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.chat.ChatEventMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

public class ChatEventMsgOutItemView extends LinearLayout {
    private Context mContext;
    private ChatEventMsgItemData mItemData;
    /**
     * Message record taken from the item in setItemData; updateContentView reads it to choose the
     * status icon.
     */
    private MsgLogRecipientData mMsgData;
    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private TextView mTimeTextView;
    private ACImageView mIconImageView;
    private ImageView mStatusImageView;
    private Button mMediaButton;

    public ChatEventMsgOutItemView(Context context) {
        super(context);
        mContext = context;

        // Views are inflated and looked up only when the inflater service is returned, and the
        // layout is attached to this row.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_chat_out_msg_event, this);
            this.mNicknameTextView = (TextView) this.findViewById(R.id.textViewNickname);
            this.mContentTextView = (TextView) this.findViewById(R.id.textViewContent);
            this.mTimeTextView = (TextView) this.findViewById(R.id.textViewTime);
            this.mIconImageView = (ACImageView) this.findViewById(R.id.imageViewIcon);
            this.mStatusImageView = (ImageView) this.findViewById(R.id.imageViewStatus);
            this.mMediaButton = (Button) this.findViewById(R.id.buttonMedia);
            this.mMediaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaButtonClickAction();
                }
            });
        }
    }

    public void setItemData(ChatEventMsgItemData itemData) {
        this.mItemData = itemData;
        // Caches the record before redrawing because the status icon is read from it.
        this.mMsgData = this.mItemData.getMsgData();
        this.updateContentView();
    }

    /**
     * Nickname and content use GONE when hidden, so they take no space in the row.
     */
    private void updateContentView() {
        if (this.mItemData.isNicknameShow()) {
            this.mNicknameTextView.setText(this.mItemData.getNicknameString());
            this.mNicknameTextView.setVisibility(View.VISIBLE);
        } else {
            this.mNicknameTextView.setVisibility(View.GONE);
        }
        if (this.mItemData.isContentShow()) {
            this.mContentTextView.setText(this.mItemData.getContentString());
            this.mContentTextView.setVisibility(View.VISIBLE);
        } else {
            this.mContentTextView.setVisibility(View.GONE);
        }
        this.mTimeTextView.setText(this.mItemData.getTimeString());
        // The placeholder is reset first, so a reused row does not show the previous message's
        // icon when the new icon string is null or empty.
        this.mIconImageView.setPlaceholderImage(R.drawable.unknown);
        // A non-empty icon string is loaded as a URL when isUrlIcon is true, and as a file name
        // otherwise.
        if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
            if (this.mItemData.isUrlIcon()) {
                this.mIconImageView.setImageUrl(this.mItemData.getIcon());
            } else {
                this.mIconImageView.setImageFileName(this.mItemData.getIcon());
            }
        }

        this.mMediaButton.setEnabled(true);
        this.mMediaButton.setText(this.mItemData.getEventTitle());

        // A file status of 3 or more gives read when status is 2, and green otherwise; anything
        // below 3 gives purple. For example, file status 2 gives purple whatever the status is.
        if (this.mMsgData.getFileStatus() >= 3) {
            if (this.mMsgData.getStatus() == 2) {
                this.mStatusImageView.setImageResource(R.drawable.read);
            } else {
                this.mStatusImageView.setImageResource(R.drawable.green);
            }
        } else {
            this.mStatusImageView.setImageResource(R.drawable.purple);
        }
    }

    private void mediaButtonClickAction() {

    }

}
