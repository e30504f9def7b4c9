/*
 * Same retain-on-start and release-on-stop pairing as WELVEBEXBaseActivity, for screens built on
 * SherlockFragmentActivity, so fragment-based subclasses count toward the foreground state.
 */
package com.welvebex.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * 使用Fragment畫面的基底Activity，與WELVEBEXBaseActivity一樣在前景時保留
 */
public class WELVEBEXBaseFragmentActivity extends SherlockFragmentActivity {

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
