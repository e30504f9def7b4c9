/*
 * Shows a given point on a V1 MapView as a single marker drawn with the map_point image, alongside
 * the user's own location overlay. onCreate reads the latitude, longitude and title extras and
 * converts them to microdegree integers. It then adds a one-item overlay and centres the map on
 * the point at zoom 17. onResume registers an empty first-fix callback, and onPause disables the
 * location overlay. The nested overlay keeps its items in a list and calls populate after each
 * change so the map picks them up.
 */
package com.welvebex.app.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXBaseMapActivity;
import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * 顯示座標位置 V1 Activity
 */
public class LocationShowMapV1Activity extends WELVEBEXBaseMapActivity
{
	// Map view 物件
	private MapView mMapView;
	// Map controller 物件
	private MapController mMapController;
	// GeoPoint 物件
	private GeoPoint mGeoPoint;
	// Title 文字
	private String mTitle;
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

		// 隱藏尾端空間
		findViewById(R.id.linearLayoutTail).setVisibility(View.GONE);

		// 初始化取得 map view
		mMapView = (MapView) findViewById(R.id.map);
		mMapView.setBuiltInZoomControls(true);

		// 初始化自己現居位置
		mMyLocationOverlay = new ACMyLocationOverlay(this, mMapView);
		// The location overlay is added before the point overlay, so the point's marker is drawn
		// on top of it.
		mMapView.getOverlays().add(mMyLocationOverlay);
		mMapController = mMapView.getController();

		// 取得傳入資料
		Intent inputIntent = getIntent();
		setTitle(R.string.view_point);
		if (inputIntent != null)
		{
			// Missing extras default to -1.0, which becomes -1000000 microdegrees below.
			double latitude = inputIntent.getDoubleExtra("latitude", -1.0);
			double longitude = inputIntent.getDoubleExtra("longitude", -1.0);

			// Converts degrees to microdegrees, truncating toward zero: 25.0330004 gives
			// 25033000.4, stored as 25033000.
			mGeoPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			mTitle = inputIntent.getStringExtra("title");

			// A null or empty title becomes "" before it is used as the overlay item's title.
			if (ACUtility.isNullOrEmptyString(mTitle))
				mTitle = "";

			// 繪製圖形
			MyItemizedOverlay mStartRadarItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(R.drawable.map_point));
			mStartRadarItemizedOverlay.addOverlay(new OverlayItem(mGeoPoint, mTitle, ""));
			mMapView.getOverlays().add(mStartRadarItemizedOverlay);

			// 設定地圖
			mMapController.setZoom(17);
			// Zoom and centre are set only when an intent exists; without one the map keeps its
			// default view.
			mMapController.animateTo(mGeoPoint);
		}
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
			// Nothing runs on first fix, so the map stays centred on the given point instead of
			// following the user.
			public void run()
			{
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
		super.onPause();
	}

	// 選項選單處理事件
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bRet;

		switch (item.getItemId())
		{
			case android.R.id.home:
				// Unlike the other map screens, this one sets no result code before finishing.
				finish();
				bRet = true;
				break;
			default:
				bRet = super.onOptionsItemSelected(item);
				break;
		}
		
		return bRet;
	}

	// My itemized overlay 類別
	public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem>
	{
		// My overlays 陣列
		private ArrayList<OverlayItem> myOverlays = new ArrayList<OverlayItem>();

		// My itemized overlay 建構子
		public MyItemizedOverlay(Drawable defaultMarker)
		{
			// populate runs once on the empty list so the overlay is in a valid state before any
			// item is added.
			super(boundCenterBottom(defaultMarker));
			populate();
		}

		// 加入物件
		public void addOverlay(OverlayItem overlay)
		{
			myOverlays.add(overlay);
			// Each change to the list is followed by populate, which reads size and createItem to
			// rebuild the drawn items.
			populate();
		}

		// 取得 overlay item
		@Override
		protected OverlayItem createItem(int i)
		{
			// Indices are requested by populate and range from 0 to size()-1.
			return myOverlays.get(i);
		}

		// 計算 size
		@Override
		public int size()
		{
			return myOverlays.size();
		}

		// 移除物件
		public void removeItem(int position)
		{
			// Throws IndexOutOfBoundsException for a position outside the list, in which case
			// populate is not reached.
			myOverlays.remove(position);
			populate();
		}

		// on tap 事件
		@Override
		protected boolean onTap(int i)
		{
			// Taps on the marker are consumed and do nothing else.
			return true;
		}
	}
}
