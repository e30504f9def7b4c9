/*
 * Calls activityRetain in onStart and activityRelease in onStop, so every subclass keeps the
 * application's foreground bookkeeping balanced without code of its own.
 */
package com.welvebex.app;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * 所有畫面的基底Activity，進入前景時保留、離開前景時釋放，讓MainProcess與通知知道App是否在前景
 */
public class WELVEBEXBaseActivity extends SherlockActivity {

    @Override
    protected void onStart() {
        super.onStart();
        WELVEBEXApplication.activityRetain();
    }

    @Override
    protected void onStop() {
        WELVEBEXApplication.activityRelease();
        super.onStop();
    }
}
