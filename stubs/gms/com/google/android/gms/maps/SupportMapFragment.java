/*
 * Stand-in for Google Play services' SupportMapFragment (com.google.android.gms.maps): a support-v4 Fragment
 * that shows a GoogleMap; getMap() answers once the fragment's view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(getActivity());
        return mMap.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMap.setActive(true);
    }

    @Override
    public void onPause() {
        mMap.setActive(false);
        super.onPause();
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
