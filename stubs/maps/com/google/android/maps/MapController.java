/*
 * Stand-in for the Google Maps v1 add-on library's MapController (com.google.android.maps): moves and zooms
 * its MapView. Callable from any thread.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
        mMapView.postInvalidate();
        return mMapView.mZoom;
    }

    public void animateTo(GeoPoint point) {
        mMapView.mCenter = point;
        mMapView.postInvalidate();
    }
}
