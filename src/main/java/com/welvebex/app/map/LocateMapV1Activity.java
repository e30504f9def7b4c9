/*
 * Lets the user pick their current position on a V1 map and returns it to the caller as a result.
 * onCreate builds the map, adds a location overlay and disables the OK button. onResume registers
 * a first-fix callback that zooms to 17, stores the fix in mMyGeoPoint and enables the button on
 * the UI thread. Pressing OK returns a "lat,lng" string under the LOCATION extra with RESULT_OK,
 * while the home button returns RESULT_CANCELED.
 */
package com.welvebex.app.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXBaseMapActivity;
import com.welvebex.app.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

/**
 * 選擇地點 Map V1 Activity
 */
public class LocateMapV1Activity extends WELVEBEXBaseMapActivity
{
	/**
	 * Stays disabled until a first fix is stored, so OK cannot return a result without a position.
	 */
	private Button mOkButton;
	// My GeoPoint 物件
	private GeoPoint mMyGeoPoint;
	// Map view 物件
	private MapView mMapView;
	// Map controller 物件
	private MapController mMapController;
	// My location overlay 物件
	private ACMyLocationOverlay mMyLocationOverlay;

	// Activity on create 事件
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 開啟標題點選鈕
		setContentView(R.layout.activity_locate_map_v1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// 初始化取得 map view
		mMapView = (MapView) findViewById(R.id.map);
		mMapView.setBuiltInZoomControls(true);

		// 初始化自己現居位置
		mMyLocationOverlay = new ACMyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mMyLocationOverlay);
		mMapController = mMapView.getController();

		// 取得 ok 按鈕
		mOkButton = (Button) findViewById(R.id.buttonOk);
		// Enabled again only from the first-fix callback registered in onResume.
		mOkButton.setEnabled(false);
		mOkButton.setOnClickListener(new View.OnClickListener()
		{
			// 按鈕 點擊事件
			public void onClick(View v)
			{
				try
				{
					// A press before any fix was stored does nothing, and the activity stays open.
					if (mMyGeoPoint != null)
					{
						// 將值通知父層與關閉此 Activity
						StringBuilder location = new StringBuilder();
						// Converts microdegrees to degrees: 25033000 / 1E6 gives 25.033, so the
						// extra reads like "25.033,121.565".
						location.append(mMyGeoPoint.getLatitudeE6() / 1E6);
						location.append(",");
						location.append(mMyGeoPoint.getLongitudeE6() / 1E6);

						Intent resultIntent = new Intent();
						resultIntent.putExtra("LOCATION", location.toString());

						setResult(RESULT_OK, resultIntent);
						finish();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Activity 重新啟動
	 */
	public void onResume()
	{
		super.onResume();

		// 啟動 my location overlay
		mMyLocationOverlay.runOnFirstFix(new Runnable()
		{
			public void run()
			{
				// 取得第一次定位後移動地圖
				mMapController.setZoom(17);
				// The fix is read again here rather than passed in, and a null result leaves the
				// button disabled.
				mMyGeoPoint = mMyLocationOverlay.getMyLocation();
				if (mMyGeoPoint != null)
				{
					mMapController.animateTo(mMyGeoPoint);

					// 啟用 ok 按鈕
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							mOkButton.setEnabled(true);
						}
					});
				}
			}
		});
	}

	/**
	 * Activity 暫停
	 */
	public void onPause()
	{
		// 關閉 my location overlay
		mMyLocationOverlay.disableMyLocation();
		// Stops the overlay's location updates; each later onResume registers a new first-fix
		// callback.
		super.onPause();
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bRet;

		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up navigation counts as cancelling, so the caller gets RESULT_CANCELED and no
				// LOCATION extra.
				setResult(RESULT_CANCELED);
				finish();
				bRet = true;
				break;
			default:
				bRet = super.onOptionsItemSelected(item);
				break;
		}

		return bRet;
	}
}
