package com.welvebex.app.wall.widget;

import android.content.Context;

import com.welvebex.app.R;

/**
 * List row for a voice wall message; the button downloads the audio and opens it, as the video row does.
 */
public class WallVoiceMsgItemView extends WallVideoMsgItemView {

    public WallVoiceMsgItemView(Context context) {
        super(context, R.layout.list_view_item_wall_voice);
    }
}
