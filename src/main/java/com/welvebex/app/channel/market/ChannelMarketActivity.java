/*
 * Shows a channel market screen with four action-bar tabs, each paired with a page in a ViewPager,
 * plus a search box in the action bar. The tab listener moves the pager to the tapped tab's
 * position, and the page listener selects the tab at the swiped page's position, so tab and page
 * stay in step. TabsAdapter hands the pager the four fragments built once in onCreate, in the same
 * order the tabs are added. Submitting a non-empty search opens ChannelSearchActivity with the
 * keyword. onCreate must run before onCreateOptionsMenu, because the menu uses the search view
 * that onCreate builds.
 */
package com.welvebex.app.channel.market;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.welvebex.app.WELVEBEXBaseFragmentActivity;
import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;

public class ChannelMarketActivity extends WELVEBEXBaseFragmentActivity
		implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	/**
	 * Page index and tab index share one numbering, 0 to 3.
	 */
	private ViewPager mMarketViewPager;

	/**
	 * Hot Channel tab fragment
	 */
	private TheHotChannelListFragment mTheHotChannelListFragment;
	
	/**
	 * Ranked Channel tab fragment
	 */
	private TheRankedChannelListFragment mTheRankedChannelListFragment;

	/**
	 * Channel Categories tab fragment
	 */
	private ChannelCategoriesFragment mChannelCategoriesFragment;
	
	/**
	 * New Channel tab fragment
	 */
	private TheLatestChannelListFragment mTheLatestChannelListFragment;
	
	private MenuItem mSearchMenuItem;
	private SearchView mSearchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_channel_market);
			setTitle(R.string.slide_channel);

			// Show the Up button in the action bar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			// Set up the ViewPager, attaching the adapter and setting up a listener for when the
	        // user swipes between sections.
			mMarketViewPager = (ViewPager) findViewById(R.id.viewPagerMarket);
			mMarketViewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
			mMarketViewPager.setOnPageChangeListener(this);
			
			// getItem returns these exact instances, so each field holds the fragment its page
			// shows.
			mTheHotChannelListFragment = new TheHotChannelListFragment();
			mTheRankedChannelListFragment = new TheRankedChannelListFragment();
			mChannelCategoriesFragment = new ChannelCategoriesFragment();
			mTheLatestChannelListFragment = new TheLatestChannelListFragment();
			
			// Tabs are added in the order of the cases in TabsAdapter.getItem, because each tab's
			// position is used directly as a page index and back.
			ActionBar.Tab tmpTab;

			// Add 4 tabs, specifying the tab's text and TabListener
			tmpTab = getSupportActionBar().newTab();
			tmpTab.setText(R.string.hit_channel);
			tmpTab.setIcon(R.drawable.f01);
			tmpTab.setTabListener(this);
			getSupportActionBar().addTab(tmpTab);
			
			tmpTab = getSupportActionBar().newTab();
			tmpTab.setText(R.string.top_twenty_five);
			tmpTab.setIcon(R.drawable.f02);
			tmpTab.setTabListener(this);
			getSupportActionBar().addTab(tmpTab);
			
			tmpTab = getSupportActionBar().newTab();
			tmpTab.setText(R.string.category);
			tmpTab.setIcon(R.drawable.f03);
			tmpTab.setTabListener(this);
			getSupportActionBar().addTab(tmpTab);

			tmpTab = getSupportActionBar().newTab();
			tmpTab.setText(R.string.new_channel);
			tmpTab.setIcon(R.drawable.f04);
			tmpTab.setTabListener(this);
			getSupportActionBar().addTab(tmpTab);
			
			// Built here so onCreateOptionsMenu can attach it as the search item's action view.
			mSearchView = new SearchView(getSupportActionBar()
					.getThemedContext());
			mSearchView.setOnQueryTextListener(new ChannelSearchViewQueryListener());
			mSearchView.setQueryHint(ACUtility
					.getResourceString(R.string.channel_search_hint));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes this activity.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mSearchMenuItem = menu.add("Search");
		// The collapse-action-view flag shows the item as an icon that expands into the search
		// box; searchChannel relies on it when it collapses the box.
		mSearchMenuItem.setIcon(R.drawable.abs__ic_search)
			.setActionView(mSearchView)
			.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;
	}
	
	private class ChannelSearchViewQueryListener implements
		SearchView.OnQueryTextListener {
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			boolean submit = false;
			
			try {
				// Only a non-empty query is handled and returns true; an empty one returns false
				// and starts nothing, and a null one throws inside the try and also returns false.
				if (query.length() > 0) {
					searchChannel(query);
					submit = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return submit;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}
	};
	
	/**
	 * Collapses and clears the box before launching, so coming back here shows the closed search
	 * icon rather than the old text.
	 */
	private void searchChannel(String searchKeyword) {
		try {
			if (mSearchMenuItem != null) {
				mSearchMenuItem.collapseActionView();
			}
			if (mSearchView != null) {
				mSearchView.setQuery("", false);
			}

			Intent tmpIntent = new Intent(this, ChannelSearchActivity.class);
			tmpIntent.putExtra(ChannelSearchActivity.KEY_OF_SEARCH_KEYWORD,
					searchKeyword);
			startActivity(tmpIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		try {
			if(mMarketViewPager != null) {
				// Tab position 2 (category) moves the pager to page 2; onPageSelected does the
				// reverse for swipes.
				mMarketViewPager.setCurrentItem(tab.getPosition());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class TabsAdapter extends FragmentPagerAdapter {
		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Stays null for positions outside 0 to 3, which getCount keeps the pager from asking
			// for.
			Fragment tmpFragment = null;
			
			switch(position) {
			case 0:
				tmpFragment = mTheHotChannelListFragment;
				break;
			case 1:
				tmpFragment = mTheRankedChannelListFragment;
				break;
			case 2:
				tmpFragment = mChannelCategoriesFragment;
				break;
			case 3:
				tmpFragment = mTheLatestChannelListFragment;
				break;
			}
			
			return tmpFragment;
		}
		
		@Override
        public CharSequence getPageTitle(int position) {
			CharSequence tmpTitle = "";
			
			try {
				// The page title is read from the tab text at the same position; any failure, such
				// as a missing tab, gives "".
				tmpTitle = getSupportActionBar().getTabAt(position).getText();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
            return tmpTitle;
        }

		@Override
		public int getCount() {
			// Must equal both the number of tabs added in onCreate and the number of cases in
			// getItem.
			return 4;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Selecting the tab also calls onTabSelected, which sets the pager to this same position.
		getSupportActionBar().setSelectedNavigationItem(position);
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}
}
