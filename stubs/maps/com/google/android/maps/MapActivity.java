/*
 * Stand-in for the Google Maps v1 add-on library's MapActivity (com.google.android.maps, not served by any
 * registry). A plain renderer stand-in with the members the app calls.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
