/*
 * Renders one incoming calendar-event chat message row. The constructor inflates the layout and
 * sends button taps to the click handler. setItemData stores the item and redraws. A tap builds a
 * CalendarData from the message content and hands it to CalendarOpenAsyncTask. This row shows no
 * delivery status and keeps no separate message record; the click handler reads the record from
 * the item on each tap.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.control.CalendarOpenAsyncTask;
import com.welvebex.app.data.CalendarData;
import com.welvebex.app.data.chat.ChatEventMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

public class ChatEventMsgInItemView extends LinearLayout {
    private Context mContext;
    private ChatEventMsgItemData mItemData;
    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private TextView mTimeTextView;
    private ACImageView mIconImageView;
    private Button mMediaButton;

    public ChatEventMsgInItemView(Context context) {
        super(context);
        mContext = context;

        // Views are inflated and looked up only when the inflater service is returned. The layout
        // attaches to this view, so the looked-up children belong to this row.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_chat_in_msg_event, this);
            this.mNicknameTextView = (TextView) this.findViewById(R.id.textViewNickname);
            this.mContentTextView = (TextView) this.findViewById(R.id.textViewContent);
            this.mTimeTextView = (TextView) this.findViewById(R.id.textViewTime);
            this.mIconImageView = (ACImageView) this.findViewById(R.id.imageViewIcon);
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
        // Redraws at once; the row shows nothing from the item until this has run.
        this.mItemData = itemData;
        this.updateContentView();
    }

    private void updateContentView() {
        if (this.mItemData.isNicknameShow()) {
            this.mNicknameTextView.setText(this.mItemData.getNicknameString());
            this.mNicknameTextView.setVisibility(View.VISIBLE);
        } else {
            this.mNicknameTextView.setVisibility(View.GONE);
        }
        // Content is set to GONE when not shown, so it takes no space rather than leaving an empty
        // line.
        if (this.mItemData.isContentShow()) {
            this.mContentTextView.setText(this.mItemData.getContentString());
            this.mContentTextView.setVisibility(View.VISIBLE);
        } else {
            this.mContentTextView.setVisibility(View.GONE);
        }
        this.mTimeTextView.setText(this.mItemData.getTimeString());
        // The placeholder is reset before any icon, so a reused row drops the previous picture
        // when the new icon string is null or empty.
        this.mIconImageView.setPlaceholderImage(R.drawable.unknown);
        if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
            if (this.mItemData.isUrlIcon()) {
                this.mIconImageView.setImageUrl(this.mItemData.getIcon());
            } else {
                this.mIconImageView.setImageFileName(this.mItemData.getIcon());
            }
        }
        this.mMediaButton.setEnabled(true);
        // The button is enabled for every item and labelled with the event title.
        this.mMediaButton.setText(this.mItemData.getEventTitle());
    }

    private void mediaButtonClickAction() {
        try {
            // Builds a new CalendarData with type set to 0 and the raw message content, then runs
            // the async task with this view's context. Any exception, including one from tapping
            // before setItemData, is caught and printed.
            CalendarData tmpCalendarData = new CalendarData();
            tmpCalendarData.setType(0);
            tmpCalendarData.setCalendarContent(this.mItemData.getMsgData().getContent());
            new CalendarOpenAsyncTask(mContext, tmpCalendarData).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
