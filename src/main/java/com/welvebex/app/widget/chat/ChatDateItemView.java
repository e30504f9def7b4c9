/*
 * Inflates the date row layout into itself and keeps its date TextView. setDateText fills that
 * view with text the caller has already formatted.
 */
package com.welvebex.app.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvebex.app.R;

/**
 * Date header row placed before the first message of each day.
 */
public class ChatDateItemView extends LinearLayout {

    private TextView mDateTextView;

    public ChatDateItemView(Context context) {
        super(context);

        // The layout is inflated with this view as its root, so its children attach directly to
        // this LinearLayout.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.list_view_item_chat_date, this);

            mDateTextView = (TextView) findViewById(R.id.textViewDate);
        }
    }

    public void setDateText(String dateText) {
        mDateTextView.setText(dateText);
    }
}
