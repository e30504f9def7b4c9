/*
 * Shows one received text message: the nickname when the item data asks for it, the text, the time
 * and the sender icon. setItemData stores the data and fills every view at once. It keeps no other
 * state and listens for nothing, so the view can be rebound by calling setItemData again.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.chat.ChatTextMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

/**
 * 信件夾底層頁面文字來訊頁面
 */
public class ChatTextMsgInItemView extends LinearLayout {

    /**
     * 顯示資訊
     */
    private ChatTextMsgItemData mItemData;

    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private TextView mTimeTextView;
    private ACImageView mIconImageView;

    /**
     * 建構式
     *
     * @param context 顯示頁面用的context
     */
    public ChatTextMsgInItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflating with this view as the root attaches the layout's children here, so the
            // lookups below can find them.
            inflater.inflate(R.layout.list_view_item_chat_in_msg_text, this);

            mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
            mContentTextView = (TextView) findViewById(R.id.textViewContent);
            mTimeTextView = (TextView) findViewById(R.id.textViewTime);
            mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
        }
    }

    /**
     * 從外部設定顯示資訊
     *
     * @param data 顯示資訊
     */
    public void setItemData(ChatTextMsgItemData data) {
        // data must not be null, since updateContentView reads it straight away.
        mItemData = data;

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
        // Unlike the photo and URL views, the text is always shown, with no isContentShow check.
        mContentTextView.setText(mItemData.getContentString());
        mTimeTextView.setText(mItemData.getTimeString());

        // The placeholder stays when the icon is null or empty; otherwise isUrlIcon chooses
        // between loading a URL and a local file name.
        mIconImageView.setPlaceholderImage(R.drawable.unknown);
        if (!ACUtility.isNullOrEmptyString(mItemData.getIcon())) {
            if (mItemData.isUrlIcon()) {
                mIconImageView.setImageUrl(mItemData.getIcon());
            } else {
                mIconImageView.setImageFileName(mItemData.getIcon());
            }
        }
    }
}
