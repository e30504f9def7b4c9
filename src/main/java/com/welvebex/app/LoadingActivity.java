/*
 * Splash screen that decides which screen comes next. Each onResume starts a task that checks, on
 * a background thread, whether the stored auth code is non-empty, and then waits half a second.
 * Back on the UI thread, the task starts RegisterActivity when the code is empty or MainActivity
 * otherwise, and finishes this activity.
 */
package com.welvebex.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.welvebex.app.cache.UserInfoSingleton;

public class LoadingActivity extends WELVEBEXBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_loading);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started from onResume, so returning to this screen runs the check again.
        new DelayShiftTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    /**
     * 在移轉至主畫面前的準備作業
     *
     */
    private class DelayShiftTask extends AsyncTask<Object, Object, Object> {

        private boolean mNeedRegister = true;

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // 判斷是否需要註冊
                // 如果userInfo的authCode有資料，就不需要註冊了
                final UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
                // An empty auth code means registration is needed. If this check throws,
                // mNeedRegister keeps its default of true and registration is chosen.
                if (userInfo.getAuthCode().length() > 0) {
                    mNeedRegister = false;
                } else {
                    mNeedRegister = true;
                }

                // The 500 ms pause keeps the loading layout on screen before moving on.
                Thread.sleep(500);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Object result) {
            try {
                if (mNeedRegister) {
                    final Intent tmpIntent = new Intent(LoadingActivity.this, RegisterActivity.class);
                    tmpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(tmpIntent);
                } else {
                    final Intent tmpIntent2 = new Intent(LoadingActivity.this, MainActivity.class);
                    tmpIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(tmpIntent2);
                }
                // Finishing here means back navigation does not return to the loading screen.
                LoadingActivity.this.finish();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
