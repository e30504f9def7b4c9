/*
 * Shows a static introduction layout with an action-bar up button; pressing that button just
 * finishes the activity without setting a result.
 */
package com.welvebex.app;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

public class WELVEBEXIntroductionActivity extends WELVEBEXBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welvebex_introduction);

        // 顯示Back按鈕
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation only closes this screen; other menu items go to the base class.
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
