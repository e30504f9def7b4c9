/*
 * Stand-in for the Google Maps v1 add-on library's MapView (com.google.android.maps). No tiles are fetched:
 * it draws a plain background, its overlays at their points (a flat projection around the centre) and the
 * centre's coordinates.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends View {

    volatile GeoPoint mCenter = new GeoPoint(0, 0);
    volatile int mZoom = 1;
    private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(32);
    }

    public void setBuiltInZoomControls(boolean on) {
        // the stand-in has no zoom controls to show
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    Point toPixels(GeoPoint point) {
        double pixelsPerDegree = 256 * Math.pow(2, mZoom) / 360.0;
        GeoPoint center = mCenter;
        int x = getWidth() / 2 + (int) ((point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * pixelsPerDegree);
        int y = getHeight() / 2 - (int) ((point.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * pixelsPerDegree);
        return new Point(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false);
        }
        GeoPoint center = mCenter;
        canvas.drawText(center.getLatitudeE6() / 1E6 + ", " + center.getLongitudeE6() / 1E6, 16, getHeight() - 16,
                mTextPaint);
    }
}
