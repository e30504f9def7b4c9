/*
 * Lets the user share their current position on the Play services map fragment. The OK button
 * stays disabled until the map's my-location listener delivers a fix. Each later fix overwrites
 * mMyLocation, and tapping OK returns the latest one as a "LOCATION" extra in "lat,lng" form. The
 * home button cancels instead.
 */
package com.welvebex.app.map;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXBaseFragmentActivity;
import com.welvebex.app.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * 選擇地點 Activity (Google Play services)：回傳目前位置 "LOCATION" = "lat,lng"
 */
public class LocateMapActivity extends WELVEBEXBaseFragmentActivity
{
	private Button mOkButton;
	// Google map 物件
	private GoogleMap mMap;
	// 目前位置
	private LatLng mMyLocation;

	// Activity on create 事件
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 開啟標題點選鈕
		setContentView(R.layout.activity_locate_map);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// 取得 ok 按鈕，定位前不可按
		mOkButton = (Button) findViewById(R.id.buttonOk);
		mOkButton.setEnabled(false);
		mOkButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// This check holds even though the button is enabled only after a fix has been
				// stored.
				if (mMyLocation != null)
				{
					// 將值通知父層與關閉此 Activity
					Intent resultIntent = new Intent();
					// For example, a fix at 25.0, 121.5 gives "25.0,121.5".
					resultIntent.putExtra("LOCATION", mMyLocation.latitude + "," + mMyLocation.longitude);

					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
		});

		// 取得 Map 並追蹤自己位置
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The listener is registered before tracking is turned on below, so the first fix already
		// reaches it.
		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
		{
			public void onMyLocationChange(Location location)
			{
				// 第一次定位後移動地圖
				if (mMyLocation == null)
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17.0f));
				// Later fixes update the stored point without moving the camera again. Only the
				// first fix zooms to level 17.
				mMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
				mOkButton.setEnabled(true);
			}
		});
		mMap.setMyLocationEnabled(true);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// A cancel carries no extra.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
