/*
 * Shows a thumbnail to the left of the button text for whatever URL it was last given.
 * setLeftImageUrl records that URL in mCurrentImageUrlString, shows the placeholder and starts a
 * ReadImageAsyncTask. The task tries the shared cache, then the Images folder. Only when both miss
 * does it register a receiver for that URL's download-finished broadcast and queue the download,
 * and the receiver then reads the file once more. Every result goes through setLoadedBitmap, which
 * shows it only while its URL is still the current one.
 */
package com.welvebex.app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.Button;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.control.ImageDownloadSingleton;
import com.welvebex.app.util.ACUtility;

import java.io.File;

/**
 * Button with a thumbnail on its left (the photo rows' button). The thumbnail is read like
 * ACImageView's URL images: from the cache, from the Images folder under the URL's last path
 * segment, or downloaded through ImageDownloadSingleton; the placeholder shows until then.
 */
public class ACLeftImageButton extends Button {

    /**
     * Width passed to ACUtility.decodeFile for every thumbnail this button reads.
     */
    private static final int THUMBNAIL_WIDTH = 92;

    /**
     * URL whose thumbnail should be shown; null when none is set. It is the key that lets
     * setLoadedBitmap drop results for older URLs.
     */
    private String mCurrentImageUrlString;

    /**
     * mImage wins over mPlaceholder in showLeftImage; the placeholder is used only while mImage is
     * null.
     */
    private Drawable mPlaceholder;
    private Drawable mImage;

    /**
     * At most one receiver is held at a time, because registerBroadcastReceiver unregisters the
     * previous one first.
     */
    private ImageDownloadBroadcastReceiver mImageDownloadBroadcastReceiver;

    /**
     * Kept so that a later URL can cancel the read still running for an earlier one.
     */
    private ReadImageAsyncTask mReadImageAsyncTask;

    public ACLeftImageButton(Context context) {
        super(context);
    }

    public ACLeftImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ACLeftImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The finally block redraws even when the resource lookup throws, so the previous placeholder
     * stays on screen.
     */
    public void setLeftPlaceholderImage(int resid) {
        try {
            mPlaceholder = getResources().getDrawable(resid);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            showLeftImage();
        }
    }

    /**
     * The same URL as the current one is ignored; another URL drops the shown thumbnail, so a
     * recycled row shows the placeholder until its own thumbnail is read.
     */
    public void setLeftImageUrl(String url) {
        try {
            if (ACUtility.isNullOrEmptyString(url)) {
                mCurrentImageUrlString = null;
                // A read still running for the old URL is not cancelled here. Its result is
                // dropped instead, because url.equals(null) is false in setLoadedBitmap.
                mImage = null;
                showLeftImage();
            } else if (!url.equals(mCurrentImageUrlString)) {
                mCurrentImageUrlString = url;
                mImage = null;
                showLeftImage();

                // Cancelling the older read is best effort; any late result it still delivers is
                // filtered by URL.
                if (mReadImageAsyncTask != null) {
                    mReadImageAsyncTask.cancel(true);
                }
                mReadImageAsyncTask = new ReadImageAsyncTask(url);
                mReadImageAsyncTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the left slot is set. Intrinsic bounds mean the drawable is drawn at its own size.
     */
    private void showLeftImage() {
        setCompoundDrawablesWithIntrinsicBounds(mImage != null ? mImage : mPlaceholder, null, null, null);
    }

    /**
     * Decodes the URL's file from the Images folder, or returns null when it is not there yet.
     */
    private static Bitmap readFileIfExist(String url) {
        Bitmap bitmap = null;
        // The file name is the URL-decoded text after the last slash. A URL with no slash, or
        // ending in a slash, yields null.
        int tmpIndex = url.lastIndexOf('/');
        if (tmpIndex > -1) {
            String fileName = ACUtility.urlDecode(url.substring(tmpIndex + 1));
            if (!ACUtility.isNullOrEmptyString(fileName)) {
                File f = new File(ACUtility.getImagesPath(), fileName);
                if (f.exists()) {
                    // Decoded at THUMBNAIL_WIDTH, so the cache holds the thumbnail size, not the
                    // full image.
                    bitmap = ACUtility.decodeFile(f, THUMBNAIL_WIDTH);
                }
            }
        }
        return bitmap;
    }

    private void setLoadedBitmap(String url, Bitmap bitmap) {
        // A late result for a URL that is no longer shown is dropped.
        if (bitmap != null && url.equals(mCurrentImageUrlString)) {
            // Caching here means the next setLeftImageUrl with this URL is served by
            // getCacheBitmap without touching disk.
            WELVEBEXApplication.getImageDownloadSingletonInstance().putCacheBitmap(url, bitmap);
            mImage = new BitmapDrawable(getResources(), bitmap);
            showLeftImage();
        }
    }

    private void registerBroadcastReceiver(String url) {
        try {
            // Replacing the receiver means only the latest URL's broadcast is listened for.
            unregisterBroadcastReceiver();
            mImageDownloadBroadcastReceiver = new ImageDownloadBroadcastReceiver(url);
            // The action is the prefix plus the full URL, so only this URL's completion reaches
            // the receiver.
            WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mImageDownloadBroadcastReceiver, new IntentFilter(ImageDownloadSingleton.ACTION_IMAGE_DONWLOAD_FINISHED_PREFIX + url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            if (mImageDownloadBroadcastReceiver != null) {
                WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mImageDownloadBroadcastReceiver);
                mImageDownloadBroadcastReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered on detach, so a detached button does not keep a registration. A download
        // still in flight then no longer updates this view.
        unregisterBroadcastReceiver();
        super.onDetachedFromWindow();
    }

    /**
     * Reads the thumbnail from the cache or the Images folder; when neither has it, the receiver
     * is registered on the main thread before the download is queued.
     */
    private class ReadImageAsyncTask extends AsyncTask<Object, Object, Bitmap> {

        private String mImageUrl;

        public ReadImageAsyncTask(String imageUrl) {
            mImageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            try {
                bitmap = WELVEBEXApplication.getImageDownloadSingletonInstance().getCacheBitmap(mImageUrl);
                if (bitmap == null) {
                    bitmap = readFileIfExist(mImageUrl);
                }
                if (bitmap == null) {
                    // publishProgress hands control to onProgressUpdate on the main thread, where
                    // the receiver and queue calls run. doInBackground still returns null, which
                    // setLoadedBitmap ignores.
                    publishProgress();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Registering before queueing means a download that finishes quickly cannot broadcast
            // before anyone is listening.
            registerBroadcastReceiver(mImageUrl);
            try {
                WELVEBEXApplication.getImageDownloadSingletonInstance().queueDownloadImage(mImageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result, meaning a cache and disk miss, leaves the placeholder showing.
            setLoadedBitmap(mImageUrl, result);
        }
    }

    private class ImageDownloadBroadcastReceiver extends BroadcastReceiver {

        private String mImageUrl;

        public ImageDownloadBroadcastReceiver(String imageUrl) {
            mImageUrl = imageUrl;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is one-shot. It unregisters itself before reading, so a repeated
            // broadcast does nothing.
            unregisterBroadcastReceiver();
            new AsyncTask<Object, Object, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Object... params) {
                    // The file is read off the main thread. If it is still absent, the placeholder
                    // stays and no further download is queued.
                    return readFileIfExist(mImageUrl);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    setLoadedBitmap(mImageUrl, result);
                }
            }.execute();
        }
    }
}
