/*
 * Stand-in for the Google Maps v1 add-on library's MyLocationOverlay (com.google.android.maps). Its fixes come
 * from Android's LocationManager (every enabled provider, starting from the last known location); it draws
 * the device's position, and runs the first-fix runnables on a new thread.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private final MapView mMapView;
    private final LocationManager mLocationManager;
    private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
    private volatile Location mLocation;
    private boolean mEnabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        mMapView = mapView;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized boolean enableMyLocation() {
        if (!mEnabled) {
            for (String provider : mLocationManager.getProviders(true)) {
                try {
                    mLocationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                    mEnabled = true;
                    Location last = mLocationManager.getLastKnownLocation(provider);
                    if (last != null && mLocation == null) {
                        onLocationChanged(last);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        return mEnabled;
    }

    public synchronized void disableMyLocation() {
        mLocationManager.removeUpdates(this);
        mEnabled = false;
    }

    public GeoPoint getMyLocation() {
        Location location = mLocation;
        if (location == null) {
            return null;
        }
        return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }

    // With a fix already at hand the runnable starts at once (true); else it waits for the first fix (false).
    public synchronized boolean runOnFirstFix(Runnable runnable) {
        if (mLocation != null) {
            new Thread(runnable).start();
            return true;
        }
        mFirstFixRunnables.add(runnable);
        return false;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        mLocation = location;
        for (Runnable runnable : mFirstFixRunnables) {
            new Thread(runnable).start();
        }
        mFirstFixRunnables.clear();
        mMapView.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint point = getMyLocation();
        if (point != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLUE);
            Point pixels = mapView.toPixels(point);
            // Only a fixed 12-pixel dot is drawn; the library's overlay also draws an accuracy
            // circle around the position.
            canvas.drawCircle(pixels.x, pixels.y, 12, paint);
        }
    }
}
