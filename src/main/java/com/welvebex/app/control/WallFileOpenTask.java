/*
 * Opens a message attachment in an external viewer, downloading it into external storage first if
 * it is not already there. open needs mounted storage; it builds the download URL from the file
 * name, takes the MIME type from the URL's extension and picks the folder from the message type.
 * An existing file is opened at once; otherwise a progress dialog is built, a worker thread writes
 * the file under a ".download" name and renames it when complete, and the dialog is shown. The
 * worker reports progress and completion through a Handler, and the completion step opens the file
 * or shows an error toast unless the user cancelled. mIsCancel, mErrorMessage and mOpenDataFile
 * are shared between the worker and the Handler thread.
 */
package com.welvebex.app.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class WallFileOpenTask
{
    private Context            mContext;
	private String             mMediaFileName;
	private String             mMediaFileUrl;
	/**
	 * Folder selector: 2 voice, 3 video, 4 image, 11 file; -1 until open is called.
	 */
	private int                mMsgType;
    private File               mOpenDataFile;
    private String             mDataMIMEType;
    private AlertDialog        mDownloadingAlertDialog;
    private ProgressBar        mDownloadingProgressBar;
    /**
     * Made on the constructing thread; the worker posts every dialog and progress change through
     * it so views are touched on that thread.
     */
    private Handler            mHandler;
    /**
     * Set by the dialog's Cancel button and read by the worker's copy loop on each chunk.
     */
    private boolean            mIsCancel;
    /**
     * An empty value means success; the no-storage case or a download failure fills it in.
     */
    private String             mErrorMessage;

	public WallFileOpenTask( Context context )
	{
		mContext = context;
		mMediaFileName = "";
		mMediaFileUrl = "";
		mMsgType = -1;
        mDataMIMEType = "";
        mIsCancel = false;
        mErrorMessage = "";
        mHandler = new Handler();
	}

	public void open( final String mediaFileName, final int msgType )
	{
		try
		{
            // Without mounted external storage nothing is downloaded and a no-SD toast is posted.
            if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
            {
                mMediaFileName = mediaFileName;
                mMsgType = msgType;

                // 判斷檔案下載網址
                mMediaFileUrl = ACUtility.getDownloadUrlPathString( mMediaFileName );
                String fileExtension = MimeTypeMap
                        .getFileExtensionFromUrl( mMediaFileUrl );
                // For ".../clip.mp4" the extension "mp4" gives "video/mp4"; an unknown extension
                // gives null, which is then passed to the view intent.
                mDataMIMEType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension( fileExtension );

                mOpenDataFile = getExternalFile( mMediaFileName, mMsgType );
                if( mOpenDataFile.exists() )
                {
                    // Posted rather than called, so the viewer starts after open returns, on the
                    // thread that called open.
                    new Handler().post( new OpenFileForActionViewRunnable() );
                }
                else
                {
                    // The dialog and progress bar must exist before the worker starts, because the
                    // worker's first progress post uses them.
                    initDialogView();
                    new Thread( new DownloadFileRunnable() ).start();
                    new Handler().post( new ShowDownloadingAlertDialogRunnable() );
                }
            }
            else
            {
                mErrorMessage = ACUtility.getResourceString( R.string.str_err_nosd );
                new Handler().post( new AlertErrorRunnable() );
            }
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Maps the message type to its external folder; any other type gives null.
	 */
	private File getExternalFile( final String fileName, final int msgType )
	{
		File tmpFile = null;
		switch( msgType )
        {
		case 2:    // 語音
            tmpFile = new File( ACUtility.getExternalVoicesPath(), fileName );
			break;
		case 3:    // 影片
            tmpFile = new File( ACUtility.getExternalVideosPath(), fileName );
			break;
		case 4:    // 圖片
            tmpFile = new File( ACUtility.getExternalImagesPath(), fileName );
			break;
        case 11:   // 檔案
            tmpFile = new File( ACUtility.getExternalFilesPath(), fileName );
            break;
		}

		return tmpFile;
	}

	/**
	 * Starts ACTION_VIEW on a file URI with the MIME type taken in open; it does nothing if the
	 * file is absent.
	 */
	private void openFileForActionView()
    {
        if( mOpenDataFile.exists() )
        {
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setDataAndType( Uri.fromFile( mOpenDataFile ), mDataMIMEType );
            mContext.startActivity( intent );
        }
    }

	/**
	 * Max 100 matches the percent in UpdateDownloadingProgressBarRunnable; the dialog is not
	 * cancelable, so only Cancel or the posted dismissal closes it.
	 */
	private void initDialogView()
    {
        LayoutInflater layoutInflater = ( LayoutInflater ) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE );
        View tmpView = layoutInflater.inflate(
                R.layout.progress_wall_downloading, null );
        mDownloadingProgressBar = ( ProgressBar ) tmpView.findViewById(
                R.id.progressBarDownloading );
        mDownloadingProgressBar.setMax( 100 );

        mDownloadingAlertDialog = new AlertDialog.Builder( mContext )
                .setTitle( R.string.wall_open_file )
                .setMessage( R.string.downloading )
                .setView( tmpView )
                .setNegativeButton( R.string.cancel, new DownloadCancelButtonOnclickListener() )
                .setCancelable( false )
                .create();
    }

    private void alertError()
    {
        // Uses the stored message if set, else the generic cannot-open text.
        if( !ACUtility.isNullOrEmptyString( mErrorMessage ) )
        {
            Toast.makeText( mContext, mErrorMessage, Toast.LENGTH_SHORT ).show();
        }
        else
        {
            Toast.makeText( mContext, R.string.file_cannot_open, Toast.LENGTH_SHORT ).show();
        }
    }

	private class DownloadFileRunnable implements Runnable
    {
        @Override
        public void run()
        {
            downloading();
            // Dismissal is posted whatever the outcome; it picks open or error from mIsCancel and
            // mErrorMessage.
            mHandler.post( new DismissDownloadingAlertDialogRunnable() );
        }

        private boolean downloading()
        {
            boolean isSuccess = false;
            boolean isError = false;
            InputStream input = null;
            BufferedOutputStream bos = null;
            try
            {
                final String tmpFileName = mMediaFileName + ".download";
                URL downloadFileUrl = new URL( mMediaFileUrl );
                URLConnection connection = downloadFileUrl.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                input = new BufferedInputStream( downloadFileUrl.openStream() );
                File tmpFile = getExternalFile( tmpFileName, mMsgType );
                bos = new BufferedOutputStream(
                        new FileOutputStream( tmpFile ) );

                byte[] data = new byte[1024];
                long total = 0L;
                int count = 0;
                // Stops at end of stream or once the cancel flag is seen, at most one 1 KB chunk
                // after Cancel is pressed.
                while( ( count = input.read( data ) ) != -1 &&
                        !( mIsCancel || isError ) )
                {
                    bos.write( data, 0, count );

                    total += count;
                    float progress = ( float ) total / fileLength;
                    // One post per chunk: with a 2048-byte file, after the first chunk progress is
                    // 0.5, so the bar shows 50.
                    mHandler.post( new UpdateDownloadingProgressBarRunnable( progress ) );
                }

                bos.flush();
                bos.close();
                input.close();

                // A cancelled partial file is deleted; a complete one is renamed to the final name
                // and mOpenDataFile points to it.
                if( mIsCancel || isError )
                {
                    tmpFile.delete();
                }
                else
                {
                    tmpFile.renameTo( getExternalFile( mMediaFileName, mMsgType ) );
                    mOpenDataFile = getExternalFile( mMediaFileName, mMsgType );
                    isSuccess = true;
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
                // Setting the message makes the dismissal show this text instead of opening the
                // file.
                mErrorMessage = ACUtility.getResourceString( R.string.file_cannot_open );
            }
            finally
            {
                // Closes the streams when an exception skipped the explicit close calls.
                ACUtility.closeQuietly( bos );
                ACUtility.closeQuietly( input );
            }
            return isSuccess;
        }
    }

    private class UpdateDownloadingProgressBarRunnable implements Runnable
    {
        private float mProgress;
        
        public UpdateDownloadingProgressBarRunnable( float progress )
        {
            mProgress = progress;
        }
        
        @Override
        public void run()
        {
            // Turns the fraction into percent: 0.37 becomes 37.
            mDownloadingProgressBar.setProgress( ( int ) ( mProgress * 100 ) );
        }
    }

    private class ShowDownloadingAlertDialogRunnable implements Runnable
    {
        @Override
        public void run()
        {
            mDownloadingAlertDialog.show();
        }
    }

    private class DownloadCancelButtonOnclickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            // Only sets the flag; the worker then deletes the partial file and the dismissal skips
            // both opening and error toasts.
            mIsCancel = true;
        }
    }

    private class DismissDownloadingAlertDialogRunnable implements Runnable
    {
        @Override
        public void run()
        {
            mDownloadingAlertDialog.dismiss();
            // On cancel the dialog just closes, with no toast or viewer.
            if( !mIsCancel )
            {
                if( ACUtility.isNullOrEmptyString( mErrorMessage ) )
                {
                    openFileForActionView();
                }
                else
                {
                    alertError();
                }
            }
        }
    }

    private class OpenFileForActionViewRunnable implements Runnable
    {
        @Override
        public void run()
        {
            openFileForActionView();
        }
    }

    private class AlertErrorRunnable implements Runnable
    {
        @Override
        public void run()
        {
            alertError();
        }
    }
}
