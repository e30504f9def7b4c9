/*
 * Hosts a bundled HTML map page in a WebView and bridges it to the app through the MapJSInterface
 * object. onCreate copies the mode, coordinates and title from the launching Intent into fields,
 * and the page reads them back later through isView, getTitle and getPoint. In pick mode the page
 * calls pick, which checks the coordinates and, on the UI thread, returns them as a "lat,lng"
 * extra with RESULT_OK and finishes. Input that is out of range or not a number only shows a
 * toast. The home button finishes with RESULT_CANCELED.
 */
package com.welvebex.app.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;

/**
 * 地圖網頁 Activity：沒有 Google Play services 與 Map V1 時使用。
 * 沒有 "LOCATION_VIEW" 時選擇地點 (網頁經由 JavaScript interface 回傳，回傳 "LOCATION" = "lat,lng")；
 * 有 "LOCATION_VIEW" 時顯示 latitude、longitude 與 title。
 */
public class GoogleMapJSActivity extends WELVEBEXBaseActivity
{
	// 顯示模式
	private boolean mIsView;
	private double mLatitude;
	private double mLongitude;
	private String mTitle;

	// Activity on create 事件
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 開啟標題點選鈕
		setContentView(R.layout.activity_google_map_js);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// 取得傳入資料
		Intent inputIntent = getIntent();
		mIsView = inputIntent.getBooleanExtra(ACUtility.LOCATION_SHOW_VIEW, false);
		// -1.0 is the fallback when an extra is missing, and it is not checked. In view mode
		// getPoint then reports "-1.0,-1.0" as it is.
		mLatitude = inputIntent.getDoubleExtra(ACUtility.LOCATION_SHOW_LATITUDE, -1.0);
		mLongitude = inputIntent.getDoubleExtra(ACUtility.LOCATION_SHOW_LONGITUDE, -1.0);
		mTitle = inputIntent.getStringExtra(ACUtility.LOCATION_TITLE);
		// A missing or empty title is normalized here, so getTitle hands the page "" rather than
		// null.
		if (ACUtility.isNullOrEmptyString(mTitle))
			mTitle = "";
		setTitle(mIsView ? R.string.view_point : R.string.share_location);

		// 載入 App 內的地圖網頁
		WebView webView = (WebView) findViewById(R.id.webViewMap);
		webView.getSettings().setJavaScriptEnabled(true);
		// The interface is registered before the page is loaded, so the page's script can reach it
		// under the name "WELVEBEX".
		webView.addJavascriptInterface(new MapJSInterface(), "WELVEBEX");
		try
		{
			// A failure while reading the raw page is only printed, and the WebView is then left
			// with no page loaded.
			String page = ACUtility.readInputStream(getResources().openRawResource(R.raw.google_map_js));
			// With a null base URL the page is loaded from this string. Its own script then calls
			// back into MapJSInterface.
			webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Leaving through the home button returns no extra, so the caller sees only a cancel.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// 網頁使用的 JavaScript interface (在 WebView 的執行緒呼叫)
	public class MapJSInterface
	{
		@JavascriptInterface
		public boolean isView()
		{
			return mIsView;
		}

		@JavascriptInterface
		public String getTitle()
		{
			return mTitle;
		}

		// 顯示模式為傳入的座標，選擇模式為裝置最近的定位 (沒有時為 "")
		@JavascriptInterface
		public String getPoint()
		{
			if (mIsView)
				return mLatitude + "," + mLongitude;

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location latest = null;
			// Only enabled providers are asked, and the fix with the newest timestamp wins. For
			// example, a GPS fix at time 2000 beats a network fix at time 1500.
			for (String provider : locationManager.getProviders(true))
			{
				try
				{
					// A provider that refuses access with SecurityException is skipped, and the
					// search goes on with the next one.
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null && (latest == null || location.getTime() > latest.getTime()))
						latest = location;
				}
				catch (SecurityException ex)
				{
					ex.printStackTrace();
				}
			}
			// For example, a fix at 25.03, 121.56 gives "25.03,121.56". When no provider has a
			// fix, the page gets "".
			return latest == null ? "" : latest.getLatitude() + "," + latest.getLongitude();
		}

		// 選擇地點：回傳 "LOCATION" 並關閉
		@JavascriptInterface
		public void pick(final String latitude, final String longitude)
		{
			// pick is called off the UI thread, so setResult, finish and the toast are all posted
			// to it.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						double lat = Double.parseDouble(latitude.trim());
						double lng = Double.parseDouble(longitude.trim());
						// Range check. "25.03" and " 121.56 " pass after trimming, while a
						// latitude of 95 or a longitude of -181 falls through to the error toast.
						if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180)
						{
							Intent resultIntent = new Intent();
							resultIntent.putExtra(ACUtility.LOCATION_KEY, lat + "," + lng);
							setResult(RESULT_OK, resultIntent);
							finish();
							return;
						}
					}
					catch (NumberFormatException ex)
					{
						// 不是數字：顯示錯誤
					}
					// This is reached both for values out of range and for text that is not a
					// number. The activity stays open, so the page can call pick again.
					Toast.makeText(GoogleMapJSActivity.this, R.string.location_error, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
