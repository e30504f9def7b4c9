/*
 * Shows one received link message: the nickname and caption when the item data asks for them, the
 * time, the sender icon and a View button. setItemData stores the data and fills the views. A
 * click on the button passes the record's content to ACUtility.openUrl with the stored context.
 * The view has no download or progress state, so it registers no receivers.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvebex.app.R;
import com.welvebex.app.data.chat.ChatUrlMsgItemData;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;

/**
 * 信件夾底層頁面URL來訊頁面
 */
public class ChatUrlMsgInItemView extends LinearLayout {

    /**
     * 顯示資訊
     */
    private ChatUrlMsgItemData mItemData;

    private TextView mNicknameTextView;
    private TextView mContentTextView;
    private TextView mTimeTextView;
    private ACImageView mIconImageView;
    private Button mMediaButton;

    /**
     * Kept from the constructor because openUrl needs a context when the button is clicked.
     */
    private Context mContext;

    /**
     * 建構式
     *
     * @param context 顯示頁面用的context
     */
    public ChatUrlMsgInItemView(Context context) {
        super(context);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_chat_in_msg_url, this);

            mNicknameTextView = (TextView) findViewById(R.id.textViewNickname);
            mContentTextView = (TextView) findViewById(R.id.textViewContent);
            mTimeTextView = (TextView) findViewById(R.id.textViewTime);
            mIconImageView = (ACImageView) findViewById(R.id.imageViewIcon);
            // A plain Button is used here, so no thumbnail is loaded, unlike the photo views.
            mMediaButton = (Button) findViewById(R.id.buttonMedia);
            mMediaButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mediaButtonClickAction();
                }
            });
        }
    }

    /**
     * 從外部設定顯示資訊
     *
     * @param data 顯示資訊
     */
    public void setItemData(ChatUrlMsgItemData data) {
        // data must not be null, since updateContentView reads it at once and the click handler
        // reads its record later.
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

        // A hidden caption uses GONE, so it takes no space in the layout.
        if (mItemData.isContentShow()) {
            mContentTextView.setText(mItemData.getContentString());
            mContentTextView.setVisibility(View.VISIBLE);
        } else {
            mContentTextView.setVisibility(View.GONE);
        }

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

        // Set on every bind, so the button is always enabled with the View label whatever record
        // the view shows.
        mMediaButton.setEnabled(true);
        mMediaButton.setText(ACUtility.getResourceString(R.string.view));
    }

    /**
     * URL按鈕被觸發時的動作，開啟訊息內容中的網址
     */
    private void mediaButtonClickAction() {
        try {
            // The record's content is passed as the address to open; any exception is printed and
            // the click has no further effect.
            ACUtility.openUrl(mContext, mItemData.getMsgData().getContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
