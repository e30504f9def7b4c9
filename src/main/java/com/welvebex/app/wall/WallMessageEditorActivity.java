/*
 * Lets the user compose a wall post from typed text plus at most one attachment (audio, video,
 * photo or map location), and hands the finished message back to the calling screen as an activity
 * result. The plus button opens a chooser dialog, which launches a picker, camera or map screen.
 * onActivityResult sends each returned Uri to a background task that stores the media in app
 * folders, then records the stored file name in mMediaString and the message type in mEditMsgData.
 * updateContentView redraws the attachment area from that shared state, and postContent packs text
 * and attachment into the result. Removing an attachment, or replacing it with a map location,
 * deletes its stored files on a separate thread.
 */
package com.welvebex.app.wall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.WELVEBEXBaseActivity;
import com.welvebex.app.R;
import com.welvebex.app.adapter.MediaShareDialogAdapter;
import com.welvebex.app.data.MediaShareItemData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.map.GoogleMapJSActivity;
import com.welvebex.app.map.LocateMapActivity;
import com.welvebex.app.map.LocateMapV1Activity;
import com.welvebex.app.util.ACUtility;
import com.welvebex.app.widget.ACImageView;
import com.welvebex.app.widget.SCImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Message type codes used here are 1 text, 2 audio, 3 video, 4 photo and 5 map. updateContentView,
 * postContent, ClearMediaRunnable and the media tasks all switch on these same numbers, so they
 * must stay in step.
 */
public class WallMessageEditorActivity extends
        WELVEBEXBaseActivity {
	/**
	 * Extra key under which postContent puts the built MsgLogRecipientData in the result Intent.
	 */
	public static final String KEY_OF_RESULT_MSGDATA = "KEY_OF_RESULT_MSGDATA";

	/**
	 * Request codes passed to startActivityForResult. onActivityResult dispatches on them, so each
	 * must be distinct.
	 */
	public static final int REQUEST_CODE_PHOTO_LIBRARY = 1;
	public static final int REQUEST_CODE_PHOTO_CAMERA = 2;
	public static final int REQUEST_CODE_VIDEO_LIBRARY = 3;
	public static final int REQUEST_CODE_VIDEO_CAMERA = 4;
	public static final int REQUEST_CODE_VOICE = 5;
	public static final int REQUEST_CODE_MAP = 6;
	
	private Button mPlusMediaButton;
	private Button mPostButton;
	private EditText mContentEditText;
	private ACImageView mMediaImageView;
	private SCImageView mIconImageView;
	private RelativeLayout mMediaRegionRelativeLayout;
	/**
	 * Built once in onCreate and shown again on each plus-button press. Its rows come from the
	 * adapter, and a row's item type, not its position, decides what is launched.
	 */
	private AlertDialog mMediaShareDialog;
	private MediaShareDialogAdapter mMediaShareDialogAdapter;

	private String mContentString;// Text內容
	private String mMediaString;// 附件檔名或位置
	/**
	 * Message being composed. Its type drives the UI and posting, and it is parceled both into the
	 * saved state and into the result Intent.
	 */
	private MsgLogRecipientData mEditMsgData;

	private Uri mTempFileUri;// 和camera取得的Uri互相交換
	private ImageButton mRemoveImageButton;
	/**
	 * Read once in onCreate. When true, the map row opens LocateMapActivity; otherwise one of the
	 * two fallback map screens opens.
	 */
	private boolean mGooglePlayServiceAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {			
			setContentView(R.layout.activity_wall_message_editor);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			setTitle(R.string.post_message);

			mPlusMediaButton = (Button) findViewById(R.id.buttonPlusMedia);
			mPostButton = (Button) findViewById(R.id.buttonPost);
			mContentEditText = (EditText) findViewById(R.id.editTextContent);
			mMediaImageView = (ACImageView) findViewById(R.id.imageViewMedia);
			mIconImageView = (SCImageView) findViewById(R.id.imageViewIcon);
			mMediaRegionRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutMedia);
			mRemoveImageButton = (ImageButton) findViewById(R.id.imageButtonRemove);
			// A fresh message for each new editor. A saved copy replaces it later in
			// onRestoreInstanceState.
			mEditMsgData = new MsgLogRecipientData();
			mContentString = "";
			mIconImageView
					.setImageUrl(WELVEBEXApplication.getUserInfoSingletonInstance()
							.getUserPhotoUrl());
			
			mMediaShareDialogAdapter = new MediaShareDialogAdapter(
					WallMessageEditorActivity.this, MediaShareItemData.createMediaShareItemList());
			mMediaShareDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.send)
			.setAdapter(mMediaShareDialogAdapter,
					new MediaShareDialogOnClickListener())
			.setNeutralButton(R.string.cancel, null).create();
			
			mGooglePlayServiceAvailable = WELVEBEXApplication.isGooglePlayServicesAvailable(this);			
			mPlusMediaButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showMediaInsertDialog();
				}
			});
			mContentEditText.addTextChangedListener(new ContentEditTextTextWatcher());
			// clearMediaIfExist reads the type and name when it is called, so it must run before
			// mMediaString and the type are reset. Reversing the order would leave the stored
			// files on disk.
			mRemoveImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						clearMediaIfExist();
						mMediaString = "";
						// 回到純文字訊息
						mEditMsgData.setMsgType(1);
						updateContentView();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			});
			
			mPostButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postContent();
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}	

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read in onRestoreInstanceState. mTempFileUri is kept
		// because the activity may be recreated while the camera app is in front, and the camera
		// result is read from it.
		savedInstanceState.putParcelable("mTempFileUri", mTempFileUri);
		savedInstanceState.putParcelable("mEditMsgData", mEditMsgData);
		savedInstanceState.putString("mContentString", mContentString);
		savedInstanceState.putString("mMediaString", mMediaString);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try{
			// Runs after onCreate and before onResume, so onResume redraws from these restored
			// values.
			mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
			mEditMsgData = savedInstanceState.getParcelable("mEditMsgData");
			mContentString = savedInstanceState.getString("mContentString");
			mMediaString = savedInstanceState.getString("mMediaString");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			// setText fires the TextWatcher, which copies the text back into mContentString and
			// redraws. The explicit call below also covers attachment changes made while the
			// activity was away, such as a map result.
			mContentEditText.setText(mContentString);
			updateContentView();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean rtnValue;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			rtnValue = true;
			break;
		default:
			rtnValue = super.onOptionsItemSelected(item);
			break;
		}
		return rtnValue;
	}
	
	/**
	 * For a type 1 message the post button is disabled while the text is empty, so text posts
	 * carry text. For the other types the text may be empty and goes to content2. The message is
	 * returned with RESULT_OK and the screen closes.
	 */
	private void postContent(){
		try {
			// 純文字訊息只有內容, 其他訊息內容為附件, 文字放在content2
			if (mEditMsgData.getMsgType() == 1) {
				mEditMsgData
						.setContent(mContentString);
			} else {
				mEditMsgData
						.setContent(mMediaString);
				mEditMsgData
						.setContent2(mContentString);
			}
			// 建立參數
			Intent resultIntent = new Intent();
			resultIntent.putExtra(KEY_OF_RESULT_MSGDATA, mEditMsgData);
			// 回傳
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Cancelled or failed results are ignored, so the current attachment stays as it is. Media
		// arrives as a Uri and is processed off the main thread, and each task's onPostExecute
		// redraws once it finishes.
		if (resultCode == Activity.RESULT_OK) {					
			switch (requestCode) {
			case REQUEST_CODE_PHOTO_LIBRARY: {
				try {
					// A picker may return no data Uri; in that case nothing changes.
					Uri mDataUri = data.getData();			
					if (mDataUri != null) {
						new PhotoArrangeAsyncTask(mDataUri).execute();						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			case REQUEST_CODE_PHOTO_CAMERA: {
				try {
					// The MediaStore entry created before the camera launched is preferred, since
					// EXTRA_OUTPUT pointed at it. The returned Intent's data is only a fallback.
					// If both are null, the resulting exception is caught and the result is
					// dropped.
					if (mTempFileUri != null) {
						new PhotoArrangeAsyncTask(mTempFileUri).execute();
					} else {
						new PhotoArrangeAsyncTask(data.getData()).execute();						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			case REQUEST_CODE_VIDEO_LIBRARY: {
				try {
					Uri mDataUri = data.getData();			
					if (mDataUri != null) {
						new VideoArrangeAsyncTask(mDataUri).execute();						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			case REQUEST_CODE_VIDEO_CAMERA: {
				try {
					if (mTempFileUri != null) {
						new VideoArrangeAsyncTask(mTempFileUri).execute();
					} else {
						new VideoArrangeAsyncTask(data.getData()).execute();						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			case REQUEST_CODE_VOICE: {
				try {
					Uri mDataUri = data.getData();			
					if (mDataUri != null) {
						new AudioArrangeAsyncTask(mDataUri).execute();						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			case REQUEST_CODE_MAP: {
				try {
					// A non-empty LOCATION string deletes any stored media file and becomes the
					// attachment text itself. There is no redraw here because onResume runs after
					// this result and calls updateContentView.
					String location = data
							.getStringExtra("LOCATION");
					if (!ACUtility.isNullOrEmptyString(location)) {
						clearMediaIfExist();
						mMediaString = location;
						// 地圖訊息
						mEditMsgData
								.setMsgType(5);							
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			default:
				break;
			}			
		}
	}
	
	/**
	 * Shows or hides the attachment area and sets whether posting is enabled, based on the current
	 * type. For example, type 4 with mMediaString abc.jpg loads small_abc.jpg, the thumbnail that
	 * PhotoArrangeAsyncTask wrote. Unknown types leave the views untouched.
	 */
	private void updateContentView() {
		try {
			switch (mEditMsgData.getMsgType()) {
			case 1: {
				// 文字
				mMediaRegionRelativeLayout.setVisibility(View.GONE);
				// A text-only message needs some text before it can be posted. Every attachment
				// type can be posted with empty text.
				if (ACUtility
						.isNullOrEmptyString(mContentString)) {
					mPostButton.setEnabled(false);
				} else {
					mPostButton.setEnabled(true);
				}
			}
				break;
			case 2: {
				// 聲音
				mMediaRegionRelativeLayout.setVisibility(View.VISIBLE);
				mMediaImageView
						.setPlaceholderImage(R.drawable.audiomsg);
				mMediaImageView.setImageFileName(null);
				mPostButton.setEnabled(true);
			}
				break;
			case 3: {
				// 影片
				mMediaRegionRelativeLayout.setVisibility(View.VISIBLE);
				mMediaImageView
						.setPlaceholderImage(R.drawable.videomsg);
				mMediaImageView.setImageFileName(null);
				mPostButton.setEnabled(true);
			}
				break;
			case 4: {
				// 圖片
				mMediaRegionRelativeLayout.setVisibility(View.VISIBLE);
				mMediaImageView
						.setPlaceholderImage(R.drawable.default_img);
				mMediaImageView.setImageFileName("small_" + mMediaString);
				mPostButton.setEnabled(true);
			}
				break;
			case 5: {
				// 地圖
				mMediaRegionRelativeLayout.setVisibility(View.VISIBLE);
				mMediaImageView.setPlaceholderImage(R.drawable.minimap);
				mMediaImageView.setImageFileName(null);
				mPostButton.setEnabled(true);
			}
				break;
			default:
				break;				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies a picked audio file into the voices folder under a UUID name and sets type 2 once the
	 * copy exists. Errors are collected in the background and shown as a toast on the main thread.
	 */
	private class AudioArrangeAsyncTask extends AsyncTask<Object, Object, Object> {
		private Uri mDataUri;
		private boolean mError;
		private String mErrorMessage;
		
		public AudioArrangeAsyncTask(Uri inDataUri) {
			mDataUri = inDataUri;
			mError = false; //預設正常
			mErrorMessage = "";
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(WallMessageEditorActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				String uriString = mDataUri.toString();
				String mimeType = null;
				String extension = null;
				
				if (uriString.startsWith("file://")) {
					// file protocol
					extension = MimeTypeMap.getFileExtensionFromUrl(uriString);
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);						
				} else {
					// 非file protocol
					mimeType = getContentResolver().getType(mDataUri);
					extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
				}
				// When there is no extension, or it is the literal text null, wav is assumed and
				// its MIME type looked up. The audio check below then depends on that lookup.
				if (ACUtility.isNullOrEmptyString(extension) || extension.equals("null")) {
					extension = "wav";
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);		
				}
				// 判斷檔案型態
				if (mimeType != null && mimeType.startsWith("audio")) {
					// Only wav and mp3 names are kept; any other audio extension is stored as mp3.
					// For example, audio/mpeg maps to mp3 and keeps it, while a file with
					// extension ogg is saved as UUID.mp3.
					if(!"wav".equalsIgnoreCase(extension) &&
							!"mp3".equalsIgnoreCase(extension) ){
						extension="mp3";
					}
					InputStream is = getContentResolver()
							.openInputStream(mDataUri);
					String tmpFileName = ACUtility.getUUIDString()+"."+extension;
					File f = new File(ACUtility.getVoicesPath(),
							tmpFileName);
					ACUtility.copyToFile(is, f);
					// mMediaString and the type change only when the copy is on disk. Otherwise
					// the previous attachment stays shown.
					if (f.exists()) {
						mMediaString = tmpFileName;
						mEditMsgData
								.setMsgType(2);
					}
				}else {
					// 不支援的檔案格式
					mError = true;
					mErrorMessage = ACUtility.getResourceString(R.string.file_format_not_support);
				}					
			} catch (Exception e) {
				e.printStackTrace();
				mError = true;
				mErrorMessage = e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if(mError){
				Toast.makeText(WallMessageEditorActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();	
			}
			updateContentView();
		}
	}
	
	/**
	 * Follows the same flow as the audio task, but for video: files go to the videos folder as
	 * type 3. A missing extension defaults to 3gp, and anything other than 3gp or mp4 is renamed
	 * to 3gp.
	 */
	private class VideoArrangeAsyncTask extends AsyncTask<Object, Object, Object> {
		private Uri mDataUri;
		private boolean mError;
		private String mErrorMessage;
		
		public VideoArrangeAsyncTask(Uri inDataUri) {
			mDataUri = inDataUri;
			mError = false; //預設正常
			mErrorMessage = "";
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(WallMessageEditorActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				String uriString = mDataUri.toString();
				String mimeType = null;
				String extension = null;
				
				if (uriString.startsWith("file://")) {
					// file protocol
					extension = MimeTypeMap.getFileExtensionFromUrl(uriString);
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);							
				} else {
					// 非file protocol
					mimeType = getContentResolver().getType(mDataUri);
					extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
				}
				if (ACUtility.isNullOrEmptyString(extension) || extension.equals("null")) {
					extension = "3gp";
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);					
				}
				// 判斷檔案型態
				if (mimeType != null && mimeType.startsWith("video")) {
					if(!"3gp".equalsIgnoreCase(extension) &&
							!"mp4".equalsIgnoreCase(extension) ){
						extension="3gp";
					}
					InputStream is = getContentResolver()
							.openInputStream(mDataUri);
					String tmpFileName = ACUtility.getUUIDString()+"."+extension;
					File f = new File(ACUtility.getVideosPath(),
							tmpFileName);
					ACUtility.copyToFile(is, f);
					if (f.exists()) {
						mMediaString = tmpFileName;
						mEditMsgData
								.setMsgType(3);
					}
				}else {
					// 不支援的檔案格式
					mError = true;
					mErrorMessage = ACUtility.getResourceString(R.string.file_format_not_support);
				}					
			} catch (Exception e) {
				e.printStackTrace();
				mError = true;
				mErrorMessage = e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {		
			if(mError){
				Toast.makeText(WallMessageEditorActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();	
			}
			updateContentView();
		}
	}
	
	/**
	 * Re-encodes a picked or captured photo into two JPEGs, a large image and a small_ thumbnail,
	 * and sets type 4 only when both exist. Failures are only printed, so the view stays as it
	 * was.
	 */
	private class PhotoArrangeAsyncTask extends AsyncTask<Object, Object, Object> {
		private Uri mDataUri;
		
		public PhotoArrangeAsyncTask(Uri inDataUri) {
			mDataUri = inDataUri;
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(WallMessageEditorActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The source is first copied to a temporary jpg so it can be decoded from a File.
				// This name is separate from the final UUID name chosen below.
				String tmpFileName = ACUtility.getUUIDString()+".jpg";
				InputStream is = getContentResolver()
						.openInputStream(mDataUri);
				File f = new File(ACUtility.getTempPath(),
						tmpFileName);
				ACUtility.copyToFile(is, f);
				if (f.exists()) {
					Bitmap inSampleSizeBitmap = ACUtility
							.decodeFile(
									f,
									1280);
					// The thumbnail name must be the big name with the small_ prefix, because
					// updateContentView and ClearMediaRunnable derive it from the big name the
					// same way.
					String bigFileName = ACUtility
							.getUUIDString() + ".jpg";
					String smallFileName = "small_"
							+ bigFileName;
					// 大圖...變更縮圖大小為設定指定大小
					File bigImgFile = new File(ACUtility.getImagesPath(),
							bigFileName);
					// decodeFile and resizeBitmap both receive 1280 here, and the result is
					// written as JPEG at quality 70.
					inSampleSizeBitmap = ACUtility.resizeBitmap(inSampleSizeBitmap,
							1280,
							1280);
					BufferedOutputStream bigImgBof = new BufferedOutputStream(
							new FileOutputStream(bigImgFile));
					inSampleSizeBitmap.compress(Bitmap.CompressFormat.JPEG, 70,
							bigImgBof);
					bigImgBof.flush();
					bigImgBof.close();
					if (bigImgFile.exists()) {
						// 再由大圖產生縮圖
						File smallImgFile = new File(
								ACUtility.getImagesPath(), smallFileName);
						// The thumbnail is decoded from the saved big file rather than the source,
						// using 150 as the size and the same quality of 70.
						Bitmap smallBitmap = ACUtility.decodeFile(bigImgFile,
								150);
						smallBitmap = ACUtility.resizeBitmap(smallBitmap,
								150,
								150);
						BufferedOutputStream smallImgBof = new BufferedOutputStream(
								new FileOutputStream(smallImgFile));
						smallBitmap.compress(Bitmap.CompressFormat.JPEG, 70,
								smallImgBof);
						smallImgBof.flush();
						smallImgBof.close();
						if (smallImgFile.exists()) {
							mMediaString = bigFileName;
							mEditMsgData
									.setMsgType(4);
						}
					}
					// The temporary copy is deleted whenever it was written, whether or not both
					// images were produced.
					f.delete();
				}					
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			updateContentView();
		}
	}
	
	/**
	 * Captures the current type and name before the thread starts, so callers may overwrite
	 * mMediaString and the type as soon as this returns. Deletion runs off the main thread and is
	 * not awaited.
	 */
	private void clearMediaIfExist(){
		try{
			new Thread(new ClearMediaRunnable(mEditMsgData.getMsgType(), mMediaString)).start();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the stored files of one attachment. Type 4 removes both the image and its small_
	 * thumbnail, and types 2 and 3 each remove one file. Text and map types own no file, so
	 * nothing is deleted.
	 */
	private class ClearMediaRunnable implements Runnable{
		private int mMsgType;
		private String mMediaString;
		public ClearMediaRunnable(int inMsgType, String inMediaString){
			mMsgType = inMsgType;
			mMediaString = inMediaString;
		}

		@Override
		public void run() {
			try{
				switch (mMsgType) {
				case 4: {
					// 圖片: 刪除大圖與縮圖
					File f = new File(ACUtility.getImagesPath(),
							mMediaString);
					if (f.exists()) {					
						f.delete();
					}
					f = new File(ACUtility.getImagesPath(), "small_"
							+ mMediaString);
					if (f.exists()) {					
						f.delete();
					}
				}
					break;
				case 3: {
					File f = new File(
							ACUtility.getVideosPath(), mMediaString);
					if (f.exists()) {					
						f.delete();
					}
				}
					break;
				case 2: {
					File f = new File(
							ACUtility.getVoicesPath(), mMediaString);
					if (f.exists()) {					
						f.delete();
					}
				}
					break;
				default:
					break;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private void showMediaInsertDialog() {
		mMediaShareDialog.show();
	}
	
	/**
	 * Turns the chosen dialog row into an outside activity launch, whose result returns through
	 * onActivityResult with the matching request code. Item types 1 to 6 map to the photo library,
	 * photo camera, video library, video camera, audio picker and map.
	 */
	private class MediaShareDialogOnClickListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try{
				dialog.dismiss();
				MediaShareItemData itemData = (MediaShareItemData) mMediaShareDialogAdapter.getItem(which);			
				switch (itemData.getItemType()) {
				case 1: {
					Intent intent = new Intent(
							Intent.ACTION_GET_CONTENT);
					intent.setType("image/jpeg");
					// EXTRA_LOCAL_ONLY asks the picker to offer only content already on the
					// device.
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					startActivityForResult(intent,
							REQUEST_CODE_PHOTO_LIBRARY);
				}
					break;
				case 2: {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// 有SD記憶卡
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// Creates an empty MediaStore image entry for the camera to write into.
						// Its Uri is held in mTempFileUri, saved across recreation, and read back
						// in onActivityResult.
						mTempFileUri = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new ContentValues());
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								mTempFileUri);
						startActivityForResult(intent,
								REQUEST_CODE_PHOTO_CAMERA);
					} else {
						// 無SD記憶卡
						Toast.makeText(WallMessageEditorActivity.this,
								R.string.str_err_nosd, Toast.LENGTH_SHORT)
								.show();
					}
				}
					break;
				case 3: {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						Intent intent = new Intent(
								Intent.ACTION_GET_CONTENT);
						intent.setType("video/*");
						intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
						startActivityForResult(intent,
								REQUEST_CODE_VIDEO_LIBRARY);
					} else {
						// 無SD記憶卡
						Toast.makeText(WallMessageEditorActivity.this,
								R.string.str_err_nosd, Toast.LENGTH_SHORT)
								.show();
					}
				}
					break;
				case 4: {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// 有SD記憶卡
						Intent intent = new Intent(
								MediaStore.ACTION_VIDEO_CAPTURE);
						mTempFileUri = getContentResolver().insert(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								new ContentValues());
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								mTempFileUri);
						// A quality of 0 asks the camera app for low-quality video.
						intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
						startActivityForResult(intent,
								REQUEST_CODE_VIDEO_CAMERA);
					} else {
						// 無SD記憶卡
						Toast.makeText(WallMessageEditorActivity.this,
								R.string.str_err_nosd, Toast.LENGTH_SHORT)
								.show();
					}
				}
					break;
				case 5: {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("audio/*");
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					startActivityForResult(intent, REQUEST_CODE_VOICE);
				}
					break;
				case 6: {
					// Picks one of three map screens. All are started with REQUEST_CODE_MAP, so
					// their results take the same path in onActivityResult.
					if (mGooglePlayServiceAvailable){
						Intent intent = new Intent(WallMessageEditorActivity.this,
								LocateMapActivity.class);
						startActivityForResult(intent, REQUEST_CODE_MAP);				
					} else {
						if (WELVEBEXApplication
								.isGoogleMapExist()) {
							Intent intent = new Intent(WallMessageEditorActivity.this,
									LocateMapV1Activity.class);
							startActivityForResult(intent, REQUEST_CODE_MAP);
						} else {
							Intent intent = new Intent(WallMessageEditorActivity.this,
									GoogleMapJSActivity.class);
							startActivityForResult(intent, REQUEST_CODE_MAP);
						}
					}
				}
					break;
				default:
					break;
				}				
			}catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
	}
	
	/**
	 * Keeps mContentString in step with the edit box, so the post button tracks whether the text
	 * is empty.
	 */
	private class ContentEditTextTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			mContentString = mContentEditText.getText().toString();
			updateContentView();			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}
}
