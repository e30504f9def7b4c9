/*
 * Builds the settings screen, a list whose click handler acts on each item's type. Switch items
 * flip a flag on the user-info singleton, save it and redraw the list. The nickname item opens a
 * reused dialog, and a background task updates the server before the local copy changes. The photo
 * item launches an image picker with crop extras and stores the output target in mTempFileUri.
 * onActivityResult reads that field, and it is kept across recreation so the returned image can be
 * found. A local broadcast receiver, registered only between onResume and onPause, redraws the
 * list when contacts are refreshed.
 */
package com.welvebex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.welvebex.app.adapter.SettingsListViewAdapter;
import com.welvebex.app.api.AccountService;
import com.welvebex.app.data.SettingItemData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SettingsActivity extends WELVEBEXBaseActivity {
	private ListView mSettingsListView;
	private SettingsListViewAdapter mSettingsListViewAdapter;
	
	private EditText mNicknameEditView;
	/**
	 * Built once in onCreate and shown again on each nickname edit, so it always wraps the same
	 * mNicknameEditView instance.
	 */
	private AlertDialog mNicknameAlertDialog;
	/**
	 * Created once in onCreate; registration is paired with onResume and onPause, so it only
	 * redraws the list while the activity is in the foreground.
	 */
	private SyncContactFinshBroadcastReceiver syncContactBroadcastReceiver;
	
	// constant
	private final int REQUEST_CODE_OF_GET_PICTURE = 1;
	
	// temp file uri, using to save temp cropper image
	private Uri mTempFileUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setHomeButtonEnabled(true);
        
    	// The extra defaults to 0 when absent, which selects the general settings title; any other
    	// value selects the personal profile title. The adapter receives the same value.
    	int settingsType = getIntent().getIntExtra("KEY_OF_DATE_SETTINGS_TYPE", 0);
    	
    	if (settingsType == 0) {
    		setTitle(R.string.setting);
    	} else {
    		setTitle(R.string.setting_personal_profile);
    	}
    	mSettingsListViewAdapter = new SettingsListViewAdapter(this, settingsType);
    	
    	mSettingsListView = (ListView)findViewById(R.id.listViewSettings);
    	mSettingsListView.setOnItemClickListener(new SettingsListViewOnItemClickListener());
    	mSettingsListView.setAdapter(mSettingsListViewAdapter);
    	
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	// Inflated with no parent so it can be handed to the dialog as its content view.
    	mNicknameEditView = (EditText)inflater.inflate(R.layout.edit_text_search_bar, null);
    	mNicknameEditView.addTextChangedListener(new NicknameEditViewTextWatcher());
    	
    	// The positive button only starts a server update when the text differs from the stored
    	// nickname; cancel just closes the dialog.
    	mNicknameAlertDialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.setting_nickname_title)
    			.setMessage(R.string.setting_nickname)
    			.setView(mNicknameEditView)
    			.setPositiveButton(R.string.ok, new updateNicknameOkButtonOnclickListener())
                .setNegativeButton(R.string.cancel, null)
                .create();
    	
    	// Only created here; it starts receiving in onResume.
    	syncContactBroadcastReceiver = new SyncContactFinshBroadcastReceiver();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Listens only for the contact-refreshed action on the app's local broadcast manager, so
        // broadcasts from other apps never reach it.
        IntentFilter tmpFilter = new IntentFilter();
    	tmpFilter.addAction("ACTION_CONTACT_REFRESHED_NOTIFY");
		WELVEBEXApplication.getLocalBroadcastManagerInstance().registerReceiver(syncContactBroadcastReceiver, tmpFilter);
    }       
    
    @Override
    protected void onPause() {
    	super.onPause();

    	// Must balance the registration in onResume; any broadcast sent while paused is missed, so
    	// the list is not redrawn for it.
    	WELVEBEXApplication.getLocalBroadcastManagerInstance().unregisterReceiver(syncContactBroadcastReceiver);
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			// Persisting the crop target lets onActivityResult still find the picked image if the
			// activity is destroyed and recreated while the picker is in front.
			outState.putParcelable("mTempFileUri", mTempFileUri);
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		try {
			// If the key is missing this yields null, and onActivityResult then falls back to the
			// Uri returned in the result intent.
			mTempFileUri = (Uri)savedInstanceState.getParcelable("mTempFileUri");
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        
        switch (item.getItemId()) {
            // The action-bar up button just closes this screen; returning true marks the event as
            // handled.
            case android.R.id.home:
                this.finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed picks return a result other than RESULT_OK and are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_OF_GET_PICTURE: {
					try {
						// The file named in MediaStore.EXTRA_OUTPUT is preferred; only when no
						// such target is known is the Uri in the result intent used. A null intent
						// there throws, and the catch below absorbs it.
						if (mTempFileUri != null) {
							new UserPhotoUpdateAsyncTask(mTempFileUri).execute();
						} else {
							new UserPhotoUpdateAsyncTask(data.getData()).execute();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}break;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////// WELVEBEX methods. ///////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void showUpdateNicknameDialog() {
		// add text to nickname edit view
		mNicknameEditView.setText(WELVEBEXApplication.getUserInfoSingletonInstance().getNickname());
		
		// show alert dialog
		mNicknameAlertDialog.show();
		
		// check nickname ok button can or can't click
		checkNicknameOkBtnCanClick();
	}
	
	/**
	 * Keeps the OK button disabled while the field is empty, so an empty nickname cannot be
	 * submitted. Before the dialog is first shown getButton can return null; the catch absorbs
	 * that, and the call made right after show() sets the real state.
	 */
	private void checkNicknameOkBtnCanClick() {
		try {
			if (mNicknameAlertDialog != null) {
				if (mNicknameEditView.getText().length() > 0) {
					mNicknameAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);  
				} else {
					mNicknameAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); 
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Runs only after the server has confirmed the change; it updates and persists the local copy,
	 * then redraws the list so the new nickname appears.
	 */
	private void updateNickname(String newNickname) {
		WELVEBEXApplication.getUserInfoSingletonInstance().setNickname(newNickname);
		WELVEBEXApplication.getUserInfoSingletonInstance().saveUserInfo();
		reloadView();
	}
	
	/**
	 * The adapter reads current values when its rows are rebuilt, so notifying it is enough to
	 * show changed settings.
	 */
	private void reloadView() {
		mSettingsListViewAdapter.notifyDataSetChanged();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// WELVEBEX Private classes. ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private class SyncContactFinshBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fired by the contact-refreshed broadcast, which can arrive after the refresh started
			// from the list has finished.
			reloadView();
		}
	}
	
	private class NicknameEditViewTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every edit, including setText when the dialog opens, so clearing the field
			// disables OK at once.
			checkNicknameOkBtnCanClick();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
	}
	
	private class updateNicknameOkButtonOnclickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// An unchanged nickname causes no network call; the dialog just closes.
			if (!WELVEBEXApplication.getUserInfoSingletonInstance().getNickname().equals(mNicknameEditView.getText().toString())) {
				new UpdateNicknameAsyncTask(mNicknameEditView.getText().toString()).execute();
			}
		}
		
		/**
		 * Runs the nickname update off the main thread behind a modal progress dialog. Its fields
		 * carry the outcome from doInBackground to onPostExecute.
		 */
		private class UpdateNicknameAsyncTask extends AsyncTask<Object, Object, Object>{
			private boolean mUpdateNicknameSuccess = false;
			private String mNickname = "";
			private String mDescription = "";
			
			private ProgressDialog mProgressDialog;
			
			public UpdateNicknameAsyncTask(String nickname) {
				mNickname = nickname;
				
				// create progress dailog
				mProgressDialog = new ProgressDialog(SettingsActivity.this);
				mProgressDialog.setTitle(R.string.setting_nickname_title);
				mProgressDialog.setMessage(SettingsActivity.this.getResources().getString(R.string.waiting));
				// Back cannot dismiss the dialog; the neutral button is the only way out.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, SettingsActivity.this.getResources().getString(R.string.cancel), 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == ProgressDialog.BUTTON_NEUTRAL) {
							// After cancel, onCancelled runs instead of onPostExecute, so the
							// local nickname is left as it was. The button click itself closes the
							// progress dialog.
							UpdateNicknameAsyncTask.this.cancel(true);
						}
					}
				});
			}
			
			@Override
			protected void onPreExecute() {
				mProgressDialog.show();
			}

			@Override
			protected Object doInBackground(Object... args) {
				JsonNode retJsonNode = AccountService.updateNickname(mNickname);
				
				// Starts from failure, so every branch that does not set it to true counts as an
				// error.
				mUpdateNicknameSuccess = false;
				
				// Maps the reply: IsSuccess true means success. IsSuccess false with a Description
				// shows that text, and any other case shows the generic connection message. For
				// example, {"IsSuccess":false,"Description":"taken"} makes mDescription "taken". A
				// value that cannot be read as a boolean counts as false.
				if (retJsonNode.has("IsSuccess")) {
					if (retJsonNode.get("IsSuccess").asBoolean(false)) {
						mUpdateNicknameSuccess = true;
					} else if (retJsonNode.has("Description")) {
						mDescription = retJsonNode.get("Description").asText();
					} else {
						mDescription = ACUtility.getResourceString(R.string.connection_exception);
					}
				} else {
					mDescription = ACUtility.getResourceString(R.string.connection_exception);
				}
				
				return null;
			}
		
			@Override
		    protected void onPostExecute(Object result) {
				// The progress dialog is closed first so it does not cover the error alert.
				mProgressDialog.dismiss();
				
				if (mUpdateNicknameSuccess) {
					updateNickname(mNickname);
				} else {
					// show error message
					ACUtility.showErrorAlertView(SettingsActivity.this, mDescription);
				}
			}
					
			/**
			 * Nothing to undo on cancel, because no local state changed before the server replied.
			 */
			@Override
			protected void onCancelled() {
				
			}
		}

	}
	
	/**
	 * Turns the picked image into a 92 by 92 PNG, uploads it and records the new photo URL. The
	 * result flags are read in onPostExecute.
	 */
	private class UserPhotoUpdateAsyncTask extends AsyncTask<Object, Object, Object> {
		private boolean mSuccess;
		private String mErrorMessage;
		
		private Uri mDataUri;
		
		public UserPhotoUpdateAsyncTask(Uri dataUri) {
			mDataUri = dataUri;
			// Defaults to failure; only a confirmed upload sets mSuccess.
			mSuccess = false;
			mErrorMessage = "";
		}
		
		@Override
		protected void onPreExecute() {
			Toast.makeText(SettingsActivity.this, R.string.user_photo_updating, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// A random UUID name keeps successive temp copies from colliding.
				String tmpFileName = ACUtility.getUUIDString() + ".jpg";
				
			    InputStream is = getContentResolver().openInputStream(mDataUri);
			    File f = new File(ACUtility.getTempPath(), tmpFileName);
			    ACUtility.copyToFile(is, f);
			    
			    if (f.exists()) {
			    	// 92 matches the crop size requested from the picker and the resize below.
			    	Bitmap tmpBitmap = ACUtility.decodeFile(f, 92);
			    	// The name depends only on the user number, so each upload overwrites the same
			    	// local file and yields the same download URL.
			    	String iconFileName = "userimg_" + WELVEBEXApplication.getUserInfoSingletonInstance().getUserNo() + ".png";
			    	File iconFile = new File(ACUtility.getImagesPath(), iconFileName);
			    	Bitmap iconBitmap = ACUtility.resizeBitmap(tmpBitmap, 92, 92);
			    	
			    	// The finally block closes the stream even if compress or flush throws.
			    	BufferedOutputStream bof = new BufferedOutputStream(new FileOutputStream(iconFile));
			    	try {
			    		// The quality argument has no effect for PNG, which is lossless.
			    		iconBitmap.compress(Bitmap.CompressFormat.PNG, 70, bof);
			    		bof.flush();
			    	} finally {
			    		bof.close();
			    	}

			    	// The upload only starts once the PNG exists; it passes the file name, not the
			    	// bitmap.
			    	if (iconFile.exists()) {
			    		mSuccess = AccountService.updateUserPhotograph(iconFileName);
			    		
			    		if (mSuccess) {
			    			WELVEBEXApplication.getUserInfoSingletonInstance().setUserPhotoUrl(ACUtility.getADDownloadUrlPathString(iconFileName));
			    			WELVEBEXApplication.getUserInfoSingletonInstance().saveUserInfo();
			    			// The photo URL does not change between uploads, so the cache must be
			    			// cleared or the old image would still be shown.
			    			WELVEBEXApplication.getSCImageDownloadSingletonInstance().clearAllCache();
			    		} else {
			    			mErrorMessage = ACUtility.getResourceString(R.string.connection_exception);
			    		}
			    	}
			    	
			    	// The temp copy is removed whether or not the upload succeeded; this step is
			    	// skipped if an exception was thrown earlier.
			    	f.delete();
			    	
			    	// Both bitmaps are recycled only after compress has finished, because compress
			    	// still reads iconBitmap.
			    	iconBitmap.recycle();
			    	tmpBitmap.recycle();
			    }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Object result) {
			 try {
				 // The list is redrawn in every case so a new photo URL is picked up.
				 mSettingsListViewAdapter.notifyDataSetChanged();
				 
				 if (!mSuccess) {
					 Toast.makeText(SettingsActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
				 } else {
					 Toast.makeText(SettingsActivity.this, R.string.user_photo_update_finished, Toast.LENGTH_SHORT).show();
				 }
			 } catch (Exception ex) {
				 ex.printStackTrace();
			 }
		}
	}
	
	/**
	 * Acts on each row's item type: 1 nickname, 2 photo, 3 contact sync, 4 invite, 5 to 10 the
	 * setting switches, 11 about. Null items and unknown types do nothing, and any exception from
	 * a handler is caught here.
	 */
	private class SettingsListViewOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				Object dataObj = parent.getItemAtPosition(position);
				
				if (dataObj != null) {
					SettingItemData itemData = (SettingItemData)dataObj;
					
					switch (itemData.getItemType()) {
						case 1: {
							showUpdateNicknameDialog();
						}break;
						case 2: {
							updateUserPhoto();
						}break;
						
						case 3: {
							syncContactUserStartEvent();
						}break;
						
						case 4: {
							inviteFriends();
						}break;
						
						case 5: {
							notificationEvent();
						}break;
						
						case 6: {
							notificationSoundEffectsEvent();
						}break;
						
						case 7: {
							notificationVibrationPromptEvent();
						}break;
						
						case 8: {
							soundEffectsEvent();
						}break;
						
						case 9: {
							vibrationPromptEvent();
						}break;
						
						case 10: {
							sendEmailEvent();
						}break;
						
						case 11: {
							aboutUs();
						}break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * The crop output goes to a file in the public Downloads folder, so mounted external
		 * storage is required. mTempFileUri is set before the picker starts because
		 * onActivityResult reads it.
		 */
		private void updateUserPhoto() {
			try {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// get temp file uri
			    	File tmpFile = new File(Environment.getExternalStoragePublicDirectory(
			                Environment.DIRECTORY_DOWNLOADS), "tmpSetting.jpg");
			    	mTempFileUri = Uri.fromFile(tmpFile);
					
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);  
		        	intent.setType("image/*");
		            // Asks the picker for a square crop scaled to 92 by 92, written as JPEG to
		            // mTempFileUri.
		            intent.putExtra("crop", "true");
		            intent.putExtra("aspectX", 1);
		            intent.putExtra("aspectY", 1);
		            intent.putExtra("outputX", 92);
		            intent.putExtra("outputY", 92);
		            intent.putExtra("scale", true);
		            // Limits the choice to content already on the device.
		            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
		            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  				
					startActivityForResult(intent, REQUEST_CODE_OF_GET_PICTURE);
				} else {
					Toast.makeText(SettingsActivity.this, R.string.str_err_nosd, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Flips the flag, saves it and redraws the list; the next four handlers and sendEmailEvent
		 * follow the same steps for their own flag.
		 */
		private void notificationEvent() {
			if (WELVEBEXApplication.getUserInfoSingletonInstance().isNotification()) {
				WELVEBEXApplication.getUserInfoSingletonInstance().setNotification(false);
			} else {
				WELVEBEXApplication.getUserInfoSingletonInstance().setNotification(true);
			}
			
			WELVEBEXApplication.getUserInfoSingletonInstance().saveUserInfo();
			
			mSettingsListViewAdapter.notifyDataSetChanged();
			
			reloadView();
		}
		
		/**
		 * Same steps as notificationEvent, for notification sound effects.
		 */
		private void notificationSoundEffectsEvent() {
			if (WELVEBEXApplication.getUserInfoSingletonInstance().isNotificationSoundEffects()) {
				WELVEBEXApplication.getUserInfoSingletonInstance().setNotificationSoundEffects(false);
			} else {
				WELVEBEXApplication.getUserInfoSingletonInstance().setNotificationSoundEffects(true);
			}
			
			WELVEBEXApplication.getUserInfoSingletonInstance().saveUserInfo();
			
			reloadView();
		}
		
		/**
		 * Same steps, for the notification vibration flag.
		 */
		private void notificationVibrationPromptEvent() {
			if (WELVEBEXApplication.getUserInfoSingletonInstance().isNotificationVibrationPrompt()) {
				WELVEBEXApplication.getUserInfoSingletonInstance().setNotificationVibrationPrompt(false);
			} else {
				WELVEBEXApplication.getUserInfoSingletonInstance().setNotificationVibrationPrompt(true);
			}
			
			WELVEBEXApplication.getUserInfoSingletonInstance().saveUserInfo();
			
			reloadView();
		}
		
		/**
		 * Same steps, for the sound effects flag.
		 */
		private void soundEffectsEvent() {
			if (WELVEBEXApplication.getUserInfoSingletonInstance().isSoundEffects()) {
				WELVEBEXApplication.getUserInfoSingletonInstance().setSoundEffects(false);
			} else {
				WELVEBEXApplication.getUserInfoSingletonInstance().setSoundEffects(true);
			}
			
			WELVEBEXApplication.getUserInfoSingletonInstance().saveUserInfo();
			
			reloadView();
		}
		
		/**
		 * Same steps, for the vibration prompt flag.
		 */
		private void vibrationPromptEvent() {
			if (WELVEBEXApplication.getUserInfoSingletonInstance().isVibrationPrompt()) {
				WELVEBEXApplication.getUserInfoSingletonInstance().setVibrationPrompt(false);
			} else {
				WELVEBEXApplication.getUserInfoSingletonInstance().setVibrationPrompt(true);
			}
			
			WELVEBEXApplication.getUserInfoSingletonInstance().saveUserInfo();
			
			reloadView();
		}
		
		/**
		 * Same steps, for the send-email flag.
		 */
		private void sendEmailEvent() {
			if (WELVEBEXApplication.getUserInfoSingletonInstance().isSendEmail()) {
				WELVEBEXApplication.getUserInfoSingletonInstance().setSendEmail(false);
			} else {
				WELVEBEXApplication.getUserInfoSingletonInstance().setSendEmail(true);
			}
			
			WELVEBEXApplication.getUserInfoSingletonInstance().saveUserInfo();
			
			reloadView();
		}
		
		/**
		 * Redraws at once; the receiver redraws again when the contact-refreshed broadcast arrives
		 * while the activity is resumed.
		 */
		private void syncContactUserStartEvent() {
			WELVEBEXApplication.getContactsSingletonInstance().refreshContacts();
			
			reloadView();
		}

		/**
		 * Subject and body are the nickname, a space and a resource string. For nickname "abc" the
		 * subject is "abc " followed by the invite_subject text. If no app handles ACTION_SEND,
		 * startActivity throws, and the catch in onItemClick absorbs it.
		 */
		private void inviteFriends() {
			StringBuilder subject = new StringBuilder();
			StringBuilder content = new StringBuilder();
			
			subject.append(WELVEBEXApplication.getUserInfoSingletonInstance().getNickname())
					.append(" ")
					.append(ACUtility.getResourceString(R.string.invite_subject));
			
			content.append(WELVEBEXApplication.getUserInfoSingletonInstance().getNickname())
					.append(" ")
					.append(ACUtility.getResourceString(R.string.invite_body));
				
			Intent intent = new Intent(Intent.ACTION_SEND);    
			intent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());  
			intent.putExtra(Intent.EXTRA_TEXT, content.toString());  
			intent.setType("text/plain");  
		
			SettingsActivity.this.startActivity(intent); 
		}
		
		private void aboutUs() {
			Intent tmpIntent = new Intent(SettingsActivity.this, WELVEBEXIntroductionActivity.class);
			// If the introduction activity is already in the task, the activities above it are
			// closed and that instance is brought forward.
			tmpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SettingsActivity.this.startActivity(tmpIntent);	
		}
		
	}
}
