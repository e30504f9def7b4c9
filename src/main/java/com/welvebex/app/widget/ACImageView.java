/*
 * An ImageView that shows a placeholder and then loads a bitmap off the UI thread, either from a
 * local file name or from a URL. Each load first asks the app-wide image cache, using the source
 * plus the view's current width as the key. On a miss it decodes the matching file in
 * ACUtility.getImagesPath(), downsampled to fit the width. For a URL with no local file yet, it
 * registers a local broadcast receiver for that URL and queues a download, then reloads when the
 * finish broadcast arrives. Setting a new source cancels the one read task, unregisters the one
 * receiver and shows the placeholder until the new bitmap arrives. Exceptions and OutOfMemoryError
 * are printed and swallowed everywhere.
 */
package com.welvebex.app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ACImageView extends ImageView {

    /**
     * At most one of these two is non-null: each setter clears the other. A setter compares its
     * argument with them and skips reloading when the source is unchanged.
     */
    private String mCurrentImageUrlString;
    private String mCurrentImageFileName;

    /**
     * Shown whenever mImage is null; when this is null too, R.drawable.toolbar is shown instead.
     */
    private Drawable mPlaceholder;
    /**
     * Non-null once a bitmap has been shown; it stops setDefaultImage from covering it and stops
     * onAttachedToWindow from reloading.
     */
    private Drawable mImage;

    /**
     * The single receiver waiting for the current URL's download; null when nothing is waiting.
     */
    private ImageDownloadBroadcastReceiver mImageDownloadBroadcastReceiver;

    /**
     * The most recently started read, kept so it can be cancelled when the source changes.
     */
    private ReadImageAsyncTask mReadImageAsyncTask;

    public ACImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ACImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ACImageView(Context context) {
        super(context);
    }

    /**
     * Clears the current source and cancels any pending read, so a late result can't replace the
     * placeholder. The finally block shows the placeholder even if an earlier step throws.
     */
    public void setPlaceholderImage(Drawable drawable) {
        try {
            // a recycled view drops the image it showed before, so only the placeholder stays
            mImage = null;
            mCurrentImageUrlString = null;
            mCurrentImageFileName = null;
            cancelReadImageAsyncTaskIfExist();
            mPlaceholder = drawable;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            setDefaultImage();
        }
    }

    /**
     * If getDrawable throws, mPlaceholder keeps its old value, and the finally block shows that or
     * the toolbar drawable.
     */
    public void setPlaceholderImage(final int resid) {
        try {
            // a recycled view drops the image it showed before, so only the placeholder stays
            mImage = null;
            mCurrentImageUrlString = null;
            mCurrentImageFileName = null;
            cancelReadImageAsyncTaskIfExist();
            mPlaceholder = getResources().getDrawable(resid);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            setDefaultImage();
        }
    }

    /**
     * Passing the same name again does nothing, so rebinding a view keeps its image or its
     * in-flight read. Null or empty clears the source and shows the placeholder.
     */
    public void setImageFileName(String fileName) {
        try {
            if (!ACUtility.isNullOrEmptyString(fileName)) {
                if (!fileName.equals(mCurrentImageFileName)) {
                    mImage = null;

                    // The placeholder goes up before the read starts so the previous image is not
                    // seen while the new one loads.
                    setDefaultImage();

                    mCurrentImageFileName = fileName;
                    mCurrentImageUrlString = null;

                    cancelReadImageAsyncTaskIfExist();

                    // false marks the string as a file name; no download is ever attempted for it.
                    mReadImageAsyncTask = new ReadImageAsyncTask(mCurrentImageFileName, false);

                    mReadImageAsyncTask.execute();
                }
            } else {
                mCurrentImageFileName = null;
                mCurrentImageUrlString = null;

                mImage = null;

                setDefaultImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors setImageFileName, but the task may fall back to queueing a download.
     */
    public void setImageUrl(String url) {
        try {
            if (!ACUtility.isNullOrEmptyString(url)) {
                if (!url.equals(mCurrentImageUrlString)) {
                    mImage = null;

                    setDefaultImage();

                    mCurrentImageUrlString = url;
                    mCurrentImageFileName = null;

                    cancelReadImageAsyncTaskIfExist();

                    mReadImageAsyncTask = new ReadImageAsyncTask(mCurrentImageUrlString, true);

                    mReadImageAsyncTask.execute();
                }
            } else {
                mCurrentImageFileName = null;
                mCurrentImageUrlString = null;

                mImage = null;

                setDefaultImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering here matters as much as cancelling: otherwise a finish broadcast for the old
     * URL would still load the old image into this view.
     */
    private void cancelReadImageAsyncTaskIfExist() {
        try {
            if (mReadImageAsyncTask != null) {
                mReadImageAsyncTask.cancel(true);
            }

            unregisterBroadcastReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once a real image is set, so calls after a successful load leave it visible.
     */
    private void setDefaultImage() {
        try {
            if (mImage == null) {
                if (mPlaceholder == null) {
                    setImageResource(R.drawable.toolbar);
                } else {
                    setImageDrawable(mPlaceholder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters first so no more than one receiver exists. The receiver is bound to
     * mCurrentImageUrlString at this moment.
     */
    private void registerBroadcastReceiver() {
        try {
            unregisterBroadcastReceiver();

            mImageDownloadBroadcastReceiver = new ImageDownloadBroadcastReceiver(mCurrentImageUrlString);

            // The action ends with the exact URL string, so only the broadcast for that URL
            // reaches this receiver.
            WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mImageDownloadBroadcastReceiver, new IntentFilter("ACTION_IMAGE_DONWLOAD_FINISHED_" + mCurrentImageUrlString));
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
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
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops listening while off-screen; if the image is still missing, onAttachedToWindow starts a
     * new read.
     */
    @Override
    protected void onDetachedFromWindow() {
        unregisterBroadcastReceiver();

        super.onDetachedFromWindow();
    }

    /**
     * A URL whose image is still missing and has no live receiver or read is read again on attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The status check avoids starting a second read while one is still running. Example: a
        // view detached mid-download has mImage null, no receiver and a FINISHED task, so
        // reattaching reads again, and that read may queue the download again.
        if (mImage == null && !ACUtility.isNullOrEmptyString(mCurrentImageUrlString) && mImageDownloadBroadcastReceiver == null
                && (mReadImageAsyncTask == null || mReadImageAsyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            mReadImageAsyncTask = new ReadImageAsyncTask(mCurrentImageUrlString, true);

            mReadImageAsyncTask.execute();
        }
    }

    /**
     * Reads the file twice: first only its bounds to pick a power-of-two sample size, then the
     * pixels. Returns null if the file can't be opened or decoding fails.
     */
    private Bitmap decodeFile(File f) {
        Bitmap resutBitmap = null;

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            return resutBitmap;
        } catch (Exception e) {
            e.printStackTrace();

            return resutBitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

            return resutBitmap;
        }

        try {
            // getWidth() is 0 before layout, which turns off downsampling below.
            final int REQUIRED_SIZE = getWidth();

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, o);
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;

            if (REQUIRED_SIZE > 0) {
                // Halves while both halves stay at or above the width. Example: a 1000x800 image
                // and width 300 gives 500x400, scale 2; the next halves are 250 and 200, below
                // 300, so it stops. A failed bounds read leaves negative sizes, which break at
                // once with scale 1.
                while (true) {
                    if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                        break;

                    width_tmp /= 2;
                    height_tmp /= 2;

                    scale *= 2;
                }
            }

            //Decode with inSampleSize
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The bounds pass has consumed the first stream, so the file is opened again for the
            // real decode.
            fis = new FileInputStream(f);

            BitmapFactory.Options o2 = new BitmapFactory.Options();

            if (REQUIRED_SIZE > 0) {
                o2.inSampleSize = scale;
            }

            resutBitmap = BitmapFactory.decodeStream(fis, null, o2);
        } catch (FileNotFoundException e) {

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // Closes the second stream; the first was closed before it was reopened.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return resutBitmap;
    }

    /**
     * Removes the receiver if the view is collected while one is still registered.
     */
    @Override
    public void finalize() throws Throwable {
        unregisterBroadcastReceiver();

        super.finalize();
    }

    /**
     * Holds either a URL or a file name, chosen by the constructor flag, and finds a bitmap for it
     * in the background.
     */
    private class ReadImageAsyncTask extends AsyncTask<Object, Object, Object> {

        private String mFileName;
        private Bitmap mResultBitmap;
        private String mImageUrl;
        private boolean mUrlFile;
        /**
         * Set on a cache hit so onPostExecute doesn't store the same bitmap again.
         */
        private boolean mIsFromCache;

        public ReadImageAsyncTask(String file, boolean urlFile) {
            mUrlFile = urlFile;

            if (mUrlFile) {
                mImageUrl = file;
            } else {
                mFileName = file;
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            if (mUrlFile) {
                try {
                    // The key includes the width, so one image shown at two widths is cached
                    // twice. For width 300 the key is the URL followed by _300.
                    mResultBitmap = WELVEBEXApplication.getImageDownloadSingletonInstance().getCacheBitmap(mImageUrl + "_" + getWidth());

                    if (mResultBitmap == null) {
                        // checkFileNeedDownload also decodes the file when it exists, which fills
                        // mResultBitmap.
                        if (checkFileNeedDownload()) {
                            // onProgressUpdate registers the receiver on the UI thread and only
                            // then queues the download, so the finish broadcast is not missed.
                            publishProgress();
                        }
                    } else {
                        mIsFromCache = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mResultBitmap = WELVEBEXApplication.getImageDownloadSingletonInstance().getCacheBitmap(mFileName + "_" + getWidth());

                    if (mResultBitmap == null) {
                        // A file name never leads to a download; if the file is missing, the
                        // placeholder simply stays.
                        readFileIfExist();
                    } else {
                        mIsFromCache = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            registerBroadcastReceiver();

            WELVEBEXApplication.getImageDownloadSingletonInstance().queueDownloadImage(mImageUrl);
        }

        /**
         * Takes the text after the last '/' and passes it through ACUtility.urlDecode to get the
         * local file name. Returns true only when such a name exists and no file by that name
         * exists. A URL with no '/' never downloads. A file that exists but fails to decode also
         * returns false.
         */
        private boolean checkFileNeedDownload() {
            boolean isNeed = false;

            try {
                if (!ACUtility.isNullOrEmptyString(mImageUrl)) {
                    int tmpIndex = mImageUrl.lastIndexOf('/');

                    if (tmpIndex > -1) {
                        mFileName = ACUtility.urlDecode(mImageUrl.substring((tmpIndex + 1)));

                        if (!readFileIfExist()) {
                            isNeed = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return isNeed;
        }

        /**
         * The result reports whether the file exists, not whether it decoded; mResultBitmap stays
         * null on a failed decode.
         */
        private boolean readFileIfExist() {
            boolean isExist = false;

            try {
                if (!ACUtility.isNullOrEmptyString(mFileName)) {
                    File f = new File(ACUtility.getImagesPath(), mFileName);

                    if (f.exists()) {
                        isExist = true;

                        mResultBitmap = decodeFile(f);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return isExist;
        }

        /**
         * Runs on the UI thread. Fresh decodes are cached under the same source-plus-width key
         * used for the lookup, and then shown.
         */
        @Override
        protected void onPostExecute(Object result) {
            try {
                if (mResultBitmap != null) {
                    if (!mIsFromCache) {
                        if (mUrlFile) {
                            WELVEBEXApplication.getImageDownloadSingletonInstance().putCacheBitmap(mImageUrl + "_" + getWidth(), mResultBitmap);
                        } else {
                            WELVEBEXApplication.getImageDownloadSingletonInstance().putCacheBitmap(mFileName + "_" + getWidth(), mResultBitmap);
                        }
                    }

                    mImage = new BitmapDrawable(getResources(), mResultBitmap);

                    if (mImage != null) {
                        setImageDrawable(mImage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits for the download of a single URL and then loads the saved file.
     */
    private class ImageDownloadBroadcastReceiver extends BroadcastReceiver {

        private String mImageUrl;

        public ImageDownloadBroadcastReceiver(String imageUrl) {
            mImageUrl = imageUrl;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering right after starting the load means each receiver handles one
            // broadcast. It also clears the field, so onAttachedToWindow can start a read again.
            new LoadImageAsyncTask().execute();

            unregisterBroadcastReceiver();
        }

        /**
         * Repeats the cache-then-file lookup without any download fallback; if the file is still
         * missing the result is null and the placeholder stays.
         */
        private class LoadImageAsyncTask extends AsyncTask<Object, Void, Bitmap> {

            private boolean mIsFromCache = false;

            public LoadImageAsyncTask() {

            }

            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bitmap = null;

                try {

                    bitmap = WELVEBEXApplication.getImageDownloadSingletonInstance().getCacheBitmap(mImageUrl + "_" + getWidth());

                    if (bitmap == null) {
                        if (!ACUtility.isNullOrEmptyString(mImageUrl)) {
                            int tmpIndex = mImageUrl.lastIndexOf('/');

                            if (tmpIndex > -1) {
                                // Derives the file name the same way as checkFileNeedDownload, so
                                // it looks for the file that the queued download was expected to
                                // write.
                                String fileName = ACUtility.urlDecode(mImageUrl.substring((tmpIndex + 1)));

                                if (!ACUtility.isNullOrEmptyString(fileName)) {
                                    File f = new File(ACUtility.getImagesPath(), fileName);

                                    if (f.exists()) {
                                        bitmap = decodeFile(f);
                                    }
                                }
                            }
                        }
                    } else {
                        mIsFromCache = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result leaves the placeholder in place; otherwise a fresh decode is
                // cached under the URL-plus-width key and shown.
                if (result != null) {
                    try {
                        if (!mIsFromCache) {
                            WELVEBEXApplication.getImageDownloadSingletonInstance().putCacheBitmap(mImageUrl + "_" + getWidth(), result);
                        }

                        mImage = new BitmapDrawable(getResources(), result);

                        if (mImage != null) {
                            setImageDrawable(mImage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
