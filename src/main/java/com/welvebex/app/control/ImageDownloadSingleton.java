/*
 * A process-wide singleton that combines a small in-memory bitmap cache with a one-at-a-time image
 * file downloader. putCacheBitmap and getCacheBitmap both run keys through arrangementCache, which
 * keeps an access-order queue capped at 25 and recycles evicted bitmaps. queueDownloadImage puts a
 * URL at the front of a pending list. checkAndExecuteNextDownloadProcess hands the list head to a
 * single-thread executor, with mDownloading preventing a second concurrent run. Each run saves the
 * image into the images folder unless it is already there, then downloadFinish removes the URL and
 * broadcasts a per-URL intent, and the next download starts.
 */
package com.welvebex.app.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.util.ACUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloadSingleton
{
    private static ImageDownloadSingleton instance;

    /**
     * Synchronized, so concurrent first calls still share one instance. The context is not kept.
     */
    public static synchronized ImageDownloadSingleton getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ImageDownloadSingleton(context);
        }
        return instance;
    }

    /**
     * Receivers listen for this prefix plus the exact URL. The broadcast is sent once per finished
     * run, whether the file was downloaded, already present or failed.
     */
    public static final String ACTION_IMAGE_DONWLOAD_FINISHED_PREFIX = "ACTION_IMAGE_DONWLOAD_FINISHED_";
    /**
     * Once 26 distinct keys are queued, the oldest one is evicted.
     */
    private static final int MAX_CACHE_QUEUE_SIZE = 25;

    /**
     * Pending URLs, newest at index 0. The URL being downloaded stays in the list until
     * downloadFinish removes it.
     */
    private ArrayList<String> mDownloadUrlStringList;
    private ExecutorService mImageDownloadExecutorService;
    /**
     * True from submission until the runnable's finally block. Together with the single thread,
     * this keeps downloads strictly one at a time.
     */
    private boolean mDownloading;

    /**
     * Eviction order: the head is the least recently used key and the tail the most recent.
     */
    private ConcurrentLinkedQueue<String> mCacheBitmapQueue;
    private HashMap<String, Bitmap> mCacheBitmapDic;

    private ImageDownloadSingleton(Context context)
    {
        mDownloadUrlStringList = new ArrayList<String>();
        mImageDownloadExecutorService = Executors.newFixedThreadPool(1);
        mDownloading = false;

        mCacheBitmapQueue = new ConcurrentLinkedQueue<String>();
        mCacheBitmapDic = new HashMap<String, Bitmap>();
    }

    //region ImageCache
    public boolean isContainBitmap(String key)
    {
        boolean isFound = false;
        try
        {
            // Unlike getCacheBitmap, a check here does not move the key within the eviction order.
            if (mCacheBitmapDic.containsKey(key))
            {
                isFound = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return isFound;
    }

    public synchronized Bitmap getCacheBitmap(String key)
    {
        Bitmap cacheBitmap = null;
        try
        {
            if (mCacheBitmapDic.containsKey(key))
            {
                cacheBitmap = mCacheBitmapDic.get(key);
                // Only a non-null hit refreshes the key's recency.
                if (cacheBitmap != null)
                {
                    arrangementCache(key);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return cacheBitmap;
    }

    public synchronized void putCacheBitmap(String key, Bitmap bitmap)
    {
        try
        {
            // Only bitmaps narrower than 100 pixels are cached. A 96-pixel icon is stored; a
            // 100-pixel image is silently ignored.
            if (bitmap != null && bitmap.getWidth() < 100)
            {
                try
                {
                    mCacheBitmapDic.put(key, bitmap);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // Placed in finally so the key enters the eviction queue even if the put
                    // throws.
                    arrangementCache(key);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // moves the key to the tail of the queue and evicts the oldest entry when over the limit
    private void arrangementCache(String newkey)
    {
        try
        {
            // Removing and re-adding moves the key to the tail. For example, [a,b,c] accessed at a
            // becomes [b,c,a].
            if (mCacheBitmapQueue.contains(newkey))
            {
                mCacheBitmapQueue.remove(newkey);
            }
            mCacheBitmapQueue.add(newkey);

            // One key is added per call, so at most one eviction is ever needed.
            if (mCacheBitmapQueue.size() > MAX_CACHE_QUEUE_SIZE)
            {
                String outKey = mCacheBitmapQueue.poll();
                if (!ACUtility.isNullOrEmptyString(outKey))
                {
                    if (mCacheBitmapDic.containsKey(outKey))
                    {
                        Bitmap rBitmap = mCacheBitmapDic.remove(outKey);
                        // Recycling frees the pixel memory, so callers must not keep drawing a
                        // bitmap after it may have been evicted.
                        rBitmap.recycle();
                        System.gc();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //endregion

    //region ImageDownload
    public synchronized void queueDownloadImage(String downloadUrl)
    {
        try
        {
            // check if in queue already
            removeFromQueueIfExist(downloadUrl);
            // Re-queuing moves a URL to the front, so the newest request runs next. With A running
            // and B then C queued, the list is [C,B,A], and C starts after A.
            mDownloadUrlStringList.add(0, downloadUrl);
            // Does nothing while a download is running. The finishing runnable calls it again.
            checkAndExecuteNextDownloadProcess();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private synchronized void removeFromQueueIfExist(String downloadUrl)
    {
        try
        {
            if (mDownloadUrlStringList.contains(downloadUrl))
            {
                mDownloadUrlStringList.remove(downloadUrl);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private synchronized void checkAndExecuteNextDownloadProcess()
    {
        if (mDownloading == false && mDownloadUrlStringList.size() > 0)
        {
            // The head is only read here. downloadFinish removes it after the run.
            String nextUrl = mDownloadUrlStringList.get(0);
            try
            {
                mDownloading = true;
                mImageDownloadExecutorService.execute(new ImageDownloadRunnable(nextUrl));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Resetting the flag after a rejected submit lets a later queue call try again.
                mDownloading = false;
            }
        }
    }

    private synchronized void downloadFinish(String downloadUrl)
    {
        try
        {
            removeFromQueueIfExist(downloadUrl);
            // Sent even when nothing was downloaded, so waiting views are always told the run
            // ended.
            WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(new Intent(ACTION_IMAGE_DONWLOAD_FINISHED_PREFIX + downloadUrl));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private class ImageDownloadRunnable implements Runnable
    {
        private String mDownloadUrl;

        private String mFileName;

        public ImageDownloadRunnable(String downloadUrl)
        {
            this.mDownloadUrl = downloadUrl;

            // Filled in by checkFileNeedDownload before downloadImage uses it.
            mFileName = "";
        }

        @Override
        public void run()
        {
            try
            {
                // The network is skipped when the file already exists locally or its name is
                // rejected.
                if(checkFileNeedDownload()) {
                    downloadImage();
                }
                Thread.sleep(0);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // The URL is removed and announced before the flag is cleared and the next
                // download is started.
                downloadFinish(mDownloadUrl);

                mDownloading = false;
                checkAndExecuteNextDownloadProcess();
            }
        }

        private boolean checkFileNeedDownload()
        {
            boolean isNeed = false;
            try
            {
                if (!ACUtility.isNullOrEmptyString(mDownloadUrl))
                {
                    // The file name is the URL-decoded last path segment. For example,
                    // ".../img/a%20b.png" becomes "a b.png".
                    int tmpIndex = mDownloadUrl.lastIndexOf('/');
                    if (tmpIndex > -1)
                    {
                        mFileName = ACUtility.urlDecode(mDownloadUrl.substring(tmpIndex + 1));
                        if(isPlainFileName(mFileName) && !checkFileExist()) {
                            isNeed = true;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return isNeed;
        }

        private boolean isPlainFileName(String fileName)
        {
            // Rejects empty names, "." and "..", and names with backslashes. It also rejects names
            // that still contain a slash after decoding (for example from "%2F"), because
            // File.getName would then differ: "x/y.png" gives "y.png". This keeps the saved file
            // directly inside the images folder.
            return !ACUtility.isNullOrEmptyString(fileName)
                    && !fileName.equals(".")
                    && !fileName.equals("..")
                    && fileName.indexOf('\\') < 0
                    && new File(fileName).getName().equals(fileName);
        }

        private boolean checkFileExist()
        {
            boolean isExist = false;
            try
            {
                if (!ACUtility.isNullOrEmptyString(mFileName))
                {
                    // Any file with this name in the images folder counts as already downloaded.
                    File tempFile = new File(ACUtility.getImagesPath(), mFileName);
                    if(tempFile.exists())
                    {
                        isExist = true;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return isExist;
        }

        private void downloadImage()
        {
            try
            {
                URL downloadFileUrl = new URL(mDownloadUrl);
                URLConnection connection = downloadFileUrl.openConnection();
                connection.connect();

                // download the file
                InputStream input = new BufferedInputStream(downloadFileUrl.openStream());

                // The data is written under a ".download" name in the temp folder and renamed into
                // the images folder only after the loop. This way checkFileExist never sees a
                // partly written file from this method.
                File tmpFile = new File(ACUtility.getTempPath(), mFileName + ".download");
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile));

                // The stream is copied in 1 KB chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1)
                {
                    bos.write(data, 0, count);
                }

                bos.flush();
                bos.close();
                input.close();

                tmpFile.renameTo(new File(ACUtility.getImagesPath(), mFileName));
            }
            catch (Exception ex)
            {
                // A failure before the rename leaves nothing in the images folder, so the next
                // request for this URL tries again.
                ex.printStackTrace();
            }
        }
    }
    //endregion
}
