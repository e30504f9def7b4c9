/*
 * Keeps a cache of up to 50 bitmaps keyed by URL, and a queue of URLs that are downloaded one at a
 * time as files in the app temp folder. The cache pairs a map of bitmaps with a key queue ordered
 * from least to most recently used: each get that finds a bitmap, and each put, moves the key to
 * the tail, and overflow evicts and recycles the head. queueDownloadImage puts a URL at the front
 * of the pending list and starts a runnable on a one-thread executor when none is running. When
 * that runnable ends it removes the URL, sends a local broadcast for it, clears the busy flag and
 * starts the next URL. Downloaded files are not loaded into the bitmap cache here.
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
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SCImageDownloadSingleton
{
    /*
     * 下載行為廣播通知事件之 prefix
     */
    public static final String ACTION_IMAGE_DONWLOAD_FINISHED_PREFIX = "ACTION_SC_IMAGE_DONWLOAD_FINISHED_";

    /**
     * Pending URLs, with index 0 next to run; new requests go to the front, so the most recent
     * request is served first.
     */
    private ArrayList<String>                   mDownloadUrlStringList;
    /**
     * One thread, so downloads run one after another; mDownloading also keeps a second task from
     * being submitted while one is queued or running.
     */
    private ExecutorService                     mImageDownloadExecutorService;
    private boolean                             mDownloading;

    // Bitmap Cache 操作相關
    private static final int                    MAX_CACHE_QUEUE_SIZE = 50;                                  // 只儲存最新的N筆節省記憶體空間
    /**
     * Key recency order: the head is the least recently used and is evicted first.
     */
    private ConcurrentLinkedQueue<String>       mCacheBitmapQueue;
    /**
     * Bitmaps by URL; putCacheBitmap and arrangementCache keep its keys in step with
     * mCacheBitmapQueue.
     */
    private HashMap<String, Bitmap>             mCacheBitmapDic;
    private static SCImageDownloadSingleton     instance;

    /**
     * Any exception here is only printed, which leaves the later fields null.
     */
    private SCImageDownloadSingleton (Context applicationContext)

    {
        try
        {
            mDownloadUrlStringList = new ArrayList<String>();
            mImageDownloadExecutorService = Executors.newFixedThreadPool( 1 );
            mDownloading = false;

            // Bitmap Cache Queue
            mCacheBitmapQueue = new ConcurrentLinkedQueue<String>();
            mCacheBitmapDic = new HashMap<String, Bitmap>();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized so only one instance is created; later calls return it whatever context they
     * pass.
     */
    public static synchronized SCImageDownloadSingleton getInstance( final Context applicationContext )
    {
        if( instance == null )
        {
            instance = new SCImageDownloadSingleton( applicationContext );
        }

        return instance;
    }

    /**
     * Desc : Is contain bitmap from cache
     * @param downloadUrl 圖片網址
     * @return
     */
    public boolean isContainBitmap( String downloadUrl )
    {
        // Unlike getCacheBitmap, this neither takes the lock nor changes recency, and it is true
        // even when the stored value is null.
        boolean result = false;
        try
        {
            if( mCacheBitmapDic.containsKey( downloadUrl ) )
            {
                result = true;
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Desc : 抓取Cache Bitmap
     * @param downloadUrl 圖片網址
     * @return
     */
    public synchronized Bitmap getCacheBitmap( String downloadUrl )
    {
        Bitmap result = null;
        try
        {
            if( mCacheBitmapDic.containsKey( downloadUrl ) )
            {
                result = mCacheBitmapDic.get( downloadUrl );
                // Only a non-null hit refreshes the key's recency.
                if( result != null )
                {
                    // Arrangement cache queue
                    arrangementCache( downloadUrl );
                }
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Desc : Put Bitmap to cache
     * @param downloadUrl 圖片網址
     * @param bitmap cache bitmap
     */
    public synchronized void putCacheBitmap( String downloadUrl, Bitmap bitmap )
    {
        // arrangementCache runs in finally, so the key is queued even if the put threw; when the
        // queue grows to 51 the oldest bitmap is evicted.
        try
        {
            mCacheBitmapDic.put( downloadUrl, bitmap );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            // Arrangement cache queue
            arrangementCache( downloadUrl );
        }
    }

    public synchronized void queueDownloadImage( final String downloadUrl )
    {
        try
        {
            // Removing before inserting at 0 keeps one entry per URL: with [B, A] pending,
            // queueing A gives [A, B].
            removeFromQueueIfExist( downloadUrl );
            mDownloadUrlStringList.add( 0, downloadUrl );
            checkAndExecuteNextDownloadProcess();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Desc : 清空所有 Image Cache
     */
    public synchronized void clearAllCache()
    {
        try
        {
            // Drains the key queue and recycles each bitmap it maps to, then clears both
            // collections so map entries with no queued key are dropped too.
            while( !mCacheBitmapQueue.isEmpty() )
            {
                final String outKey = mCacheBitmapQueue.poll();
                if( !ACUtility.isNullOrEmptyString( outKey ) && mCacheBitmapDic.containsKey( outKey ) )
                {
                    // Cleanup out data
                    final Bitmap rBitmap = mCacheBitmapDic.remove( outKey );

                    // Cleanup memory
                    rBitmap.recycle();
                }
            }

            // 最後做一次全清
            mCacheBitmapQueue.clear();
            mCacheBitmapDic.clear();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Desc : 當新的資料被隊列時，判斷緩存是否已經超過上限，進行最舊資料的移除
     */
    private void arrangementCache( String newkey )
    {
        try
        {
            // queue 資料隊循環
            if( mCacheBitmapQueue.contains( newkey ) )
            {
                mCacheBitmapQueue.remove( newkey );
            }
            mCacheBitmapQueue.add( newkey );

            // Each call adds at most one key, so one eviction is enough: with 50 keys, adding a
            // 51st polls the head and recycles its bitmap.
            if( mCacheBitmapQueue.size() > MAX_CACHE_QUEUE_SIZE )
            {
                final String outKey = mCacheBitmapQueue.poll();
                if( !ACUtility.isNullOrEmptyString( outKey ) && mCacheBitmapDic.containsKey( outKey ) )
                {
                    // Cleanup out data
                    final Bitmap rBitmap = mCacheBitmapDic.remove( outKey );

                    // Cleanup memory
                    rBitmap.recycle();
                }
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    private synchronized void removeFromQueueIfExist( final String downloadUrl )
    {
        try
        {
            if( mDownloadUrlStringList.contains( downloadUrl ) )
            {
                mDownloadUrlStringList.remove( downloadUrl );
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * The URL is read but not removed; it stays at index 0 until downloadFinish removes it. If
     * execute throws, the flag is reset so the next call can try again.
     */
    private synchronized void checkAndExecuteNextDownloadProcess()
    {
        if( !mDownloading && mDownloadUrlStringList.size() > 0 )
        {
            final String nextUrl = mDownloadUrlStringList.get( 0 );
            try
            {
                mDownloading = true;
                mImageDownloadExecutorService.execute( new SCImageDownloadRunnable( nextUrl ) );
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
                mDownloading = false;
            }
        }
    }

    /**
     * Called from the runnable's finally, so the broadcast goes out whether or not the download
     * succeeded; the action is the prefix followed by the full URL, so a receiver listens for one
     * URL.
     */
    private synchronized void downloadFinish( final String downloadUrl )
    {
        try
        {
            removeFromQueueIfExist( downloadUrl );

            // 發送下載完成 LocalBroadcast
            WELVEBEXApplication
                    .getLocalBroadcastManagerInstance()
                    .sendBroadcast( new Intent( ACTION_IMAGE_DONWLOAD_FINISHED_PREFIX + downloadUrl ) );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    private class SCImageDownloadRunnable implements Runnable
    {
        // field
        private String mDownloadUrl;

        public SCImageDownloadRunnable( String url )
        {
            mDownloadUrl = url;
        }

        @Override
        public void run()
        {
            try
            {
                downloadImage();
                Thread.sleep( 0 );
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
            finally
            {
                // The URL must leave the list before the flag clears and the next download is
                // checked; otherwise index 0 would still hold this URL and it would run again.
                downloadFinish( mDownloadUrl );
                mDownloading = false;
                checkAndExecuteNextDownloadProcess();
            }
        }

        /**
         * The file name is the part after the last '/' run through ACUtility.urlDecode: for
         * ".../pics/cat.png", bytes go to "cat.png.download" in the temp path, which is then
         * renamed to "cat.png".
         */
        private void downloadImage()
        {
            String fileName = "";
            try
            {
                int tmpIndex = mDownloadUrl.lastIndexOf( '/' );
                if( tmpIndex > -1 )
                {
                    fileName = ACUtility.urlDecode( mDownloadUrl.substring( tmpIndex + 1 ) );
                }

                File tmpFile = new File( ACUtility.getTempPath(), fileName + ".download" );
                File targetFile = new File( ACUtility.getTempPath(), fileName );
                // Returns without downloading if either path resolves outside the temp folder, as
                // happens when the name still holds separators or ".." segments.
                if( !isInTempFolder( tmpFile ) || !isInTempFolder( targetFile ) )
                {
                    return;
                }

                URL downloadFileUrl = new URL( mDownloadUrl );
                URLConnection connection = downloadFileUrl.openConnection();
                connection.connect();

                InputStream input = new BufferedInputStream( downloadFileUrl.openStream() );
                BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( tmpFile ) );

                // Copies in 1 KB chunks until read returns -1.
                byte[] data = new byte[1024];
                int count = 0;
                while( ( count = input.read( data ) ) != -1 )
                {
                    bos.write( data, 0, count );
                }

                bos.flush();
                bos.close();
                input.close();

                // Because the body is written under the ".download" name first, the final name
                // appears only after the whole stream is written.
                tmpFile.renameTo( targetFile );
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }

        /**
         * Compares canonical paths, so ".." and links are resolved before the parent is checked
         * against the temp directory; an IOException goes to downloadImage's catch.
         */
        private boolean isInTempFolder( File file ) throws IOException
        {
            File baseDir = new File( ACUtility.getTempPath(), "." ).getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            return baseDir.equals( parent );
        }
    }
}
