/*
 * Renders one outgoing contact-card chat message row. The constructor inflates the layout and
 * sends button taps to the click handler. setItemData stores the item and its message record, then
 * redraws the row. A tap opens the system insert-contact screen with the contact name filled in.
 * setItemData has to run before the row is shown or tapped, because both updateContentView and the
 * click handler read the stored item.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.chat.ChatContactMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

public class ChatContactMsgOutItemView extends LinearLayout {
    private Context mContext;
    private ChatContactMsgItemData mItemData;
    /**
     * Message record taken from the item in setItemData; its file status and status together pick
     * the delivery icon.
     */
    private MsgLogRecipientData mMsgData;
    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private TextView mTimeTextView;
    private ACImageView mIconImageView;
    private ImageView mStatusImageView;
    private Button mMediaButton;

    public ChatContactMsgOutItemView(Context context) {
        super(context);
        mContext = context;

        // Views are inflated and looked up only when the inflater service is returned. Because the
        // layout attaches to this view itself, findViewById finds children inside this row.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_chat_out_msg_contact, this);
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

    /**
     * Caches the message record before redrawing because updateContentView reads it for the status
     * icon.
     */
    public void setItemData(ChatContactMsgItemData itemData) {
        this.mItemData = itemData;
        this.mMsgData = this.mItemData.getMsgData();
        this.updateContentView();
    }

    /**
     * Nickname and content are set to GONE rather than left empty, so hidden parts take no space
     * in the row.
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
        // The placeholder is set first, so a reused row does not keep the previous message's
        // picture when the new icon string is null or empty.
        this.mIconImageView.setPlaceholderImage(R.drawable.unknown);
        if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
            // A non-empty icon string is loaded as a URL or as a file name, depending on
            // isUrlIcon.
            if (this.mItemData.isUrlIcon()) {
                this.mIconImageView.setImageUrl(this.mItemData.getIcon());
            } else {
                this.mIconImageView.setImageFileName(this.mItemData.getIcon());
            }
        }
        this.mMediaButton.setEnabled(true);
        this.mMediaButton.setText(this.mItemData.getContactName());
        // A file status of 3 or more with status 2 shows read, and with any other status shows
        // green; below 3 shows purple. For example, file status 4 with status 1 gives green.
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
        try {
            // Opens the insert-contact activity on the contacts content URI with only the name
            // extra set. Failures, such as no activity handling the intent, are caught and
            // printed, so the tap then does nothing.
            this.mContext.startActivity(new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI).putExtra(ContactsContract.Intents.Insert.NAME, mItemData.getContactName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
