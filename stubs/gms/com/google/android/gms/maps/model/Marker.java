/*
 * Stand-in for Google Play services' Marker (com.google.android.gms.maps.model): a placed point; its info
 * window is a view on the map that shows the title.
 */
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {

    private final LatLng mPosition;
    private final View mInfoWindow;

    public Marker(LatLng position, View infoWindow) {
        mPosition = position;
        mInfoWindow = infoWindow;
    }

    public void showInfoWindow() {
        mInfoWindow.setVisibility(View.VISIBLE);
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
