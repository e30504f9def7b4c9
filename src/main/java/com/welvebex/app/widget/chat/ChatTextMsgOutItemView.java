/*
 * Shows one sent text message: the nickname when asked for, the text, the time, the sender icon
 * and a status image taken from the message record. setItemData caches the item data and its
 * record, then fills every view at once. There are no receivers or click handlers, so rebinding is
 * just another setItemData call.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.data.chat.ChatTextMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

/**
 * 信件夾底層頁面文字發訊頁面
 */
public class ChatTextMsgOutItemView extends LinearLayout {

    /**
     * 內容
     */
    private MsgLogRecipientData mMsgData;

    /**
     * 顯示資訊
     */
    private ChatTextMsgItemData mItemData;

    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private TextView mTimeTextView;
    private ACImageView mIconImageView;
    private ImageView mStatusImageView;

    /**
     * 建構式
     *
     * @param context 顯示頁面用的context
     */
    public ChatTextMsgOutItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_chat_out_msg_text, this);

            mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
            mContentTextView = (TextView) findViewById(R.id.textViewContent);
            mTimeTextView = (TextView) findViewById(R.id.textViewTime);
            mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
            mStatusImageView = (ImageView) findViewById(R.id.imageViewStatus);
        }
    }

    /**
     * 從外部設定顯示資訊
     *
     * @param data 顯示資訊
     */
    public void setItemData(ChatTextMsgItemData data) {
        mItemData = data;

        // The record is cached for the status image; data must not be null, and neither may its
        // record, since both are read straight away.
        mMsgData = mItemData.getMsgData();

        updateContentView();
    }

    /**
     * 更新顯示CELL
     */
    private void updateContentView() {
        if (mItemData.isNicknameShow()) {
            mNicknameTextView.setText(mItemData.getNicknameString());
            mNicknameTextView.setVisibility(View.VISIBLE);
        } else {
            mNicknameTextView.setVisibility(View.GONE);
        }

        // The text is always shown here, with no isContentShow check.
        mContentTextView.setText(mItemData.getContentString());
        mTimeTextView.setText(mItemData.getTimeString());

        // The placeholder stays when the icon is null or empty; otherwise isUrlIcon chooses
        // between a URL and a local file name.
        mIconImageView.setPlaceholderImage(R.drawable.unknown);
        if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
            if (mItemData.isUrlIcon()) {
                mIconImageView.setImageUrl(mItemData.getIcon());
            } else {
                mIconImageView.setImageFileName(mItemData.getIcon());
            }
        }

        // Same rule as the sent photo view: file status below 3 shows purple, and from 3 up
        // message status 2 shows read and anything else green. For example, file status 3 with
        // status 2 shows read.
        if (mMsgData.getFileStatus() >= 3) {
            if (mMsgData.getStatus() == 2) {
                mStatusImageView.setImageResource(R.drawable.read);
            } else {
                mStatusImageView.setImageResource(R.drawable.green);
            }
        } else {
            mStatusImageView.setImageResource(R.drawable.purple);
        }

    }
}
