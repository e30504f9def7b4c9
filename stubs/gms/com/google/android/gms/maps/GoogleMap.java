/*
 * Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps). No tiles are fetched: its view
 * draws a plain background, the markers and the device's position (a flat projection around the camera
 * target), the target's coordinates, and each shown info window. The my-location layer takes its fixes from
 * Android's LocationManager while the map's fragment is resumed.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final LocationManager mLocationManager;
    private final FrameLayout mView;
    private final TextView mTargetText;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private Location mMyLocation;
    private boolean mMyLocationEnabled;
    private boolean mActive;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
            mView.invalidate();
            if (mOnMyLocationChangeListener != null) {
                mOnMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The view handles no touch input, so the map can't be panned or zoomed by gestures as the
        // library's map can.
        mView = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                drawMap(canvas);
                super.dispatchDraw(canvas);
            }
        };
        mTargetText = new TextView(context);
        mView.addView(mTargetText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        showTarget();
    }

    View getView() {
        return mView;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        followLocation();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView infoWindow = new TextView(mView.getContext());
        infoWindow.setText(options.getTitle());
        infoWindow.setBackgroundColor(Color.WHITE);
        infoWindow.setTextColor(Color.BLACK);
        infoWindow.setVisibility(View.GONE);
        // Each info window is pinned to the top centre of the map view, not above its marker as in
        // the library.
        mView.addView(infoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        Marker marker = new Marker(options.getPosition(), infoWindow);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    /**
     * The camera jumps to the target at once, unlike the library's animateCamera, which moves it
     * over time.
     */
    public void animateCamera(CameraUpdate update) {
        mTarget = update.mTarget;
        mZoom = update.mZoom;
        showTarget();
    }

    // The fragment turns location following on while it is resumed.
    void setActive(boolean active) {
        mActive = active;
        followLocation();
    }

    private void followLocation() {
        mLocationManager.removeUpdates(mLocationListener);
        if (!mMyLocationEnabled || !mActive) {
            return;
        }
        for (String provider : mLocationManager.getProviders(true)) {
            try {
                mLocationManager.requestLocationUpdates(provider, 1000, 0, mLocationListener, Looper.getMainLooper());
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null && mMyLocation == null) {
                    mLocationListener.onLocationChanged(last);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    private void showTarget() {
        mTargetText.setText(mTarget.latitude + ", " + mTarget.longitude);
        mView.invalidate();
    }

    private void drawMap(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
        mPaint.setColor(Color.RED);
        for (Marker marker : mMarkers) {
            drawPoint(canvas, marker.getPosition().latitude, marker.getPosition().longitude);
        }
        if (mMyLocation != null) {
            mPaint.setColor(Color.BLUE);
            drawPoint(canvas, mMyLocation.getLatitude(), mMyLocation.getLongitude());
        }
    }

    private void drawPoint(Canvas canvas, double latitude, double longitude) {
        // Latitude scales linearly here, unlike the Mercator projection Google Maps uses, so
        // north-south spacing away from the equator comes out smaller than on the real map.
        double pixelsPerDegree = 256 * Math.pow(2, mZoom) / 360.0;
        float x = mView.getWidth() / 2f + (float) ((longitude - mTarget.longitude) * pixelsPerDegree);
        float y = mView.getHeight() / 2f - (float) ((latitude - mTarget.latitude) * pixelsPerDegree);
        canvas.drawCircle(x, y, 12, mPaint);
    }
}
