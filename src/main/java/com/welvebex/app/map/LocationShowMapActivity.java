/*
 * Shows one given point on a Google Maps fragment as a titled marker whose info window opens at
 * once. onCreate reads the latitude, longitude and title extras, hides the tail layout and places
 * the marker. onResume then animates the camera to the stored point at zoom 17. Missing
 * coordinates default to -1.0 each, and any failure during setup is only printed.
 */
package com.welvebex.app.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXBaseFragmentActivity;
import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * 定位 Activity
 */
public class LocationShowMapActivity extends WELVEBEXBaseFragmentActivity
{
	// Google map 物件
	private GoogleMap mMap;
	// 定位
	private LatLng mLocation;

	// Activity on create 事件
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// 開啟標題點選鈕
			setContentView(R.layout.activity_locate_map);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			// 隱藏尾端空間
			findViewById(R.id.linearLayoutTail).setVisibility(View.GONE);

			// 取得 Map
			SupportMapFragment tmpSupportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// If the fragment or map is missing, the next calls throw into the catch below before
			// mLocation is set, so onResume skips the camera move.
			mMap = tmpSupportMapFragment.getMap();
			mMap.setMyLocationEnabled(true);

			// 取得傳入資料
			Intent inputIntent = getIntent();
			setTitle(R.string.view_point);
			if (inputIntent != null)
			{
				// Absent extras fall back to -1.0, so a call without coordinates still places a
				// marker at (-1, -1).
				double latitude = inputIntent.getDoubleExtra("latitude", -1.0);
				double longitude = inputIntent.getDoubleExtra("longitude", -1.0);

				mLocation = new LatLng(latitude, longitude);
				String tmpChannelID = inputIntent.getStringExtra("title");

				// A null or empty title becomes "", so the marker always gets a non-null title.
				if (ACUtility.isNullOrEmptyString(tmpChannelID))
					tmpChannelID = "";

				// 繪製圖形
				Marker theLocationMarker = mMap.addMarker(new MarkerOptions().position(mLocation).title(tmpChannelID).draggable(false));
				// Opens the info window right away so the title shows without a tap.
				theLocationMarker.showInfoWindow();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Activity 重新啟動
	 */
	public void onResume()
	{
		// Runs on every resume, so the camera returns to the point at zoom 17 each time; mLocation
		// is null only when setup failed or there was no intent.
		super.onResume();

		// 設定座標
		if (mLocation != null)
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation, 17.0f));
	}

	// 選項選單處理事件
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bRet;

		switch (item.getItemId())
		{
			case android.R.id.home:
				// Home returns RESULT_CANCELED to any caller waiting for a result.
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
