/*
 * Shows an image for a URL, reading it from the app's bitmap cache on a background task and
 * otherwise waiting for a download to finish. setImageUrl cancels the previous read and receiver,
 * shows the placeholder and starts ReadImageAsyncTask. On a cache miss that task queues the
 * download, and if the view is attached it registers a local broadcast receiver keyed to the URL.
 * When the broadcast arrives, the receiver loads the bitmap from the cache or from a temporary
 * file, then draws it. mImage, mCurrentImageUrlString, the receiver and the task are shared
 * between these paths and the attach and detach callbacks.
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

public class SCImageView extends ImageView
{
	/**
	 * Non-null only while a receiver is registered with the app's LocalBroadcastManager.
	 * onAttachedToWindow treats null as meaning nothing is waiting for a download.
	 */
	private ImageDownloadBroadcastReceiver mImageDownloadBroadcastReceiver;
	private ReadImageAsyncTask mReadImageAsyncTask;
	private String mCurrentImageUrlString;
	/**
	 * Loaded image for the current URL. Null means the placeholder, or R.drawable.toolbar, is
	 * showing.
	 */
	private Drawable mImage;
	private Drawable mPlaceholder;
	
	public SCImageView(Context context)
	{
		super(context);
	}
	
	public SCImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public SCImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Stores the placeholder and shows it right away, unless an image is already loaded.
	 */
	public void setPlaceholderImage(Drawable drawable)
	{
		try
		{
			mPlaceholder = drawable;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			setDefaultImage();
		}
	}
	
	/**
	 * The finally block refreshes the view even when the resource lookup throws, leaving the
	 * previous placeholder in place.
	 */
	public void setPlaceholderImage(int resid)
	{
		try
		{
			mPlaceholder = getResources().getDrawable(resid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			setDefaultImage();
		}
	}
	
	/**
	 * Drops any receiver for the previous URL first, so a late broadcast for an old URL cannot
	 * draw over the new one. A non-empty URL clears the image, shows the placeholder and starts a
	 * cache read. A null or empty URL only resets to the placeholder.
	 */
	public void setImageUrl(String url)
	{
		unregisterBroadcastReceiver();
		
		if (ACUtility.isNullOrEmptyString(url) == false)
		{
			mImage = null;
			setDefaultImage();
			mCurrentImageUrlString = url;
			
			// Cancelling before replacing the task means AsyncTask skips the old task's
			// onPostExecute, so the old task cannot draw or register a receiver.
			cancelReadImageAsyncTaskIfExist();
			
			mReadImageAsyncTask = new ReadImageAsyncTask(mCurrentImageUrlString);
			mReadImageAsyncTask.execute();
		}
		else
		{
			mCurrentImageUrlString = null;
			mImage = null;
			setDefaultImage();
		}
	}
	
	private void cancelReadImageAsyncTaskIfExist()
	{
		try
		{
			if (mReadImageAsyncTask != null)
			{
				mReadImageAsyncTask.cancel(true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing once mImage is set, so changing the placeholder never hides a loaded image.
	 */
	private void setDefaultImage()
	{
		try
		{
			if (mImage == null)
			{
				if (mPlaceholder == null)
				{
					setImageResource(R.drawable.toolbar);
				}
				else
				{
					setImageDrawable(mPlaceholder);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Replacing any earlier receiver keeps at most one registered per view. The action is the
	 * fixed prefix plus the full current URL, so only the broadcast for that exact URL reaches
	 * this receiver.
	 */
	private void registerBroadcastReceiver()
	{
		try
		{
			unregisterBroadcastReceiver();
			
			mImageDownloadBroadcastReceiver = new ImageDownloadBroadcastReceiver(mCurrentImageUrlString);
			WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(mImageDownloadBroadcastReceiver, new IntentFilter("ACTION_SC_IMAGE_DONWLOAD_FINISHED_" + mCurrentImageUrlString));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void unregisterBroadcastReceiver()
	{
		try
		{
			if (mImageDownloadBroadcastReceiver != null)
			{
				WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(mImageDownloadBroadcastReceiver);
				mImageDownloadBroadcastReceiver = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A URL whose image is still missing and has no live receiver or read is read again on attach,
	 * since a read that ended while the view was detached registered no receiver.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if (mImage == null && ACUtility.isNullOrEmptyString(mCurrentImageUrlString) == false && mImageDownloadBroadcastReceiver == null
				&& (mReadImageAsyncTask == null || mReadImageAsyncTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			mReadImageAsyncTask = new ReadImageAsyncTask(mCurrentImageUrlString);
			mReadImageAsyncTask.execute();
		}
	}
	
	/**
	 * Leaves no receiver registered while detached. If the image is still missing,
	 * onAttachedToWindow starts a new read.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		unregisterBroadcastReceiver();
		super.onDetachedFromWindow();
	}
	
	@Override
	public void finalize() throws Throwable
	{
		unregisterBroadcastReceiver();
		super.finalize();
	}
	
	/**
	 * Keeping the drawable in mImage stops later setDefaultImage calls from replacing it.
	 */
	private void drawableBitmap(Bitmap bitmap)
	{
		mImage = new BitmapDrawable(getResources(), bitmap);

		if (mImage != null)
		{
			setImageDrawable(mImage);
		}
	}
	
	/**
	 * Decodes in two passes, reading the bounds first and then decoding with subsampling. Returns
	 * null when the file is missing or unreadable, or when decoding runs out of memory.
	 */
	private Bitmap decodeFile(File f)
	{
		Bitmap resutBitmap = null;
		FileInputStream fis = null;
		
		try
		{
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			try
			{
				fis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Find the correct scale value. It should be the power of 2.
			int scale = 1;
			// The view width is the target for both sides. Before layout the width is 0, so no
			// sampling is applied and the file decodes at full size.
			final int REQUIRED_SIZE = getWidth();
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			if (REQUIRED_SIZE > 0)
			{
				// Halves while both halves stay at or above the target. For a 1000x800 file and a
				// 200 px width, the loop gives 500x400 with scale 2, then 250x200 with scale 4,
				// then stops because 125 is below 200, so inSampleSize is 4.
				while (true)
				{
					if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
					{
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			if (REQUIRED_SIZE > 0)
			{
				o2.inSampleSize = scale;
			}
			// A new stream is needed because the bounds pass consumed the first one. The finally
			// block closes this second stream.
			fis = new FileInputStream(f);
			resutBitmap = BitmapFactory.decodeStream(fis, null, o2);
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return resutBitmap;
	}
	
	/**
	 * Reads the cache off the main thread. A hit is drawn; a miss queues a download and, when the
	 * view is attached, waits for its broadcast.
	 */
	private class ReadImageAsyncTask extends AsyncTask<Object, Object, Object>
	{
		private String mImageUrl;
		private Bitmap mResultBitmap;
		private boolean mIsFromCache;
		
		public ReadImageAsyncTask(String imageUrl)
		{
			mImageUrl = imageUrl;
		}
		
		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				mResultBitmap = WELVEBEXApplication.getSCImageDownloadSingletonInstance().getCacheBitmap(mImageUrl);
				
				if (mResultBitmap != null)
				{
					mIsFromCache = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				if (mResultBitmap != null)
				{
					if (mIsFromCache == false)
					{
						// put image into cache
						WELVEBEXApplication.getSCImageDownloadSingletonInstance().putCacheBitmap(mImageUrl, mResultBitmap);
					}
					
					drawableBitmap(mResultBitmap);
				}
				else
				{
					// register BroadcastReceiver
					if (getWindowToken() != null)
					{
						registerBroadcastReceiver();
					}
					
					// add to download queue
					WELVEBEXApplication.getSCImageDownloadSingletonInstance().queueDownloadImage(mImageUrl);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles one completion broadcast, then unregisters itself. That sets the field to null, so
	 * onAttachedToWindow can retry if no image results.
	 */
	private class ImageDownloadBroadcastReceiver extends BroadcastReceiver
	{
		private String mImageUrl;
		
		public ImageDownloadBroadcastReceiver(String imageUrl)
		{
			mImageUrl = imageUrl;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The task reads this receiver's own URL, so it still loads after the receiver is
			// unregistered on the next line.
			new LoadImageAsyncTask().execute();
			
			unregisterBroadcastReceiver();
		}
		
		private class LoadImageAsyncTask extends AsyncTask<Object, Void, Bitmap>
		{
			public LoadImageAsyncTask()
			{
			}
			
			@Override
			protected Bitmap doInBackground(Object... params)
			{
				Bitmap bitmap = null;
				
				try
				{
					// load image from cache
					bitmap = WELVEBEXApplication.getSCImageDownloadSingletonInstance().getCacheBitmap(mImageUrl);
					
					if (bitmap == null && ACUtility.isNullOrEmptyString(mImageUrl) == false)
					{
						int tmpIndex = mImageUrl.lastIndexOf('/');
						if (tmpIndex > -1)
						{
							String fileName = ACUtility.urlDecode(mImageUrl.substring(tmpIndex + 1));
							if (ACUtility.isNullOrEmptyString(fileName) == false)
							{
								// load image from file if exist
								File f = new File(ACUtility.getTempPath(), fileName);
								if (f.exists())
								{
									// parse bitmap
									bitmap = decodeFile(f);
									
									// delete temp file
									f.delete();
									
									// put bitmap cache
									WELVEBEXApplication.getSCImageDownloadSingletonInstance().putCacheBitmap(mImageUrl, bitmap);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap result)
			{
				if (result != null)
				{
					try
					{
						drawableBitmap(result);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

}
