/*
 * Gives Maps v1 screens the ActionBarSherlock action bar and menu handling, plus the
 * activityRetain and activityRelease pairing on start and stop. The platform menu callbacks are
 * final and forward to the wrapped ActionBarSherlock. ActionBarSherlock then calls back the
 * Sherlock-typed overloads at the end of the class, which subclasses override instead.
 */
package com.welvebex.app;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.MapActivity;

/**
 * 地圖畫面(Map V1)的基底Activity：經由ActionBarSherlock提供ActionBar與選單，並與WELVEBEXBaseActivity一樣在前景時保留
 */
public abstract class WELVEBEXBaseMapActivity extends MapActivity implements
        ActionBarSherlock.OnCreateOptionsMenuListener, ActionBarSherlock.OnPrepareOptionsMenuListener,
        ActionBarSherlock.OnOptionsItemSelectedListener {

    private ActionBarSherlock mSherlock;

    /**
     * Created lazily on first use, so a setContentView or getSupportActionBar call early in a
     * subclass's onCreate still finds the wrapper.
     */
    private ActionBarSherlock getSherlock() {
        if (mSherlock == null) {
            mSherlock = ActionBarSherlock.wrap(this);
        }
        return mSherlock;
    }

    public ActionBar getSupportActionBar() {
        return getSherlock().getActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        getSherlock().setContentView(layoutResID);
    }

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

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Final so that subclasses cannot bypass the wrapper. The defaults below build an empty menu,
     * allow it to show and leave every item unhandled.
     */
    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        return getSherlock().dispatchCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return getSherlock().dispatchPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return getSherlock().dispatchOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
