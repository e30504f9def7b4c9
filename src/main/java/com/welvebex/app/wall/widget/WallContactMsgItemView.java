/*
 * Shows one wall message that shares a contact name as a list row. The constructor inflates the
 * contact row layout into this view and wires the media button and reply area to private handlers.
 * setItemData then stores the message and fills every child from it. Tapping the name button opens
 * the system screen for adding a contact with that name filled in, and tapping the reply area
 * opens the reply screen for the message.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.WallActivity;
import com.welvebex.app.wall.WallReplyActivity;
import com.welvebex.app.wall.data.WallContactMsgItemData;
import com.welvebex.app.widget.SCImageView;

public class WallContactMsgItemView extends RelativeLayout {
    private Context mContext;
    private WallContactMsgItemData mItemData;
    private TextView mNicknameTextView;
    private TextView mTimeTextView;
    private TextView mContentTextView;
    private SCImageView mIconImageView;
    private Button mMediaButton;
    private TextView mReplyTextView;
    private LinearLayout mReplyLinearLayout;

    public WallContactMsgItemView(Context context) {
        super(context);
        // Held for system services and launching screens; the reply handler needs it to be a
        // WallActivity.
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_wall_contact, this);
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

    /**
     * Must run before any tap is handled, because both click handlers read mItemData.
     */
    public void setItemData(WallContactMsgItemData itemData) {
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
            mContentTextView.setVisibility(View.VISIBLE);
            mContentTextView.setText(mItemData.getContentString());
        } else {
            mContentTextView.setVisibility(View.GONE);
        }

        //update photo
        mIconImageView.setPlaceholderImage(R.drawable.unknown);
        // An empty or null photo leaves the icon with only the placeholder.
        if (!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto())) {
            mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());
        }

        //update button
        mMediaButton.setEnabled(true);
        // The contact name shown here is also the name the media handler prefills.
        mMediaButton.setText(mItemData.getContactName());


        //update reply count
        if (mItemData.isReplyRegionShow()) {
            mReplyLinearLayout.setVisibility(View.VISIBLE);
            // Shows "留言 " followed by the count, for example "留言 0" for a message with no replies.
            mReplyTextView.setText("留言 " + mItemData.getMsgData().getReplyCount());
        } else {
            // GONE also removes the reply area from layout, so it takes no space.
            mReplyLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the item under SUBJECT_MESSAGE_ITEM_DATA_KEY with request code 2; a context that is
     * not a WallActivity fails the cast, and that exception is printed rather than rethrown.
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

    private void mediaButtonClickAction() {
        try {
            // ACTION_INSERT on Contacts.CONTENT_URI with the NAME extra asks the contacts app to
            // open a new-contact form prefilled with the contact name; if no app handles it, the
            // ActivityNotFoundException is caught and printed.
            mContext.startActivity(new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI).putExtra(ContactsContract.Intents.Insert.NAME, mItemData.getContactName()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
