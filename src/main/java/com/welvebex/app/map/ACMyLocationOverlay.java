/*
 * Location overlay that starts location updates itself whenever a first-fix callback is
 * registered.
 */
package com.welvebex.app.map;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * 自己位置 overlay：runOnFirstFix 時即開始追蹤定位，onPause 的 disableMyLocation 停止追蹤
 */
public class ACMyLocationOverlay extends MyLocationOverlay
{
	public ACMyLocationOverlay(Context context, MapView mapView)
	{
		super(context, mapView);
	}

	// 啟動定位後等待第一次定位
	@Override
	public synchronized boolean runOnFirstFix(Runnable runnable)
	{
		// Updates start before registering, so the fix that runs the callback can arrive.
		enableMyLocation();
		return super.runOnFirstFix(runnable);
	}
}
