package com.welvebex.app.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvebex.app.R;

/**
 * Spinner row shown at the top of the chat while earlier messages load; it has no data binding.
 */
public class ChatLoadingItemView extends LinearLayout {

    public ChatLoadingItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_chat_loading, this);
        }
    }
}
