package com.welvebex.app.wall.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvebex.app.R;

/**
 * Spinner row at the bottom of the wall while posts load; it binds no data.
 */
public class WallLoadingItemView extends LinearLayout {

    public WallLoadingItemView(Context context) {
        super(context);
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                layoutInflater.inflate(R.layout.list_view_item_wall_loading, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
