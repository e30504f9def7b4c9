/*
 * Stand-in for the Google Maps v1 add-on library's OverlayItem (com.google.android.maps): a marked point with
 * its title. The stand-in shows no pop-ups, so the snippet is not kept.
 */
package com.google.android.maps;

public class OverlayItem {

    private final GeoPoint mPoint;
    private final String mTitle;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }
}
