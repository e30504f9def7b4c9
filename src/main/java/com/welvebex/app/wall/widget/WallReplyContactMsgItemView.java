/*
 * Renders one reply carrying a contact card and fills the nickname, time, optional text, avatar
 * and a button labelled with the contact name. Tapping the button starts the system new-contact
 * screen with that name prefilled. setItemData must run first, since the click handler reads the
 * item it stores.
 */
package com.welvebex.app.wall.widget;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.wall.data.reply.WallReplyContactMsgItemData;
import com.welvebex.app.widget.SCImageView;

/**
 * List row for a contact card reply; the button shows the contact name, and, as on the wall, does nothing.
 */
public class WallReplyContactMsgItemView extends RelativeLayout
{
    /**
     * Needed for the inflater lookup and to start the contact-insert activity on tap.
     */
    private Context mContext;

    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private SCImageView mIconImageView;
    private TextView mTimeTextView;
    private Button mMediaButton;
    private WallReplyContactMsgItemData mItemData;

    public WallReplyContactMsgItemView(Context context)
    {
        super(context);

        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no children exist and all view fields stay null.
        if (inflater != null)
        {
            inflater.inflate(R.layout.list_view_item_wall_reply_contact, this);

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

    /**
     * Rebinding replaces the stored item and redraws all fields from it.
     */
    public void setItemData(WallReplyContactMsgItemData itemData)
    {
        mItemData = itemData;
        updateContentView();
    }

    private void updateContentView()
    {
        //set text
        mNicknameTextView.setText(mItemData.getMemberData().getNickname());
        mTimeTextView.setText(mItemData.getTimeString());

        //set content text
        if (mItemData.isContentShow())
        {
            // Both branches set visibility, so a rebound row never carries over the previous
            // content state.
            mContentTextView.setVisibility(VISIBLE);
            mContentTextView.setText(mItemData.getContentString());
        }
        else
        {
            mContentTextView.setVisibility(GONE);
        }

        // The placeholder is applied on every bind; the photo URL is only requested when it is
        // neither null nor empty.
        mIconImageView.setPlaceholderImage(R.drawable.unknown);

        //set member icon
        if (!ACUtility.isNullOrEmptyString(mItemData.getMemberData().getPhoto()))
            mIconImageView.setImageUrl(mItemData.getMemberData().getPhoto());

        mMediaButton.setEnabled(true);
        // The same contact name serves as the button label and as the value prefilled on tap.
        mMediaButton.setText(mItemData.getContactName());
    }

    private void mediaButtonClickAction()
    {
        try
        {
            // Uses ContactsContract's Insert action on the contacts URI with only the NAME extra,
            // so the user sees a new-contact form holding just the name and decides whether to
            // save it.
            mContext.startActivity(new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI).putExtra(ContactsContract.Intents.Insert.NAME, mItemData.getContactName()));
        }
        catch (Exception e)
        {
            // If starting the activity throws, for example when no app handles the intent, the
            // exception is printed and nothing else happens.
            e.printStackTrace();
        }
    }
}
