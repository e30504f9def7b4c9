/*
 * Opens a local file in another app. On a background thread, it copies the file to a fixed-name
 * temporary file in the public Downloads folder and derives a MIME type from the extension. It
 * then fires an ACTION_VIEW intent for the copy. The phases talk through fields: doInBackground
 * sets the target file, MIME type, ready flag and error message, and onPostExecute reads them to
 * choose between launching the viewer, showing the storage error, or showing a generic "cannot
 * open" toast.
 */
package com.welvebex.app.control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.welvebex.app.R;
import com.welvebex.app.util.ACUtility;

import java.io.File;
import java.io.FileInputStream;

/**
 * 開啟檔案AsyncTask
 */
public class FileOpenWithActionViewAsyncTask extends AsyncTask<Object, Object, Object>
{
    //region Member Variables
    private Context mContext;
    private File mMediaFile;
    private String mDataMIMEType;
    private File mOpenDataFile;
    /**
     * Becomes true only when the copy step finished and the target file exists.
     */
    private boolean mDataReady;
    /**
     * Set only when external storage is not mounted; otherwise it stays null.
     */
    private String mErrorMessage;
    //endregion

    /**
     * 建構式
     *
     * @param context Context
     * @param mediaFile MediaFile
     */
    public FileOpenWithActionViewAsyncTask(Context context, File mediaFile)
    {
        super();
        mContext = context;
        mMediaFile = mediaFile;
        mDataMIMEType = "";
        mDataReady = false;
        mDataMIMEType = "";
        mOpenDataFile = null;
    }

    protected void onPreExecute()
    {
        try
        {
            // Runs on the UI thread before the copy starts.
            Toast.makeText(mContext, R.string.loading, Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected Object doInBackground(Object... params)
    {
        //開啟暫存儲存空間的檔案到外部空間
        try
        {
            // The copy goes to shared external storage, so it needs mounted media. Without it,
            // only the error message is set.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                // The extension comes from the file URI, and MimeTypeMap maps it to a type. For
                // example, ".../report.pdf" gives "pdf" and then "application/pdf".
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(mMediaFile).toString());
                mDataMIMEType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                // The name is fixed apart from the extension, so opening "a.jpg" and then "b.jpg"
                // both write tempopenfile.jpg, and the second copy overwrites the first.
                mOpenDataFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tempopenfile." + fileExtension);

                ACUtility.copyToFile(new FileInputStream(mMediaFile), mOpenDataFile);

                // The ready flag is raised only after checking that the target actually exists on
                // disk.
                if (mOpenDataFile.exists()) {
                    mDataReady = true;
                }
            }
            else
            {
                mErrorMessage = ACUtility.getResourceString(R.string.str_err_nosd);
            }
        }
        catch (Exception ex) {
            // After an exception, mDataReady stays false and mErrorMessage stays null, so
            // onPostExecute shows the generic message.
            ex.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(Object result)
    {
        try
        {
            // All three conditions must hold before launching. A failed copy, or a temporary file
            // removed in the meantime, falls through to the error toasts.
            if(mDataReady && mOpenDataFile != null && mOpenDataFile.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A file URI plus the MIME type lets the system pick a viewer app for that type.
                intent.setDataAndType(Uri.fromFile(mOpenDataFile), mDataMIMEType);
                mContext.startActivity(intent);
            }
            else
            {
                // The storage error takes precedence. Any other failure gets the generic text.
                if(!ACUtility.isNullOrEmptyString(mErrorMessage))
                {
                    Toast.makeText(mContext, mErrorMessage, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(mContext, R.string.file_cannot_open, Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // This also covers startActivity throwing, for example when no app can handle the
            // type.
            Toast.makeText(mContext, R.string.file_cannot_open, Toast.LENGTH_SHORT).show();
        }
    }
}
